/*
 * Main screen with a tab bar and, unless the boudin flag is set, a pager of promotional pages with
 * a circle indicator. Entries of the promotional_images array that load as drawables become image
 * pages. An entry that does not becomes a DashboardScreen page and sets a static flag that makes
 * onResume rebuild the pager. onCreate applies the page index stored under "dash_index", and so
 * does onResume when there is a dashboard; the tab buttons pass null for that key before leaving.
 * The API object in AppUtil.sPxAPI is kept across recreation through the instance state bundle.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class Home extends FragmentActivity {
	private static ToggleButton select;
	
	/**
	 * Static so the static adapter class can write preferences; it is set in onCreate before the
	 * adapter is built.
	 */
	private static Context ctx;
	private PromotionalAdapter mAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	/**
	 * Static, so once any adapter meets a dashboard entry, the flag stays true for later Home
	 * instances in the same process.
	 */
	private static Boolean is_dashboard_enabled = false;
	/**
	 * Number of pager pages; when it is 1, the indicator is hidden.
	 */
	private static int count = 0;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
	        }
		}

		ctx = this;
		initialUISetup();
		screenDisplay();
		// The index is stored as a string and parsed; only a non-null value moves the pager and
		// the indicator.
		if( AppUtil.getStringToPrefs( ctx, "dash_index" ) != null ) {
			mPager.setCurrentItem( Integer.parseInt( AppUtil.getStringToPrefs( ctx, "dash_index" ) ) );
			mIndicator.setCurrentItem( Integer.parseInt( AppUtil.getStringToPrefs( ctx, "dash_index" ) ) );
		}
	}
	
	private void screenDisplay() {
		boolean boudinapp = this.getResources().getBoolean( R.bool.boudin );
		// The pager and indicator are set up only when the boudin flag is false.
		if( !boudinapp ) {
			TypedArray drawables = getResources().obtainTypedArray( R.array.promotional_images );		
			count = drawables.length();
			createPromotionalPager( this, drawables );
			
			mPager = (ViewPager) findViewById( R.id.pager );
			mPager.setAdapter( mAdapter );
			mIndicator = (CirclePageIndicator) findViewById( R.id.indicator );
			mIndicator.setViewPager( mPager );
			if( count == 1 ) {
				mIndicator.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Assigns a new adapter to the given activity; screenDisplay calls it before binding the
	 * pager.
	 */
	public static final void createPromotionalPager( Home home,
					TypedArray drawables ) {
		home.mAdapter = new PromotionalAdapter(
						home.getSupportFragmentManager(), drawables );
	}

	public static class PromotionalFragment extends Fragment {

		private static final String DRAWABLE_ID = "drawable_id";

		private Drawable mDrawable;

		/**
		 * The drawable is held in a field, set right after construction and read in onCreateView.
		 * Its resource id goes into the arguments, which a fragment that the system restores gets
		 * back without the field.
		 */
		public static PromotionalFragment newInstance( Drawable drawable, int drawableId ) {
			PromotionalFragment fragment = new PromotionalFragment();
			fragment.setDrawable( drawable );
			Bundle arguments = new Bundle();
			arguments.putInt( DRAWABLE_ID, drawableId );
			fragment.setArguments( arguments );
			return fragment;
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState ) {
			View v = inflater.inflate( R.layout.promotional_fragment,
							container, false );
			ImageView iv = (ImageView) v.findViewById( R.id.promotional_picture );
			// A null drawable means the fragment was not made by newInstance in this process, so
			// the resource id argument is the only source.
			if( mDrawable == null ) {
				setDrawable( getResources().getDrawable( getArguments().getInt( DRAWABLE_ID ) ) );
			}
			iv.setImageDrawable( mDrawable );
			return v;
		}

		public void setDrawable( Drawable drawable ) {
			mDrawable = drawable;
		}
	}

	public static class PromotionalAdapter extends FragmentPagerAdapter {

		private final TypedArray mPictures;

		public PromotionalAdapter( FragmentManager fm, TypedArray drawables ) {
			super( fm );
			mPictures = drawables;
		}

		@Override
		public Fragment getItem( int position ) {
			Fragment fragment;
			try {
				// If either call throws Resources.NotFoundException, the entry goes to the catch;
				// getResourceId falls back to 0.
				fragment = PromotionalFragment.newInstance(
								mPictures.getDrawable( position ), mPictures.getResourceId( position, 0 ) );
			} catch (Resources.NotFoundException e) {
				// A non-drawable entry marks the dashboard page
				is_dashboard_enabled = true;
				// Stores the dashboard's position under "curr_item". FragmentPagerAdapter calls
				// getItem only when no fragment exists yet for that position.
				AppUtil.saveStringToPrefs( ctx, "curr_item", String.valueOf( position ) );
				fragment = new DashboardScreen();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Every array entry is one page, the dashboard entry included.
			return mPictures.length();
		}
	}

	public void initialUISetup() {
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.home_layout );
		// The home tab is shown pressed and cannot be clicked, which marks the current screen.
		select = (ToggleButton) findViewById( R.id.homebtn );
		select.setPressed( true );
		select.setClickable( false );

		Button accountButton = (Button) findViewById( R.id.accountbtn );
		accountButton.setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				// Null under "dash_index" before leaving; onCreate and onResume move the pager
				// only for a non-null value.
				AppUtil.saveStringToPrefs( ctx, "dash_index", null );
				// Same PREF routing as the browser screen; only the Balance branch keeps Home
				// alive, while the other two finish it.
				if( AppUtil.PREF == 0 ) {
					startActivity( new Intent( Home.this, Balance.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
				}
				else if( AppUtil.PREF == 1 ) {
					startActivity( new Intent( Home.this, EditAccount.class ) );
					AppUtil.PREF = 0;
					finish();
				}
				else {
					startActivity( new Intent( Home.this, RechargeActivity.class ) );
					AppUtil.PREF = 0;
					finish();
				}
			}
		} );

		Button locationButton = (Button) findViewById( R.id.locationbtn );
		locationButton.setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				AppUtil.saveStringToPrefs( ctx, "dash_index", null );
				startActivity( new Intent( Home.this, LocationsList.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
			}
		} );
		
		Button embeddedBrowserButton = (Button) findViewById( R.id.embeddedbrowserbtn );
		//Checks to see if feature is configured and enabled
		String embeddedBrowserSetting = this.getString(R.bool.embedded_browser_enabled);
		// new Boolean(String) is true only for "true" in any letter case; otherwise the button
		// keeps its layout visibility and gets no listener.
		Boolean isBrowserEnabled = new Boolean(embeddedBrowserSetting);
		
		if(isBrowserEnabled) {
			embeddedBrowserButton.setVisibility( View.VISIBLE );
			embeddedBrowserButton.setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					
					AppUtil.saveStringToPrefs( ctx, "dash_index", null );
					//Make sure the URL is valid
					URLValidation urlValidator = new URLValidation(Home.this);
					
					// The embedded browser opens only when validateUrl returns true.
					if(urlValidator.validateUrl()){
						//Loads embedded browser
						startActivity( new Intent( Home.this, EmbeddedBrowser.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );						
					}
				}
			} );
		}
		
		boolean boudinapp = this.getResources().getBoolean( R.bool.boudin );
		if( boudinapp ) {
			
			Button siteButton = (Button) findViewById( R.id.site_button );
			siteButton.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// Opens the link in an external app through ACTION_VIEW with the BROWSABLE
					// category.
					Intent intent = new Intent();
					intent.setAction( Intent.ACTION_VIEW );
					intent.addCategory( Intent.CATEGORY_BROWSABLE );
					intent.setData( Uri.parse( "http://m.shop.example/" ) );
					startActivity( intent );
				}
			} );
			
			Button locationsButton = (Button) findViewById( R.id.locations_button );
			locationsButton.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// Unlike the tab bar, these buttons start new activities without
					// FLAG_ACTIVITY_REORDER_TO_FRONT.
					startActivity( new Intent( Home.this, LocationsList.class ) );
				}
			} );
			
			Button orderButton = (Button) findViewById( R.id.order_button );
			orderButton.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					startActivity( new Intent( Home.this, LocationsMap.class ) );
				}
			} );
			
			Button rewardsButton = (Button) findViewById( R.id.rewards_button );
			rewardsButton.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					startActivity( new Intent( Home.this, Balance.class ) );
				}
			} );			
		}		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the restore at the top of onCreate.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// After any configuration change, the activity is pinned back to portrait.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The home tab is marked pressed again on every return.
		select.setPressed( true );
		if( is_dashboard_enabled ) {
			// With a dashboard page, each resume builds a new adapter through screenDisplay and
			// then reapplies the stored index.
			screenDisplay();
			if( AppUtil.getStringToPrefs( ctx, "dash_index" ) != null ) {
				mPager.setCurrentItem( Integer.parseInt( AppUtil.getStringToPrefs( ctx, "dash_index" ) ) );
				mIndicator.setCurrentItem( Integer.parseInt( AppUtil.getStringToPrefs( ctx, "dash_index" ) ) );
			}
		}
	}

}
