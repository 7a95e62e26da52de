/*
 * Robolectric tests of EmbeddedBrowser as opened from Home's browser tab. They cover the loaded
 * URL with a fresh token and card number, page progress, failure of the token call and of the
 * network, video full screen and the back key, the tabs, and the video-page mode that closes when
 * left and reloads when resumed. Every test starts signed in, and open keeps the controller so
 * lifecycle calls can follow.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalvivio.client.android.app.activity.Screens.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.ResourceOverrides;
import com.jalvivio.client.android.app.StartApp;
import com.jalvivio.client.android.app.util.AppUtil;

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
public class EmbeddedBrowserTest {
	/**
	 * Regex for the loaded URL: 32 lowercase hex digits as the token and the card number; the
	 * escaped question mark matches literally.
	 */
	private static final String PAGE = "http://localhost:8080/rewards\\?token=[0-9a-f]{32}&card=6001000012345678";
	private static final String MISCONFIGURED = "Could not load this webpage. The app may have been misconfigured.";
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<EmbeddedBrowser> controller;

	@Before
	public void signedIn() {
		Screens.startSignedIn();
	}

	/** Opens the browser from Home's browser tab. */
	private EmbeddedBrowser open() throws Exception {
		// The browser is built from the intent Home actually started, so it gets whatever that tab
		// puts on the intent.
		Home home = Robolectric.buildActivity( Home.class ).setup().get();
		home.findViewById( R.id.embeddedbrowserbtn ).performClick();
		controller = Robolectric.buildActivity( EmbeddedBrowser.class, shadowOf( home ).getNextStartedActivity() ).setup();
		StartApp.settle();
		return controller.get();
	}

	private static WebView webView( EmbeddedBrowser browser ) {
		return (WebView) browser.findViewById( R.id.webView );
	}

	private static String loaded( EmbeddedBrowser browser ) {
		return shadowOf( webView( browser ) ).getLastLoadedUrl();
	}

	@Test
	public void loadsTheConfiguredUrlWithANewTokenAndTheCardNumber() throws Exception {
		EmbeddedBrowser browser = open();
		String first = loaded( browser );
		assertTrue( first, first.matches( PAGE ) );
		String second = loaded( open() );
		assertTrue( second.matches( PAGE ) );
		// Each open asks for a new token, so two loads differ.
		assertNotEquals( first, second );

		WebViewClient client = shadowOf( webView( browser ) ).getWebViewClient();
		View progress = browser.findViewById( R.id.progressBar1 );
		// The client is called directly: progressBar1 is visible once a page starts and gone once
		// it finishes.
		client.onPageStarted( webView( browser ), first, null );
		assertEquals( View.VISIBLE, progress.getVisibility() );
		client.onPageFinished( webView( browser ), first );
		assertEquals( View.GONE, progress.getVisibility() );
	}

	@Test
	public void noTokenLoadsABlankPageAndNoNetworkLoadsNothing() throws Exception {
		AppUtil.sPxAPI = new JalvivioAPI() {
			@Override
			public String ssoAccessToken( Context context, String card, String id, String secret ) throws PxException {
				throw new PxException( "Invalid client" );
			}
		};
		// When the token call fails, a blank page ("") is loaded and the misconfigured toast
		// shows. Without a network nothing is loaded at all, so the last URL stays null.
		assertEquals( "", loaded( open() ) );
		assertEquals( MISCONFIGURED, ShadowToast.getTextOfLatestToast() );

		AppUtil.sPxAPI = new JalvivioAPI();
		shadowOf( (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		assertNull( loaded( open() ) );
		assertEquals( context.getString( R.string.not_connected ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void videoGoesFullScreenAndBackLeavesItThenGoesBackThenCloses() throws Exception {
		EmbeddedBrowser browser = open();
		WebChromeClient chrome = shadowOf( webView( browser ) ).getWebChromeClient();
		View nonVideo = browser.findViewById( R.id.nonVideoLayout );
		ViewGroup video = (ViewGroup) browser.findViewById( R.id.videoLayout );
		final boolean[] pageTold = { false };

		View player = new View( browser );
		// Showing a custom view puts the player in videoLayout, hides nonVideoLayout, and sets
		// both the fullscreen and keep-screen-on window flags.
		chrome.onShowCustomView( player, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				pageTold[ 0 ] = true;
			}
		} );
		assertEquals( View.VISIBLE, video.getVisibility() );
		assertEquals( player, video.getChildAt( 0 ) );
		assertNotEquals( View.VISIBLE, nonVideo.getVisibility() );
		int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals( fullScreen, browser.getWindow().getAttributes().flags & fullScreen );

		// Two history entries give the WebView one step back.
		shadowOf( webView( browser ) ).pushEntryToHistory( "http://localhost:8080/earlier" );
		shadowOf( webView( browser ) ).pushEntryToHistory( "http://localhost:8080/now" );
		// The first back only leaves full screen: the page's callback is told, the flags are
		// cleared, and goBack is not called.
		browser.onBackPressed();
		assertTrue( pageTold[ 0 ] );
		assertEquals( View.VISIBLE, nonVideo.getVisibility() );
		assertEquals( 0, video.getChildCount() );
		assertEquals( 0, browser.getWindow().getAttributes().flags & fullScreen );
		assertEquals( 0, shadowOf( webView( browser ) ).getGoBackInvocations() );

		browser.onBackPressed();
		// The second back goes back in the page history and leaves the activity open; the third
		// finishes it.
		assertEquals( 1, shadowOf( webView( browser ) ).getGoBackInvocations() );
		assertFalse( browser.isFinishing() );

		browser.onBackPressed();
		assertTrue( browser.isFinishing() );
	}

	@Test
	public void tabsOpenTheAccountScreenByPrefHomeAndLocations() throws Exception {
		EmbeddedBrowser browser = open();
		// The browser tab shows as pressed on this screen.
		assertTrue( browser.findViewById( R.id.embeddedbrowserbtn ).isPressed() );

		assertEquals( Balance.class, tap( browser, R.id.accountbtn ) );
		// PREF 1 opens EditAccount and the tap resets PREF to 0; PREF 2 opens RechargeActivity.
		// None of these taps finish the browser.
		AppUtil.PREF = 1;
		assertEquals( EditAccount.class, tap( browser, R.id.accountbtn ) );
		assertEquals( 0, AppUtil.PREF );
		AppUtil.PREF = 2;
		assertEquals( RechargeActivity.class, tap( browser, R.id.accountbtn ) );
		assertEquals( Home.class, tap( browser, R.id.homebtn ) );
		assertEquals( LocationsList.class, tap( browser, R.id.locationbtn ) );
		assertFalse( browser.isFinishing() );
	}

	@Test
	public void videoPageClosesWhenLeftAndLoadsAFreshTokenWhenResumed() throws Exception {
		// In video-URL mode, leaving through a tab finishes the browser. Pausing loads a blank
		// page, and resuming loads a page with a new token.
		ResourceOverrides.set( R.bool.is_embedded_browser_url_video, true );
		EmbeddedBrowser browser = open();
		String first = loaded( browser );

		assertEquals( Home.class, tap( browser, R.id.homebtn ) );
		assertTrue( browser.isFinishing() );

		controller.pause();
		assertEquals( "", loaded( browser ) );
		controller.resume();
		StartApp.settle();
		assertTrue( loaded( browser ).matches( PAGE ) );
		assertNotEquals( first, loaded( browser ) );
	}
}
