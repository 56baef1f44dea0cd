package com.galdatra.bus.tracker.live.free;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import feed.FeedServer;

/**
 * The start: the feed stand-in, then the launcher activity under Robolectric, whose main looper
 * runs until the routes are in; then it prints the main screen. It asserts nothing. Run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {

	@Test
	public void start() throws Exception {
		FeedServer.start();
		BusTrackerLiveFree activity = Robolectric.buildActivity(BusTrackerLiveFree.class).setup().get();
		for (int i = 0; i < 400 && activity.route.getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			System.out.println("[" + spinner.getSelectedItem() + " v] (" + spinner.getCount() + " items)");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
	}
}
