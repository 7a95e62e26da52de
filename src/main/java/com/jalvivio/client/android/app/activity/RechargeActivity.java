/*
 * Collects card, billing address and amount input for an account recharge, checks that the
 * required fields are filled, and submits them through AppUtil.sPxAPI on a background task. During
 * creation the layout is built, the tab buttons and spinners are wired, and a second background
 * task fetches the card types that fill the card type spinner once they arrive. Spinner listeners
 * keep month, year, state and country in fields. On submit, gatherInput copies those fields and
 * the text fields into mPayment, mAddress and mAmount, which the recharge task then reads. mTask
 * holds the running recharge, and the submit button starts a new one only while it is null.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.CardTypeEntry;
import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RechargeActivity extends Activity
{
	/**
	 * These defaults hold until the state and country spinners report a selection, after which the
	 * listeners replace them with the chosen array string.
	 */
	private String mCountry = "US";
	private String mState = "AL";

	/**
	 * Rebuilt by gatherInput on every submit and read by RechargeAccountTask on its worker thread,
	 * so they must be filled before the task is executed.
	 */
	private CreditCardPaymentMethod mPayment;
	private Address2 mAddress;
	private String mAmount;

	/**
	 * The month is 1-based because the month spinner listener stores position + 1.
	 */
	private int expiration_month = 1;
	private int expiration_year = 2013;

	/**
	 * Holds the recharge task from execute until onPostExecute or onCancelled sets it back to
	 * null.
	 */
	private AsyncTask<?, ?, ?> mTask;

	private PaymentConfig config;
	/**
	 * Written by CreditCardTypes on its worker thread and null until that request succeeds;
	 * getAllCardTypes depends on it being set.
	 */
	private List<CardTypeEntry> cardTypes = null;

	/**
	 * Bundle keys written by onSaveInstanceState while a recharge is running.
	 */
	private static final String TASK = "task";
	private static final String USERFIELDS = "userfields";
	private static final String ACCOUNTFIELDS = "accountfields";
	private static final String AMOUNT = "amount";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Of the saved values, only the API object is read back, and it goes into the static
		// AppUtil.sPxAPI that both tasks call.
		if( ( savedInstanceState != null ) && savedInstanceState.containsKey( IntentExtraKeys.PXCONTEXT_EXTRA ) )
		{
			AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable( IntentExtraKeys.PXCONTEXT_EXTRA );
		}

		setupUI();

		// The value 2 is stored both in the static AppUtil.PREF and in default preferences under
		// "recharge"; the back button later resets only the static field, to 0.
		AppUtil.PREF = 2;
		AppUtil.saveIntegerToPrefs( getApplicationContext(), "recharge", 2 );
	}

	private void setupUI()
	{
		// setting layout
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		// requestWindowFeature has to run before setContentView, because Android throws if a
		// window feature is requested after content is set.
		this.setContentView( R.layout.recharge_activity );

		Button backButton = (Button)findViewById( R.id.recharge_back_btn );
		backButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View v )
			{
				// Back closes this screen and starts a new Balance instance, whereas the tab
				// buttons below bring an existing instance forward with
				// FLAG_ACTIVITY_REORDER_TO_FRONT.
				finish();
				startActivity( new Intent( RechargeActivity.this, Balance.class ) );

				AppUtil.PREF = 0;
			}
		} );

		Button accountButton = (Button)findViewById( R.id.accountbtn );
		// This screen belongs to the account tab, which is shown pressed.
		accountButton.setPressed( true );
		accountButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View v )
			{
				startActivity( new Intent( RechargeActivity.this, Balance.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
			}
		} );

		Button locationButton = (Button)findViewById( R.id.locationbtn );
		locationButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View v )
			{
				startActivity( new Intent( RechargeActivity.this, LocationsList.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
			}
		} );

		Button homeButton = (Button)findViewById( R.id.homebtn );
		homeButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View v )
			{
				startActivity( new Intent( RechargeActivity.this, Home.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
			}
		} );

		Button embeddedBrowserButton = (Button)findViewById( R.id.embeddedbrowserbtn );
		// The flag is read as a string, and Boolean yields true only for "true" in any letter
		// case; otherwise the button keeps its layout visibility and gets no listener.
		String embeddedBrowserSetting = getString( R.bool.embedded_browser_enabled );
		Boolean isBrowserEnabled = new Boolean( embeddedBrowserSetting );
		if( isBrowserEnabled )
		{
			embeddedBrowserButton.setVisibility( View.VISIBLE );
			embeddedBrowserButton.setOnClickListener( new View.OnClickListener()
			{

				public void onClick( View v )
				{
					URLValidation urlValidator = new URLValidation( RechargeActivity.this );
					// The embedded browser opens only when URLValidation accepts the URL;
					// otherwise the tap does nothing here.
					if( urlValidator.validateUrl() )
					{
						startActivity( new Intent( RechargeActivity.this, EmbeddedBrowser.class ).addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) );
					}
				}
			} );
		}

		// Ten Dollar button
		Button tenDollarButton = (Button)findViewById( R.id.ten_dollar_button );
		tenDollarButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View arg0 )
			{
				// Preset buttons only fill the amount text, which the user can still edit before
				// submitting.
				EditText amount = (EditText)findViewById( R.id.amount_recharge_edittext );
				amount.setText( R.string.ten_dollars );
			}
		} );

		//Twenty dollar button
		Button twentyDollarButton = (Button)findViewById( R.id.twenty_dollar_button );
		twentyDollarButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View arg0 )
			{
				EditText amount = (EditText)findViewById( R.id.amount_recharge_edittext );
				amount.setText( R.string.twenty_dollars );
			}
		} );

		//Twenty five dollar button
		Button twentyFiveDollarButton = (Button)findViewById( R.id.twenty_five_dollar_button );
		twentyFiveDollarButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View arg0 )
			{
				EditText amount = (EditText)findViewById( R.id.amount_recharge_edittext );
				amount.setText( R.string.twenty_five_dollars );
			}
		} );

		//Fifty dollar button
		Button fiftyDollarButton = (Button)findViewById( R.id.fifty_dollar_button );
		fiftyDollarButton.setOnClickListener( new View.OnClickListener()
		{

			public void onClick( View arg0 )
			{
				EditText amount = (EditText)findViewById( R.id.amount_recharge_edittext );
				amount.setText( R.string.fifty_dollars );
			}
		} );

		// Submit button
		Button submitButton = (Button)findViewById( R.id.recharge_submit_button );
		submitButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// gatherInput returns false when a required text field is empty or when no card
				// type is selected yet.
				boolean dataReady = gatherInput();
				if( !dataReady )
				{
					Toast.makeText( RechargeActivity.this, R.string.recharge_missing_field_error, Toast.LENGTH_LONG ).show();
				}
				else
				{
					// Repeated taps while a recharge is in flight are ignored because mTask is
					// still set.
					if( mTask == null )
					{
						mTask = new RechargeAccountTask().execute();
					}
				}
			}
		} );

		// spinner for month
		Spinner monthSpinner = (Spinner)findViewById( R.id.expiration_month_spinner );
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this, R.array.months_array, android.R.layout.simple_spinner_item );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		monthSpinner.setAdapter( adapter );
		monthSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// Spinner positions start at 0, so the first entry stores month 1 and position 11
				// stores 12.
				expiration_month = position + 1;
			}

			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );

		// spinner for year
		Spinner yearSpinner = (Spinner)findViewById( R.id.expiration_year_spinner );
		adapter = ArrayAdapter.createFromResource( this, R.array.year_array, android.R.layout.simple_spinner_item );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		yearSpinner.setAdapter( adapter );
		yearSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// The year is parsed from the selected string of year_array, so every entry there
				// must be a plain integer or Integer.valueOf throws NumberFormatException.
				expiration_year = Integer.valueOf( getResources().getStringArray( R.array.year_array )[ position ] );
			}

			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );

		// cardtype spinner
		new CreditCardTypes().execute();

		// State spinner
		Spinner stateSpinner = (Spinner)findViewById( R.id.state_spinner );
		adapter = ArrayAdapter.createFromResource( this, R.array.stateProvince_array, android.R.layout.simple_spinner_item );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		stateSpinner.setAdapter( adapter );
		stateSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				// State and country keep the selected array string itself, not its position, and
				// gatherInput copies it into the address.
				mState = getResources().getStringArray( R.array.stateProvince_array )[ position ];
			}

			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );

		// Country spinner
		Spinner countrySpinner = (Spinner)findViewById( R.id.country_spinner );
		adapter = ArrayAdapter.createFromResource( this, R.array.country_array, android.R.layout.simple_spinner_item );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		countrySpinner.setAdapter( adapter );
		countrySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
			{
				mCountry = getResources().getStringArray( R.array.country_array )[ position ];
			}

			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );
	}

	private void setupCardTypes()
	{
		// Called from CreditCardTypes.onPostExecute on the UI thread after cardTypes is set; the
		// adapter shows each SpinnerObject through its toString, the card label.
		Spinner spinner = (Spinner)findViewById( R.id.card_type_spinner );
		List<SpinnerObject> card_types = getAllCardTypes();
		ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>( this, android.R.layout.simple_spinner_item, card_types );
		dataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

		// attaching data adapter to spinner
		spinner.setAdapter( dataAdapter );

		// The card type spinner is made visible only here, so it appears only after a successful
		// card type load.
		spinner.setVisibility( View.VISIBLE );
	}

	private boolean gatherInput()
	{
		// A new payment and a new address are built on every submit, so values from an earlier
		// attempt are not reused.
		mPayment = new CreditCardPaymentMethod();

		EditText cardHolderNameField = (EditText)findViewById( R.id.cardholder_name_edittext );
		String cardHolderName = cardHolderNameField.getText().toString();

		EditText cardNumberField = (EditText)findViewById( R.id.credit_card_number_edittext );
		String credit_card_number = cardNumberField.getText().toString();

		EditText cvvField = (EditText)findViewById( R.id.cvv_edittext );
		String cvv = cvvField.getText().toString();

		// This screen never asks to save the card; the flag is always false.
		boolean saveCard = false;

		mPayment.setCardHolderName( cardHolderName );
		mPayment.setCardNumber( credit_card_number );
		mPayment.setCardSecurityCode( cvv );
		Spinner spinner = (Spinner)findViewById( R.id.card_type_spinner );

		SpinnerObject item = (SpinnerObject)spinner.getSelectedItem();
		// Card types not loaded yet: treat as a missing field
		if( item == null )
		{
			return false;
		}
		mPayment.setCardType( item.getCode() );

		// Expiration comes from the spinner-backed fields rather than from the views, so it holds
		// the last reported selection.
		mPayment.setExpirationMonth( expiration_month );
		mPayment.setExpirationYear( expiration_year );
		mPayment.setSavedCard( saveCard );

		mAddress = new Address2();

		EditText billingAddressField = (EditText)findViewById( R.id.billing_address_edittext );
		String billingaddress = billingAddressField.getText().toString();

		EditText cityField = (EditText)findViewById( R.id.city_edittext );
		String city = cityField.getText().toString();

		EditText zipField = (EditText)findViewById( R.id.zip_edittext );
		String zip = zipField.getText().toString();

		mAddress.setStreet( billingaddress );
		mAddress.setCity( city );
		mAddress.setCountry( mCountry );
		mAddress.setPostalCode( zip );
		mAddress.setState( mState );
		EditText amountField = (EditText)findViewById( R.id.amount_recharge_edittext );
		mAmount = amountField.getText().toString();

		// Expiration, state and country are not validated, since their spinner-backed fields
		// always have a value.
		return validateRechargeFields( mPayment, mAddress, mAmount );
	}

	private boolean validateRechargeFields( CreditCardPaymentMethod mPayment, Address2 mAddress, String mAmount )
	{
		// Every listed string must be non-null and non-empty; for example an empty amount fails
		// even when all card fields are filled, while a single space passes.
		return ( ( mPayment.getCardHolderName() != null ) && !mPayment.getCardHolderName().equals( "" ) &&
				 ( mPayment.getCardNumber() != null ) && !mPayment.getCardNumber().equals( "" ) &&
				 ( mPayment.getCardSecurityCode() != null ) && !mPayment.getCardSecurityCode().equals( "" ) &&
				 ( mAddress.getStreet() != null ) && !mAddress.getStreet().equals( "" ) &&
				 ( mAddress.getCity() != null ) && !mAddress.getCity().equals( "" ) &&
				 ( mAddress.getPostalCode() != null ) && !mAddress.getPostalCode().equals( "" ) &&
				 ( mAmount != null ) && !mAmount.equals( "" ) );
	}

	/*
	 * Saving the user inputs while a recharge task is running
	 */
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// While a recharge runs, this saves the simple class name as a marker, the gathered
		// payment, address and amount, and the API object.
		if( mTask != null )
		{
			outState.putString( TASK, RechargeActivity.class.getSimpleName() );
			outState.putSerializable( USERFIELDS, mPayment );
			outState.putSerializable( ACCOUNTFIELDS, mAddress );
			outState.putString( AMOUNT, mAmount );
			outState.putSerializable( IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI );
		}

		super.onSaveInstanceState( outState );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// Any configuration change this activity receives pins it back to portrait.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}

	public static void saveIntegerToPrefs( Context context, String key, int value )
	{
		// The value is written to the default shared preferences, and commit writes it
		// synchronously before returning.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt( key, value );
		editor.commit();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Every pause wipes the typed card and address data, so the screen shows empty fields when
		// it comes back.
		ClearAllFields();
	}

	private void ClearAllFields()
	{
		// Only two levels are walked: the direct children of MainParent and the children of direct
		// LinearLayout children; EditTexts or Spinners nested deeper keep their values.
		ViewGroup group = (ViewGroup)findViewById( R.id.MainParent );
		int count = group.getChildCount();

		for( int i = 0; i < count; i++ )
		{
			View view = group.getChildAt( i );
			if( view instanceof LinearLayout )
			{
				int childcount = ( (LinearLayout)view ).getChildCount();
				for( int j = 0; j < childcount; j++ )
				{
					View child = ( (LinearLayout)view ).getChildAt( j );
					if( child instanceof EditText )
					{
						EditText editText = (EditText)child;
						editText.setText( "" );
					}
					if( child instanceof Spinner )
					{
						Spinner spinner = (Spinner)child;
						spinner.setSelection( 0 );
					}
				}
			}
			if( view instanceof EditText )
			{
				EditText editText = (EditText)view;
				editText.setText( "" );
			}
			else if( view instanceof Spinner )
			{
				Spinner spinner = (Spinner)view;
				spinner.setSelection( 0 );
			}
		}
	}

	/**
	 * Runs the recharge call off the UI thread and returns either the API result or the caught
	 * exception, which onPostExecute turns into a toast or a finish.
	 */
	private class RechargeAccountTask extends AsyncTask<Void, Void, Object>
	{
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// When offline, cancel(true) is called here; doInBackground then skips the API call
			// via isCancelled, and onCancelled runs instead of onPostExecute.
			if( !AppUtil.isConnected( RechargeActivity.this ) )
			{
				AppUtil.notConnectedToast( RechargeActivity.this );
				cancel( true );
			}
			else
			{
				mProgressDialog = AppUtil.showProgressDialog(
						RechargeActivity.this, R.string.loading_title_label,
						R.string.loading_title_label, this );
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();

			if( mProgressDialog != null )
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// Clearing mTask lets the submit button start a new attempt after a cancellation.
			mTask = null;
		}

		@Override
		protected Object doInBackground( Void... arg0 )
		{
			Object result = null;

			try
			{
				if( !isCancelled() )
				{
					// Double.valueOf throws NumberFormatException for an amount such as "abc"; it
					// is caught below and returned like the API errors, so each handled failure
					// reaches onPostExecute as a value.
					result = AppUtil.sPxAPI.recharge( RechargeActivity.this,
							Double.valueOf( mAmount ), mPayment, mAddress );
				}
			}
			catch( PxInvalidInputsException e )
			{
				result = e;
			}
			catch( PxException e )
			{
				result = e;
			}
			catch( NumberFormatException e )
			{
				result = e;
			}

			return result;
		}

		@Override
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );

			if( !isCancelled() )
			{
				if( mProgressDialog != null )
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				// Example: an error map entry "payment/cardHolderName" with first code
				// "null_field" produces the toast "Card Holder Name cannot be empty".
				if( ( result instanceof PxInvalidInputsException ) ) 
				{
					PxInvalidInputsException e = (PxInvalidInputsException)result;
					Map <String, List<String>> errorMap = e.getErrorsByField();
					String fieldName = "";
					String fieldError = "";
					// Only the first key whose list is non-empty produces a toast, because of the
					// break below; which key comes first depends on the map's iteration order.
					for( String key : errorMap.keySet() )
					{
						List<String> values = errorMap.get( key );
						if( values.size() < 1 )
						{
							continue;
						}
						// The last path segment names the field, e.g. "payment/cardHolderName"
						// gives "cardHolderName"; a key made only of slashes splits into an empty
						// array, so the whole key is used.
						String[] keySplit = key.split( "/" );
						if( 0 != keySplit.length ) {
							fieldName = keySplit[ keySplit.length - 1 ];
						} else {
							fieldName = key;
						}
						fieldError = values.get( 0 );
						// Turn a camelCase field name into capitalized words
						if( 0 < fieldName.length() )
						{								
							// The first letter is upper-cased and a space is inserted before each
							// later capital, e.g. "cardHolderName" becomes "Card Holder Name".
							char[] fieldNameCharArray = fieldName.toCharArray();
							fieldName = "" + fieldNameCharArray[ 0 ]; 
							fieldName = fieldName.toUpperCase();
							for( int i = 1; i <= ( fieldNameCharArray.length - 1 ); i++ ) {
								if( Character.isUpperCase( fieldNameCharArray[ i ] ) )
								{
									fieldName += " ";
								}
								fieldName += fieldNameCharArray[ i ];
							}
						}
						// Codes are matched ignoring case, and each known code becomes a suffix
						// appended to the field name.
						if( fieldError.equalsIgnoreCase( "too_low" ) )
						{
							fieldError = " is too low.";	
						}
						else if( fieldError.equalsIgnoreCase( "too_high" ) )
						{
							fieldError = " is too high";
						}
						else if( fieldError.equalsIgnoreCase( "null_field" ) )
						{
							fieldError = " cannot be empty";
						}
						else if( fieldError.equalsIgnoreCase( "too_short" ) )
						{
							fieldError = " is too short";
						}
						else if( fieldError.equalsIgnoreCase( "too_long" ) )
						{
							fieldError = " is too long";
						}
						else if( fieldError.equalsIgnoreCase( "invalid_date" ) )
						{
							fieldError = " is an invalid date";
						}
						else {
							// For an unrecognised code the field name is dropped and only the
							// generic invalid-inputs message is shown.
							fieldName = "";
							fieldError = getString( R.string.invalid_recharge_inputs );
						}
						Toast.makeText(
								RechargeActivity.this, fieldName + fieldError, Toast.LENGTH_LONG ).show();
						break;
					}
					// Each error branch clears mTask so the user can correct the input and submit
					// again.
					mTask = null;
				}
				else if( result instanceof PxException )
				{
					Toast.makeText( RechargeActivity.this, ( (PxException)result ).getMessage(), Toast.LENGTH_LONG ).show();
					mTask = null;
				}
				else if( result instanceof NumberFormatException )
				{
					Toast.makeText( RechargeActivity.this, ( (NumberFormatException)result ).getMessage(), Toast.LENGTH_LONG ).show();
					mTask = null;
				}
				else
				{
					// Any other result, including null, counts as success: the task is cleared and
					// the screen closes.
					mTask = null;
					finish();
				}
			}
		}
	}

	// /////////////////// SPINNER ////////////////////////

	public class SpinnerObject
	{
		/**
		 * The code is what gatherInput passes to setCardType; the value is the label the spinner
		 * shows.
		 */
		private String CardTypeCode;
		private String CardTypeValue;

		public SpinnerObject( String CardTypeCode, String CardTypeValue )
		{
			this.CardTypeCode = CardTypeCode;
			this.CardTypeValue = CardTypeValue;
		}

		public String getCode()
		{
			return CardTypeCode;
		}

		public String getValue()
		{
			return CardTypeValue;
		}

		// Shows the label in the spinner
		@Override
		public String toString()
		{
			return CardTypeValue;
		}
	}

	public List<SpinnerObject> getAllCardTypes()
	{
		List<SpinnerObject> objcardtypes = new ArrayList<SpinnerObject>();

		// Needs cardTypes to be non-null; it creates one SpinnerObject per entry, keeping the
		// order the server returned.
		for( int i = 0; i < cardTypes.size(); i++ )
		{
			objcardtypes.add( new SpinnerObject( cardTypes.get( i ).getCode(), cardTypes.get( i ).getLabel() ) );
		}

		return objcardtypes;
	}

	private class CreditCardTypes extends AsyncTask<Void, Void, Object>
	{
		/**
		 * Stays null when offline or when the saved server matches none of the first three
		 * server_url entries, and is passed as-is to getPaymentConfig.
		 */
		private String mCardTemplateCode;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if( !AppUtil.isConnected( RechargeActivity.this ) )
			{

				AppUtil.notConnectedToast( RechargeActivity.this );
				cancel( true );
			}
			else
			{
				// Picking the card template code for the selected server
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( RechargeActivity.this );
				// The saved "server_key" is compared against server_url by position, and
				// card_template_code at the same position is chosen, so the two arrays must stay
				// in matching order.
				String server_selection_url = sharedPref.getString( "server_key", getString( R.string.server_selection_default ) );
				String[] cardCode = getResources().getStringArray( R.array.card_template_code );
				String[] serverUrls = getResources().getStringArray( R.array.server_url );
				if( server_selection_url.equals( serverUrls[ 0 ] ) )
				{
					mCardTemplateCode = cardCode[ 0 ];
				}
				else if( server_selection_url.equals( serverUrls[ 1 ] ) )
				{
					mCardTemplateCode = cardCode[ 1 ];
				}
				else if( server_selection_url.equals( serverUrls[ 2 ] ) )
				{
					mCardTemplateCode = cardCode[ 2 ];
				}
			}
		}

		@Override
		protected Object doInBackground( Void... params )
		{
			try
			{
				// The shared cardTypes field is written on the worker thread, and the UI thread
				// reads it only after this returns, in onPostExecute through setupCardTypes.
				cardTypes = AppUtil.sPxAPI.getPaymentConfig( RechargeActivity.this, mCardTemplateCode ).getCardTypes();
			}

			catch( Exception e )
			{
				// Any exception is returned and shown through its toString, and the card type
				// spinner then stays hidden.
				return e;
			}
			return cardTypes;
		}

		@Override
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );
			if( result instanceof Exception )
			{
				Toast.makeText( RechargeActivity.this, ( (Exception)result ).toString(), Toast.LENGTH_LONG ).show();
			}
			else
			{
				setupCardTypes();
			}
		}
	}
}
