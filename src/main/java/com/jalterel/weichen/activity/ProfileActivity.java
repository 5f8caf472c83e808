/*
 * Shows the signed-in user's profile and keeps it in step with the server. onCreate prepares the
 * avatar directory, binds the views, paints the screen from the user stored in SharedPref, then
 * starts ProfileTask. When that task gets result code "1" with a non-blank nick, it saves the new
 * user and calls fillData again. The screen is painted first from the stored copy and then from
 * the fresh one. The single ProgressDialog pd is shown before each task and dismissed in
 * onPostExecute and onDestroy. A RESULT_OK return from the edit screen repeats the load, and
 * logging out clears the stored user and closes the screen.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

public class ProfileActivity extends Activity implements View.OnClickListener {

    /**
     * Request code for the edit screen; onActivityResult reloads only when this code comes back
     * together with RESULT_OK.
     */
    public static final int EDIT_REQUESTCODE = 1;

    private Button btnLeft;
    private ImageView ivTitle;
    private Button btnRight;

    private ImageView ivAvatar;
    private TextView tvNick;
    private ImageView ivSex;
    private TextView tvSignature;
    private TextView tvAppSorce;
    private TextView tvRanking;
    private TextView tvBalance;

    private RelativeLayout rlComment;
    private RelativeLayout rlFav;

    private Button btnResetPwd;
    private Button btnLogout;

    /**
     * Created on the first load and reused by later loads, so a reload after editing shows the
     * same dialog again instead of creating another.
     */
    private ProgressDialog pd;

    // 图片下载目录
    private File PHOTO_DIR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        // Order matters: PHOTO_DIR must be set before fillData builds the cached avatar path from
        // it, and findView must bind the views before fillData writes into them.
        createPhotoDir();
        findView();
        fillData();
        // Runs after fillData so the stored profile is visible while the network request is in
        // flight.
        loadUserInfo();
        ((StarappApplication) getApplicationContext()).addActivity(this);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing would leak with this window, and the task's later dismiss throw.
        if (pd != null) {
            pd.dismiss();
        }
    }

    // 加载用户信息
    private void loadUserInfo() {
        // With no network only a toast appears; no dialog is shown and the screen keeps the stored
        // values painted by fillData.
        if (NetUtil.checkNet(this)) {
            if (pd == null) {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
            }
            pd.show();
            // A new task object is made on every call because an AsyncTask instance can be
            // executed only once.
            new ProfileTask().execute();
        } else {
            Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 创建图片下载目录
     */
    private void createPhotoDir() {
        // The directory is created only when external storage is mounted; otherwise a toast is
        // shown and PHOTO_DIR is left unset.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
                    + "/weichen/");
            if (!PHOTO_DIR.exists()) {
                PHOTO_DIR.mkdirs();
            }
        } else {
            Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
        }
    }

    private void findView() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);
        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.title_profile);
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);
        // The right title button opens the edit screen for a result; see the btnRight case in
        // onClick.
        btnRight.setBackgroundResource(R.drawable.setting_btn_selector);

        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvNick = (TextView) findViewById(R.id.tvNick);
        ivSex = (ImageView) findViewById(R.id.ivSex);
        tvSignature = (TextView) findViewById(R.id.tvSignature);
        tvAppSorce = (TextView) findViewById(R.id.tvAppSorce);
        tvRanking = (TextView) findViewById(R.id.tvRanking);
        tvBalance = (TextView) findViewById(R.id.tvBalance);

        rlComment = (RelativeLayout) findViewById(R.id.rlComment);
        rlComment.setOnClickListener(this);

        rlFav = (RelativeLayout) findViewById(R.id.rlFav);
        rlFav.setOnClickListener(this);

        btnResetPwd = (Button) findViewById(R.id.btnResetPwd);
        btnResetPwd.setOnClickListener(this);
        btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
    }

    private void fillData() {
        // Reads the stored user on every call, so the same method shows fresh values once
        // ProfileTask has saved a new UserBean.
        UserBean userBean = SharedPref.getUserBean(this);
        tvNick.setText(userBean.getNick());
        // The female icon is chosen only when sex equals that exact string; null or any other
        // value gives the male icon.
        if (!(userBean.getSex() == null) && userBean.getSex().equals("女")) {
            ivSex.setImageResource(R.drawable.ic_female);
        }else{
            ivSex.setImageResource(R.drawable.ic_male);
        }
        tvSignature.setText(userBean.getSignature());
        tvAppSorce.setText(userBean.getAppSorce());
        tvRanking.setText(userBean.getRanking());
        tvBalance.setText(userBean.getBalance());

        // The avatar source is tried in order. First comes a file in PHOTO_DIR named from the
        // image URL, then the image loader, whose result may arrive at once or later through the
        // callback. The default avatar is used when the URL is blank or no image is obtained.
        if (!Utils.isBlank(userBean.getHeadImage())) {
            File avatarFile = new File(PHOTO_DIR, Utils.createImageName(userBean
                    .getHeadImage()));
            if (avatarFile != null && avatarFile.exists()) {
                Drawable cacheDrawable = AsyncImageLoader.getInstance()
                        .fetchLocal(avatarFile.getPath());
                if (cacheDrawable != null) {
                    // The same 0.12F factor is used in all three rounded-corner calls, so the
                    // avatar looks the same whichever source supplied it.
                    ivAvatar.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                            cacheDrawable, 0.12F));
                } else {
                    ivAvatar.setImageResource(R.drawable.ic_default_avatar);
                }

            } else {
                // The loader is given FileUtil.getHeadTmpDir() as its directory, while the
                // cached-file lookup above reads PHOTO_DIR.
                Drawable cacheDrawable = AsyncImageLoader.getInstance()
                        .loadDrawable(userBean.getHeadImage(),
                                FileUtil.getHeadTmpDir(),
                                new AsyncImageLoader.ImageCallback() {
                                    @Override
                                    public void imageLoaded(
                                            Drawable imageDrawable,
                                            String imageUrl) {
                                        // May run after the immediate result below has already
                                        // been painted; a null drawable falls back to the default
                                        // avatar.
                                        if (imageDrawable != null) {
                                            ivAvatar.setImageBitmap(Utils
                                                    .getRoundCornerBitmapWithPic(
                                                            imageDrawable,
                                                            0.12F));

                                        } else {
                                            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
                                        }
                                    }
                                });
                // A non-null return is painted at once; on null the default avatar is shown until
                // the callback sets the image.
                if (cacheDrawable != null) {
                    ivAvatar.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                            cacheDrawable, 0.12F));
                } else {
                    ivAvatar.setImageResource(R.drawable.ic_default_avatar);
                }

            }
        } else {
            ivAvatar.setImageResource(R.drawable.ic_default_avatar);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the ids given this listener in findView reach here; each maps to one action.
        switch (v.getId()) {
        case R.id.btnLeft:
            finish();
            break;
        case R.id.btnRight:
            // Started for a result so that a successful edit triggers a reload in
            // onActivityResult; the other screens are started plainly and cause no reload.
            startActivityForResult(new Intent(this, ProfileEditActivity.class),
                    EDIT_REQUESTCODE);
            break;
        case R.id.rlComment:
            startActivity(new Intent(this, ProfileCommentActivity.class));
            break;
        case R.id.rlFav:
            startActivity(new Intent(this, ProfileFavActivity.class));
            break;
        case R.id.btnResetPwd:
            startActivity(new Intent(this, ProfileResetActivity.class));
            break;
        case R.id.btnLogout:
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(getString(R.string.login_out_promt));
            // Only the positive button clears the stored user and finishes; cancel just closes the
            // dialog and leaves the profile open.
            ab.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The stored user is cleared before finish, so it is already gone when
                            // this screen closes.
                            SharedPref.clearUserBean(ProfileActivity.this);
                            finish();
                        }
                    });

            ab.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            ab.show();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_REQUESTCODE && resultCode == RESULT_OK) {
            // Reloads from the server rather than rereading SharedPref; fillData runs again only
            // if the task gets result code "1".
            loadUserInfo();
        }
    }

    class ProfileTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            try {
                // On SystemException the error is reported and null is returned. onPostExecute
                // then throws on result.getString, and its catch reports that too, with a toast.
                result = new ProtocolHelper(ProfileActivity.this).getUserInfo();
            } catch (SystemException e) {
                MobclickAgent.reportError(ProfileActivity.this,
                        Utils.getExceptionInfo(e));
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Dismissed before the reply is examined, so the dialog closes whatever the result
            // code is and even when parsing throws.
            if (pd != null) {
                pd.dismiss();
            }
            try {
                // Branches on the "result" string. For example, "1" parses and stores the user,
                // "2" shows a toast and opens LoginActivity, and "-2" only shows a toast. Any
                // other code changes nothing on screen.
                String result_code = result.getString("result");
                if (result_code.equals("1")) {
                    UserBean userBean = new UserBean(result);
                    // A reply with a blank nick is rejected: the stored user stays unchanged and a
                    // failure toast is shown.
                    if (userBean != null && !Utils.isBlank(userBean.getNick())) {
                        SharedPref.setUserBean(ProfileActivity.this, userBean);
                        // fillData rereads the just-saved user from SharedPref instead of taking
                        // userBean directly.
                        fillData();
                    } else {
                        Toast.makeText(ProfileActivity.this, "加载失败",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (result_code.equals("2")) {
                    Toast.makeText(ProfileActivity.this, "该帐号已在其他设备登录",
                            Toast.LENGTH_LONG).show();
                    // LoginActivity is started on top of this screen, which is not finished here.
                    startActivity(new Intent(ProfileActivity.this,
                            LoginActivity.class));
                } else if (result_code.equals("-2")) {
                    Toast.makeText(ProfileActivity.this, "该帐号已被冻结",
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Also catches the JSONException that getString throws when the reply has no
                // "result" key, reporting it and showing the same failure toast.
                MobclickAgent.reportError(ProfileActivity.this,
                        Utils.getExceptionInfo(e));
                Toast.makeText(ProfileActivity.this, "加载失败",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
