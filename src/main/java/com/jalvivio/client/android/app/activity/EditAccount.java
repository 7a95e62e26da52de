package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;

import com.jalvivio.client.android.app.util.AppUtil;

/**
 * The account-editing screen. Its own content is not part of this code.
 */
public class EditAccount extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Marks this screen as the current account screen, as RechargeActivity marks 2.
		AppUtil.PREF = 1;
	}
}
