/*
 * Builds the home screen as a three-pane horizontal slider, with a menu grid on the left, the main
 * page in the middle and a settings list on the right, all hosted in a MyHorizontalScrollView.
 * onCreate calls findView to inflate the panes and wire the clicks, then checkVersion to fetch
 * update info in the background. Static fields such as currentView, left, right and the two
 * MenuOut flags are shared with the static ClickListenerForScrolling, which slides between panes.
 * onKeyDown reads currentView so that Back closes an open side pane first. Feature clicks without
 * a stored token go to LoginActivity, with an extra naming where they came from.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.Constants;
import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.VersionBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.UGallery;
import com.jalterel.weichen.util.Utils;
import com.jalterel.weichen.view.MyHorizontalScrollView;
import com.jalterel.weichen.view.MyHorizontalScrollView.SizeCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONException;

public class HomeActivity extends Activity implements OnClickListener, OnItemClickListener{
	private static final String TAG = "HomeActivity";
	/**
	 * Static so that the static nested ClickListenerForScrolling can compare against them and
	 * assign currentView; as static fields they outlive a single activity instance within the
	 * process.
	 */
	private static View mainView, menuView, settingView;//定义三个视图 
    /**
     * Tracks which pane the slider last scrolled to; onKeyDown uses it to decide whether Back
     * closes a side pane or opens the exit dialog.
     */
    private static View currentView;  
    private Button menu_btn,setting_btn;  
    private MyHorizontalScrollView scrollView;
	private RelativeLayout rlAbout;
	private RelativeLayout rlAccountbind;
	private RelativeLayout rlBottom;
	private RelativeLayout rlDownloadMgr;
	private RelativeLayout rlFaq;
	private RelativeLayout rlFeedback;
	private RelativeLayout rlHelp;
	private RelativeLayout rlIntegral;
	private RelativeLayout rlProfile;
	private GridView gvMenu;  
	private Button btnVideo;
	
	/**
	 * Drawable ids for the menu grid; MenuAdapter puts each id on its button's tag and dispatches
	 * clicks by that id, so the order here only sets the grid layout, not the target.
	 */
	private int[] menubtns = {
			R.drawable.menu_music_selector,
			R.drawable.menu_ablum_selector,
			R.drawable.menu_murmur_selector,
			R.drawable.menu_game_selector,
			R.drawable.menu_weibo_selector,
			R.drawable.menu_wall_selector,
			R.drawable.menu_rank_selector,
			R.drawable.menu_vip_selector
	};
	/**
	 * Carousel on the main pane; its adapter reports Integer.MAX_VALUE items and maps each
	 * position back onto fontResIds with a modulo.
	 */
	private static UGallery ugFont;
	private GalleryFontAdapter galleryFontAdapter;
	private TextView main_calendar_day;
	private TextView main_calendar_month;
	private TextView main_calendar_week;
	private LinearLayout main_calendar_ll;
	VersionBean versionBean ;
	private float density;
	private TextView tvProfile;
	/**
	 * Eight carousel images; onItemClick and GalleryFontAdapter both take position % this length,
	 * so the case numbers in onItemClick follow this order.
	 */
	private static int[] fontResIds = {
    	R.drawable.p1_wc,
    	R.drawable.p2_wc,
    	R.drawable.p3_wc,
    	R.drawable.p4_wc,
    	R.drawable.p5_wc,
    	R.drawable.p6_wc,
    	R.drawable.p7_wc,
    	R.drawable.p8_wc,
    };
	private ImageView ivHomeMenu;
	/**
	 * Icons shown in ivHomeMenu for the selected carousel item, indexed with the same modulo so
	 * that entry i pairs with fontResIds[i].
	 */
	private static int[] homeMenus = {
			R.drawable.ic_home_vedio,
			R.drawable.ic_home_music,
			R.drawable.ic_home_ablum,
			R.drawable.ic_home_murmur,
			R.drawable.ic_home_game,
			R.drawable.ic_home_weibo,
			R.drawable.ic_home_wall,
			R.drawable.ic_home_rank
	};
	private TranslateAnimation menuUpTA;
	/**
	 * Last scroll offsets and open/closed flags for the left and right panes, written only by
	 * ClickListenerForScrolling.
	 */
	static int left = 0 ;
	static int right = 0;
	static boolean leftMenuOut = false;
	static boolean rightMenuOut = false;
	 @Override  
	 public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);   
	        // findView replaces this content view with a freshly inflated scrollView, so the
	        // hierarchy set here is only a placeholder until that call.
	        setContentView(R.layout.home);   
	        findView();
	        // Runs after findView because a successful result builds a dialog on this activity.
	        checkVersion();
	        ((StarappApplication)getApplicationContext()).addActivity(this);
	    }
	/**
	 * 查找视图
	*/
	private void findView() {
		density = Utils.getDensity(this);
		LayoutInflater inflater = LayoutInflater.from(this);  
        
		 //将布局文件转化为View对象 
        scrollView = (MyHorizontalScrollView) inflater.inflate(R.layout.home, null);  
        
        //往容器中添加View即往MyHorizontalScrollView中添加View 
        setContentView(scrollView);   
           
        menuView = inflater.inflate(R.layout.menu, null);  
        settingView = inflater.inflate(R.layout.setting, null);  
        mainView = inflater.inflate(R.layout.main, null);  
                 
        menu_btn = (Button) mainView.findViewById(R.id.menu_btn);  
        setting_btn = (Button) mainView.findViewById(R.id.setting_btn);  
        // Each button gets a listener bound to the pane it reveals; the listener's onClick checks
        // the button id to choose the left or right branch.
        menu_btn.setOnClickListener(new ClickListenerForScrolling(scrollView,menuView));  
        setting_btn.setOnClickListener(new ClickListenerForScrolling(scrollView,settingView));  
         
        // Order sets pane positions: index 0 is the left menu, 1 the main page, 2 the settings
        // pane.
        View[] children = new View[]{menuView, mainView, settingView};  
          
        // 调用initViews方法初始化视图  
        int scrollToViewIdx = 1;  
        // Index 1 starts the slider on mainView; SizeCallbackForMenu is given menu_btn so it can
        // measure that button's width.
        scrollView.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(menu_btn));  
        currentView = mainView;
        
        //菜单区
        gvMenu = (GridView)menuView.findViewById(R.id.gvMenu);
        gvMenu.setAdapter(new MenuAdapter(this));
        
        //设置区 
        //详细资料
        rlProfile = (RelativeLayout)settingView.findViewById(R.id.rlProfile);
        rlProfile.setOnClickListener(this);
        tvProfile = (TextView)settingView.findViewById(R.id.tvProfile);
        //账戸绑定
        rlAccountbind = (RelativeLayout)settingView.findViewById(R.id.rlAccountbind);
        rlAccountbind.setOnClickListener(this);
        //下载管理
        rlDownloadMgr = (RelativeLayout)settingView.findViewById(R.id.rlDownloadMgr);
        rlDownloadMgr.setOnClickListener(this);
        //我的积分
        rlIntegral = (RelativeLayout)settingView.findViewById(R.id.rlIntegral);
        rlIntegral.setOnClickListener(this);
        //意见反馈
        rlFeedback = (RelativeLayout)settingView.findViewById(R.id.rlFeedback);
        rlFeedback.setOnClickListener(this);
        //使用帮助
        rlHelp = (RelativeLayout)settingView.findViewById(R.id.rlHelp);
        rlHelp.setOnClickListener(this);
        //常见问题
        rlFaq = (RelativeLayout)settingView.findViewById(R.id.rlFaq);
        rlFaq.setOnClickListener(this);
        //关于
        rlAbout = (RelativeLayout)settingView.findViewById(R.id.rlAbout);
        rlAbout.setOnClickListener(this);
        
        ivHomeMenu = (ImageView)mainView.findViewById(R.id.ivHomeMenu);
        // Slides the icon in from one full width to its left (-1.0 of its own width) to its
        // resting spot, horizontally only, over the 500 ms set below.
        menuUpTA = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f);
        menuUpTA.setDuration(500);
        
         //底部功能区
        //轮播
        ugFont = (UGallery)mainView.findViewById(R.id.ugFont);
        galleryFontAdapter = new GalleryFontAdapter(this);
        ugFont.setAdapter(galleryFontAdapter);
        // With an adapter of Integer.MAX_VALUE items, starting at 8000 leaves room to scroll left;
        // 8000 % 8 is 0, so the first image shown is p1_wc.
        ugFont.setSelection(8000);
        ugFont.setOnItemClickListener(this);
        ugFont.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long arg3) {
				// Example: position 8003 gives 8003 % 8 = 3, showing ic_home_murmur and replaying
				// the slide-in on every selection change.
				ivHomeMenu.setImageResource(homeMenus[position%homeMenus.length]);
				ivHomeMenu.startAnimation(menuUpTA);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
        //日历
        main_calendar_ll = (LinearLayout)findViewById(R.id.main_calendar_ll);
        main_calendar_ll.setOnClickListener(this);
        Calendar calendar = Calendar.getInstance();
        main_calendar_month = (TextView)findViewById(R.id.main_calendar_month);
        // Calendar.MONTH is zero-based (January is 0), so it indexes MONTHS directly.
        main_calendar_month.setText(Constants.MONTHS[calendar.get(Calendar.MONTH)].toUpperCase());
        main_calendar_day = (TextView)findViewById(R.id.main_calendar_day);
        main_calendar_day.setText(Utils.transferDay(calendar.get(Calendar.DAY_OF_MONTH)));
        main_calendar_week = (TextView)findViewById(R.id.main_calendar_week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives indexes 0 to 6; Sunday
        // reads WEEKS_STRINGS[0].
        main_calendar_week.setText(Constants.WEEKS_STRINGS[calendar.get(Calendar.DAY_OF_WEEK)-1].toUpperCase());
        //底部条
        rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
        //我的视频
        btnVideo = (Button)findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		MobclickAgent.onResume(this);
		// Refreshed on every resume, so the profile label reflects a login or logout made in
		// another activity.
		if(!SharedPref.checkLogin(this)){
			tvProfile.setText("登录注册");
		}else{
			tvProfile.setText("个人中心");
		}
	}

	@Override  
	protected void onPause() {  
	 super.onPause();  
	 MobclickAgent.onPause(this);  
	}  
	
	 
    //定义按钮监听  
     static class ClickListenerForScrolling implements OnClickListener {  
        /**
         * The scroll view to move and the side pane this button reveals; the pane's measured width
         * sets the scroll offsets.
         */
        HorizontalScrollView scrollView;  
        //menu显示的View  
        View view;  
        public ClickListenerForScrolling(HorizontalScrollView scrollView, View view) {  

            super();  
            this.scrollView = scrollView;  
            this.view = view;  
        }  
      
        @Override  
        public void onClick(View v) { 
        	// Only menu_btn and setting_btn are given this listener, so one of the first two tests
        	// holds for the clicks they send.
        	if(v.getId() == R.id.menu_btn || v.getId() == R.id.setting_btn || left <= 0){
	            int menuWidth = view.getMeasuredWidth();  
	              
	            //让Menu从不可见变为可见 
	            view.setVisibility(View.VISIBLE);  
	            // The menu button toggles the left pane: scrolling to x=0 shows the menu, and
	            // scrolling to menuWidth brings mainView back into view.
	            if(v.getId() == R.id.menu_btn){  
	                if(!leftMenuOut){  
	                    left = 0;  
	                    scrollView.smoothScrollTo(left, 0);  
	                    currentView = menuView; 
	                }else{
	                    left = menuWidth;
	                    scrollView.smoothScrollTo(left, 0);
	                    currentView = mainView; 
	                }  
	                // Flips the flag so the next click takes the other branch.
	                leftMenuOut = !leftMenuOut? true:false;
	            }else {  
	                if(!rightMenuOut){
	                    // Example: with the scroll view measured at 480 and the pane at 420, this
	                    // scrolls to 900; smoothScrollTo clamps at the scroll range's end, which
	                    // shows the settings pane.
	                    right = scrollView.getMeasuredWidth() + menuWidth;
	                    scrollView.smoothScrollTo(right, 0);
	                    currentView = settingView; 
	                }else{
	                    // Scrolling back to menuWidth is the same offset the left branch uses to
	                    // show mainView, so either pane returns to the middle view.
	                    right = menuWidth;
	                    scrollView.smoothScrollTo(right, 0);
	                    currentView = mainView; 
	                }  
	                rightMenuOut = !rightMenuOut? true:false;
	            }  
          }  
        }  
     }  
      
    /**  
     * 记录按钮宽度，侧边视图宽度减去按钮宽度  
    */  
    static class SizeCallbackForMenu implements SizeCallback {  
        /**
         * Width of the slide button, set in onGlobalLayout; it stays 0 until that callback has
         * run, so getViewSize before then leaves widths unchanged.
         */
        int btnWidth;  
        View btnSlide;   
          
        public SizeCallbackForMenu(View btnSlide) {  
            super();  
            this.btnSlide = btnSlide;  
        }  

        @Override  
        public void onGlobalLayout() {  
            btnWidth = btnSlide.getMeasuredWidth();  
            System.out.println("btnWidth="+btnWidth);  
        }  

        @Override  
        public void getViewSize(int idx, int w, int h, int[] dims) {  
            // Each pane starts at the full size passed in; only the side panes (index 0 and 2) are
            // then narrowed.
            dims[0] = w;  
            dims[1] = h;  
            if (idx == 1) {  
                return;  
            }  
            // Example: w=480 and btnWidth=60 give side panes 420 wide, so part of the main page
            // stays visible beside an open side pane.
            dims[0] = w - btnWidth;  
        }  
    }   
	 
    //菜单区  
    class MenuAdapter extends BaseAdapter {
    	
    	private Context mContext;
		
		public MenuAdapter(Context context) {
			
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Always eight cells, one per entry in menubtns.
			return menubtns.length;
		}

		@Override
		public Object getItem(int position) {
			return menubtns[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a cell and its ViewHolder only when no recycled view is supplied; reused
			// cells get their button from the tag and are rebound below.
			if(convertView == null){
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_item, null);
				viewHolder = new ViewHolder();
				viewHolder.menuBtn = (Button)convertView.findViewById(R.id.btnMenu);
				convertView.setTag(viewHolder);

			}else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.menuBtn.setBackgroundResource(menubtns[position]);
			// The drawable id on the button's tag is what onClick switches on; it is set on every
			// bind because recycled cells may hold another item.
			viewHolder.menuBtn.setTag(menubtns[position]);
			viewHolder.menuBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int drawId = (Integer)v.getTag();
					switch (drawId) {
					case R.drawable.menu_ablum_selector:
						//登录注册
						String token = SharedPref.getToken(HomeActivity.this);
						// A null token means not logged in; the extra tells LoginActivity which
						// feature asked for the login.
						if(token == null){
							startActivity(new Intent(HomeActivity.this,LoginActivity.class).putExtra("extra_login_from","login_from_gallery"));//登录和注册(美画)
						}else{
							startActivity(new Intent(HomeActivity.this,GalleryActivity.class));//我的美画
						}
						break;
					case R.drawable.menu_game_selector:
						//找游戏
						startActivity(new Intent(HomeActivity.this,GameActivity.class));
						break;
					case R.drawable.menu_murmur_selector:
						//登录注册
						String token1 = SharedPref.getToken(HomeActivity.this);
						if(token1 == null){
							startActivity(new Intent(HomeActivity.this,LoginActivity.class).putExtra("extra_login_from","login_from_murmur"));//登录和注册(呢喃)
						}else{
							startActivity(new Intent(HomeActivity.this,MurmurActivity.class));//我的呢喃
						}
						break;
					case R.drawable.menu_music_selector:
						//听音乐
						startActivity(new Intent(HomeActivity.this,MusicActivity.class));
						break;
					case R.drawable.menu_rank_selector:
						//排行
						String token3 = SharedPref.getToken(HomeActivity.this);
						if(token3 == null){
							startActivity(new Intent(HomeActivity.this,LoginActivity.class).putExtra("extra_login_from","login_from_rank"));//登录和注册
						}else{
							startActivity(new Intent(HomeActivity.this,RankActivity.class));//排行
						}
						break;
					case R.drawable.menu_vip_selector:
						//登录注册
						String token4 = SharedPref.getToken(HomeActivity.this);
						if(token4 == null){
							startActivity(new Intent(HomeActivity.this,LoginActivity.class).putExtra("extra_login_from","login_from_vipbuy"));//VIP购买登录和注册
						}else{
							startActivity(new Intent(HomeActivity.this,VipBuyActivity.class));//VIP购买
						}
						break;
					case R.drawable.menu_wall_selector:
						//登录注册
						String token5 = SharedPref.getToken(HomeActivity.this);
						if(token5 == null){
							startActivity(new Intent(HomeActivity.this,LoginActivity.class).putExtra("extra_login_from","login_from_fanwall"));//登录和注册(粉丝墙)
						}else{
							startActivity(new Intent(HomeActivity.this,FanWallActivity.class));//粉丝墙
						}
						break;
					case R.drawable.menu_weibo_selector://微群
						// Weibo goes through startWeibo, which checks the account binding and the
						// network before opening anything.
						startWeibo();
						break;
					}
				}
			});
			return convertView;
		}
    	
		class ViewHolder{
		    Button menuBtn;
		}
      
    }



	@Override
	public void onClick(View widget) {
		// Dispatches clicks from the calendar block, the video button and the settings rows that
		// findView registered with this activity.
		switch(widget.getId()){
		case R.id.main_calendar_ll:
			//日历
			String token = SharedPref.getToken(this);
			if(token == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_schedule"));
			}else{
				startActivity(new Intent(this,ScheduleActivity.class));
			}
			break;
		case R.id.btnVideo:
			//我的视频
			String token1 = SharedPref.getToken(this);
			if(token1 == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_video"));
			}else{
				startActivity(new Intent(this,VideoActivity.class));
			}
			break;
		case R.id.rlProfile:
			//详细资料
			String token2 = SharedPref.getToken(this);
			if(token2 == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_profile"));
			}else{
				startActivity(new Intent(this,ProfileActivity.class));
			}
			break;
		case R.id.rlAccountbind://账户绑定
			startActivity(new Intent(this,AccountBindActivity.class));
			break;
		case R.id.rlDownloadMgr://下载管理
			startActivity(new Intent(this,DownloadMgrActivity.class));
			break;
		case R.id.rlIntegral://我的积分
			startActivity(new Intent(this,IntegralActivity.class));
			break;
		case R.id.rlFeedback://意见反馈
			startActivity(new Intent(this,FeedBackActivity.class));
			break;
		case R.id.rlHelp://使用帮助
			startActivity(new Intent(this,WelcomeHelpActivity.class));
			break;
		case R.id.rlFaq://常见问题
			startActivity(new Intent(this,FaqActivity.class));
			break;
		case R.id.rlAbout://关于
			startActivity(new Intent(this,AboutActivity.class));
			break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
    	// Request codes come from this class: 11 from startWeibo's AuthorizeActivity, 13 from the
    	// carousel's game item; results other than RESULT_OK are ignored.
    	if(resultCode==RESULT_OK){
    		if(requestCode == 11){//绑定微博
    			Intent intent = new Intent();
    			intent.setClass(this,WeiboActivity.class);
    			startActivity(intent);
    			// After a successful binding, opens the Weibo screen straight away and confirms
    			// the binding with a long toast.
    			Toast.makeText(this, R.string.account_bind_success, Toast.LENGTH_LONG).show();
    		}
    		if(requestCode == 13){//游戏返回
    			// Returning from the game forces portrait again; only the carousel's game entry
    			// starts GameActivity for a result, while the menu grid uses startActivity.
    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Maps the endless carousel position back to 0 to 7, matching the image shown by
		// GalleryFontAdapter at that position.
		int index = position%fontResIds.length;
		switch(index){
		case 0://视频
			//登录注册
			String token = SharedPref.getToken(this);
			if(token == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_video"));
			}else{
				startActivity(new Intent(this,VideoActivity.class));//视频播放
			}
			break;
		case 1://音乐
			startActivity(new Intent(this,MusicActivity.class));
			break;
		case 2://美画
			//登录注册
			String token1 = SharedPref.getToken(this);
			if(token1 == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_gallery"));
			}else{
				startActivity(new Intent(this,GalleryActivity.class));
			}
			break;
		case 3://呢喃
			//登录注册
			String token2 = SharedPref.getToken(this);
			if(token2 == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_murmur"));
			}else{
				startActivity(new Intent(this,MurmurActivity.class));
			}
			break;
		case 4://游戏
			Intent gameIntent = new Intent(this,GameActivity.class);
			// Request code 13 makes onActivityResult restore portrait orientation when the game
			// returns RESULT_OK.
			startActivityForResult(gameIntent,13);
			break;
		case 5://微群
			startWeibo();
			break;
		case 6://粉丝墙
			//登录
			String token3 = SharedPref.getToken(this);
			if(token3 == null){
				startActivity(new Intent(this,LoginActivity.class).putExtra("extra_login_from","login_from_fanwall"));
			}else{
				startActivity(new Intent(this,FanWallActivity.class));
			}
			break;
		case 7://排行
			startActivity(new Intent(this,RankActivity.class));
			break;
		}
		
	}
	 
	/**
	 * Static, so it reaches only the static fontResIds array and the Context passed in, not the
	 * activity's other fields.
	 */
	private static class GalleryFontAdapter extends BaseAdapter {  
	    	
	    	private Context mContext;  
	    	private ImageView imageView;
	    	
			public GalleryFontAdapter(Context context) {
				
	            this.mContext = context;  
	        } 
			
			@Override
			public int getCount() {
				// Reporting Integer.MAX_VALUE items lets the carousel scroll in either direction
				// almost without end; getView wraps positions with a modulo.
				return Integer.MAX_VALUE;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Builds a new ImageView on every call and ignores convertView; the imageView
				// field only holds the most recently built one.
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				imageView.setImageResource(fontResIds[position%fontResIds.length]);
				return imageView;
			}
	    	
		}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls Utils.exitApp whenever this activity is destroyed, which also happens after the
		// exit dialog has already called it.
		Utils.exitApp(this);
	}
	
	
	
	private void startWeibo(){
		// An already bound account opens WeiboActivity directly; otherwise authorization needs the
		// network, and without it the user only sees a toast.
		boolean isBind = SharedPref.checkWeiboBind(this);
		if(isBind){
			startActivity(new Intent(this,WeiboActivity.class));
		}else{
			boolean isNetAvailable = NetUtil.checkNet(this);
			if(isNetAvailable){
				Intent intent = new Intent(this,AuthorizeActivity.class);
				intent.putExtra("extra_bind_from", "bind_weibo");
				// Request code 11 makes onActivityResult open WeiboActivity and show the success
				// toast once authorization returns RESULT_OK.
				startActivityForResult(intent, 11);
			}else{
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void checkVersion() {
	// The protocol call runs off the UI thread; onPostExecute runs back on it, where building a
	// dialog is allowed.
	new AsyncTask<Void, Void, VersionBean>() {
			@Override
			protected VersionBean doInBackground(Void... params) {
				VersionBean bean = null;
			    int verCode = Utils.getAppVersionCode(HomeActivity.this);
			    try {
		    	    // Sends the app's current version code with the request; a JSON or system
		    	    // failure is reported to analytics, logged, and leaves bean null.
		    	    bean = new ProtocolHelper(HomeActivity.this).getVersionInfo("9004", verCode);
		        } catch (JSONException e) {
		    	  MobclickAgent.reportError(HomeActivity.this,Utils.getExceptionInfo(e));
		    	  Log.e(TAG, e.getMessage());
		        } catch (SystemException e) {
		    	  MobclickAgent.reportError(HomeActivity.this,Utils.getExceptionInfo(e));
		    	  Log.e(TAG, e.getMessage());
		        }
			    return bean;
			}
			@Override
			protected void onPostExecute(VersionBean result) {
				// Nothing happens on a null result or any status other than "1"; only that status
				// stores the bean and opens the update dialog.
				if(result!=null){
					String status = result.getStatus();
					if("1".equals(status)){
						// Stored in the field because createVersionDialog and its update button
						// read versionBean rather than taking a parameter.
						versionBean = result;
						createVersionDialog();
					}
				}
			}
		}.execute();
	}
	
	
	/**
	 * Requires versionBean to be set first, as checkVersion does; a blank release note shows as an
	 * empty message instead of failing.
	 */
	protected void createVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新");
		String verText = versionBean.getVerText();
		if(Utils.isBlank(verText))
			verText = "";
		builder.setMessage(verText);
		builder.setNeutralButton("更新",new DialogInterface.OnClickListener() {          
	        @Override  
	        public void onClick(DialogInterface dialog, int which) { 
	        	dialog.dismiss();
	           	// Opens the download address with ACTION_VIEW, leaving it to whatever app handles
	           	// that URI, usually the browser.
	           	Uri uri = Uri.parse(versionBean.getVerAddress());
	    	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	    startActivity(intent);
	      }  
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {          
			@Override  
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
			}  
		});  
		builder.create();
		builder.show();
	}
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ok = true;
			// Back is always consumed here (ok stays true), so the system never finishes the
			// activity on its own; other keys get the default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK)){
				//弹出菜单时按返回键离开菜单，而不退出应用
				if (currentView == menuView) {
					// Clicking the pane's own button runs its toggle branch, which scrolls back to
					// mainView and resets currentView.
					menu_btn.performClick();
				}else if (currentView == settingView) {
					setting_btn.performClick();
				} else {
					exitHome();
				}
			} else {
				ok = super.onKeyDown(keyCode, event);
			}
			return ok;
		}
	 
	 /*
		 退出弹窗
	  */
	 private void exitHome() {
			// show() comes before setContentView so that the dialog's own layout is already in
			// place and is then replaced by home_exit_dialog.
			final AlertDialog dialogExit = new AlertDialog.Builder(this).create();
			dialogExit.show();
			Window dialogWindow = dialogExit.getWindow(); 
			dialogWindow.setContentView(R.layout.home_exit_dialog);
			// The buttons are looked up through the dialog window because they belong to
			// home_exit_dialog, not to the activity's view tree.
			Button ok = (Button) dialogWindow.findViewById(R.id.btn_ok);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogExit.dismiss();
					// Dismisses first, then calls Utils.exitApp with this activity.
					Utils.exitApp(HomeActivity.this);
				}
			});
			Button cancel = (Button) dialogWindow.findViewById(R.id.btn_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogExit.dismiss();
				}
			});
	}


}
