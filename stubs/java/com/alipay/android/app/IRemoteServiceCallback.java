package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the payment app's callback interface (the payment app is not installed here), in
 * the shape of an AIDL-generated interface with only the members the pay SDK implements.
 */
public interface IRemoteServiceCallback extends IInterface {
	void startActivity(String packageName, String className, int iCallingPid, Bundle bundle)
			throws RemoteException;

	void payEnd(boolean isPayOk, String resultStatus) throws RemoteException;

	boolean isHideLoadingScreen() throws RemoteException;

	/**
	 * No onTransact here, unlike an AIDL-generated Stub, so calls from another process never reach
	 * these methods.
	 */
	abstract class Stub extends Binder implements IRemoteServiceCallback {
		private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
