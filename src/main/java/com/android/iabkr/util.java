package com.android.iabkr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class util {
	static final String TAG = "iabkr-util";

	/**
	 * Reads the application meta-data NAME, "KEY=VALUE" entries separated by commas, into a Bundle
	 * of strings. The Bundle is empty when the meta-data is absent.
	 */
	public static Bundle getBundleFromMetaData(Context context, String NAME) {
		Bundle bundle = new Bundle();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String value = (info.metaData == null) ? null : info.metaData.getString(NAME);
			if (value == null)
				return bundle;
			for (String entry : value.split(",")) {
				String[] keyvalue = entry.trim().split("=", 2);
				if (keyvalue.length == 2)
					bundle.putString(keyvalue[0], keyvalue[1]);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "No application info for "+context.getPackageName());
		}
		return bundle;
	}
}
