/*
 * Simulates in-app billing for testing. The activity is started with an action ("purchase" or
 * "query"), an AID, an optional PID and an optional timeout in its intent, and it answers through
 * the static plugin.mPluginHandler callbacks. Item behaviour comes from manifest meta-data bundles
 * read through util.getBundleFromMetaData, whose string values are colon-separated fields.
 * Purchase shows a dialog and keeps the activity open until a button is pressed, while query
 * answers at once and finishes. State lives in static fields, so a result recorded by a purchase
 * in mBUNDLEResult is seen by later query launches in the same process.
 */
package com.android.iabkr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class test extends Activity {
	static final String TAG = "iabkr-test";
	/**
	 * Static, so each launch overwrites these values, and the dialog listeners read them after
	 * onCreate has returned.
	 */
	static Context mContext = null;
	static Handler mRequest = null;
	static String action = null;
	static String mAID = null;
	static String mPID = null;
	static String rAID = null;
	static String rPID = null;
	/**
	 * This is -1 when the intent carries no timeout extra. Only its sign is used below: a positive
	 * value selects the single aggregated query reply.
	 */
	static Integer mTIMEOUT = 0;
	static Integer rTIMEOUT = 0;
	static long lQueryStart;
	static Bundle mBUNDLE = null;
	static Bundle mBUNDLEPurchase = null;
	static Bundle mBUNDLEQuery = null;
	/**
	 * Holds the per-PID purchase outcome (the third meta-data field). It is created once and kept
	 * across launches; query treats an "ok" here as owned, and cancelling a purchase removes the
	 * entry.
	 */
	static Bundle mBUNDLEResult = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		action = this.getIntent().getAction();
		mAID = this.getIntent().getStringExtra("mAID");
		mPID = this.getIntent().getStringExtra("mPID");
		mTIMEOUT = this.getIntent().getIntExtra("mTIMEOUT", -1);
		Log.d(TAG, "ACTION="+action+" mAID="+mAID+" mPID="+mPID+" mTIMEOUT="+mTIMEOUT);
		// Action and AID each need at least two characters; otherwise nothing is reported to the
		// handler and the screen just closes.
		if (action == null || action.length() < 2 || mAID == null || mAID.length() < 2 ) {
			Log.d(TAG, "action or AID error");
			this.finish();
			return;
		}
		
		// Default to the raw IDs, so a missing IABKRITEMS bundle or a missing mapping leaves them
		// unchanged.
		rAID = mAID;
		rPID = mPID;
		
		// get translated AID/CID/PID
		mBUNDLE = util.getBundleFromMetaData(mContext, "IABKRITEMS");
		if (mBUNDLE != null) {
			rAID = mBUNDLE.getString(mAID);
			if (rAID == null)
				rAID = mAID;
			
			if (mPID != null) {
				rPID = mBUNDLE.getString(mPID);
			}

			if (rPID == null)
				rPID = mPID;
		}

		if (action.equalsIgnoreCase("purchase")) {
			mBUNDLEPurchase = util.getBundleFromMetaData(mContext, "IABKRPURCHASE");
			if (mBUNDLEResult == null)
				mBUNDLEResult = new Bundle();
			
			// Each IABKRPURCHASE value is "item:price:result". For example, "Sword:1000:ok" shows
			// item Sword at 1000 won and records "ok" for that key. Keys are matched to mPID
			// ignoring case, and entries with fewer than three fields are skipped.
			if (mBUNDLEPurchase.size() > 0) {
				boolean prompted = false;
				Set<String> keys = mBUNDLEPurchase.keySet();
				for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
				    String key = i.next();
				    if (key.equalsIgnoreCase(mPID)) {
				    	String value = mBUNDLEPurchase.getString(key);
						String[] itempriceresult = value.split(":");
						if (itempriceresult.length >= 3) {
							mBUNDLEResult.putString(key, itempriceresult[2]);
							promptPurchase("Purchase Test", "Item: "+itempriceresult[0]+"\nPrice: "+itempriceresult[1]+" won", "Pruchase", "Cancel", rPID);
							prompted = true;
						}
				    }
				}
				// Without a usable entry for the PID, the caller is told and the screen closes.
				if (!prompted) {
					if (plugin.mPluginHandler != null)
						plugin.mPluginHandler.onError(mPID+":ITEM_UNAVAILABLE");
					this.finish();
				}
			}
			else {
				// With an empty purchase bundle, a fixed sample dialog is shown and nothing is
				// recorded. OK then reports onPurchase unless an earlier launch left a non-"ok"
				// result for mPID.
				promptPurchase("구매하기(Purchase Test)", "시험 상품(Sample Item)\n가격: 1000원", "구매하기(Pruchase)", "취소(Cancel)", rPID);
			}
		}
		else if (action.equalsIgnoreCase("query")) {
			lQueryStart = Calendar.getInstance().getTimeInMillis();
			mBUNDLEQuery = util.getBundleFromMetaData(mContext, "IABKRQUERY");
			if (mBUNDLEResult == null)
				mBUNDLEResult = new Bundle();
			
			// Timeout mode sends one reply. Every IABKRQUERY value is "name:status:result", and a
			// key counts as owned if an earlier purchase recorded "ok" or its status is
			// "purchased" with result "ok". Owned keys are comma-joined, e.g. "A,B", and null is
			// sent when none qualify.
			if (mTIMEOUT > 0) {
				String PIDs = null;
				String resultpurchase;
				String resultquery;
				String Error = null;
				Set<String> keys = mBUNDLEQuery.keySet();
				for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
				    String key = i.next();
					String value = mBUNDLEQuery.getString(key);
					String[] itemhasresult = value.split(":");
					if (itemhasresult.length >= 3) {
						resultpurchase = mBUNDLEResult.getString(key);
						resultquery = itemhasresult[2];
						// A "timeout" result in any entry stops the scan and turns the whole
						// answer into onError, dropping any keys already collected.
						if (resultquery != null && resultquery.equalsIgnoreCase("timeout")) {
							Error = resultquery.trim();
							break;
						}
						
						if ((resultpurchase != null && resultpurchase.equalsIgnoreCase("ok")) ||
								(itemhasresult[1].equalsIgnoreCase("purchased") && resultquery != null && resultquery.equalsIgnoreCase("ok"))) {
							if (PIDs == null)
								PIDs = key.trim();
							else
								PIDs += ","+key.trim();
						}
					}
				}
				
				if (Error != null) {
					if (plugin.mPluginHandler != null)
						plugin.mPluginHandler.onError(mPID+":"+Error);
				}
				else {
					if (plugin.mPluginHandler != null)
						plugin.mPluginHandler.onQuery(PIDs);
				}
			}
			else {
				// Without a timeout, onQuery is called once per owned key, or never if none is
				// owned. A null mPID checks every key; otherwise only keys equal to mPID ignoring
				// case are checked.
				if (mPID == null) {
					String resultpurchase;
					String resultquery;
					Set<String> keys = mBUNDLEQuery.keySet();
					for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
					    String key = i.next();
						String value = mBUNDLEQuery.getString(key);
						String[] itemhasresult = value.split(":");
						if (itemhasresult.length >= 3) {
							resultpurchase = mBUNDLEResult.getString(key);
							resultquery = itemhasresult[2];
							if ((resultpurchase != null && resultpurchase.equalsIgnoreCase("ok")) ||
									(itemhasresult[1].equalsIgnoreCase("purchased") && resultquery != null && resultquery.equalsIgnoreCase("ok"))) {
								if (plugin.mPluginHandler != null)
									plugin.mPluginHandler.onQuery(key);
							}
						}
					}
				}
				else {
					Set<String> keys = mBUNDLEQuery.keySet();
					for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
					    String key = i.next();
					    if (key.equalsIgnoreCase(mPID)) {
					    	String value = mBUNDLEQuery.getString(key);
							String[] itemhasresult = value.split(":");
							if (itemhasresult.length >= 3) {
								String resultpurchase = mBUNDLEResult.getString(key);
								String resultquery = itemhasresult[2];
								if ((resultpurchase != null && resultpurchase.equalsIgnoreCase("ok")) ||
										(itemhasresult[1].equalsIgnoreCase("purchased") && resultquery != null && resultquery.equalsIgnoreCase("ok"))) {
									if (plugin.mPluginHandler != null)
										plugin.mPluginHandler.onQuery(key);
								}
							}
					    }
					}
				}
			}
			// Both query branches answer synchronously, so the activity closes right after.
			this.finish();
		}
		else {
			Log.d(TAG, "No action="+action+" to operate");
			this.finish();
		}
	}

	/**
	 * The dialog's outcome drives the reply. Cancel sends USER_CANCELED and drops any recorded
	 * result, so a later query no longer counts the item. OK sends onPurchase when the result
	 * recorded under mPID is missing or "ok", and otherwise sends onError with it, e.g. "P1:FAIL".
	 */
	public void promptPurchase(String title, String message, String okButton, String cancelButton, final String PID) {
		Dialog alertDialog = new AlertDialog.Builder(mContext).
		setTitle(title).setMessage(message).
		setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (plugin.mPluginHandler != null)
					plugin.mPluginHandler.onError(mPID+":USER_CANCELED");
				if (mBUNDLEResult.containsKey(mPID)) {
					mBUNDLEResult.remove(mPID);
				}
				Toast.makeText(mContext, "Purchase canceled for "+mPID, Toast.LENGTH_LONG).show();
				test.this.finish();
			}
		}).setPositiveButton(okButton, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
    			String result = mBUNDLEResult.getString(mPID);
    			if (result == null) {
    				if (plugin.mPluginHandler != null)
    					plugin.mPluginHandler.onPurchase(mPID);
    			}
    			else if (result.equalsIgnoreCase("ok")) {
    				if (plugin.mPluginHandler != null)
    					plugin.mPluginHandler.onPurchase(mPID);
    			}
    			else {
   					if (plugin.mPluginHandler != null)
						plugin.mPluginHandler.onError(mPID+":"+result);
				}
    			test.this.finish();
          }
		}).create();
		
		alertDialog.show();
	}
	
	/**
	 * Two-button confirmation: OK reports mPID through onQuery and cancel just closes; either way
	 * the activity finishes.
	 */
	public void promptQuery(String title, String message, String okButton, String cancelButton, final String PID) {
		Dialog alertDialog = new AlertDialog.Builder(mContext).
		setTitle(title).setMessage(message).
		setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				test.this.finish();
			}
		}).setPositiveButton(okButton, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  if (plugin.mPluginHandler != null)
					plugin.mPluginHandler.onQuery(mPID);
    			test.this.finish();
          }
		}).create();
		
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
