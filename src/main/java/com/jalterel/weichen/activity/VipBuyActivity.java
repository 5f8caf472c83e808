/*
 * Shows the signed-in user's profile, balance and remaining VIP days, and lets the user top up the
 * balance or spend it on 1, 3, 6 or 12 months of VIP through TQManager requests. fillData draws
 * the user cached in SharedPref at once. ProfileTask then fetches fresh profile fields from the
 * server, saves them and redraws. Every TQManager request reports to the single OnResponseHandler,
 * which tells the calls apart by tag, reads the JSON result code and posts a message to handler;
 * handler then shows toasts, updates views or starts a follow-up request. When
 * SharedPref.checkIsdn is false, a top-up goes through IsdnActivity first and resumes in
 * onActivityResult.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.UserBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.tq.sdk.TQManager;
import com.tq.sdk.data.TQErrorInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registered as click listener for the back button, the recharge button, the four VIP buttons, the
 * help button and the four amount buttons inside the recharge popup, so onClick dispatches on view
 * id.
 */
public class VipBuyActivity extends Activity implements View.OnClickListener {
    
    private static final String TAG = "VipBuyActivity";
    /**
     * Each TQManager request carries one of these tags, and onDataResponse uses it to pick the
     * parser for the reply, so the three values must stay distinct.
     */
    private static final String TAG_QUERYBALANCE = "tag_query_balance";
    private static final String TAG_BUYVIP = "tag_buyvip";
    private static final String TAG_RECHARGE = "tag_recharge";
    
    /**
     * Request code for IsdnActivity; onActivityResult acts only on this code. It shares the value
     * 1 with ALIPAY_DEPOSIT_SUCCESS, but one is a request code and the other a Message.what, and
     * they are never compared.
     */
    public static final int BUY_REQUESTCODE = 1;
    
    /**
     * Amount argument of requestAlipayDeposit for the four popup amount buttons, in button order;
     * the same value travels to IsdnActivity in the recharge_money extra.
     */
    public static final int RECHARGE_1 = 12;
    public static final int RECHARGE_2 = 36;
    public static final int RECHARGE_3 = 60;
    public static final int RECHARGE_4 = 102;
    
    /**
     * Amount passed to requestBuyVip by the 1, 3, 6 and 12 month buttons, respectively.
     */
    public static final int BALANCE_MONTH_1 = 120;
    public static final int BALANCE_MONTH_3 = 324;
    public static final int BALANCE_MONTH_6 = 576;
    public static final int BALANCE_MONTH_12 = 1008;
    
    /**
     * Message.what codes posted by OnResponseHandler to handler; each outcome group has its own
     * range (1-2 deposit, 10-11 balance, 20-22 VIP purchase), so all values stay unique in the
     * handler switch.
     */
    public static final int ALIPAY_DEPOSIT_SUCCESS = 1;
    public static final int ALIPAY_DEPOSIT_FAIL = 2;
    
    public static final int QUERY_BALANCE_SUCCESS = 10;
    public static final int QUERY_BALANCE_FAIL = 11;
    
    public static final int VIPBUY_SUCCESS = 20;
    public static final int VIPBUY_FAIL = 21;
    public static final int VIPBUY_BALANCE_LESS = 22;
    
    // 标题栏左右两边按钮,标题，昵称，头像
    private Button btnLeft, btnRight;
    private ImageView ivTitle, ivAvatar, ivSex;
    private TextView tvNick, tvBalance, tvVipState;
    private Button btnRecharge, btnBuy1, btnBuy3, btnBuy6, btnBuy12, btnPayQuestion;
    
    private Button btnBuy12yuan, btnBuy30yuan, btnBuy54yuan, btnBuy96yuan;
    private PopupWindow popupWindow;
    
    /**
     * Content of the recharge popup, inflated once in findView; every PopupWindow built by
     * createRechargeDialog reuses it, so its four button listeners are wired only once.
     */
    private View moneyView;
    
    /**
     * Current user, loaded from SharedPref by fillData; its uid goes into every TQManager request,
     * and ProfileTask updates and saves it.
     */
    private UserBean userBean;

    /**
     * One progress dialog shared by profile loading, VIP purchase and balance query. It is created
     * lazily by whichever flow runs first, and its text is the one last set.
     */
    private ProgressDialog pd;
    
    /**
     * Folder for cached avatar images, set only by createPhotoDir when external storage is
     * mounted; otherwise it stays null.
     */
    private File PHOTO_DIR;
    
    /**
     * Read once in onCreate and used only, with screenWidth, to size the recharge popup.
     */
    private float mDensity;
    
    private int screenWidth;
    
    /* 处理请求结果消息 */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created while the activity is constructed on the main thread, so
            // these cases run there and may touch views. Any incoming message first closes the
            // progress dialog.
            if (pd != null) {
                pd.dismiss();
            }
            switch (msg.what) {
            case ALIPAY_DEPOSIT_SUCCESS:// 充值成功
                Toast.makeText(VipBuyActivity.this, "充值成功", Toast.LENGTH_LONG).show();
                // A successful deposit marks the user as VIP locally before the balance is fetched
                // again.
                if (!SharedPref.isVip(VipBuyActivity.this)) {
                    SharedPref.setVip(VipBuyActivity.this);
                }
                if (pd == null) {
                    pd = new ProgressDialog(VipBuyActivity.this);
                    pd.setMessage("正在获取余额...");
                }
                // The dialog shows again while the new balance is requested; the reply comes back
                // under TAG_QUERYBALANCE and ends in QUERY_BALANCE_SUCCESS or QUERY_BALANCE_FAIL.
                pd.show();
                TQManager.requestQueryBalance(TAG_QUERYBALANCE, userBean.getUid(), null, OnResponseHandler);
                break;
            case ALIPAY_DEPOSIT_FAIL:// 充值失败
                Toast.makeText(VipBuyActivity.this, "充值失败", Toast.LENGTH_LONG).show();
                break;
            case QUERY_BALANCE_SUCCESS:// 查询余额成功
                if (pd != null) {
                    pd.dismiss();
                }
                // obj holds the total_balance read in onDataResponse, boxed to Integer by
                // obtainMessage; a reply with total_balance 120 shows 余额：120.
                tvBalance.setText("余额："+(Integer)msg.obj);
                break;
            case QUERY_BALANCE_FAIL:// 查询余额失败
                Toast.makeText(VipBuyActivity.this, "查询余额失败", Toast.LENGTH_LONG).show();
                break;
            case VIPBUY_SUCCESS: // 购买VIP成功
                if (pd != null) {
                    pd.dismiss();
                }
                Toast.makeText(VipBuyActivity.this, "购买成功", Toast.LENGTH_LONG).show();
                // A purchase changes the balance and the expiry, so ProfileTask reloads the
                // profile, which saves it and redraws through fillData.
                if (NetUtil.checkNet(VipBuyActivity.this)) {
                    new ProfileTask().execute();
                } else {
                    Toast.makeText(VipBuyActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                }
                break;
            case VIPBUY_FAIL: // 购买VIP失败
                Toast.makeText(VipBuyActivity.this, "购买失败", Toast.LENGTH_LONG).show();
                break;
            case VIPBUY_BALANCE_LESS: // 余额不足购买失败
                Toast.makeText(VipBuyActivity.this, "购买失败,余额不足", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
            }
        }
    };
    
    /* 接口回调 */
    TQManager.OnResponseHandler OnResponseHandler = new TQManager.OnResponseHandler() {
        
        @Override
        public void onResponseFailed(String tag, TQErrorInfo error) {
            // Only code -102 produces a toast; every other error code is dropped without a message
            // to handler.
            switch (error.mErrorCode) {
            case -102: // 网络链接超时
                Toast.makeText(VipBuyActivity.this, "网络链接超时", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
        
        @Override
        public void onDataResponse(String tag, byte[] data) {
            // All three replies are JSON objects with an integer result. A parse error, a value
            // that is not an object or a missing key throws and lands in the catch below, which
            // only logs it.
            try {
                if (tag.equals(TAG_RECHARGE)) {// 充值
                    // new String(data) decodes the bytes with the platform default charset.
                    String res = new String(data);
                    JSONTokener jsonParser = new JSONTokener(res);
                    JSONObject jo = (JSONObject) jsonParser.nextValue();
                    int result = jo.getInt("result");
                    // Result 1 maps to ALIPAY_DEPOSIT_SUCCESS, and 0 and 2 to 7 map to
                    // ALIPAY_DEPOSIT_FAIL; any other value sends no message.
                    switch (result) {
                    case 0: //交易失败
                        Message msg_0 = handler.obtainMessage(ALIPAY_DEPOSIT_FAIL);
                        handler.sendMessage(msg_0);
                        break;
                    case 1: //交易成功
                        Message msg_1 = handler.obtainMessage(ALIPAY_DEPOSIT_SUCCESS);
                        handler.sendMessage(msg_1);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        Message msg_2 = handler.obtainMessage(ALIPAY_DEPOSIT_FAIL);
                        handler.sendMessage(msg_2);
                        break;
                    }
                } else if (tag.equals(TAG_QUERYBALANCE)) {// 查询余额
                    // The dialog is closed before parsing, so it goes away even when the result
                    // matches no case or parsing throws.
                    if (pd != null) {
                        pd.dismiss();
                    }
                    String res = new String(data);
                    JSONTokener jsonParser = new JSONTokener(res);
                    JSONObject jo = (JSONObject) jsonParser.nextValue();
                    int result = jo.getInt("result");
                    switch (result) {
                    case 0:
                        Message msg_0 = handler.obtainMessage(QUERY_BALANCE_FAIL);
                        handler.sendMessage(msg_0);
                        break;
                    case 1: //成功
                        // total_balance is read only for result 1; if that key is missing, the
                        // throw is logged and no message is sent.
                        int total_balance = jo.getInt("total_balance");
                        Message msg_1 = handler.obtainMessage(QUERY_BALANCE_SUCCESS, total_balance);
                        handler.sendMessage(msg_1);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Message msg_2 = handler.obtainMessage(QUERY_BALANCE_FAIL);
                        handler.sendMessage(msg_2);
                        break;
                    }
                } else if (tag.equals(TAG_BUYVIP)) {// 购买VIP
                    String res = new String(data);
                    JSONTokener jsonParser = new JSONTokener(res);
                    JSONObject jo = (JSONObject) jsonParser.nextValue();
                    int result = jo.getInt("result");
                    // Code 8 is the only failure with its own message, VIPBUY_BALANCE_LESS; 0 and
                    // 2 to 6 give VIPBUY_FAIL, and other codes send nothing.
                    switch (result) {
                    case 0:
                        Message msg_0 = handler.obtainMessage(VIPBUY_FAIL);
                        handler.sendMessage(msg_0);
                        break;
                    case 1:
                        Message msg_1 = handler.obtainMessage(VIPBUY_SUCCESS);
                        handler.sendMessage(msg_1);
                        break;
                    case 8:
                        Message msg_2 = handler.obtainMessage(VIPBUY_BALANCE_LESS);
                        handler.sendMessage(msg_2);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Message msg_11 = handler.obtainMessage(VIPBUY_FAIL);
                        handler.sendMessage(msg_11);
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    };

    /** 创建头像的临时文件夹 */
    private void createPhotoDir() {
        // The folder is made only when external storage is mounted. In any other state the toast
        // is shown, and fillData later builds the avatar path with a null parent.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            PHOTO_DIR = new File(FileUtil.getHeadTmpDir());
            if (!PHOTO_DIR.exists()) {
                PHOTO_DIR.mkdirs();
            }
        } else {
            Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_buy);
        mDensity = Utils.getDensity(this);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // createPhotoDir and findView must run before fillData, which reads PHOTO_DIR and writes
        // to the views found here.
        createPhotoDir();
        findView();
        // fillData shows the cached profile at once; when the network is up, ProfileTask below
        // replaces it with server data.
        fillData();
        // Paired with TQManager.onDestroy in onDestroy.
        TQManager.onStart(this);
        if (NetUtil.checkNet(this)) {
            new ProfileTask().execute();
        } else {
            Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
        }
        // 添加本Activity
        ((StarappApplication)this.getApplicationContext()).addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume here and MobclickAgent.onPause in onPause bracket the time this
        // screen is in the foreground for analytics.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /** 查找view */
    private void findView() {
        // Binds the title bar, profile views and buttons of the main layout, then inflates the
        // popup content and binds its four amount buttons; every clickable view uses this activity
        // as listener.
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);

        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.title_vipbuy);

        btnRight = (Button) findViewById(R.id.btnRight);
        // The right title button is hidden; this screen uses only the left one, which closes it.
        btnRight.setVisibility(View.GONE);
        
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvNick = (TextView) findViewById(R.id.tvNick);
        ivSex = (ImageView) findViewById(R.id.ivSex);

        tvBalance = (TextView) findViewById(R.id.tvBalance);  
        btnRecharge = (Button) findViewById(R.id.btnRecharge);
        btnRecharge.setOnClickListener(this);
        tvVipState = (TextView) findViewById(R.id.tvVipState);
        btnBuy1 = (Button) findViewById(R.id.btnBuy1);
        btnBuy1.setOnClickListener(this);
        btnBuy3 = (Button) findViewById(R.id.btnBuy3);
        btnBuy3.setOnClickListener(this);
        btnBuy6 = (Button) findViewById(R.id.btnBuy6);
        btnBuy6.setOnClickListener(this);
        btnBuy12 = (Button) findViewById(R.id.btnBuy12);
        btnBuy12.setOnClickListener(this);
        btnPayQuestion = (Button) findViewById(R.id.btnPayQuestion);
        btnPayQuestion.setOnClickListener(this);
        
        // Inflated with no parent so it can later become the content of a PopupWindow.
        moneyView = LayoutInflater.from(this).inflate(R.layout.vip_buy_item,null);
        btnBuy12yuan = (Button)moneyView.findViewById(R.id.btnBuy12yuan);
        btnBuy12yuan.setOnClickListener(this);
        btnBuy30yuan = (Button)moneyView.findViewById(R.id.btnBuy30yuan);
        btnBuy30yuan.setOnClickListener(this);
        btnBuy54yuan = (Button)moneyView.findViewById(R.id.btnBuy54yuan);
        btnBuy54yuan.setOnClickListener(this);
        btnBuy96yuan = (Button)moneyView.findViewById(R.id.btnBuy96yuan);
        btnBuy96yuan.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void fillData() {
        // userBean is re-read from SharedPref on every call, so ProfileTask must save its changes
        // before it calls fillData again.
        userBean = SharedPref.getUserBean(this);
        tvNick.setText(userBean.getNick());
        // "男" shows the male icon. Every other value, empty included, shows the female one.
        if (userBean.getSex().equals("男")) {
            ivSex.setImageResource(R.drawable.ic_male);
        } else {
            ivSex.setImageResource(R.drawable.ic_female);
        }
        tvBalance.setText("余额："+userBean.getBalance());
        // A blank expire shows 0 days. Otherwise expire is parsed with the yyyy-MM-dd HH:mm:ss
        // pattern, and Utils.countDays counts the days from now to that time.
        if (!Utils.isBlank(userBean.getExpire())) {
            tvVipState.setText("剩余"
                    + Utils.countDays(
                            new Date(),
                            Utils.parseDate("yyyy-MM-dd HH:mm:ss",
                                    userBean.getExpire())) + "天");
        } else {
            tvVipState.setText("剩余0天");
        }
        // The cached file name comes from Utils.createImageName applied to the head image value.
        // If PHOTO_DIR is null, java.io.File treats the name alone as the path.
        File avatarFile = new File(PHOTO_DIR, Utils.createImageName(userBean
                .getHeadImage()));
        // A cached file is decoded through fetchLocal; a null result falls back to the default
        // avatar.
        if (avatarFile != null && avatarFile.exists()) {
            Drawable drawable = AsyncImageLoader.getInstance().fetchLocal(
                    avatarFile.getPath());
            if (drawable != null) {
                // 0.12f is the factor passed to Utils.getRoundCornerBitmapWithPic, the same in all
                // three places the avatar is drawn.
                ivAvatar.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                        drawable, 0.12f));
            } else {
                ivAvatar.setImageResource(R.drawable.ic_default_avatar);
            }
        } else {
            // With no cached file, loadDrawable gets the head image and the temp folder path. Its
            // return value is applied at once, and the callback sets the image again whenever it
            // fires.
            Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(
                    userBean.getHeadImage(), FileUtil.getHeadTmpDir(),
                    new AsyncImageLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                String imageUrl) {
                            if (imageDrawable != null) {
                                ivAvatar.setImageBitmap(Utils
                                        .getRoundCornerBitmapWithPic(
                                                imageDrawable, 0.12f));
                            } else {
                                ivAvatar.setImageResource(
                                        R.drawable.ic_default_avatar);
                            }
                        }
                    });
            if (drawable != null) {
                ivAvatar.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                        drawable, 0.12f));
            } else {
                ivAvatar.setImageResource(R.drawable.ic_default_avatar);
            }
        }

    }

    /**
     * 异步获取个人资料
     */
    class ProfileTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built here only if no other flow built it first, so the loading text
            // is set only in that case.
            if (pd == null) {
                pd = new ProgressDialog(VipBuyActivity.this);
                pd.setMessage("正在加载...");
            }
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // obj stays null when getUserInfo throws SystemException; the error is reported to
            // MobclickAgent and onPostExecute receives null.
            JSONObject obj = null;
            try {
                obj = new ProtocolHelper(VipBuyActivity.this).getUserInfo();
            } catch (SystemException e) {
                MobclickAgent.reportError(VipBuyActivity.this,Utils.getExceptionInfo(e));
            }
            return obj;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The dialog closes before the result is read, so it also closes when reading fails.
            if (pd != null) {
                pd.dismiss();
            }
            try {
                // A null result makes getString throw; that throw and any JSON error are caught at
                // the end and reported to MobclickAgent with no toast. result is compared as a
                // string: "1", "2" and "-2" are handled, and any other value does nothing.
                String result_code = result.getString("result");
                if (result_code.equals("1")) {// 成功
                    // Even a success shows the load-failed toast when the cached user is missing
                    // or has a blank nick, and then nothing is saved.
                    if (userBean == null
                            || Utils.isBlank(userBean.getNick())) {
                        Toast.makeText(VipBuyActivity.this, "加载失败",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only keys present in the reply overwrite the cached values, so a partial
                        // reply keeps the rest of userBean.
                        if (result.has("balance")) {
                            userBean.setBalance(result.getString("balance"));
                        }
                        if (result.has("expire")) {
                            userBean.setExpire(result.getString("expire"));
                        }
                        if (result.has("isVip")) {
                            userBean.setIsVip(result.getInt("isVip"));
                        }
                        
                        // Saving before fillData is required: fillData reloads userBean from
                        // SharedPref, so without this call the new values would be lost and the
                        // old ones drawn.
                        SharedPref.setUserBean(VipBuyActivity.this, userBean);                      
                        fillData();
                    }
                } else if (result_code.equals("2")) {
                    Toast.makeText(VipBuyActivity.this, "该帐号已在其他设备登录",
                            Toast.LENGTH_LONG).show();
                    // LoginActivity opens on top; this activity is not finished here.
                    startActivity(new Intent(VipBuyActivity.this,
                            LoginActivity.class));
                } else if (result_code.equals("-2")) {
                    Toast.makeText(VipBuyActivity.this, "该帐号已被冻结",
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                MobclickAgent.reportError(VipBuyActivity.this,Utils.getExceptionInfo(e));
            }
        }
    }
    
    private void createRechargeDialog(){ 
        // The popup spans the screen minus 20 dp: on a 720 px wide screen with density 2.0 the
        // width is 720 - (int)(20 * 2.0) = 680 px. The height wraps the content.
        popupWindow = new PopupWindow(moneyView, screenWidth - (int) (20 * mDensity),
                LayoutParams.WRAP_CONTENT);
        // A non-null background drawable, together with focusability, lets a touch outside the
        // popup or the back key dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        // Each press builds a new PopupWindow around the same moneyView and centres it on the
        // window that holds btnRecharge.
        popupWindow.showAtLocation(btnRecharge, Gravity.CENTER, 0, 0);
    }  
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the TQManager session begun in onCreate.
        TQManager.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        // The four buy buttons only open a confirmation dialog; the request itself is sent from
        // the dialog's positive button.
        switch (v.getId()) {
        case R.id.btnLeft:
            // 退出
            finish();
            break;
        case R.id.btnRecharge: // 充值
            
            createRechargeDialog();
            
            break;
        case R.id.btnBuy1: // 购买一个月VIP
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle("购买提示");
            ab.setMessage("确定购买1个月VIP？");
            // On confirm the network is checked, the shared dialog shows the buying text, and
            // requestBuyVip sends BALANCE_MONTH_1 for this uid. The answer comes back through
            // OnResponseHandler under TAG_BUYVIP.
            ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (NetUtil.checkNet(VipBuyActivity.this)) {
                        // The text is set on every confirm, so a dialog first built for loading
                        // still shows the buying text.
                        if (pd == null) {
                            pd = new ProgressDialog(VipBuyActivity.this);
                        }
                        pd.setMessage("正在购买...");
                        pd.show();
                        TQManager.requestBuyVip(TAG_BUYVIP, userBean.getUid(), BALANCE_MONTH_1, null, OnResponseHandler);
                    } else {
                        Toast.makeText(VipBuyActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                    }
                }
            });
            ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();                    
                }
            });
            
            ab.show();
            
            break;
        case R.id.btnBuy3: // 购买三个月VIP
            AlertDialog.Builder ab3 = new AlertDialog.Builder(this);
            ab3.setTitle("购买提示");
            ab3.setMessage("确定购买3个月VIP？");
            ab3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (NetUtil.checkNet(VipBuyActivity.this)) {
                        if (pd == null) {
                            pd = new ProgressDialog(VipBuyActivity.this);
                        }
                        pd.setMessage("正在购买...");
                        pd.show();
                        // Only the amount, BALANCE_MONTH_3, differs from the one-month case.
                        TQManager.requestBuyVip(TAG_BUYVIP, userBean.getUid(), BALANCE_MONTH_3, null, OnResponseHandler);
                    } else {
                        Toast.makeText(VipBuyActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                    }
                }
            });
            ab3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();                    
                }
            });
            
            ab3.show();
            break;
        case R.id.btnBuy6: // 购买六个月VIP
            AlertDialog.Builder ab6 = new AlertDialog.Builder(this);
            ab6.setTitle("购买提示");
            ab6.setMessage("确定购买6个月VIP？");
            ab6.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (NetUtil.checkNet(VipBuyActivity.this)) {
                        if (pd == null) {
                            pd = new ProgressDialog(VipBuyActivity.this);
                        }
                        pd.setMessage("正在购买...");
                        pd.show();
                        // Only the amount, BALANCE_MONTH_6, differs from the one-month case.
                        TQManager.requestBuyVip(TAG_BUYVIP, userBean.getUid(), BALANCE_MONTH_6, null, OnResponseHandler);
                    } else {
                        Toast.makeText(VipBuyActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                    }
                }
            });
            ab6.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();                    
                }
            });
            
            ab6.show();
            break;
        case R.id.btnBuy12: // 购买十二个月VIP
            AlertDialog.Builder ab12 = new AlertDialog.Builder(this);
            ab12.setTitle("购买提示");
            ab12.setMessage("确定购买12个月VIP？");
            ab12.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (NetUtil.checkNet(VipBuyActivity.this)) {
                        if (pd == null) {
                            pd = new ProgressDialog(VipBuyActivity.this);
                        }
                        pd.setMessage("正在购买...");
                        pd.show();
                        // Only the amount, BALANCE_MONTH_12, differs from the one-month case.
                        TQManager.requestBuyVip(TAG_BUYVIP, userBean.getUid(), BALANCE_MONTH_12, null, OnResponseHandler);
                    } else {
                        Toast.makeText(VipBuyActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                    }
                }
            });
            ab12.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();                    
                }
            });
            
            ab12.show();
            break;
        case R.id.btnPayQuestion: //充值帮助
            startActivity(new Intent(this, FaqActivity.class));
            break;
        case R.id.btnBuy12yuan: //充值12元
            // Each amount button first closes the popup. Without network only a toast shows. If
            // SharedPref.checkIsdn is true, the deposit is requested at once; otherwise
            // IsdnActivity opens with the amount, and the deposit waits for onActivityResult. The
            // other three amount cases differ only in RECHARGE_2 to RECHARGE_4.
            if(popupWindow!=null){
                popupWindow.dismiss();
            }
            // No progress dialog is shown for a deposit; one appears only after a success, for the
            // balance query in handler.
            if (NetUtil.checkNet(this)) {
                if (SharedPref.checkIsdn(this)) {
                    //充值
                    TQManager.requestAlipayDeposit(TAG_RECHARGE, userBean.getUid(), "鱼丸", "充值鱼丸", RECHARGE_1, null, OnResponseHandler);
                } else {
                    // The amount travels in the recharge_money extra so that onActivityResult can
                    // send it after IsdnActivity returns.
                    startActivityForResult(new Intent(this, IsdnActivity.class).putExtra("recharge_money", RECHARGE_1), BUY_REQUESTCODE);
                }
            } else {
                Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
            } 
            
            break;
        case R.id.btnBuy30yuan: //充值30元
            if(popupWindow!=null){
                popupWindow.dismiss();
            }
            if (NetUtil.checkNet(this)) {
                if (SharedPref.checkIsdn(this)) {
                    //充值
                    TQManager.requestAlipayDeposit(TAG_RECHARGE, userBean.getUid(), "鱼丸", "充值鱼丸", RECHARGE_2, null, OnResponseHandler);
                } else {
                    startActivityForResult(new Intent(this, IsdnActivity.class).putExtra("recharge_money", RECHARGE_2), BUY_REQUESTCODE);
                }
            } else {
                Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
            }
            
            break;
        case R.id.btnBuy54yuan: //充值54元
            if(popupWindow!=null){
                popupWindow.dismiss();
            }
            if (NetUtil.checkNet(this)) {
                if (SharedPref.checkIsdn(this)) {
                    //充值
                    TQManager.requestAlipayDeposit(TAG_RECHARGE, userBean.getUid(), "鱼丸", "充值鱼丸", RECHARGE_3, null, OnResponseHandler);
                } else {
                    startActivityForResult(new Intent(this, IsdnActivity.class).putExtra("recharge_money", RECHARGE_3), BUY_REQUESTCODE);
                }
            } else {
                Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
            }
            
            break;
        case R.id.btnBuy96yuan: //充值96元
            if(popupWindow!=null){
                popupWindow.dismiss();
            }
            if (NetUtil.checkNet(this)) {
                if (SharedPref.checkIsdn(this)) {
                    //充值
                    TQManager.requestAlipayDeposit(TAG_RECHARGE, userBean.getUid(), "鱼丸", "充值鱼丸", RECHARGE_4, null, OnResponseHandler);
                } else {
                    startActivityForResult(new Intent(this, IsdnActivity.class).putExtra("recharge_money", RECHARGE_4), BUY_REQUESTCODE);
                }
            } else {
                Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
            }
            
            break;
        default:
            break;
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for this request sends a deposit; any other result code sends nothing.
        // The amount is read from recharge_money on the returned intent and falls back to
        // RECHARGE_1, which is 12, when that extra is absent.
        if (requestCode == BUY_REQUESTCODE) {
            if (resultCode == RESULT_OK) {
                //充值
                TQManager.requestAlipayDeposit(TAG_RECHARGE, userBean.getUid(), "鱼丸", "充值鱼丸", data.getIntExtra("recharge_money", RECHARGE_1), null, OnResponseHandler);
            }
        }
    }
}
