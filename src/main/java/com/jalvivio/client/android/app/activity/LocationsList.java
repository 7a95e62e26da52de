package com.jalvivio.client.android.app.activity;

import android.app.Activity;

/**
 * The list of store locations. Its own content is not part of this code.
 */
public class LocationsList extends Activity {
}
