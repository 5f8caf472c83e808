/*
 * Splash screen that waits three seconds and then opens the welcome help screen on first launch,
 * otherwise the home screen. While it waits, onCreate starts a background thread that fetches the
 * music album list and writes it to the database. It also starts PullService and, once only,
 * deletes files in the app's folder on external storage. The first-launch and cleared flags live
 * in SharedPref, so both branches change what later launches do.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.MusicAblumBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.service.PullService;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends Activity{

	private DataBaseAdapter dataBaseAdapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(LogoActivity.this);
		setContentView(R.layout.logo);
		RelativeLayout rlLogo=(RelativeLayout)findViewById(R.id.rlLogo);

		// Alpha goes from 1 to 1, so nothing visibly fades; the animation serves as a 3000 ms
		// timer whose end triggers navigation.
		AlphaAnimation aa = new AlphaAnimation(1f,1f);
		aa.setDuration(3000);
		rlLogo.startAnimation(aa);

		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (SharedPref.isFirstLogin(LogoActivity.this)) {
					startActivity(new Intent(LogoActivity.this, WelcomeHelpActivity.class).putExtra("extra_fist_login", true));
					// The flag is set after the help screen starts, so every later launch goes to
					// HomeActivity.
					SharedPref.setFirstLogined(LogoActivity.this);
					finish();
				} else {
					startActivity(new Intent(LogoActivity.this,HomeActivity.class));
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					finish();
				}
			}
		});


		// Must be assigned before initMusicData, because the fetch thread writes through this
		// adapter.
		dataBaseAdapter = ((StarappApplication) getApplicationContext()).getDbAdapter();
		initMusicData();
		Intent it=new Intent(LogoActivity.this, PullService.class);
		startService(it);//开启拉取服务
	
		//清空根目录所有文件
		clearRootFiles();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	
	/**
	 * 清空根目录所有文件
	 */
	private void clearRootFiles(){
		// Clearing happens once: it needs external storage and an unset clear flag. The flag is
		// set only when listFiles returns an array, so a missing folder means the check repeats on
		// the next launch.
		if(Utils.existSdcard() && !SharedPref.isClear(LogoActivity.this)){
			String appRootPath=new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/").append("weichen").toString();
			File file=new File(appRootPath);
			if(file.exists()){
				File[] files=file.listFiles();
				if(files!=null){
					// Only direct entries of the folder are deleted, and each delete result is
					// ignored.
					for(int i=0;i<files.length;i++){
						File tempFile=files[i];
						if(tempFile.exists()){
							tempFile.delete();
						}
					}
					SharedPref.setClear(LogoActivity.this);
				}
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	  protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	  }
	
	
	/**
	 * Skipped entirely without network. The thread is not tied to the activity and may finish
	 * after navigation. A result of "1" turns baseUrl, resUrl and the album array into beans for a
	 * batch insert; every exception is only reported to analytics.
	 */
	private void initMusicData() {
		if (NetUtil.checkNet(LogoActivity.this)) {
			
			Thread thread = new Thread() {
				public void run() {
					try {
						JSONObject result = new ProtocolHelper(
								LogoActivity.this).getMusics();
						if (result != null && !result.equals("")) {
							try {
								if (result.getString("result").equals("1")) {
									List<MusicAblumBean> mabList = MusicAblumBean
											.constractList(
													result.getString("baseUrl"),
													result.getString("resUrl"),
													result.getJSONArray("album"));
									
									dataBaseAdapter.batchMusic(mabList);
								}
							} catch (JSONException e) {
								MobclickAgent.reportError(LogoActivity.this, Utils.getExceptionInfo(e));
							} catch (SystemException e) {
								MobclickAgent.reportError(LogoActivity.this, Utils.getExceptionInfo(e));
							}
						}
					} catch (SystemException e) {
						MobclickAgent.reportError(LogoActivity.this, Utils.getExceptionInfo(e));
					}
				}

			};
			thread.start();
		}
	}
}
