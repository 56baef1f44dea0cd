package com.galdatra.bus.tracker.live.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdatra.bus.tracker.live.free.db.DBHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import feed.FeedServer;

/**
 * Each test is a fresh process of the app, with the feed stand-in serving. Robolectric's Conscrypt
 * is off: as the JVM's security provider it breaks the JDK's TLS that the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class WithFeed {

	@BeforeClass
	public static void startFeed() throws Exception {
		FeedServer.start();
	}

	@Before
	public void freshProcess() throws Exception {
		Field dbHelper = DBHelper.class.getDeclaredField("dbHelper");
		dbHelper.setAccessible(true);
		if (dbHelper.get(null) != null) {
			((DBHelper) dbHelper.get(null)).close();
			dbHelper.set(null, null);
		}
		BusTrackerLiveFree.count = 0;
	}

	/** Lets the answers still on their way reach this test's activities, not the next test's. */
	@After
	public void drain() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Runs the main looper until the condition holds, as the answers come in. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the main screen and waits until the first route's first direction lists its stops. */
	static BusTrackerLiveFree start() throws InterruptedException {
		return startScreen().get();
	}

	/** As start, with the controller that drives the main screen's life cycle. */
	static ActivityController<BusTrackerLiveFree> startScreen() throws InterruptedException {
		final ActivityController<BusTrackerLiveFree> screen = Robolectric.buildActivity(BusTrackerLiveFree.class).setup();
		waitFor(() -> screen.get().stop.getCount() > 0);
		return screen;
	}

	/** Once the selections under way are done, selects position and waits for the next spinner. */
	static void choose(Spinner spinner, int position, final Spinner next) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		final Object before = next.getAdapter();
		spinner.setSelection(position);
		waitFor(() -> next.getAdapter() != before);
	}

	static String text(TextView view) {
		return view.getText().toString();
	}
}
