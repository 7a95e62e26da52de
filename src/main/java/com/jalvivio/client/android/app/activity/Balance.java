package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.jalvivio.client.android.app.R;

/**
 * The account screen. Its own content is not part of this code; it opens the recharge and
 * account-editing screens.
 */
public class Balance extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.balance_layout );

		findViewById( R.id.recharge_button ).setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				startActivity( new Intent( Balance.this, RechargeActivity.class ) );
			}
		} );

		findViewById( R.id.edit_account_button ).setOnClickListener( new OnClickListener() {
			public void onClick( View v ) {
				startActivity( new Intent( Balance.this, EditAccount.class ) );
			}
		} );
	}
}
