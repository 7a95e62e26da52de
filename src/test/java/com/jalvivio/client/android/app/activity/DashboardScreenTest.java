/*
 * Robolectric tests of the dashboard page that Home shows first. They cover the points bar and
 * message, the check-in button for corporate, nearby-store, failing and offline check-ins, the
 * location listener's lifetime, and barcode mode. Each test starts from Screens.startSignedIn and
 * shapes the account by replacing AppUtil.sPxAPI or saving a location. launch builds a new Home
 * every time, so a second launch in one test shows what the service or preferences kept.
 * StartApp.settle runs after each start and tap, before anything is checked.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.ResourceOverrides;
import com.jalvivio.client.android.app.StartApp;
import com.jalvivio.client.android.app.util.AppUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = ResourceOverrides.class )
public class DashboardScreenTest {
	/**
	 * Store id that the tests expect for the point 37.7879, -122.4074, used both as a saved
	 * location and as a simulated GPS fix.
	 */
	private static final String UNION_SQUARE = "S001";
	private final Context context = RuntimeEnvironment.getApplication();
	private Home home;
	private ActivityController<Home> controller;

	@Before
	public void signedIn() {
		Screens.startSignedIn();
	}

	/** Starts Home, whose first page is the dashboard, with GPS on or off. */
	private Button launch( boolean gps ) throws InterruptedException {
		controller = Robolectric.buildActivity( Home.class );
		home = controller.get();
		// The GPS provider is switched between buildActivity and setup, so the screen sees that
		// state from its very first creation.
		shadowOf( (LocationManager) home.getSystemService( Context.LOCATION_SERVICE ) )
						.setProviderEnabled( LocationManager.GPS_PROVIDER, gps );
		controller.setup();
		StartApp.settle();
		// The single button whose label and action change: check-in, checked-in or barcode.
		return (Button) home.findViewById( R.id.btn_code );
	}

	private String text( int id ) {
		return ( (TextView) home.findViewById( id ) ).getText().toString();
	}

	private void tapAndSettle( Button button ) throws InterruptedException {
		button.performClick();
		StartApp.settle();
	}

	@Test
	public void progressEndsAtTheSpendWalletPointsWithTheCountdown() throws Exception {
		launch( false );

		ProgressBar progress = (ProgressBar) home.findViewById( R.id.progress_bar );
		// The stand-in's account holds 60 points in the spend wallet (1) and 15 in another.
		assertEquals( 60, progress.getProgress() );
		assertEquals( 100, progress.getMax() );
		// The message counts the gap to the bar's maximum: 100 - 60 = 40 points.
		assertEquals( "Only 40 points to your next reward!", text( R.id.generic_message ) );
	}

	@Test
	public void messageIsTheRewardLabelOrTheGenericLabelByTheBalances() throws Exception {
		// One available reward (the second balance list) turns the message into the reward label.
		AppUtil.sPxAPI = account( 80, 1 );
		launch( false );
		assertEquals( context.getString( R.string.generic_reward_label ), text( R.id.generic_message ) );

		// With no reward, the generic message shows, and the bar shows 49. Only the type 1 balance
		// drives it; the type 4 balance of 10 does not.
		AppUtil.sPxAPI = account( 49, 0 );
		launch( false );
		assertEquals( "Earn 100 points for a reward!", text( R.id.generic_message ) );
		assertEquals( 49, ( (ProgressBar) home.findViewById( R.id.progress_bar ) ).getProgress() );
	}

	/**
	 * Service whose account has balance type 4 holding 10 and type 1 holding spendPoints, plus a
	 * reward list with type 2 holding rewards.
	 */
	private static JalvivioAPI account( final int spendPoints, final int rewards ) {
		return new JalvivioAPI() {
			@Override
			public AccountInformation getAccountInformation( Context context ) {
				return new AccountInformation(
								Arrays.asList( new Balance( 4, BigDecimal.TEN ), new Balance( 1, new BigDecimal( spendPoints ) ) ),
								Arrays.asList( new Balance( 2, new BigDecimal( rewards ) ) ) );
			}
		};
	}

	@Test
	public void corporateCheckInShowsTheShortCardNumberAndIsRestored() throws Exception {
		Button button = launch( false );
		assertEquals( context.getString( R.string.checkin_button_label ), button.getText().toString() );

		tapAndSettle( button );

		// With no nearby store, the check-in is recorded under location "corp". The expected label
		// is built from that number and 29 minutes left.
		String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation( context, "corp" );
		String checkedIn = "Checked in!\n\n" + shortCardNumber + "\n\nExpires in 29 minutes";
		assertEquals( checkedIn, button.getText().toString() );
		assertFalse( button.isEnabled() );

		// A fresh Home shows the same text and a disabled button, so the state comes from the
		// service, not from the earlier screen.
		button = launch( false );
		assertEquals( checkedIn, button.getText().toString() );
		assertFalse( button.isEnabled() );
	}

	@Test
	public void checkInRulesForALiveCheckInAServiceErrorAndNoNetwork() throws Exception {
		// A check-in made elsewhere: the tap takes the already-checked-in path, with its number.
		CheckinReply live = AppUtil.sPxAPI.checkIn( context, null );
		Button button = launch( false );
		tapAndSettle( button );
		// The tap shows the number from the check-in made before the screen opened.
		assertTrue( button.getText().toString().contains( "\n" + live.getShortCardNumber() + "\n" ) );

		// When checkIn throws, the exception's message is toasted and the button returns to its
		// enabled label.
		AppUtil.sPxAPI = new JalvivioAPI() {
			@Override
			public CheckinReply checkIn( Context context, Store store ) throws PxException {
				throw new PxException( "Check-in is closed" );
			}
		};
		button = launch( false );
		tapAndSettle( button );
		assertEquals( "Check-in is closed", ShadowToast.getTextOfLatestToast() );
		assertEquals( context.getString( R.string.checkin_button_label ), button.getText().toString() );
		assertTrue( button.isEnabled() );

		AppUtil.sPxAPI = new JalvivioAPI();
		button = launch( false );
		// The network is dropped after launch but before the tap. The tap is therefore refused
		// with the not_connected toast, and nothing is recorded for "corp".
		shadowOf( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		tapAndSettle( button );
		assertEquals( context.getString( R.string.not_connected ), ShadowToast.getTextOfLatestToast() );
		assertNull( AppUtil.sPxAPI.getShortCardNumberForLocation( context, "corp" ) );
		assertTrue( button.isEnabled() );
	}

	@Test
	public void nearbyStoreNamesTheButtonAndTheTapChecksInThere() throws Exception {
		// A saved location near store S001, with GPS on, makes the button name that store before
		// any tap.
		AppUtil.updateMyLocation( context, 37.7879, -122.4074 );
		Button button = launch( true );
		assertEquals( "Tap to check in to Union Square!", button.getText().toString() );

		tapAndSettle( button );

		String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation( context, UNION_SQUARE );
		assertTrue( button.getText().toString().startsWith( "Checked in!\n\n" + shortCardNumber + "\n\n" ) );
		// The check-in is recorded only for the named store, not for S002 or "corp".
		assertNull( AppUtil.sPxAPI.getShortCardNumberForLocation( context, "S002" ) );
		assertNull( AppUtil.sPxAPI.getShortCardNumberForLocation( context, "corp" ) );
	}

	@Test
	public void nearestStoreComesFirstAndNoneFromFarAway() throws Exception {
		// Within reach of both downtown stores, nearer to Market Street.
		AppUtil.updateMyLocation( context, 37.7856, -122.4063 );
		assertEquals( "Tap to check in to Market Street!", launch( true ).getText().toString() );

		// A point far from both stores yields no store, so the button keeps the generic check-in
		// label.
		AppUtil.updateMyLocation( context, 37.7000, -122.4000 );
		assertEquals( context.getString( R.string.checkin_button_label ), launch( true ).getText().toString() );
	}

	@Test
	public void firstLocationUpdateIsTakenThenTheListenerIsRemoved() throws Exception {
		// As on a device, the service's network calls fail on the UI thread.
		AppUtil.sPxAPI = new JalvivioAPI() {
			@Override
			public List<Store> nearbyLocations( Context context, double lat, double lon, double maxDistance, Integer maxResults ) {
				// Throwing on the main looper makes this test pass only if the dashboard looks up
				// nearby stores off the UI thread.
				if( Looper.myLooper() == Looper.getMainLooper() ) {
					throw new NetworkOnMainThreadException();
				}
				return super.nearbyLocations( context, lat, lon, maxDistance, maxResults );
			}
		};
		Button button = launch( true );
		LocationManager locations = (LocationManager) home.getSystemService( Context.LOCATION_SERVICE );
		// With GPS on, exactly one listener is registered.
		assertEquals( 1, shadowOf( locations ).getLocationUpdateListeners().size() );

		Location fix = new Location( LocationManager.GPS_PROVIDER );
		fix.setLatitude( 37.7879 );
		fix.setLongitude( -122.4074 );
		shadowOf( locations ).simulateLocation( fix );
		StartApp.settle();

		// After the first fix, the listener is removed, and the fix is saved through
		// updateMyLocation (latitude compared within 1e-9).
		assertTrue( shadowOf( locations ).getLocationUpdateListeners().isEmpty() );
		assertEquals( 37.7879, AppUtil.getMyLastLocation( context ).getLatitude(), 1e-9 );
		// The fix's store is the check-in store on this screen.
		assertEquals( "Tap to check in to Union Square!", button.getText().toString() );
		tapAndSettle( button );
		assertNotNull( AppUtil.sPxAPI.getShortCardNumberForLocation( context, UNION_SQUARE ) );
	}

	@Test
	public void locationListenerGoesWithTheScreen() throws Exception {
		launch( true );
		LocationManager locations = (LocationManager) home.getSystemService( Context.LOCATION_SERVICE );
		// Home builds the dashboard page again on resume: still one listener.
		controller.pause().resume();
		StartApp.settle();
		// Pause and resume rebuild the page, yet there is still exactly one listener, so the old
		// one must be removed before a new one is added.
		assertEquals( 1, shadowOf( locations ).getLocationUpdateListeners().size() );

		controller.pause().stop().destroy();
		// Destroying the activity removes the listener.
		assertTrue( shadowOf( locations ).getLocationUpdateListeners().isEmpty() );
	}

	@Test
	public void barcodeModeOpensTheBarcodeScreen() throws Exception {
		// With is_barcode_enabled overridden, the button shows the barcode label and its click
		// starts QRScreen; no settle is needed to read the started intent.
		ResourceOverrides.set( R.bool.is_barcode_enabled, true );
		Button button = launch( false );
		assertEquals( context.getString( R.string.barcode_button_label ), button.getText().toString() );

		button.performClick();
		assertEquals( QRScreen.class.getName(), shadowOf( home ).getNextStartedActivity().getComponent().getClassName() );
	}
}
