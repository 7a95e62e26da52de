package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StartApp;
import com.jalvivio.client.android.app.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class HomeTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signedIn() {
		StartApp.hostBackgroundTasks();
		AppUtil.sPxAPI = new JalvivioAPI();
		AppUtil.PREF = 0;
	}

	private Home launch() throws InterruptedException {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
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
		assertEquals( entries, pages.getCount() );
		assertTrue( pages.getItem( 0 ) instanceof DashboardScreen );
		for( int i = 1; i < entries; i++ ) {
			assertTrue( pages.getItem( i ) instanceof Home.PromotionalFragment );
		}
		assertEquals( 0, pager.getCurrentItem() );
		assertEquals( "0", AppUtil.getStringToPrefs( context, "curr_item" ) );
	}
}
