/*
 * Shows a configured web page inside the app, under a bottom tab bar that links to the account,
 * home and locations screens. On API level 11 and later, onCreate sets the layout and wires the
 * WebView, then always starts LoadURL. LoadURL checks connectivity and reads the URL resource;
 * when single sign-on is configured, it fills the URL's placeholders with the printed card number
 * and a fetched access token. Below level 11 there is no layout, and the finished URL goes to an
 * external viewer. When the video flag is set, onPause finishes the activity and onDestroy tears
 * the WebView down.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

@SuppressLint("SetJavaScriptEnabled")
public class EmbeddedBrowser extends Activity
{

	Context mContext;
    ProgressBar pBar;
    /**
     * Static, so it holds the tab view of the latest instance; it is the same view as the browser
     * tab button found in initialUISetup.
     */
    private static ToggleButton select;

    private WebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    
    /**
     * Set only in initialUISetup, so it stays null below API level 11; each use outside the tab
     * listeners tests the version first, so a null flag is never unboxed.
     */
    private Boolean isEmbeddedUrlVideo;

    /**
     * API level below which the page opens in an external viewer instead of the embedded WebView.
     */
    private static final int MIN_SUPPORTED_VERSION = 11;
	private static final String TAG = EmbeddedBrowser.class.getSimpleName();

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Restores the API object saved by onSaveInstanceState; LoadURL needs it for the SSO token
		// after the process is recreated.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
	        }
		}
		
		// initialUISetup must run first, because it sets the content view that setupBrowser's
		// findViewById calls search.
		if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
			initialUISetup();
			setupBrowser();
		}
		
		// Runs on every API level; below 11, onPostExecute hands its result to an external viewer.
		new LoadURL().execute();
	}
	
	/**
	 * Needs the embedded_browser layout to be set already, since every view here is looked up in
	 * it.
	 */
	private void setupBrowser(){
        pBar = (ProgressBar) findViewById( R.id.progressBar1 );
		webView = (WebView) findViewById( R.id.webView );
		
        // **** General Settings ****
        webView.getSettings().setJavaScriptEnabled(true); // very important

		webView.setWebViewClient( new WebViewClient(){
			
			public void onPageStarted(
							WebView view, String url, Bitmap favicon ) {
				super.onPageStarted( view, url, favicon );
				// The progress bar stays visible from each page start until onPageFinished hides
				// it.
				pBar.setVisibility( View.VISIBLE );
			}
			

			public void onPageFinished( WebView view, String url ) {
				super.onPageFinished( view, url );
				pBar.setVisibility( View.GONE );
			}
		});

		// **** Important ****
        // VideoEnabledWebChromeClient requires activityNonVideoView and activityVideoView parameters to work properly
        View activityNonVideoView = findViewById(R.id.nonVideoLayout);
        ViewGroup activityVideoView = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.webview_fullscreen, null);
        
        webChromeClient = new VideoEnabledWebChromeClient(activityNonVideoView, activityVideoView, loadingView, webView);

        // **** Listeners ****
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Hide the status bar and keep the screen on while in full screen
            	if (fullscreen)
                {
                    // The flags are ORed into the current attributes so that other window flags
                    // survive, and setAttributes applies the change.
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
                else
                {
                	WindowManager.LayoutParams attrs = getWindow().getAttributes();
                	// AND-NOT clears only these two flags, which undoes the full screen branch.
                	attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

            }
        });
        webView.setWebChromeClient(webChromeClient);

	}

	@Override
	public void onBackPressed() {
	    // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed())
        {
            // Reached only when the chrome client reports it did not handle the press: step back
            // in history if possible, otherwise use default handling.
            if (webView.canGoBack())
            {
                webView.goBack();
                // In video mode, stepping back in history also closes the screen.
                if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
                	finish();
                }
            }
            else
                super.onBackPressed();
        }
	}

	public void initialUISetup() {
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.embedded_browser );
		
        String embeddedUrlVideoSetting = this.getString(R.bool.is_embedded_browser_url_video);
        // new Boolean(String) is true only for "true" in any letter case; any other text, or null,
        // gives false.
        isEmbeddedUrlVideo = new Boolean(embeddedUrlVideoSetting);
        
		Button embeddedBrowserButton = (Button) findViewById( R.id.embeddedbrowserbtn );
		embeddedBrowserButton.setVisibility( View.VISIBLE );
		// This is the same view as embeddedBrowserButton. The tab for the current screen is shown
		// pressed and ignores taps.
		select = (ToggleButton) findViewById( R.id.embeddedbrowserbtn );
		select.setPressed( true );
		select.setClickable( false );

		Button accountButton = (Button) findViewById( R.id.accountbtn );
		accountButton.setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				// PREF picks the account destination: 0 brings Balance to the front, 1 opens
				// EditAccount, and any other value opens RechargeActivity. The last two reset PREF
				// to 0, so the next tap goes to Balance.
				if( AppUtil.PREF == 0 ) {
					startActivity( new Intent( EmbeddedBrowser.this,
									Balance.class ).addFlags(
									Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
				}
				else if( AppUtil.PREF == 1 ) {
					startActivity( new Intent( EmbeddedBrowser.this,
									EditAccount.class ) );
					AppUtil.PREF = 0;
				}
				else {
					startActivity( new Intent( EmbeddedBrowser.this,
									RechargeActivity.class ) );
					AppUtil.PREF = 0;
				}
				// In video mode, leaving through a tab finishes this activity instead of leaving
				// it in the back stack.
				if(isEmbeddedUrlVideo) {
					finish();
				}
			}
		} );

		Button homeButton = (Button) findViewById( R.id.homebtn );
		homeButton.setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				startActivity( new Intent( EmbeddedBrowser.this,
								Home.class ).addFlags(
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
				if(isEmbeddedUrlVideo) {
					finish();
				}
			}
		} );

		Button locationButton = (Button) findViewById( R.id.locationbtn );
		locationButton.setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				startActivity( new Intent( EmbeddedBrowser.this,
								LocationsList.class ).addFlags(
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
				if(isEmbeddedUrlVideo) {
					finish();
				}
			}
		} );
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
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// In video mode, each resume restarts the WebView and runs a fresh LoadURL, so the URL and
		// any SSO token are fetched again.
		if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
			try
			{
				webView.onResume();
				new LoadURL().execute();
			} catch (Exception e) {
				Log.e("EmbeddedBrowser.onResume", e.getMessage(), e);
			}
		}

	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onPause() 
	{
		super.onPause();
		
		if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
			try {
				webView.onPause();
		        
		        // After finish(), isFinishing() returns true, so the loadUrl call below runs on
		        // every pause in video mode.
		        finish();
		        
		        if(isFinishing()) {
		        	webView.loadUrl("");
		        }
			} catch (Exception e) {
				// Errors from the WebView calls are logged and swallowed, so the lifecycle
				// callback still completes.
				Log.e("EmbeddedBrowser.onPause", e.getMessage(), e);
			}
		}

	        
	}

	@Override
    public void onDestroy()
    {
        if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
			if (webView != null) {
				// The WebView is detached from its parent before destroy() is called.
				ViewGroup parent = (ViewGroup) webView.getParent();
				if (parent != null) {
					parent.removeView(webView);
				}
				webView.destroy();
			}
        }
        super.onDestroy();
    }
	
	/**
	 * Builds the final URL on a background thread and loads it on the main thread; the URL is
	 * passed as an Object result.
	 */
	private class LoadURL extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//makes sure that an active internet connection is present.
			if( !AppUtil.isConnected( EmbeddedBrowser.this ) ) {				
				AppUtil.notConnectedToast(EmbeddedBrowser.this);
				// A task cancelled here never reaches onPostExecute, so nothing loads and the
				// toast is the only feedback.
				this.cancel( true );
			}
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			String url;
			String ssoSetting;
			Boolean isSSOConfigured;
			try
			{
		        url = EmbeddedBrowser.this.getString(R.string.embedded_browser_url);
		        ssoSetting = EmbeddedBrowser.this.getString(R.bool.is_sso_configured);
		        isSSOConfigured = new Boolean(ssoSetting);
		        Log.d("EmbeddedBrowserLoadURL.doInBackground", "url: " + url +"\nssoEnabled: " + isSSOConfigured);
				// With SSO on, every "$OAUTH" and "$PCN" in the URL is replaced by the access
				// token and the printed card number. For example, a URL ending "card=$PCN" with
				// card number 1234 ends "card=1234".
				if (isSSOConfigured) {

					String printedCardNumber = AppUtil.sPxAPI.getTokenInfo()
							.getPrintedCardNumber().toString();
					// Runs on the task's background thread; the client id and secret come from
					// string resources.
					String accessToken = AppUtil.sPxAPI
							.ssoAccessToken(
									EmbeddedBrowser.this,
									printedCardNumber,
									EmbeddedBrowser.this
											.getString(R.string.sso_client_id),
									EmbeddedBrowser.this
											.getString(R.string.sso_client_secret));

					url = url.replace("$OAUTH", accessToken);
					url = url.replace("$PCN", printedCardNumber);
				}
			} catch (Exception e) {
				Log.e("EmbeddedBrowser.LoadURL.doInBackground", e.getMessage(), e);
				// Any failure, such as missing token info, gives an empty URL, which onPostExecute
				// reports.
				url = "";
			}
			
			return url;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			String url;
			// A null result passes this test and then fails the instanceof test below, so both
			// toasts show. An empty string shows one toast and is then loaded as is.
			if( result == null || ((result instanceof String) && ((String)result).equals(""))) {
				Log.e("EmbeddedBrowserLoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");			
				Toast.makeText(EmbeddedBrowser.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();	
				url = "";
			}
			
			if(result instanceof String) {
				url = (String) result;
			}
			else {
				url = "";
				Log.e("EmbeddedBrowser.LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
				Toast.makeText(EmbeddedBrowser.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();				
			}
			
	        if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {			
	        	webView.loadUrl(url);
	        }
	        else {
		        // Below level 11 this activity has no layout, so the URL goes out through
		        // ACTION_VIEW and the activity finishes.
		        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		        startActivity(browserIntent);
		        finish();
	        }
			
		}
	}

}
