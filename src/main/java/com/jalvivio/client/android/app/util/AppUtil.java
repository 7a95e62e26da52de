package com.jalvivio.client.android.app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;

/**
 * State and helpers shared by the screens: the signed-in service, the default shared preferences,
 * the last location, the network state and the progress dialog.
 */
public class AppUtil {
	/**
	 * The signed-in loyalty service. Sign-in is not part of this code: the app starts with a
	 * signed-in session.
	 */
	public static JalvivioAPI sPxAPI = new JalvivioAPI();

	/** Which screen the account tab opens: 0 Balance, 1 EditAccount, any other RechargeActivity. */
	public static int PREF = 0;

	private static final String LAST_LOCATION = "last_my_location";

	private static SharedPreferences prefs( Context ctx ) {
		return PreferenceManager.getDefaultSharedPreferences( ctx );
	}

	public static String getStringToPrefs( Context ctx, String key ) {
		return prefs( ctx ).getString( key, null );
	}

	/** Saving null removes the key. */
	public static void saveStringToPrefs( Context ctx, String key, String value ) {
		SharedPreferences.Editor editor = prefs( ctx ).edit();
		if( value == null ) {
			editor.remove( key );
		}
		else {
			editor.putString( key, value );
		}
		editor.commit();
	}

	public static void saveIntegerToPrefs( Context ctx, String key, int value ) {
		prefs( ctx ).edit().putInt( key, value ).commit();
	}

	public static void saveDateToPrefs( Context ctx, String key, long time ) {
		prefs( ctx ).edit().putLong( key, time ).commit();
	}

	/** The saved time in milliseconds, 0 when there is none. */
	public static long getDateToPrefs( Context ctx, String key ) {
		return prefs( ctx ).getLong( key, 0 );
	}

	public static void updateMyLocation( Context ctx, double lat, double lon ) {
		saveStringToPrefs( ctx, LAST_LOCATION, lat + "," + lon );
	}

	/** The last location saved by updateMyLocation, or null. */
	public static Location getMyLastLocation( Context ctx ) {
		String saved = getStringToPrefs( ctx, LAST_LOCATION );
		if( saved == null ) {
			return null;
		}
		String[] latLon = saved.split( "," );
		Location location = new Location( LAST_LOCATION );
		location.setLatitude( Double.parseDouble( latLon[ 0 ] ) );
		location.setLongitude( Double.parseDouble( latLon[ 1 ] ) );
		return location;
	}

	/** The newest last-known location of the enabled providers, or null. */
	public static Location getBestLocation( Context ctx, LocationManager locationManager ) {
		Location best = null;
		for( String provider : locationManager.getProviders( true ) ) {
			Location location = locationManager.getLastKnownLocation( provider );
			if( location != null && ( best == null || location.getTime() > best.getTime() ) ) {
				best = location;
			}
		}
		return best;
	}

	public static boolean isConnected( Context ctx ) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void notConnectedToast( Context ctx ) {
		Toast.makeText( ctx, R.string.not_connected, Toast.LENGTH_LONG ).show();
	}

	/** A progress dialog, not yet shown, whose cancelling cancels the task. */
	public static ProgressDialog showProgressDialog( Context ctx, int titleRes, int messageRes,
					final AsyncTask<?, ?, ?> task ) {
		ProgressDialog dialog = new ProgressDialog( ctx );
		dialog.setTitle( titleRes );
		dialog.setMessage( ctx.getString( messageRes ) );
		dialog.setIndeterminate( true );
		dialog.setCancelable( true );
		dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel( DialogInterface dialogInterface ) {
				task.cancel( true );
			}
		} );
		return dialog;
	}
}
