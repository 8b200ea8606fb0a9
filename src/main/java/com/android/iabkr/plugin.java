package com.android.iabkr;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the test store: keeps the caller's context, AID and handler, and opens the store
 * screen test, which answers through mPluginHandler.
 */
public class plugin {
	static Context mContext = null;
	static String mAID = null;
	public static pluginHandler mPluginHandler = null;

	public interface pluginHandler {
		void onError(String result);
		void onPurchase(String PID);
		void onQuery(String PID);
	}

	// The store screen refuses an AID shorter than two characters, so Init does too.
	public static boolean Init(Context context, String AID, pluginHandler handler) {
		if (context == null || AID == null || AID.length() < 2)
			return false;
		mContext = context;
		mAID = AID;
		mPluginHandler = handler;
		return true;
	}

	public static boolean Purchase(String PID) {
		return request("purchase", PID, null);
	}

	public static boolean Query(String PID) {
		return request("query", PID, null);
	}

	public static boolean Query(String PID, int timeout) {
		return request("query", PID, timeout);
	}

	static boolean request(String action, String PID, Integer timeout) {
		if (mContext == null)
			return false;
		Intent intent = new Intent(mContext, test.class);
		intent.setAction(action);
		intent.putExtra("mAID", mAID);
		intent.putExtra("mPID", PID);
		if (timeout != null)
			intent.putExtra("mTIMEOUT", timeout.intValue());
		mContext.startActivity(intent);
		return true;
	}
}
