/*
 * Sends this SDK's balance, deposit, verification and VIP purchase requests through HttpLoader,
 * and drives payment through a bound remote IAlixPay service. onStart must be called first: it
 * stores the Activity that every later step uses and enables the guard that makes public calls
 * throw until then. The deposit flow runs in three stages. A server request returns an order, a
 * background thread binds the payment service, waits on mLock for the connection and calls Pay,
 * and a resultStatus of "9000" triggers a verification request whose raw reply reaches the
 * caller's OnResponseHandler under the caller's tag. If the payment package is missing, a dialog
 * offers to install an apk copied from assets, and a PACKAGE_ADDED receiver restarts payment once
 * it is installed.
 */
package com.tq.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.android.comment.ErrorInfo;
import com.android.comment.loader.BaseParser;
import com.android.comment.loader.HttpLoader;
import com.android.comment.loader.IMakeHttpRequest;
import com.android.comment.util.DataUtils;
import com.android.comment.util.Logger;
import com.android.comment.util.PackageUtil;
import com.tq.sdk.data.AlixPayResponse;
import com.tq.sdk.data.TQErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 控制器类
 * 
 */
public class TQManager {
	/** 支付宝下载页面url */
	public static final String URL_ALIPAY_DOWNLOAD = "http://mobile.alipay.com/main/download.htm?action=mobileClient";
	/** 获取余额url */
	public static final String URL_BALANCE = "http://pay.sdk.example/account/balance";
	/** 支付宝充值url */
	public static final String URL_ALIPAY_DEPOSIT = "http://pay.sdk.example/alipay/deposit";
	/** 支付宝验证url */
	public static final String URL_ALIPAY_VERIFY = "http://pay.sdk.example/alipay/verify";
	/** 消费url */
	public static final String URL_VIP = "http://pay.sdk.example/consume/vip";

	/** 是否已初始化 */
	private static boolean mInitialized = false;

	/**
	 * 检查是否初始化
	 * 
	 * @return
	 */
	private static boolean hasInitialized() {
		// Every public request calls this guard. It never returns false, so callers either proceed
		// or get the exception before any request is queued.
		if (!mInitialized) {
			throw new IllegalStateException(
					"the TQManager has not initialied...");
		} else {
			return true;
		}
	}

	/** Activity对象 */
	static Activity mActivity = null;

	/** 解析服务器响应 */
	private static class MyParser extends BaseParser {

		/**
		 * Each request gets its own parser holding the caller's tag and handler, so replies to
		 * concurrent requests reach the right callback with the right tag.
		 */
		MyParser(String tag, OnResponseHandler handler) {
			mTag = tag;
			mHandler = handler;
		}

		/** 用来区别不同的请求 */
		private String mTag;
		private OnResponseHandler mHandler;

		@Override
		public void onParse(HttpResponse response, InputStream in, String url,
				IMakeHttpRequest request) {
			// With a null handler the reply is dropped without reading the stream.
			if (mHandler == null) {
				return;
			}
			try {
				// The whole body is read into bytes before the handler sees it. An IOException
				// while reading becomes a failure with code -202 instead of a data callback.
				byte[] resultValue = DataUtils.getInStreamData(in, 10);
				mHandler.onDataResponse(mTag, resultValue);
			} catch (IOException e) {
				e.printStackTrace();
				TQErrorInfo error = new TQErrorInfo();
				error.mErrorCode = -202;
				error.mDescription = e.getMessage();
				error.mException = e;
				mHandler.onResponseFailed(mTag, error);
			}
		}

		@Override
		public void onError(String url, IMakeHttpRequest request,
				ErrorInfo error) {
			if (mHandler != null) {
				// Loader errors are wrapped in TQErrorInfo, so handlers only ever receive that
				// type.
				mHandler.onResponseFailed(mTag, new TQErrorInfo(error));
			}
		}
	}

	/** 启动 */
	public synchronized static void onStart(Activity activity) {
		// This must run before any request, because the Activity is the Context for HTTP loads,
		// service binding, dialogs and the installer.
		mActivity = activity;
		mInitialized = true;
	}

	/** 释放 */
	public synchronized static void onDestroy() {
		// The flag is cleared first so later public calls throw. Unbinding must happen before
		// mActivity is nulled, since unbindAlixPayService calls through mActivity.
		mInitialized = false;
		unbindAlixPayService();
		mActivity = null;
	}

	/**
	 * Monitor shared by the connection callback and the payment thread. The thread waits on it
	 * until onServiceConnected publishes mAlixPay and calls notify.
	 */
	private static Integer mLock = 0; // 锁定对象
	/**
	 * Null until the connection arrives. It is reset to null on disconnect or on a
	 * DeadObjectException, and the payment thread uses that null to decide whether to wait.
	 */
	private static IAlixPay mAlixPay = null;

	/** 连接Service接口 */
	private static ServiceConnection mAlixPayConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d("TQSDK", "onServiceDisconnected: " + name);
			// Clearing the reference makes the next payment wait for a fresh connection instead of
			// using the old binder.
			mAlixPay = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("TQSDK", "onServiceConnected: " + name);
			// Assigning and notifying under the same lock that the payment thread checks wakes a
			// thread blocked in mLock.wait once the interface is ready.
			synchronized (mLock) {
				mAlixPay = IAlixPay.Stub.asInterface(service);
				mLock.notify();
			}
		}
	};

	/**
	 * Registered with the remote service only for the duration of one Pay call. The service uses
	 * startActivity to ask this app to launch a named screen.
	 */
	private static IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		@Override
		public void startActivity(String pkgName, String className,
				int iCallingPid, Bundle bundle) throws RemoteException {
			Logger.d("TQSDK", "IRemoteServiceCallback startActivity: "
					+ pkgName + " " + className + " " + iCallingPid + " "
					+ bundle);
			// Builds an explicit launch intent for the given package and class, carrying the
			// supplied extras plus the caller's pid under "CallingPid". A null bundle is replaced
			// with an empty one so the pid can still be added.
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			if (bundle == null) {
				bundle = new Bundle();
			}
			try {
				bundle.putInt("CallingPid", iCallingPid);
				intent.putExtras(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent.setClassName(pkgName, className);
			// Launches through the stored Activity, so this relies on onStart having run and
			// onDestroy not yet.
			mActivity.startActivity(intent);
		}

		// The payment outcome is not taken from here. It is read from the string that Pay returns
		// in requestAlixPayImpl.
		@Override
		public void payEnd(boolean isSuccess, String info)
				throws RemoteException {
		}

		@Override
		public boolean isHideLoadingScreen() throws RemoteException {
			return false;
		}
	};

	/** 绑定AlixPay服务 */
	private static void bindAlixPayService() {
		try {
			// Binds by an action equal to the IAlixPay class name, with BIND_AUTO_CREATE. The
			// result is only logged, and the interface arrives later through mAlixPayConnection.
			boolean result = mActivity.bindService(new Intent(IAlixPay.class
					.getName()), mAlixPayConnection, Context.BIND_AUTO_CREATE);
			Logger.w("TQSDK", "bindAlixPayService result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 解绑AlixPay服务 */
	private static void unbindAlixPayService() {
		try {
			// Runs after each payment and from onDestroy. Any exception, for example when nothing
			// is bound, is printed so teardown continues.
			mActivity.unbindService(mAlixPayConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取游戏用户余额
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param params
	 *            扩展
	 * @param handler
	 *            响应回调接口
	 */
	public static void requestQueryBalance(String tag, String userId,
			List<NameValuePair> params, OnResponseHandler handler) {
		if (hasInitialized()) {
			// The balance query is the only request built with false as MakeHttpRequest's second
			// argument; deposit, verify and VIP pass true. Its raw reply goes straight to the
			// handler.
			HttpLoader.startLoad(mActivity, URL_BALANCE, new MakeHttpRequest(
					userId, false, params), new MyParser(tag, handler));
		}
	}

	/**
	 * 支付宝for android充值
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param subject
	 *            商品名称
	 * @param body
	 *            商品详情
	 * @param total_fee
	 *            商品总价
	 * @param params
	 *            扩展参数, 可选
	 * @param handler
	 *            异步返回回调接口
	 */
	public static void requestAlipayDeposit(final String tag,
			final String userId, String subject, String body, int total_fee,
			final List<NameValuePair> params, final OnResponseHandler handler) {
		if (hasInitialized()) {
			// Chains the stages: the private overload creates the order and runs the payment, and
			// this listener turns the payment reply into either a verification request or a
			// failure.
			requestAlipayDeposit(tag, userId, subject, body, total_fee, params,
					new OnAlixPayListener() {

						@Override
						public void onAlixPayResponse(String tag,
								AlixPayResponse response, ErrorInfo error) {
							if (response != null) {
								// Only "9000" continues to verification, sending the payment's
								// result string. Any other status X fails with code -11 and the
								// description "resultStatus=X". A caller's non-null params list
								// already holds the deposit's subject, body and total_fee entries,
								// so verification sends them as well.
								if ("9000".equals(response.resultStatus)) {
									// success
									requestAlipayVerifyImpl(tag, userId,
											response.result, params, handler);
								} else {
									if (handler != null) {
										ErrorInfo errorInfo = new TQErrorInfo();
										errorInfo.mErrorCode = -11;
										errorInfo.mDescription = "resultStatus="
												+ response.resultStatus;
										handler.onResponseFailed(tag,
												(TQErrorInfo) errorInfo);
									}
								}
							} else if (error != null) {
								if (handler != null) {
									// Errors from the order request or the payment are copied into
									// TQErrorInfo. If both response and error are null, nothing is
									// reported.
									ErrorInfo errorInfo = new TQErrorInfo(error);
									handler.onResponseFailed(tag,
											(TQErrorInfo) errorInfo);
								}
							}
						}
					});
		}
	}

	/**
	 * 支付宝for android充值
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param subject
	 *            商品名称
	 * @param body
	 *            商品详情
	 * @param total_fee
	 *            商品总价
	 * @param params
	 *            扩展参数, 可选
	 * @param listener
	 *            异步返回回调接口
	 */
	private static void requestAlipayDeposit(final String tag,
			final String userId, String subject, String body, int total_fee,
			final List<NameValuePair> params, final OnAlixPayListener listener) {
		if (hasInitialized()) {
			// Adapts the byte-level handler to the payment listener. Failures pass through with a
			// null response, and a successful body is parsed as JSON to get the order.
			requestAlipayDepositImpl(tag, userId, subject, body, total_fee,
					params, new OnResponseHandler() {

						@Override
						public void onResponseFailed(String tag,
								TQErrorInfo errorInfo) {
							if (listener != null) {
								listener.onAlixPayResponse(tag, null, errorInfo);
							}
						}

						@Override
						public void onDataResponse(String tag, byte[] data) {
							try {
								// Decodes the bytes with the platform default charset.
								String strValue = new String(data);
								Logger.v("TQSDK", "requestAlipayDeposit data = "
										+ strValue);
								JSONTokener jsonTokener = new JSONTokener(
										strValue);
								// The top-level value must be a JSON object. Anything else fails
								// the cast and is reported by the generic catch with code -200.
								JSONObject jsonObject = (JSONObject) jsonTokener
										.nextValue();
								// 1 is the only value that continues, passing the "order" string
								// to payment. Any other value, such as 0, fails with code -10 and
								// description "result=0", and a missing key throws JSONException,
								// reported as -203.
								int result = jsonObject.getInt("result");
								switch (result) {
								case 1: {
									// success
									String order = jsonObject.getString("order");
									requestAlixPayImpl(tag, order, listener);
									break;
								}
								default:
									ErrorInfo error = new ErrorInfo();
									error.mErrorCode = -10;
									error.mDescription = "result=" + result;
									if (listener != null) {
										listener.onAlixPayResponse(tag, null,
												error);
									}
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								ErrorInfo error = new ErrorInfo();
								error.mErrorCode = -203;
								error.mDescription = e.getMessage();
								error.mException = e;
								if (listener != null) {
									listener.onAlixPayResponse(tag, null, error);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ErrorInfo error = new ErrorInfo();
								error.mErrorCode = -200;
								error.mDescription = e.getMessage();
								error.mException = e;
								if (listener != null) {
									listener.onAlixPayResponse(tag, null, error);
								}
							}
						}
					});
		}
	}

	/**
	 * 支付宝for android充值
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param subject
	 *            商品名称
	 * @param body
	 *            商品详情
	 * @param total_fee
	 *            商品总价
	 * @param params
	 *            扩展参数, 可选
	 * @param handler
	 *            响应回调接口
	 */
	private static void requestAlipayDepositImpl(String tag, String userId,
			String subject, String body, int total_fee,
			List<NameValuePair> params, OnResponseHandler handler) {
		// A null list is replaced. A caller-supplied list is appended to in place, so the subject,
		// body and total_fee entries stay in it after the call.
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		params.add(new BasicNameValuePair("subject", subject));
		params.add(new BasicNameValuePair("body", body));
		// Sent as a decimal string, so 100 becomes "100".
		params.add(new BasicNameValuePair("total_fee", String
				.valueOf(total_fee)));
		HttpLoader.startLoad(mActivity, URL_ALIPAY_DEPOSIT,
				new MakeHttpRequest(userId, true, params),
				new MyParser(tag, handler));
	}

	/**
	 * 支付宝for android充值
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param order
	 *            支付流水号(由服务器返回)
	 * @param listener
	 *            异步返回回调接口
	 */
	static void requestAlixPayImpl(final String tag, final String order,
			final OnAlixPayListener listener) {
		// If the package is missing, a prompt is shown and false comes back, so no binding or
		// thread starts. The flow resumes from installAliPayFormAssets after installation.
		if (checkAliPayInstalled(tag, order, listener)) {
			// Binding completes asynchronously. The wait for it happens on the new thread below,
			// not on the caller's thread.
			bindAlixPayService();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						synchronized (mLock) {
							// Checking under mLock means a notify from onServiceConnected cannot
							// slip in between the check and the wait.
							if (mAlixPay == null) {
								mLock.wait();
							}
						}

						// The callback is registered before Pay so the service can launch screens
						// during payment. Pay blocks this thread until it returns the reply
						// string.
						mAlixPay.registerCallback(mCallback);
						String value = mAlixPay.Pay(order);
						Logger.d("TQSDK", "AlixPay value = " + value);
						mAlixPay.unregisterCallback(mCallback);
						// Each payment unbinds afterwards, so the next one binds again.
						unbindAlixPayService();

						// TQHelper parses the raw reply, and the listener is called on this
						// background thread.
						AlixPayResponse alixPayResponse = TQHelper
								.parseToAlixPayResponse(value);
						Logger.v("TQSDK", alixPayResponse.toString());

						if (listener != null) {
							listener.onAlixPayResponse(tag, alixPayResponse,
									null);
						}
					} catch (DeadObjectException e) {
						e.printStackTrace();
						// A dead service clears the cached interface and restarts the whole
						// payment for the same order, which rebinds and starts a new thread.
						mAlixPay = null;
						requestAlixPayImpl(tag, order, listener);
					} catch (Exception e) {
						// Any other failure, including one from parsing the reply, is reported
						// with code -200 and the exception attached.
						e.printStackTrace();
						if (listener != null) {
							ErrorInfo error = new ErrorInfo();
							error.mErrorCode = -200;
							error.mDescription = e.getMessage();
							error.mException = e;
							listener.onAlixPayResponse(tag, null, error);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 验证支付宝充值
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param content
	 *            客户端返回的验证内容
	 * @param params
	 *            扩展参数, 可选
	 * @param handler
	 *            响应回调接口
	 */
	private static void requestAlipayVerifyImpl(String tag, String userId,
			String content, List<NameValuePair> params, OnResponseHandler handler) {
		// As in the deposit, a caller's list is appended to in place.
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		params.add(new BasicNameValuePair("content", content));
		HttpLoader.startLoad(mActivity, URL_ALIPAY_VERIFY,
				new MakeHttpRequest(userId, true, params),
				new MyParser(tag, handler));
	}

	/**
	 * 消费VIP信息
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param amount
	 *            消费总额
	 * @param params
	 *            扩展参数, 可选
	 * @param handler
	 *            响应回调接口
	 */
	public static void requestBuyVip(String tag, String userId, int amount,
			List<NameValuePair> params, OnResponseHandler handler) {
		if (hasInitialized()) {
			// Unlike the deposit flow, this is a single server request whose raw reply goes
			// straight to the caller's handler.
			requestBuyVipImpl(tag, userId, amount, params, handler);
		}
	}

	/**
	 * 消费VIP信息
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param userId
	 *            游戏用户ID
	 * @param amount
	 *            消费总额
	 * @param params
	 *            扩展参数, 可选
	 * @param handler
	 *            响应回调接口
	 */
	private static void requestBuyVipImpl(String tag, String userId,
			int amount, List<NameValuePair> params, OnResponseHandler handler) {
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		// Appended as a decimal string, so 30 becomes "30".
		params.add(new BasicNameValuePair("amount", String.valueOf(amount)));
		HttpLoader.startLoad(mActivity, URL_VIP, new MakeHttpRequest(userId,
				true, params), new MyParser(tag, handler));
	}

	/**
	 * 响应回调接口<br>
	 * 分成成功和失败两个回调
	 * 
	 */
	public interface OnResponseHandler {
		/**
		 * 响应成功回调接口
		 * 
		 * @param tag
		 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
		 * @param data
		 *            返回的数据内容(调用地方可以new String(byte[])成字符串格式, 进行JSON解析)
		 */
		public void onDataResponse(String tag, byte[] data);

		/**
		 * 响应返回失败接口
		 * 
		 * @param tag
		 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
		 * @param errorInfo
		 *            返回的错误信息
		 */
		public void onResponseFailed(String tag, TQErrorInfo errorInfo);
	}

	/**
	 * 请求AlixPay回调接口
	 * 
	 */
	public interface OnAlixPayListener {
		/**
		 * 请求AlixPay回调
		 * 
		 * @param tag
		 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
		 * @param response
		 *            AlixPay返回结果
		 * @param error
		 *            错误信息<br>
		 *            <p>
		 *            <b><u>注: 只有response返回结果为null时,才是请求失败</u></b>
		 *            </p>
		 */
		public void onAlixPayResponse(final String tag,
				AlixPayResponse response, final ErrorInfo error);
	}

	/**
	 * 检测支付宝for android高级版本是否安装, 没有则提示安装
	 * 
	 * @param tag
	 *            请求标识, 如果一个Handler处理多个请求, 需要以此tag字段来区分请求
	 * @param order
	 *            支付流水号(由服务器返回)
	 * @param listener
	 *            异步返回回调接口
	 * @return 如果已经安装, 则返回true, 否则返回false
	 */
	private static boolean checkAliPayInstalled(final String tag,
			final String order, final OnAlixPayListener listener) {
		// Returns true at once when TQHelper finds the package. Otherwise the prompt is posted
		// with runOnUiThread, so the dialog is built on the UI thread whatever thread calls this.
		if (TQHelper.checkAlipayInstalled(mActivity)) {
			return true;
		}
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("安装提示");
				builder.setMessage("为保证您的交易安全，需要你安装支付宝安全支付服务，才能进行付款。\n\n点击确定，立即安装");
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirm starts the copy and install. Cancel, the back key and dismissal
						// make no listener callback, so the request then ends without a result.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							installAliPayFormAssets(tag, order, listener);
							dialog.dismiss();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};
				builder.setPositiveButton("确定", clickListener);
				builder.setNegativeButton("取消", clickListener);
				builder.setCancelable(true);// 当按返回键时,dialog自动消失
				Dialog dialog = builder.create();
				// Touches outside the dialog do not close it, while the back key does because it
				// is cancelable.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
		// Returns before the user answers, whatever they later choose.
		return false;
	}

	/**
	 * 从本地拷贝支付宝for android高级版安装包安装
	 */
	static void installAliPayFormAssets(final String tag, final String order,
			final OnAlixPayListener listener) {
		// Copying and installing run on a new thread, so file I/O stays off the UI thread the
		// click arrives on.
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					String fileName = "/alipay_plugin_msp.apk";
					final File file = new File(PackageUtil.getPackageCacheDir(
							mActivity)
							+ fileName);
					// A leftover copy from an earlier attempt is replaced, so the file always
					// holds the freshly copied asset.
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					is = mActivity.getAssets().open("alipay_plugin_msp.apk");
					fos = new FileOutputStream(file);
					DataUtils.writeInStreamDataToOutStream(is, fos, 10);
					fos.close();
					// Nulling after the explicit close stops the finally block from closing it a
					// second time.
					fos = null;
					// Made world-readable because the package installer runs as another app and
					// must read the file from this app's cache directory.
					file.setReadable(true, false);
					// 监听PackageInstaller安装广播
					IntentFilter intentFilter = new IntentFilter();
					// The receiver is registered before installation starts, so the PACKAGE_ADDED
					// broadcast for the new package cannot be missed.
					intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
					intentFilter.addDataScheme("package");
					mActivity.registerReceiver(new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							// The data string has the form "package:<name>", so
							// "package:com.example.app" becomes "com.example.app".
							String packageName = intent.getDataString()
									.substring("package:".length());
							Logger.v("TQSDK", "onReceive: " + intent.getAction()
									+ " " + packageName);
							// Other installs are only logged. On a match the receiver unregisters
							// itself, retries payment with the same tag, order and listener, and
							// deletes the copied apk.
							if ("com.alipay.android.app".equals(packageName)) {
								// 取消广播监听
								mActivity.unregisterReceiver(this);
								// 尝试再次获取AlixPay
								requestAlixPayImpl(tag, order, listener);
								// 删除包
								file.delete();
							}
						}
					}, intentFilter);
					// 安装包
					PackageUtil.installPackage(mActivity, file);
				} catch (IOException e) {
					// Failures while copying or creating the file are reported with code -202, and
					// any other failure with -200.
					e.printStackTrace();
					if (listener != null) {
						ErrorInfo error = new ErrorInfo();
						error.mErrorCode = -202;
						error.mDescription = e.getMessage();
						error.mException = e;
						listener.onAlixPayResponse(tag, null, error);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						ErrorInfo error = new ErrorInfo();
						error.mErrorCode = -200;
						error.mDescription = e.getMessage();
						error.mException = e;
						listener.onAlixPayResponse(tag, null, error);
					}
				} finally {
					// Whichever stream is still open after a failure is closed here, with close
					// errors only printed.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
}
