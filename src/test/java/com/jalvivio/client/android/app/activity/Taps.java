package com.jalvivio.client.android.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

final class Taps {
	private Taps() {
	}

	/** Taps the view; the class of the activity that it started, or null. */
	static Class<?> tap( Activity activity, int id ) throws ClassNotFoundException {
		activity.findViewById( id ).performClick();
		Intent started = shadowOf( activity ).getNextStartedActivity();
		return started == null ? null : Class.forName( started.getComponent().getClassName() );
	}
}
