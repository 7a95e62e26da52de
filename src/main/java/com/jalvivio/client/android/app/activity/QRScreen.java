package com.jalvivio.client.android.app.activity;

import android.app.Activity;

/**
 * The barcode of the account's card. Its own content is not part of this code.
 */
public class QRScreen extends Activity {
}
