package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks the configured embedded-browser URL before the browser is opened.
 */
public class URLValidation {
	private final Activity mActivity;

	public URLValidation( Activity activity ) {
		mActivity = activity;
	}

	/**
	 * True when R.string.embedded_browser_url is a well-formed http or https URL (its $OAUTH and
	 * $PCN placeholders are allowed); otherwise tells the user that the browser is not configured.
	 */
	public boolean validateUrl() {
		String url = mActivity.getString( R.string.embedded_browser_url );
		try {
			URI uri = new URI( url );
			String scheme = uri.getScheme();
			if( ( "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) ) && uri.getHost() != null ) {
				return true;
			}
		} catch( URISyntaxException e ) {
			// not a URL
		}
		Toast.makeText( mActivity, R.string.embedded_browser_not_configured, Toast.LENGTH_LONG ).show();
		return false;
	}
}
