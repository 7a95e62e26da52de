package com.jalvivio.client.android.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.ResourceOverrides;
import com.jalvivio.client.android.app.StartApp;
import com.jalvivio.client.android.app.util.AppUtil;

final class Screens {
	private Screens() {
	}

	/** A new start: a signed-in session, the shipped settings and the first account screen. */
	static void startSignedIn() {
		StartApp.hostBackgroundTasks();
		AppUtil.sPxAPI = new JalvivioAPI();
		AppUtil.PREF = 0;
		ResourceOverrides.clear();
	}

	/** Taps the view; the class of the activity that it started, or null. */
	static Class<?> tap( Activity activity, int id ) throws ClassNotFoundException {
		activity.findViewById( id ).performClick();
		Intent started = shadowOf( activity ).getNextStartedActivity();
		return started == null ? null : Class.forName( started.getComponent().getClassName() );
	}
}
