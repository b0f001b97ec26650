/*
 * Sets up and drives the app for the start and the tests. launch registers a StoreStandIn behind
 * the billing bind intent before building the activity. frames advances the main looper's clock,
 * on which PApplet's draw loop posts itself. touch and tap feed MotionEvents to the window, and
 * answerStore plays the store screen that a tap opened.
 */
package com.rentavo.plink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.StoreStandIn;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, shared by the start and the tests: the store installed, the app launched, frames run by
 * the main looper, touches on its window and the store screen answered.
 */
class Host {
	static Plingo launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND")
						.setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"),
				new StoreStandIn(app));
		Plingo p = Robolectric.buildActivity(Plingo.class).setup().get();
		frames(1);
		return p;
	}

	static void frames(int count) {
		// Runs every task that falls due within 16 ms per frame; e.g. frames(60) advances 960 ms,
		// which is about 60 draws at PApplet's 16 ms frame delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16L * count));
	}

	static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	// Press, a few frames, release, and the frame on which a button fires
	static void tap(Activity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		frames(3);
		touch(a, MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	// Plays the store screen that the app started for a result, if it did, and gives its answer
	static Intent answerStore(Activity a) {
		Intent answer = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity();
		// Null when nothing was started. Otherwise the result is OK only if StoreStandIn put
		// purchase data in the intent, and it goes under the request code that the app gave its
		// IntentSender.
		if (answer != null)
			shadowOf(a).callOnActivityResult(shadowOf(a)
					.getLastIntentSenderRequest().requestCode, answer
					.hasExtra("INAPP_PURCHASE_DATA") ? Activity.RESULT_OK
					: Activity.RESULT_CANCELED, answer);
		return answer;
	}
}
