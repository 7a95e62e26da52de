/*
 * Robolectric tests of Home as the app's launcher activity. They cover the promotional pager and
 * its saved page index, restoring a promotional page, the bottom tabs with AppUtil.PREF choosing
 * the account screen, refusal of a bad browser URL, and the layout when the boudin setting is on.
 * Every launch starts signed in through the manifest's launch intent.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.jalvivio.client.android.app.activity.Screens.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = ResourceOverrides.class )
public class HomeTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signedIn() {
		Screens.startSignedIn();
	}

	private Home launch() throws InterruptedException {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		// This confirms the manifest's launcher is Home before starting Home with that same
		// intent.
		assertEquals( Home.class.getName(), launcher.getComponent().getClassName() );
		Home home = Robolectric.buildActivity( Home.class, launcher ).setup().get();
		StartApp.settle();
		return home;
	}

	@Test
	public void pagerHasAPagePerPromotionalEntryWithTheDashboardAtTheNonDrawableOne() throws Exception {
		Home home = launch();

		ViewPager pager = (ViewPager) home.findViewById( R.id.pager );
		FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
		int entries = context.getResources().obtainTypedArray( R.array.promotional_images ).length();
		// There is one page per promotional_images entry, with the dashboard at position 0. The
		// position shown is saved under "curr_item" as "0".
		assertEquals( entries, pages.getCount() );
		assertTrue( pages.getItem( 0 ) instanceof DashboardScreen );
		for( int i = 1; i < entries; i++ ) {
			assertTrue( pages.getItem( i ) instanceof Home.PromotionalFragment );
		}
		assertEquals( 0, pager.getCurrentItem() );
		assertEquals( "0", AppUtil.getStringToPrefs( context, "curr_item" ) );

		// A saved "dash_index" of 2 makes the next launch open page 2.
		AppUtil.saveStringToPrefs( context, "dash_index", "2" );
		assertEquals( 2, ( (ViewPager) launch().findViewById( R.id.pager ) ).getCurrentItem() );
	}

	@Test
	public void promotionalPageKeepsItsPictureWhenTheSystemRestoresIt() throws Exception {
		Bundle state = new Bundle();
		// State saved by one Home restores another. The page is found by the pager's fragment tag
		// "android:switcher:<pager id>:<position>", and its picture must be set again after the
		// restore.
		Robolectric.buildActivity( Home.class ).setup().saveInstanceState( state );
		Home restored = Robolectric.buildActivity( Home.class ).setup( state ).get();
		StartApp.settle();

		Fragment page = restored.getSupportFragmentManager().findFragmentByTag( "android:switcher:" + R.id.pager + ":1" );
		assertNotNull( ( (ImageView) page.getView().findViewById( R.id.promotional_picture ) ).getDrawable() );
	}

	@Test
	public void tabsOpenTheAccountScreenByPrefTheLocationsAndTheBrowser() throws Exception {
		Home home = launch();
		assertTrue( home.findViewById( R.id.homebtn ).isPressed() );
		assertFalse( home.findViewById( R.id.accountbtn ).isPressed() );

		// PREF 0: Balance, whose buttons open RechargeActivity and EditAccount.
		assertEquals( Balance.class, tap( home, R.id.accountbtn ) );
		// With PREF 0, the account tab opens Balance and Home stays open.
		assertFalse( home.isFinishing() );
		Balance balance = Robolectric.buildActivity( Balance.class ).setup().get();
		assertEquals( EditAccount.class, tap( balance, R.id.edit_account_button ) );
		// Creating EditAccount sets PREF to 1, which changes the next account tap.
		Robolectric.buildActivity( EditAccount.class ).setup();
		// PREF 1, set by EditAccount: EditAccount again, and Home closes.
		assertEquals( EditAccount.class, tap( home, R.id.accountbtn ) );
		// With PREF not 0, the tap also finishes Home.
		assertTrue( home.isFinishing() );

		home = launch();
		assertEquals( RechargeActivity.class, tap( balance, R.id.recharge_button ) );
		// Creating RechargeActivity sets PREF to 2.
		Robolectric.buildActivity( RechargeActivity.class ).setup();
		// PREF 2, set by RechargeActivity: RechargeActivity again, and Home closes.
		assertEquals( RechargeActivity.class, tap( home, R.id.accountbtn ) );
		assertTrue( home.isFinishing() );
		// After opening RechargeActivity, PREF is back to 0.
		assertEquals( 0, AppUtil.PREF );

		home = launch();
		assertEquals( LocationsList.class, tap( home, R.id.locationbtn ) );
		assertEquals( View.VISIBLE, home.findViewById( R.id.embeddedbrowserbtn ).getVisibility() );
		assertEquals( EmbeddedBrowser.class, tap( home, R.id.embeddedbrowserbtn ) );
	}

	@Test
	public void browserTabStaysWhenTheConfiguredUrlIsRefused() throws Exception {
		// Without a scheme, new URI gives a null scheme, so validateUrl refuses the URL; nothing
		// starts and the not-configured toast shows.
		ResourceOverrides.set( R.string.embedded_browser_url, "localhost/rewards?token=$OAUTH" );
		Home home = launch();

		assertNull( tap( home, R.id.embeddedbrowserbtn ) );
		assertEquals( context.getString( R.string.embedded_browser_not_configured ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void boudinHomeHasNoPagerAndItsButtonsOpenSiteLocationsOrderAndRewards() throws Exception {
		// With boudin on, Home has no pager adapter. Its buttons open the site URL with
		// ACTION_VIEW, LocationsList, LocationsMap for ordering, and Balance for rewards.
		ResourceOverrides.set( R.bool.boudin, true );
		Home home = launch();

		assertNull( ( (ViewPager) home.findViewById( R.id.pager ) ).getAdapter() );
		home.findViewById( R.id.site_button ).performClick();
		Intent site = shadowOf( home ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, site.getAction() );
		assertEquals( Uri.parse( "http://m.shop.example/" ), site.getData() );
		assertEquals( LocationsList.class, tap( home, R.id.locations_button ) );
		assertEquals( LocationsMap.class, tap( home, R.id.order_button ) );
		assertEquals( Balance.class, tap( home, R.id.rewards_button ) );
	}
}
