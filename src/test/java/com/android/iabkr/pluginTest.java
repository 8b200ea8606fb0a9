/*
 * Robolectric tests for the plugin, its store screen and the demo screen. Each test clears the
 * static state first, may rewrite the IABKRPURCHASE or IABKRQUERY meta-data, then usually presses
 * the demo's "init" button before an operation button. It then builds the store screen from the
 * intent that was started, presses a dialog button where one is shown, and checks the toasts.
 * Toasts and started intents build up within a test, so assertions read either the latest toast or
 * the whole toast history.
 */
package com.android.iabkr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.iabkrplugin.iabtest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the demo screen's buttons, the store screen that the plugin opens and its dialog, and
 * reads the toasts that the demo shows for each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class pluginTest {
	iabtest demo;

	@Before
	public void setUp() {
		// The plugin keeps its context, AID and handler in static fields, and the store keeps
		// mBUNDLEResult in one too; clearing them keeps one test's Init or result out of the next.
		plugin.mContext = null;
		plugin.mAID = null;
		plugin.mPluginHandler = null;
		test.mBUNDLEResult = null;
		demo = Robolectric.buildActivity(iabtest.class).setup().get();
	}

	/**
	 * Edits the meta-data Bundle that the package manager shadow holds for this app in place. A
	 * null value removes the key, and getBundleFromMetaData then returns an empty Bundle for that
	 * name.
	 */
	static void setMetaData(String name, String value) {
		Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
		if (value == null)
			metaData.remove(name);
		else
			metaData.putString(name, value);
	}

	View button(String tag) {
		return demo.findViewById(android.R.id.content).findViewWithTag(tag);
	}

	void press(String tag) {
		button(tag).performClick();
	}

	/** Opens the store screen from the intent that the plugin sent. */
	Activity store() {
		// getNextStartedActivity consumes the intent, so each call takes the next started screen;
		// peekNextStartedActivity, used earlier in some tests, leaves it in place.
		Intent intent = shadowOf(demo).getNextStartedActivity();
		return Robolectric.buildActivity(test.class, intent).setup().get();
	}

	Activity store(String action, String AID) {
		// Builds the store intent directly, with no mPID, so tests can feed it an action or AID
		// that the plugin would never send.
		Intent intent = new Intent(demo, test.class).setAction(action).putExtra("mAID", AID);
		return Robolectric.buildActivity(test.class, intent).setup().get();
	}

	static void pressDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Runs work posted to the main looper, so the handler's toast exists before the caller
		// asserts on it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void demoShowsOneLabelledButtonForEachOperation() {
		for (String tag : new String[] { "init", "purchase", "query", "querytimeout" }) {
			Button button = (Button) button(tag);
			assertTrue(tag, button.getText().length() > 0);
		}
	}

	@Test
	public void initToastsSuccess() {
		press("init");
		assertEquals("Init success AID", ShadowToast.getTextOfLatestToast());
		// The demo's init button passes the AID "AID", which has the two characters Init requires.
		assertEquals("AID", plugin.mAID);
	}

	@Test
	public void purchaseShowsItemFromMetaDataAndAnswersOnPurchase() {
		press("init");
		press("purchase");
		Intent intent = shadowOf(demo).peekNextStartedActivity();
		assertEquals("purchase", intent.getAction());
		assertEquals("AID", intent.getStringExtra("mAID"));
		assertEquals("PID1", intent.getStringExtra("mPID"));
		Activity store = store();
		// The default purchase meta-data maps PID1 to the item Sword at price 1000.
		assertEquals("Item: Sword\nPrice: 1000 won", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("onPurchase=PID1", ShadowToast.getTextOfLatestToast());
		assertTrue(store.isFinishing());
	}

	@Test
	public void queryAnswersEachOwnedItem() {
		press("init");
		press("query");
		assertEquals("Query for all", ShadowToast.getTextOfLatestToast());
		Activity store = store();
		// With the default query meta-data PID2 is owned and PID1 is not.
		assertTrue(ShadowToast.showedToast("onQuery=PID2"));
		assertFalse(ShadowToast.showedToast("onQuery=PID1"));
		assertTrue(store.isFinishing());
	}

	@Test
	public void queryTimeoutAnswersOnceWithOwnedItemsJoined() {
		// Entries are "PID=name:state:result", and the spaces after the commas still parse. PID1
		// and PID2 are purchased and PID3 is not, so the timeout query answers "PID1,PID2".
		setMetaData("IABKRQUERY", "PID1=Sword:purchased:ok, PID2=Shield:purchased:ok, PID3=Bow:unpurchased:ok");
		press("init");
		press("querytimeout");
		assertEquals("Query timeout for all", ShadowToast.getTextOfLatestToast());
		assertEquals(10000, shadowOf(demo).peekNextStartedActivity().getIntExtra("mTIMEOUT", -1));
		// Counting toasts around store() shows the timeout query answers with exactly one toast,
		// not one per item.
		int shown = ShadowToast.shownToastCount();
		store();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals("onQuery=PID1,PID2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseWithRecordedResultOtherThanOkAnswersOnError() {
		// A third field other than "ok" turns the confirmed purchase into onError with
		// "PID:result".
		setMetaData("IABKRPURCHASE", "PID1=Sword:1000:ITEM_UNAVAILABLE");
		press("init");
		press("purchase");
		store();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("onError=PID1:ITEM_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okPurchaseCountsInQueryUntilCanceled() {
		press("init");
		press("purchase");
		store();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		press("query");
		store();
		assertTrue(ShadowToast.showedToast("onQuery=PID1"));

		press("purchase");
		store();
		pressDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast("onError=PID1:USER_CANCELED"));
		assertEquals("Purchase canceled for PID1", ShadowToast.getTextOfLatestToast());
		// showedToast searches every toast since the start, so the earlier onQuery=PID1 must be
		// cleared before checking that it no longer appears.
		ShadowToast.reset();
		press("query");
		store();
		assertTrue(ShadowToast.showedToast("onQuery=PID2"));
		assertFalse(ShadowToast.showedToast("onQuery=PID1"));
	}

	@Test
	public void timeoutEntryMakesTimeoutQueryAnswerOnError() {
		// The timeout result sits on PID2, yet the answer is onError naming the queried PID1.
		setMetaData("IABKRQUERY", "PID1=Sword:purchased:ok,PID2=Shield:purchased:timeout");
		press("init");
		assertTrue(plugin.Query("PID1", 10000));
		store();
		assertEquals("onError=PID1:timeout", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowToast.showedToast("onQuery=PID1"));
	}

	@Test
	public void queryWithPidAnswersThatItemAlone() {
		setMetaData("IABKRQUERY", "PID1=Sword:purchased:ok,PID2=Shield:purchased:ok");
		press("init");
		assertTrue(plugin.Query("PID2"));
		store();
		assertTrue(ShadowToast.showedToast("onQuery=PID2"));
		assertFalse(ShadowToast.showedToast("onQuery=PID1"));
	}

	@Test
	public void initRefusesShortAidAndQueryFailsBeforeInit() {
		// "A" has length 1, below the minimum of 2, so mContext stays null, request returns false,
		// the demo toasts its failure and no screen starts.
		assertFalse(plugin.Init(demo, "A", null));
		press("query");
		assertEquals("Fail to query", ShadowToast.getTextOfLatestToast());
		press("querytimeout");
		assertEquals("Fail timeout to query", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(demo).getNextStartedActivity());
	}

	@Test
	public void harmlessMistakesCloseTheStoreOrToast() {
		press("init");
		// A null action, a one-character AID and an unknown action each make the store finish at
		// once.
		assertTrue(store(null, "AID").isFinishing());
		assertTrue(store("query", "A").isFinishing());
		assertTrue(store("refund", "AID").isFinishing());
		View unknown = new View(demo);
		unknown.setTag("refund");
		demo.onClickListener(unknown);
		// The expected text keeps the demo's own spelling.
		assertEquals("Unkown operation", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseWithoutUsableEntryAnswersOnErrorAndCloses() {
		press("init");
		// One entry set lacks PID1 and the other has only two fields. Both give ITEM_UNAVAILABLE
		// with no dialog.
		for (String entries : new String[] { "PID2=Shield:2000:ok", "PID1=Sword:1000" }) {
			setMetaData("IABKRPURCHASE", entries);
			press("purchase");
			assertTrue(entries, store().isFinishing());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("onError=PID1:ITEM_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	@Test
	public void absentMetaDataGivesSamplePurchaseAndEmptyQuery() {
		// With both meta-data entries removed, a purchase shows a sample item and a plain query
		// answers nothing, while the timeout query still answers once, with "null".
		setMetaData("IABKRPURCHASE", null);
		setMetaData("IABKRQUERY", null);
		press("init");
		press("purchase");
		store();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Sample Item"));
		press("query");
		store();
		assertFalse(ShadowToast.showedToast("onQuery=PID1"));
		assertFalse(ShadowToast.showedToast("onQuery=PID2"));
		press("querytimeout");
		store();
		assertEquals("onQuery=null", ShadowToast.getTextOfLatestToast());
	}
}
