/*
 * Shows a loyalty dashboard. It reads configuration from resources, fetches account balances to
 * animate a points bar and choose a message, and, when the GPS provider is on, finds the nearest
 * store from a saved, best-known or newly reported location. The check-in button either opens the
 * QR screen (barcode mode) or runs CheckInProcess, which writes the result onto the button and
 * saves it under "checkin". GetNearbyLocations sets mStore and mStores, which CheckInProcess and
 * the button labels then read. Preference keys such as "checkintime", "printed_card_number" and
 * "corporate_checkin" persist across view recreations, so a later setup can repeat an earlier
 * check-in without a dialog.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class DashboardScreen extends Fragment{
	/**
	 * First store from the latest non-empty nearby lookup. It stays null until such a lookup
	 * returns, and it is passed to checkIn when GPS is on.
	 */
	private Store mStore = null;
	/**
	 * API level at which the barcode button starts QRScreen; below it an alert is shown instead.
	 */
	private static final int MIN_SUPPORTED_VERSION = 11;
	/**
	 * Full result of the latest non-empty nearby lookup; its first entry's name is used in the
	 * "Tap to check in to" label.
	 */
	private List<Store> mStores = null;
	/**
	 * Read from the GPS provider state during setup. It chooses between a check-in at mStore and a
	 * check-in with a null store, and decides whether a nearby lookup runs.
	 */
	private boolean isGPSEnabled = false;
	private boolean is_barcode_enabled = false;
	private AsyncTask<Void, Void, Object> mTask;
	private WorkQueue<AsyncTask<Void, Void, Object>> mQ;
	private AccountInformation mAccInfo;
	View v;
	Button btn_code;
	TextView gen_msg;
	ImageView imgResult;
	ImageView imgLogo;
	Drawable logoDrawable = null;
	Drawable checkInDrawable = null;
	ProgressBar progress_bar;

	Calendar cal_checkin, cal_now;
	Date dt_checkin, dt_now;

	/**
	 * Sum of the balances whose wallet code matches spend_wallet_code, recomputed by each
	 * applyProgressBar call.
	 */
	double total_points = 0;
	/**
	 * Search radius passed unchanged to nearbyLocations; its unit is whatever that API expects.
	 */
	double mMaxDistance = 0;
	/**
	 * Compared with Balance.getWalletCode(). Each stays 0 when its resource string is empty.
	 */
	int reward_wallet_code, spend_wallet_code;
	String printedCardNumber, shortCardNumber = null;
	/**
	 * Compared directly with total_points: when the points are positive and at least this value,
	 * the countdown message is shown.
	 */
	int generic_required_percentage;

	/**
	 * Bound to the Looper of the thread that constructs the fragment; the animation thread posts
	 * every setProgress call through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Current animated bar value. The animation thread writes it, and each posted runnable reads
	 * it when it runs, not when it was posted.
	 */
	int progressValue = 0;
	int progress_last_value = 0;

	/**
	 * When true, a setup with GPS on and the same stored card number repeats the check-in
	 * silently.
	 */
	private boolean is_checkin_clicked = false;
	/**
	 * Bar maximum, also the base of the "points to go" countdown.
	 */
	int progbar_maxvalue;

	//Obtaining the current location //

	private LocationManager locationManager;
	/**
	 * Non-null only while GPS updates are registered; unregisterLocationListeners nulls it, so a
	 * removal happens at most once.
	 */
	private LocationListener gpsLocationListener;
	private Location lastLocation;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view; v must be
		// assigned before initialUISetup, which does every lookup through it.
		v = inflater.inflate(R.layout.dashboard_layout, container, false);
		initialUISetup();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The listener that initialUISetup registered goes with its view; a new view registers again.
		unregisterLocationListeners();
	}

	/**
	 * Runs in a fixed order: resource configuration, restored preference state, the asynchronous
	 * account fetch, location and store resolution, the click handler, and last the decision to
	 * resume an earlier check-in. Integer.parseInt and Double.parseDouble throw
	 * NumberFormatException if the numeric resources are not numbers.
	 */
	public void initialUISetup(){

		final Resources res = getResources();
		cal_checkin = Calendar.getInstance();
		cal_now = Calendar.getInstance();
		dt_now = cal_now.getTime();

		btn_code = (Button)v.findViewById(R.id.btn_code);

		//To obtain the values from strings.xml// 
		progbar_maxvalue = Integer.parseInt(getResources().getString(R.string.spend_maxvalue));
		mMaxDistance = Double.parseDouble(getResources().getString(R.string.check_in_distance));
		// An empty resource string skips the parse and leaves the wallet code at 0.
		if(!"".equals(getResources().getString(R.string.home_page_spend_wallet_code)) && getResources().getString(R.string.home_page_spend_wallet_code) != null)
			spend_wallet_code = Integer.parseInt(getResources().getString(R.string.home_page_spend_wallet_code));
		if(!"".equals(getResources().getString(R.string.home_page_reward_wallet_code)) && getResources().getString(R.string.home_page_reward_wallet_code) != null)
			reward_wallet_code = Integer.parseInt(getResources().getString(R.string.home_page_reward_wallet_code));
		generic_required_percentage = Integer.parseInt(getResources().getString(R.string.generic_required_percentage));

		// Compared with the stored "printed_card_number" and "loc_printed_card_number" so that a
		// saved check-in is resumed only for the same card.
		printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();

		imgLogo = (ImageView)v.findViewById(R.id.img_logo);
		if(getResources().getBoolean(R.bool.is_logo_enabled)){
			imgLogo.setVisibility(View.VISIBLE);
		}

		// Barcode mode changes both the button label and what a tap does.
		is_barcode_enabled = getResources().getBoolean(R.bool.is_barcode_enabled);
		btn_code.setEnabled(true);
		if(is_barcode_enabled)
			btn_code.setText(getResources().getString(R.string.barcode_button_label));

		// With no stored card number, no earlier tap is on record, so the resume at the end of
		// setup cannot fire.
		if(AppUtil.getStringToPrefs(v.getContext(), "printed_card_number") == null)
			is_checkin_clicked = false;

		gen_msg = (TextView)v.findViewById(R.id.generic_message);

		try{
			// getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
			// NotFoundException, so the layout's default image stays.
			logoDrawable = res.getDrawable(res.getIdentifier("home_logo", "drawable", v.getContext().getPackageName()));
			imgLogo.setImageDrawable(logoDrawable);
		}catch(Resources.NotFoundException expt){
			// the drawable is optional //
		}

		try{
			checkInDrawable = res.getDrawable(res.getIdentifier("checkin_image", "drawable", v.getContext().getPackageName()));
			btn_code.setBackgroundDrawable(checkInDrawable);
		}catch(Resources.NotFoundException expt1){
			// the drawable is optional //
		}

		progress_bar = (ProgressBar)v.findViewById(R.id.progress_bar);

		// The account fetch runs in the background while setup continues; the bar and message are
		// filled in its onPostExecute.
		new RetrieveAccountInformation(v).execute();

		// Fields outlive the view, so mStore can still hold the store found for an earlier view of
		// this fragment.
		if(mStore != null){
			// To obtain short code for the mStore //
			String short_Card_Number = AppUtil.sPxAPI.getShortCardNumberForLocation(v.getContext(), mStore.getCode());
			if(short_Card_Number == null){
				is_checkin_clicked = false;
			}
		}

		// isGPSEnabled is reassigned only further down, so this test sees the value from the
		// previous setup, which is false on the first one. A missing corporate short code clears
		// "corporate_checkin", which stops the resume test near the end of setup.
		if(!isGPSEnabled){
			String corp_short_Card_Number = AppUtil.sPxAPI.getShortCardNumberForLocation(v.getContext(), "corp");
			if(corp_short_Card_Number == null){
				AppUtil.saveStringToPrefs(v.getContext(), "corporate_checkin", null);
			}
		}
		//To get the current location if "GPS" is enabled for each check in. //
		lastLocation = null;
		locationManager = (LocationManager) v.getContext().getSystemService(Context.LOCATION_SERVICE);
		// From here on, isGPSEnabled reflects the current provider state.
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(isGPSEnabled)
		{
			// Resetting the stored checkin time to zero.
			AppUtil.saveDateToPrefs(v.getContext(), "checkintime", 0);

			// If we have a previous location then use the previous location //
			lastLocation = AppUtil.getMyLastLocation(v.getContext());

			// With no saved location, the best available fix is used at once and a listener waits
			// for a fresh GPS fix. If lastLocation is still null, the lookup below fails inside
			// doInBackground, the exception is ignored, and the listener's fix runs the lookup
			// again.
			if(lastLocation == null) {
				locationManager = (LocationManager) v.getContext().getSystemService(Context.LOCATION_SERVICE);
				lastLocation = AppUtil.getBestLocation(v.getContext(), locationManager);
				gpsLocationListener = createListener(v);
				// Zero time and zero distance ask for every update; the listener removes itself
				// after the first one, or when the view is destroyed.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
			}
			//***** Looks up the stores within the configured check in distance of the obtained location //
			new GetNearbyLocations(lastLocation, v).execute();        	
		}

		else{
			// If "GPS" is not enabled then the check in button is enabled, keeping the barcode label //
			btn_code.setEnabled(true);
			// In barcode mode the barcode label set earlier stays.
			if(!is_barcode_enabled)
				btn_code.setText(getResources().getString(R.string.checkin_button_label));
		}

		//To fetch the click operation from Button and onclick operations from the same //
		btn_code.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Disabled first to block repeated taps while a check-in runs. It is enabled again
				// after the alert below, or when CheckInProcess finishes or is cancelled.
				btn_code.setEnabled(false);
				// Barcode mode never runs a check-in; it only opens QRScreen or explains that the
				// device's API level is too low.
				if(is_barcode_enabled){
					if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION)	{
						startActivity(new Intent(getActivity(), QRScreen.class));  
					} else {
						// The dialog's OK does nothing beyond closing; the button is enabled again
						// right after show().
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
						builder.setMessage(getResources().getString(R.string.barcode_alert_label))
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						builder.show();				
						btn_code.setEnabled(true);		
					}
				}else{
					// ***** checkin time is obtained if GPS is not enabled or no store was found ******//
					if(!isGPSEnabled || mStore == null)
						getCheckInTime();

					// If button is clicked, then the following code will store the "is_checkin_clicked" as true
					// and save printedCardNumber, then CheckInProcess is started
					is_checkin_clicked = true;
					// Saved so that the next setup can recognise a check-in made with this card.
					AppUtil.saveStringToPrefs(v.getContext(), "printed_card_number", printedCardNumber);
					// true makes the task show a progress dialog and toasts, and lets a cancel
					// enable the button again.
					new CheckInProcess(v, true).execute();
				}
			}
		});

		// Resuming applies only in check-in mode. With GPS on, "checkintime" was reset to 0 above,
		// so the expiry test below acts only when GPS is off.
		if(!is_barcode_enabled)	{
			if(AppUtil.getDateToPrefs(v.getContext(), "checkintime") != 0){
				// Example: a tap at 12:00 stores 12:10. A setup at 12:05 keeps the saved "checkin"
				// text, and one at 12:11 clears it.
				dt_checkin = new Date(AppUtil.getDateToPrefs(v.getContext(), "checkintime"));
				if(dt_now.getTime() > dt_checkin.getTime()) {
					AppUtil.saveStringToPrefs(v.getContext(), "checkin", null);
				}
			}

			//	 ****If checked in earlier with the same card and GPS enabled then CheckInProcess is started*** //
			if(is_checkin_clicked && isGPSEnabled && printedCardNumber.equals(AppUtil.getStringToPrefs(v.getContext(), "printed_card_number")))
				new CheckInProcess(v, false).execute();

			// A corporate check-in recorded earlier is repeated silently when GPS is off or no
			// store list exists.
			if((!isGPSEnabled || mStores == null) && AppUtil.getStringToPrefs(v.getContext(), "corporate_checkin") != null)
				new CheckInProcess(v, false).execute();
		}
	}

	/**
	 * Stores now plus 10 minutes, in epoch milliseconds, as the expiry that setup compares
	 * against.
	 */
	private void getCheckInTime(){
		cal_checkin = Calendar.getInstance();
		cal_now =  Calendar.getInstance();
		cal_checkin.add(Calendar.MINUTE, 10); // Checkin time added to current date and time
		dt_checkin = cal_checkin.getTime();
		dt_now = cal_now.getTime();
		//To store the calendar values in a shared preference //
		AppUtil.saveDateToPrefs(v.getContext(), "checkintime", dt_checkin.getTime());    		
	}

	/**
	 * Called only after mAccInfo is assigned. It reconciles the stored "last_update_value" with
	 * the new total and animates from the old value to the new one. Example: stored "40.0" and
	 * total 55.7 give a start of 40 and a target of 55; the bar steps one unit every 30 ms (about
	 * 450 ms), and "55.7" is saved.
	 */
	private void applyProgressBar(final ProgressBar pBar){
		total_points = 0;
		// Only balances whose wallet matches spend_wallet_code count; other point wallets are
		// ignored.
		final List <com.jalvivio.client.android.api.Balance> points = mAccInfo.getPointBalances();
		if(points != null){
			for (com.jalvivio.client.android.api.Balance balance : points) {
				if(spend_wallet_code == balance.getWalletCode())
					total_points = total_points + balance.getBalance().doubleValue();
			}    
		}

		if(AppUtil.getStringToPrefs(v.getContext(), "last_update_value") != null){	
			// The stored double is truncated, so "40.9" starts the bar at 40.
			progressValue = (int)Double.parseDouble(AppUtil.getStringToPrefs(v.getContext(), "last_update_value"));
			if(progressValue != (int)total_points)
				AppUtil.saveStringToPrefs(v.getContext(), "last_update_value", Double.toString(total_points));
		}

		// On the first run nothing is stored, so progressValue keeps its field value (0 for a new
		// fragment) and the total is saved as the next baseline.
		if(AppUtil.getStringToPrefs(v.getContext(), "last_update_value") == null)
			AppUtil.saveStringToPrefs(v.getContext(), "last_update_value", Double.toString(total_points));

		// Truncated like the start value, so both loops compare whole units.
		progress_last_value = (int)total_points;
		pBar.setProgress(progressValue);
		// Runs off the UI thread so sleeping does not block it; at most one of the two loops does
		// any work, counting up or down toward the target.
		new Thread(new Runnable() {
			public void run() {
				while (progressValue < progress_last_value) {
					progressValue = progressValue + 1;
					// Views are touched only through the handler; this thread only changes the
					// number.
					handler.post(new Runnable() {	
						public void run() {
							pBar.setProgress(progressValue);
						}
					});
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}

				while(progressValue > progress_last_value){
					progressValue = progressValue - 1;
					handler.post(new Runnable() {	
						public void run() {
							pBar.setProgress(progressValue);
						}
					});
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
			}
		}).start();
		pBar.setMax(progbar_maxvalue);	
		// Uses total_points from above, so the message always matches the balances just summed.
		displaygenericmessage();	
	}


	/**
	 * Picks one of three messages, in priority order: a reward is available, a countdown to
	 * progbar_maxvalue, or a generic label with or without the maximum. Example: a maximum of 100,
	 * a total of 70 and a threshold of 50 give prefix + "30" + suffix.
	 */
	private void displaygenericmessage(){
		boolean bool_rewards = false;
		boolean bool_points = false;

		final List <com.jalvivio.client.android.api.Balance> rewards = mAccInfo.getRewardBalances();
		if(rewards != null){
			for(com.jalvivio.client.android.api.Balance balance: rewards){
				// Only a matching reward wallet with a positive integer balance counts; fractions
				// below 1 do not.
				if(reward_wallet_code == balance.getWalletCode())
					if(balance.getBalance().intValue() > 0){
						bool_rewards = true;
						break;
					}
			}
		}
		if(bool_rewards){
			gen_msg.setText(getResources().getString(R.string.generic_reward_label));
		}else{
			if(total_points > 0 && total_points >= generic_required_percentage){
				bool_points = true;
			}

			if(bool_points){
				gen_msg.setText(getResources().getString(R.string.generic_countdown_label_prefix) 
						+ (int)(progbar_maxvalue - total_points)
						+ getResources().getString(R.string.generic_countdown_label_suffix));
			}
			else{
				if(getResources().getBoolean(R.bool.is_max_spend_value_required)){
					gen_msg.setText(getResources().getString(R.string.generic_label_prefix)
							+ progbar_maxvalue
							+ getResources().getString(R.string.generic_label_suffix));
				}
				else{
					gen_msg.setText(getResources().getString(R.string.generic_label_prefix)
							+ getResources().getString(R.string.generic_label_suffix));
				}

			}
		}
	}    

	//This block of code creates a listener for the GPS LocationManager//
	private LocationListener createListener(final View v){
		// The listener holds the view it was created for and uses its context for preferences and
		// the lookup.
		LocationListener locationListener = new LocationListener(){

			public void onLocationChanged(Location location) {
				// Removed first, so only the first fix is handled even if more updates are queued.
				unregisterLocationListeners();
				lastLocation = location;
				//To Update "last_my_location" values.  
				AppUtil.updateMyLocation(v.getContext(), lastLocation.getLatitude(), lastLocation.getLongitude());
				//To find nearby locations based on the current location, which is used to calculate the checked in location.
				// The lookup runs off the UI thread, and its stores become the check-in stores as at setup.//
				new GetNearbyLocations(lastLocation, v).execute();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			public void onProviderEnabled(String provider) {

			}

			public void onProviderDisabled(String provider) {

			}
		};
		return locationListener;
	}

	// Unregister GPS LocationManager//   
	private void unregisterLocationListeners() {
		// Safe to call repeatedly; it runs from the listener and again from onDestroyView.
		if (locationManager != null && gpsLocationListener != null) {
			locationManager.removeUpdates(gpsLocationListener);
			gpsLocationListener = null;
		}
	}

	//This block of code calculates the nearby stores, which are within the range of user's current location//
	private class GetNearbyLocations extends AsyncTask<Location,  Void, Object>
	{
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground has finished.
		 */
		List<Store> mLocations = null;  
		private final Location mLocation;
		private final View view;
		public GetNearbyLocations(Location location, View v) {
			mLocation = location;
			view = v;
		}

		/**
		 * Returns any exception as its result instead of throwing it, so onPostExecute can tell a
		 * failure from an empty list.
		 */
		@Override
		protected Object doInBackground(Location... arg0) {

			try {                  
				mLocations = AppUtil.sPxAPI.nearbyLocations(view.getContext(), mLocation.getLatitude(), mLocation.getLongitude(), mMaxDistance, null);
			} catch (Exception ex) {
				return ex;
			}
			return null;
		}

		/**
		 * A failure or an empty list leaves mStore, mStores and the button unchanged.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result instanceof Exception) {
				// Ignore exception if Getting the list of near by locations
			} else if (mLocations == null || mLocations.size() == 0) {
				// No store found
			} else {

				mStores = mLocations;
				if(isGPSEnabled && !is_barcode_enabled){
					// A label containing "minutes" is left as it is; only other labels get the
					// store name.
					if(!btn_code.getText().toString().contains("minutes")){
						btn_code.setText("Tap to check in to " + mLocations.get(0).getName() + "!");
					}
				}

				// The first store in the returned order becomes the check-in target, and its code
				// is saved under "store".
				mStore = mStores.get(0);
				AppUtil.saveStringToPrefs(view.getContext(), "store", mStore.getCode());
				// A non-null short code for this location means a check-in there is on record.
				shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(view.getContext(), mStore.getCode());

				if(!is_barcode_enabled){
					if(shortCardNumber != null){
						if(AppUtil.getStringToPrefs(v.getContext(), "loc_short_card_number") != null){
							is_checkin_clicked = true;
							// Repeated without a dialog, and only when the saved location card
							// matches the current card.
							if(printedCardNumber.equals(AppUtil.getStringToPrefs(v.getContext(), "loc_printed_card_number")))
								new CheckInProcess(v, false).execute();
						}
					}
					else{
						// No short code means no active check-in here, so the saved result text is
						// cleared and tapping is allowed again.
						AppUtil.saveStringToPrefs(v.getContext(), "checkin", null);
						is_checkin_clicked = false;
						btn_code.setText("Tap to check in to " + mLocations.get(0).getName() + "!");
						btn_code.setEnabled(true);    					
					}
				}
			}

		}
	}

	//This block of code calls the check in API for checking in user, into a location//
	private class CheckInProcess extends AsyncTask<Void,Void,Object> {
		private ProgressDialog mProgressDialog;
		/**
		 * true for taps: shows the dialog, toasts errors and enables the button again on cancel.
		 * false for silent resumes from setup or the lookup.
		 */
		private boolean process_dialog = false;
		/**
		 * Set only for the generic-exception branch; it sends the button update down the error
		 * path.
		 */
		private boolean valid_exception = false;
		View view;
		private CheckInProcess(View v, boolean check_process){
			view = v;
			process_dialog = check_process;
		}

		/**
		 * Runs on the UI thread before the background call, so the offline check happens before
		 * any request is made.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(process_dialog){
				mProgressDialog = AppUtil.showProgressDialog(view.getContext(), R.string.checkin_title_label, R.string.loading_title_label, this);
				mProgressDialog.show();
			}
			// Cancelling here skips doInBackground and onPostExecute; onCancelled closes the
			// dialog and enables the tapped button again.
			if (!AppUtil.isConnected(getActivity())) {
				AppUtil.notConnectedToast(getActivity());
				cancel(true);
			}
		}
		/**
		 * The button is enabled again only for dialog runs; a silent resume never disabled it.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (process_dialog && mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				btn_code.setEnabled(true);
			}
		}

		/**
		 * With GPS on, the check-in is at mStore; otherwise a null store is passed.
		 * Already-checked-in is logged at debug level, and every other exception at error level;
		 * both are returned as results.
		 */
		@Override
		protected Object doInBackground(Void... ignored) {
			try {
				if(isGPSEnabled)
					return AppUtil.sPxAPI.checkIn(view.getContext(), mStore);
				else
					return AppUtil.sPxAPI.checkIn(view.getContext(), null);
			} catch (PxAlreadyCheckedInException e) {
				Log.d("Dashboard", e.getMessage(), e);
				return e;
			} catch (Exception e) {
				Log.e("Dashboard", e.getMessage(), e);
				return e;
			}
		}

		/**
		 * Handles four outcomes: a reply, already-checked-in with or without a short code, and any
		 * other exception. The non-empty text built in sb is then shown on the disabled button and
		 * saved as "checkin".
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (process_dialog && mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			StringBuilder sb = new StringBuilder();

			// Any value other than "0" (case ignored) leaves the short code out of the button
			// text.
			Boolean shortCodeInHeader = getActivity().getString(R.string.shortcode_in_header).equalsIgnoreCase("0") ? false : true;
			// If check in process starts and instance of result is CheckInReply then the UI changes the text value //
			// of checkin_button to Expiration_label. //
			if (result != null && result instanceof CheckinReply) 
			{
				CheckinReply reply = (CheckinReply) result;

				String expiration = " ";
				// expiration stays " " when the reply has no short code or no usable expiration
				// time.
				if (reply.getShortCardNumber() != null && reply.getShortCardNumber().length() > 0){

					if(!isGPSEnabled)
						shortCardNumber = reply.getShortCardNumber();

					if(reply.getExpirationTime() != null && !(reply.getExpirationTime().equals("")))
					{
						try {
							// Pattern is date, 24-hour time and a numeric zone offset. Integer
							// division gives whole minutes left: 600000 ms gives "10", 599999 ms
							// gives "9", and a past time gives a negative number.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
							Date date = format.parse(reply.getExpirationTime());
							long interval = date.getTime() - new Date().getTime();
							expiration = interval / 1000 / 60 + "";
						} catch (Exception ex) {
							Log.e("Dashboard.beginCheckIn", "Unable to get checkin duration: " + ex.getMessage());
						}
					}
				}
				sb.append(getActivity().getString(R.string.check_in_header))
				.append("\n").append("\n")
				.append(shortCodeInHeader ? "" : reply.getShortCardNumber())
				.append("\n").append("\n")
				.append(getActivity().getString(R.string.checkin_expiration_label_prefix) + expiration 
						+ getActivity().getString(R.string.checkin_expiration_label_suffix));

				// Clearing "loc_short_card_number" stops GetNearbyLocations from repeating this
				// check-in; the reply's card number replaces the stored one.
				if(reply != null && reply.getShortCardNumber() != null){
					AppUtil.saveStringToPrefs(view.getContext(), "loc_short_card_number", null);
					AppUtil.saveStringToPrefs(view.getContext(), "short_card_number", reply.getShortCardNumber());
					AppUtil.saveStringToPrefs(view.getContext(), "printed_card_number", reply.getPrintedCardNumber());
					AppUtil.saveStringToPrefs(view.getContext(), "loc_printed_card_number", null);

					if(!isGPSEnabled)
						AppUtil.saveStringToPrefs(view.getContext(), "corporate_checkin", "true");
				}    
			}
			else if (result != null && result instanceof PxAlreadyCheckedInException) 
			{

				// An existing check-in that carries a short code is shown like a fresh one, with
				// minutes left taken from its expiration Date.
				PxAlreadyCheckedInException pxAlreadyCheckedInExceptionObject = (PxAlreadyCheckedInException) result;

				if (pxAlreadyCheckedInExceptionObject.getShortCardNumber() != null && pxAlreadyCheckedInExceptionObject.getShortCardNumber().length() > 0)
				{
					String expiration = String.valueOf(pxAlreadyCheckedInExceptionObject.getExpiration());
					Log.v("Dashboard.beginCheckin()","e.getExpiration: " + expiration);
					if (pxAlreadyCheckedInExceptionObject.getExpiration() != null && pxAlreadyCheckedInExceptionObject.getExpiration() instanceof Date)
					{
						long interval = pxAlreadyCheckedInExceptionObject.getExpiration().getTime() - new Date().getTime();
						expiration = interval / 1000 / 60 + "";
					}

					if(isGPSEnabled){
						AppUtil.saveStringToPrefs(view.getContext(), "printed_card_number", printedCardNumber);
					}

					if(!isGPSEnabled)
						AppUtil.saveStringToPrefs(view.getContext(), "corporate_checkin", "true");

					sb.append(getActivity().getString(R.string.check_in_header))
					.append("\n").append("\n")
					.append(shortCodeInHeader ? "" : pxAlreadyCheckedInExceptionObject.getShortCardNumber())
					.append("\n").append("\n")
					.append(getActivity().getString(R.string.checkin_expiration_label_prefix) + expiration 
							+ getActivity().getString(R.string.checkin_expiration_label_suffix));

					AppUtil.saveStringToPrefs(view.getContext(), "short_card_number", pxAlreadyCheckedInExceptionObject.getShortCardNumber());    	
				}
				else
				{
					// Toasts only for taps; a message containing "Already checked in" is replaced
					// by the localized title.
					if(process_dialog){
						if(pxAlreadyCheckedInExceptionObject.getMessage().contains("Already checked in")){
							is_checkin_clicked = false;
							Toast.makeText(view.getContext(), getResources().getString(R.string.already_checked_in_title), Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(view.getContext(), pxAlreadyCheckedInExceptionObject.getMessage(), Toast.LENGTH_LONG).show();
					}

					if(!isGPSEnabled)
						AppUtil.saveStringToPrefs(view.getContext(), "corporate_checkin", null);    	
				}

			} else if (result != null && result instanceof Exception) {
				// A NullPointerException gets the already-checked-in toast; any other exception
				// shows its own message. Both clear "corporate_checkin" when GPS is off.
				Exception e = (Exception) result;
				valid_exception = true;
				if(process_dialog){
					if(result instanceof NullPointerException){
						if(process_dialog){
							is_checkin_clicked = false;
							Toast.makeText(view.getContext(), 
									getResources().getString(R.string.already_checked_in_title), Toast.LENGTH_LONG).show();
						}
					}
					else
						Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}

				if(!isGPSEnabled)
					AppUtil.saveStringToPrefs(view.getContext(), "corporate_checkin", null);
			}    

			// After an error, the tap label is restored unless a "minutes" label is showing. sb is
			// empty after a null result or an already-checked-in case without a short code, and
			// those cases also enable the button again.
			if(!is_barcode_enabled)	{
				if(valid_exception){
					if(mStores != null){
						if(!(btn_code.getText().toString().contains("minutes"))){
							btn_code.setText("Tap to check in to " + mStores.get(0).getName() + "!");
							AppUtil.saveStringToPrefs(view.getContext(), "checkin", null);
							btn_code.setEnabled(true);
						}
						else
							if(AppUtil.getStringToPrefs(v.getContext(), "checkin") != null){
								btn_code.setText(AppUtil.getStringToPrefs(v.getContext(), "checkin"));
								btn_code.setEnabled(false);
							}
					}
					else{
						if(!(btn_code.getText().toString().contains("minutes"))){
							btn_code.setText(getResources().getString(R.string.checkin_button_label));
							AppUtil.saveStringToPrefs(view.getContext(), "checkin", null);
							btn_code.setEnabled(true);
						}
						else
							btn_code.setEnabled(false);
					}
				}
				else{
					// The result text stays on the disabled button and is saved so that the next
					// setup can restore it.
					if(sb.toString() != null && !sb.toString().equals("")){
						btn_code.setText(sb.toString());
						btn_code.setEnabled(false);
						AppUtil.saveStringToPrefs(view.getContext(), "checkin", sb.toString()); 
					}
					else{
						if(mStores != null){
							btn_code.setText("Tap to check in to " + mStores.get(0).getName() + "!");
						}
						else
							btn_code.setText(getResources().getString(R.string.checkin_button_label));

						AppUtil.saveStringToPrefs(view.getContext(), "checkin", null);

						btn_code.setEnabled(true);
					}

				}
			}        	


		}
	}

	//This block of code fetches the account information, like "stored value" and "points balance" of the logged in client//    
	private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object>
	{
		/**
		 * Shown for the whole fetch and closed on success, failure or cancel.
		 */
		private ProgressDialog mProgressDialog;

		private View view;

		private RetrieveAccountInformation(View v) {
			view = v;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = AppUtil.showProgressDialog(view.getContext(), R.string.loading_title_label, R.string.loading_title_label, this);
			mProgressDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		/**
		 * Checks cancellation before the call; a cancelled task returns null. The three checked
		 * exceptions are returned so onPostExecute can report them.
		 */
		@Override
		protected Object doInBackground(Void... params) {
			AccountInformation results = null;
			try {
				if(!isCancelled()) {
					results = AppUtil.sPxAPI.getAccountInformation(view.getContext());
				}
				return results;
			} catch (IOException ioe) {
				return ioe;
			} catch (PxException pxe) {
				return pxe;
			} catch (PxInvalidTokenException ite){
				return ite;
			}

		}

		/**
		 * I/O and API errors show their message, and an invalid token is dropped without a toast.
		 * Any other result is taken as the account data, stored in mAccInfo, and used to fill the
		 * bar.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (result instanceof IOException) {
				Toast.makeText(view.getContext(), ((IOException)result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
			} else if (result instanceof PxException) {
				Toast.makeText(view.getContext(), ((PxException)result).getMessage(), Toast.LENGTH_LONG).show();
				mTask = null;
			} else if(result instanceof PxInvalidTokenException){
				mTask = null;
			}else {
				mAccInfo = (AccountInformation)result;
				mTask = null;
				applyProgressBar(progress_bar);
			}

		}
	}

}
