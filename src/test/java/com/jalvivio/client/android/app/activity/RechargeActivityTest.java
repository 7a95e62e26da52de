/*
 * Drives RechargeActivity through Robolectric as a user would: each test starts a signed-in
 * session, opens the screen by clicking Balance's recharge button, fills the form through its
 * views and submits it. A recording JalvivioAPI subclass is installed in AppUtil.sPxAPI, so a test
 * can check both what the screen sent to recharge and what the screen then showed. Background
 * tasks are held until StartApp.settle runs them, so open, fill and submit each settle before the
 * test reads views, toasts or the service.
 */
package com.jalvivio.client.android.app.activity;

import static com.jalvivio.client.android.app.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.StartApp;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class RechargeActivityTest {
	/**
	 * The application that the preference edits below write to, the same one the screens read
	 * their settings from.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Both refer to the screen built by the latest open(); a test that calls open() again drops
	 * the earlier one.
	 */
	private ActivityController<RechargeActivity> controller;
	private RechargeActivity screen;

	/** The stand-in service, with the recharges that reached it and its answers. */
	static class Service extends JalvivioAPI {
		/**
		 * One entry per call that reached recharge, refused calls included, so a size counts
		 * requests and not successes.
		 */
		final List<Address2> addresses = new ArrayList<Address2>();
		final List<CreditCardPaymentMethod> cards = new ArrayList<CreditCardPaymentMethod>();
		/**
		 * Stays null or keeps the previous answer when super.recharge throws, because it is
		 * assigned only after the call returns.
		 */
		JSONObject answer;

		@Override
		public JSONObject recharge( Context context, double amount, CreditCardPaymentMethod card, Address2 address )
						throws PxException {
			// Recorded before the real check runs, so inputs the service refuses are still
			// captured.
			cards.add( card );
			addresses.add( address );
			answer = super.recharge( context, amount, card, address );
			return answer;
		}
	}

	private Service service;

	@Before
	public void signedIn() {
		Screens.startSignedIn();
		// Must follow startSignedIn, which installs a plain JalvivioAPI; a new instance per test
		// also restarts the stored value and check-ins.
		AppUtil.sPxAPI = service = new Service();
	}

	/** Opens the screen from Balance's recharge button. */
	private void open() throws Exception {
		Balance balance = Robolectric.buildActivity( Balance.class ).setup().get();
		balance.findViewById( R.id.recharge_button ).performClick();
		// Builds the activity from the intent Balance actually started, so any extras Balance adds
		// reach the screen as they would on a device.
		controller = Robolectric.buildActivity( RechargeActivity.class, shadowOf( balance ).getNextStartedActivity() ).setup();
		screen = controller.get();
		StartApp.settle();
	}

	private EditText field( int id ) {
		return (EditText) screen.findViewById( id );
	}

	private Spinner spinner( int id ) {
		return (Spinner) screen.findViewById( id );
	}

	/** Fills the form with a good card expiring in the last listed year. */
	private void fill( String amount, String cardNumber ) throws Exception {
		field( R.id.amount_recharge_edittext ).setText( amount );
		field( R.id.cardholder_name_edittext ).setText( "Ann Lee" );
		field( R.id.credit_card_number_edittext ).setText( cardNumber );
		field( R.id.cvv_edittext ).setText( "123" );
		field( R.id.billing_address_edittext ).setText( "1 Main St" );
		field( R.id.city_edittext ).setText( "Springfield" );
		field( R.id.zip_edittext ).setText( "62701" );
		spinner( R.id.expiration_month_spinner ).setSelection( 11 );
		spinner( R.id.expiration_year_spinner ).setSelection( spinner( R.id.expiration_year_spinner ).getCount() - 1 );
		StartApp.settle();
	}

	private void submit() throws Exception {
		screen.findViewById( R.id.recharge_submit_button ).performClick();
		StartApp.settle();
	}

	@Test
	public void cardTypesComeFromTheSelectedServersTemplate() throws Exception {
		open();
		Spinner cardTypes = spinner( R.id.card_type_spinner );
		assertEquals( View.VISIBLE, cardTypes.getVisibility() );
		assertEquals( 3, cardTypes.getCount() );
		assertEquals( "Visa", cardTypes.getItemAtPosition( 0 ).toString() );

		// Each open() builds new Balance and RechargeActivity instances, so the changed server
		// setting is read again; two card types match the service's STAGE_CARD template.
		PreferenceManager.getDefaultSharedPreferences( context ).edit()
						.putString( "server_key", "https://staging.loyalty.example/" ).commit();
		open();
		assertEquals( 2, spinner( R.id.card_type_spinner ).getCount() );

		PreferenceManager.getDefaultSharedPreferences( context ).edit()
						.putString( "server_key", "https://elsewhere.example/" ).commit();
		open();
		// The service throws for a template it does not know, and the screen hides the card type
		// spinner and toasts that message.
		assertEquals( View.GONE, spinner( R.id.card_type_spinner ).getVisibility() );
		assertTrue( ShadowToast.getTextOfLatestToast().contains( "Unknown card template" ) );
	}

	@Test
	public void presetsAndSpinnersFeedARechargeThatRaisesTheStoredValue() throws Exception {
		open();
		int[] presets = { R.id.ten_dollar_button, R.id.twenty_dollar_button, R.id.twenty_five_dollar_button, R.id.fifty_dollar_button };
		String[] amounts = { "10", "20", "25", "50" };
		for( int i = 0; i < presets.length; i++ ) {
			screen.findViewById( presets[ i ] ).performClick();
			assertEquals( amounts[ i ], field( R.id.amount_recharge_edittext ).getText().toString() );
		}
		fill( "20", "4111111111111111" );
		spinner( R.id.state_spinner ).setSelection( 4 );
		spinner( R.id.country_spinner ).setSelection( 1 );
		StartApp.settle();

		submit();

		// The first card type, Visa, is sent by its code VI; with the 25.00 start, a 20 recharge
		// is expected to answer 45.00.
		assertEquals( 12, service.cards.get( 0 ).getExpirationMonth() );
		assertEquals( 2035, service.cards.get( 0 ).getExpirationYear() );
		assertEquals( "VI", service.cards.get( 0 ).getCardType() );
		assertEquals( "CA", service.addresses.get( 0 ).getState() );
		assertEquals( "CA", service.addresses.get( 0 ).getCountry() );
		// The stand-in's account starts with 25.00 of stored value.
		assertEquals( 45.0, service.answer.getDouble( "balance" ), 0.001 );
		assertTrue( screen.isFinishing() );
	}

	@Test
	public void submitRefusesMissingFieldsAndShowsTheServicesAndTheAmountsErrors() throws Exception {
		open();
		fill( "20", "4111111111111111" );
		field( R.id.city_edittext ).setText( "" );
		submit();
		assertEquals( context.getString( R.string.recharge_missing_field_error ), ShadowToast.getTextOfLatestToast() );
		assertTrue( service.cards.isEmpty() );

		// "4111" has 4 characters, under the service's minimum of 13, so the card number is
		// refused as too short.
		fill( "20", "4111" );
		submit();
		assertEquals( "Card Number is too short", ShadowToast.getTextOfLatestToast() );

		// A code the screen doesn't know: the card number fails its check digit.
		fill( "20", "4111111111111112" );
		submit();
		assertEquals( context.getString( R.string.invalid_recharge_inputs ), ShadowToast.getTextOfLatestToast() );

		// "ten" cannot be parsed as a number, so no recharge is sent and the screen stays open.
		fill( "ten", "4111111111111111" );
		submit();
		assertEquals( "For input string: \"ten\"", ShadowToast.getTextOfLatestToast() );
		assertFalse( screen.isFinishing() );

		// Two taps while the first recharge runs make one request.
		fill( "20", "4111111111111111" );
		// No settle here: the first request is still held in the paused executor when the second
		// tap comes.
		screen.findViewById( R.id.recharge_submit_button ).performClick();
		submit();
		// Three calls in all: the two card numbers the service refused, plus one for both taps.
		assertEquals( 3, service.cards.size() );
	}

	@Test
	public void backReturnsToBalanceTheAccountTabBringsItForwardAndLeavingClearsTheFields() throws Exception {
		open();
		// startSignedIn sets PREF to 0; opening this screen is expected to set it to 2, and
		// leaving by back to set it to 0 again.
		assertEquals( 2, AppUtil.PREF );
		assertTrue( screen.findViewById( R.id.accountbtn ).isPressed() );

		assertEquals( Balance.class, tap( screen, R.id.accountbtn ) );
		fill( "20", "4111111111111111" );
		// Pausing is expected to clear the form, so the month spinner is back at its first item.
		controller.pause();
		assertEquals( "", field( R.id.amount_recharge_edittext ).getText().toString() );
		assertEquals( "", field( R.id.credit_card_number_edittext ).getText().toString() );
		assertEquals( 0, spinner( R.id.expiration_month_spinner ).getSelectedItemPosition() );

		screen.findViewById( R.id.recharge_back_btn ).performClick();
		Intent balance = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Balance.class.getName(), balance.getComponent().getClassName() );
		assertTrue( screen.isFinishing() );
		assertEquals( 0, AppUtil.PREF );
	}
}
