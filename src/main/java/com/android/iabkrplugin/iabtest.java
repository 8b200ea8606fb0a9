/*
 * Demo screen for driving the billing plugin by hand. Layout views carry string tags that
 * onClickListener dispatches on, calling plugin.Init, Purchase or Query. The handler given to Init
 * logs each callback and shows it as a toast.
 */
package com.android.iabkrplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.iabkr.plugin;

public class iabtest extends Activity {
	static String TAG = "iabtest";
	Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.iabtest);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Created with the activity instance, so its toasts use this activity's mContext.
	 */
	plugin.pluginHandler _pluginHandler = new plugin.pluginHandler() {
		
		@Override
		public void onError(String result) {
			Log.d(TAG, "onError="+result);
			Toast.makeText(mContext,"onError="+result, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onPurchase(String PID) {
			Log.d(TAG, "onPurchase="+PID);
			Toast.makeText(mContext,"onPurchase="+PID, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onQuery(String PID) {
			Log.d(TAG, "onQuery="+PID);
			Toast.makeText(mContext,"onQuery="+PID, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Dispatches on the clicked view's tag, matched ignoring case, so every view wired here must
	 * carry a string tag.
	 */
	public void onClickListener(View v) {
		String tag = (String) v.getTag();
		if (tag.equalsIgnoreCase("init")) {
			if (plugin.Init(mContext, "AID", _pluginHandler))
				Toast.makeText(this, "Init success AID", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, "Init failure AID", Toast.LENGTH_LONG).show();
		}
		else if (tag.equalsIgnoreCase("purchase")) {
			plugin.Purchase("PID1");
		}
		else if (tag.equalsIgnoreCase("query")) {
			// A null PID asks about every item; the boolean result only picks which toast appears.
			if (plugin.Query(null))
				Toast.makeText(this, "Query for all", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Fail to query", Toast.LENGTH_SHORT).show();
		}
		else if (tag.equalsIgnoreCase("querytimeout")) {
			// The same query with 10000 passed as the timeout argument.
			if (plugin.Query(null, 10000))
				Toast.makeText(this, "Query timeout for all", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Fail timeout to query", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(this, "Unkown operation", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
