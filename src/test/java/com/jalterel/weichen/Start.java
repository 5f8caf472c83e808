/*
 * Runs the app from launch and prints the first screen's texts. It then taps the help pager once
 * per page, giving the main looper a second after each tap. The loop stops early once the screen
 * finishes and fails if six taps are not enough. The screen opened next must be the home screen,
 * and it is printed as well.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.jalterel.weichen.activity.HomeActivity;

import java.time.Duration;

import org.junit.Test;

/**
 * The app's start, as the README runs it: the splash, the first run's help pages tapped
 * through, and the home screen, each printed with the texts it shows.
 */
public class Start extends AppTestCase {

	@Test
	public void start() {
		Activity screen = startApp();
		print(screen);
		ViewPager help = (ViewPager) screen.findViewById(R.id.welcome_help_page);
		for (int page = 0; page < 6 && !screen.isFinishing(); page++) {
			help.getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue("the help pages end after six taps", screen.isFinishing());
		screen = next(screen);
		print(screen);
		assertTrue(screen instanceof HomeActivity);
	}

	private static void print(Activity screen) {
		System.out.println("Showing " + screen.getClass().getSimpleName() + ":\n"
				+ texts(screen.getWindow().getDecorView()));
	}
}
