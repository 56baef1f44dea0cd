/*
 * Stores two stops, opens My Stops from the main screen and deletes the first stop through its
 * confirm dialog. It checks that the list and the database both shrink, then restarts the main
 * screen and waits for its stop list to drop from three entries to two.
 */
package com.galdatra.bus.tracker.live.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.galdatra.bus.tracker.live.free.db.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyStopListViewTest extends WithFeed {

	@Test
	public void aDeletedStopLeavesMyStopsAndTheMainScreen() throws Exception {
		DBHelper db = DBHelper.getDbHelper(RuntimeEnvironment.getApplication());
		db.insertMyStop(MainScreenTest.myStop("1", "Inbound", "10001", "Harvard Sq"));
		db.insertMyStop(MainScreenTest.myStop("47", "Outbound", "10050", "Broadway Outbound"));
		ActivityController<BusTrackerLiveFree> main = Robolectric.buildActivity(BusTrackerLiveFree.class).setup();
		final BusTrackerLiveFree activity = main.get();
		waitFor(() -> activity.myStop.getCount() == 3);
		activity.myStopView.performClick();
		main.pause().stop();

		MyStopListView myStops = Robolectric.buildActivity(MyStopListView.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) myStops.findViewById(R.id.myStopList);
		// Each row is the route, the direction's first letter and the stop name, so ("47",
		// "Outbound", "Broadway Outbound") shows as "47 O Broadway Outbound".
		assertEquals("47 O Broadway Outbound", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete 1 I Harvard Sq from My Stops?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the delete click queued on the main looper before the counts are read.
		shadowOf(myStops.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		assertEquals(1, db.getMyStopsFromDb().size());

		// Restarting lets the main screen reload My Stops from the database.
		main.restart();
		waitFor(() -> activity.myStop.getCount() == 2);
		assertEquals("47 O Broadway Outbound", activity.myStop.getItemAtPosition(1));
	}
}
