/*
 * Robolectric shadow of Resources that lets a test replace a bool or text resource by id. Any id
 * not in the map goes to the real Resources method, so the rest of the app's resources are
 * unchanged.
 */
package com.jalvivio.client.android.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets a test run the app with another value of one of its bool or string settings:
 * {@code @Config(shadows = ResourceOverrides.class)}, then {@code ResourceOverrides.set(id, value)}.
 */
@Implements( Resources.class )
public class ResourceOverrides extends ShadowResources {
	/**
	 * Static, so set can run before the activity is built. Values stay for later tests in the same
	 * run until clear is called.
	 */
	private static final Map<Integer, Object> VALUES = new HashMap<Integer, Object>();

	@RealObject
	private Resources resources;

	public static void set( int id, Object value ) {
		VALUES.put( id, value );
	}

	public static void clear() {
		VALUES.clear();
	}

	@Implementation
	protected boolean getBoolean( int id ) {
		// A value set for a bool id must be a Boolean; any other type makes the cast throw
		// ClassCastException, and a stored null throws on unboxing.
		return VALUES.containsKey( id ) ? (Boolean) VALUES.get( id ) : reflector( Real.class, resources ).getBoolean( id );
	}

	@Implementation
	protected CharSequence getText( int id ) {
		// Any stored value is turned into text with String.valueOf, so a stored null gives the
		// text "null".
		return VALUES.containsKey( id ) ? String.valueOf( VALUES.get( id ) ) : reflector( Real.class, resources ).getText( id );
	}

	@ForType( Resources.class )
	interface Real {
		@Direct
		boolean getBoolean( int id );

		@Direct
		CharSequence getText( int id );
	}
}
