/*
 * Drives the guide screen's page flipper with synthetic swipes, and checks that the start button
 * records the guide as seen and opens the main screen. swipe dispatches a down, four moves and an
 * up event, then runs the main looper so that page changes are applied before the assertions.
 */
package com.ValteNor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.ValteNor.activity.action.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	/** A finger moving dx pixels across the screen in 100 ms. */
	private static void swipe(GuideActivity guide, float dx) {
		long t = SystemClock.uptimeMillis();
		// A left swipe starts at x=400 and a right one at x=80, so the finger stays on screen; for
		// dx=-300 the moves go 325, 250, 175, then up at 100.
		float x = dx < 0 ? 400 : 80;
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
		for (int i = 1; i <= 4; i++) {
			guide.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 25, MotionEvent.ACTION_MOVE, x + dx * i / 4, 300, 0));
		}
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 300, 0));
		// Runs any work posted by the gesture, such as the page change, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesThroughAndStartOpensMainOnce() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewFlipper pages = guide.findViewById(R.id.guidePages);
		assertEquals(4, pages.getChildCount());

		// Four left swipes from page 0 would go past the last index, 3.
		for (int i = 1; i <= 4; i++) {
			swipe(guide, -300);
		}
		assertEquals(3, pages.getDisplayedChild()); // the last page stays
		swipe(guide, 300);
		assertEquals(2, pages.getDisplayedChild());
		swipe(guide, -300);

		// The flag is still false after paging, so only the start button sets it.
		assertFalse(DataStorage.getInstance(guide).getBoolean("GUIDE_INIT"));
		guide.findViewById(R.id.startBtn).performClick();
		assertTrue(DataStorage.getInstance(guide).getBoolean("GUIDE_INIT"));
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The guide finishes as it opens the main screen, so going back cannot return to it.
		assertTrue(guide.isFinishing());
	}
}
