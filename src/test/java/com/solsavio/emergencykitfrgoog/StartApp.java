package com.solsavio.emergencykitfrgoog;

import android.widget.ListAdapter;

import com.solsavio.emergencykitfrgoog.constants.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric (the Android host here) and prints what its screen shows:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		ListAdapter lists = activity.getListView().getAdapter();
		System.out.println("Screen of " + activity.getString(R.string.app_name) + ":");
		for (int i = 0; i < lists.getCount(); i++) {
			System.out.println("  " + lists.getItem(i));
		}
		System.out.println("Upgrade purchase status: " + Constants.GOOGLE_IAP_STATUS);
	}
}
