package com.jalvivio.client.android.app.activity;

import android.app.Activity;

/**
 * The map of store locations, where an order starts. Its own content is not part of this code.
 */
public class LocationsMap extends Activity {
}
