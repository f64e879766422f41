/*
 * Turns a decoded QR code into a ride check-in request. handleDecode ignores scans while a request
 * is running or while CheckInStatus reports a check-in within the last two minutes. Otherwise it
 * reads the atcride, atcconfirmation and atcdisablelocation parameters from the lowercased text,
 * looks up the ride and starts a CheckInApi request. Four listeners route the outcome to
 * failedToCheckin or successfullyCheckedIn, and all of them share the progressDialog field as the
 * marker of a request in flight. A real or optimistically assumed check-in finishes the activity
 * with a result code of RESULT_OFFSET plus the ride id.
 */
package com.alronia.challenge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.view.SurfaceHolder;

import com.google.zxing.Result;
import com.alronia.challenge.async.CheckInApi;
import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.common.Event;
import com.alronia.challenge.common.EventListenerSimple;
import com.alronia.challenge.common.ExceptionErrorFlags;
import com.alronia.challenge.common.GenericEventListener;
import com.alronia.challenge.common.NotConnectedException;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.web.WebSettings;

import java.util.EventObject;

public class CheckInFragment extends QRFragment implements
		SurfaceHolder.Callback {
	
	/**
	 * Added to the ride id to form the activity result code, so ride 42 yields 10042; the field is
	 * public and not final, so other code can reassign it.
	 */
	public static int RESULT_OFFSET = 10000;
	
	/**
	 * Non-null only while a check-in request is running; handleDecode ignores new scans until a
	 * failure, a success or onDestroy clears it.
	 */
	private ProgressDialog progressDialog = null;
	
	public CheckInFragment() {
		viewLayoutId = R.layout.fragment_checkin;
	}

	@Override
	public void resumeAlways() {
		super.resumeAlways();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing and nulling the dialog here means a listener that fires after destruction
		// finds no dialog to dismiss.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	public boolean handleDecode(Result rawResult, Bitmap barcode,
			float scaleFactor) {
		// Becomes true when the scan was acted on (the wait notice was shown or a request was
		// started); it stays false for ignored, unparsable or unknown-ride scans.
		boolean success = false;
		
		// A check-in is already in flight, so this scan is dropped and false is returned.
		if (progressDialog != null)
			return success;
		
		Rides rides = Rides.getInstance();
			
			// See if we can check in!
			if (CheckInStatus.isCheckInWithin2Minutes()) {
				// The previous check-in is too recent: show a notice whose OK button posts
				// R.id.zxing_restart_preview to the scanner handler with no delay, if a handler
				// exists.
				AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(getActivity());
				successDialogBuilder.setMessage(getString(R.string.wait_2_minutes_between_checkins));
				successDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (handler != null)
									handler.sendEmptyMessageDelayed(R.id.zxing_restart_preview, 0L);
							}
						});
				successDialogBuilder.create().show();
				// Reported as handled even though no check-in request was made.
				success = true;
	    	} else {
					// Lowercasing the whole text makes the parameter names match in any case, and
					// it also lowercases the confirmation value that is later sent and stored.
					String strUrl = rawResult.getText().toLowerCase();

					// Verify that it's a URL we understand
					  UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
					  // Without this, UrlQuerySanitizer discards parameters that were never
					  // registered, and getValue would return null for all three.
					  sanitizer.setAllowUnregisteredParamaters(true);
					  sanitizer.parseUrl(strUrl);

					  String atcRide = sanitizer.getValue("atcride");
					  // Stays -1 when atcride is absent or not a number, because Long.parseLong
					  // throws NumberFormatException for null as well as for bad text; the rideId
					  // > 0 test below then rejects the scan.
					  long rideId = -1;
					  try {
						  rideId = Long.parseLong(atcRide);
					  } catch (NumberFormatException ex) {}
					  
					  final String atcConfirmation = sanitizer.getValue("atcconfirmation");
					  String atcDisableLocation = sanitizer.getValue("atcdisablelocation");
					  
					  strUrl = strUrl.toLowerCase();
					  if ((rideId > 0)
							  && (atcRide != null) && (atcRide.length() > 0)
			    	    && (atcConfirmation != null) && (atcConfirmation.length() > 0)
			    	    && strUrl.contains("http")) {

				    	  // GPS is required unless the atcdisablelocation parameter is present;
				    	  // its value is never examined.
				    	  final boolean requiresGPS = atcDisableLocation == null;

				    	  // An unknown ride id starts no request, and handleDecode then returns
				    	  // false.
				    	  final Ride ride = rides.getRide(rideId);
				    	  
				    	  String strToken = WebSettings.getInstance().getToken();
				    	  
				    	  if (ride != null) {
				    		  // The dialog is set before the request starts, so any scan that
				    		  // arrives during the request hits the early return; making it
				    		  // non-cancelable keeps it up until an outcome listener clears it.
				    		  progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true);
				    		  progressDialog.setCancelable(false);
				    	      
				    		  final CheckInApi api = new CheckInApi();
				    		  // Cancellation, an exception and a timeout each call failedToCheckin
				    		  // with different flags and error values, and completion calls
				    		  // successfullyCheckedIn.
				    		  api.cancelledEvent = new EventListenerSimple() {
								
									@Override
									public void eventFired(EventObject event) {
										failedToCheckin(api, ride, atcConfirmation, true, false, null);
									}
							  };
							  
							  api.failedEvent = new GenericEventListener<Exception>() {
								
									@Override
									public void eventFired(Event<Exception> evt) {
										failedToCheckin(api, ride, atcConfirmation, false, false, evt.getValue());
									}
							  };
							  
							  api.timedOutEvent = new EventListenerSimple() {
								
									@Override
									public void eventFired(EventObject event) {
										failedToCheckin(api, ride, atcConfirmation, false, true, null);
									}
								};
								
							    api.completedEvent = new EventListenerSimple() {
									
										@Override
										public void eventFired(EventObject event) {
											successfullyCheckedIn(ride);										
										}
								};

							    api.beginCheckIn(ride, strToken, atcConfirmation, requiresGPS);
					  		}
				    	  // True exactly when a request was started for a known ride.
				    	  success = ride != null;
				      }
	    	}

		return success;
	}

	/**
	 * Chooses between an error dialog and treating the check-in as a pending success. The message
	 * starts as the general failure text. A timeout counts as success only if api.hasRunAll() is
	 * true. An exception is judged by its cause alone.
	 */
	private void failedToCheckin(CheckInApi api, Ride ride, String confirmation, boolean cancelled, boolean timedout, Exception exc) {
		if (progressDialog != null)
			progressDialog.dismiss();

		boolean markAsSuccess = false; // Don't imply that the checkin succeeded unless we need to
		String failureMessage = getString(R.string.checkin_failed_general);
		if (timedout) {
			if (api.hasRunAll()) {
				// There is a slim chance that the actual checkin was successful but that our web request never got to the
				// status below
				markAsSuccess = true;
			} else
				failureMessage = getString(R.string.checkin_failed_timedout);
		}

		if (exc != null) {
			Throwable throwable = exc.getCause();
			if (throwable instanceof ExceptionErrorFlags) {
				ExceptionErrorFlags err = (ExceptionErrorFlags)throwable;
				// Only the first true flag in this order counts. isTryAgain is treated as success,
				// and the out-of-range message has the ride name formatted into it. A flag set
				// that matches none of these keeps the general message.
				if (err.isDeviceTokenInvalid())
					failureMessage = getString(R.string.checkin_failed_device_not_registered);
				else if (err.isRideInvalid())
					failureMessage = getString(R.string.checkin_failed_ride_not_recognised);
				else if (err.isConfirmationInvalid())
					failureMessage = getString(R.string.checkin_failed_invalid_confirmation_code);
				else if (err.isTryAgain())
					markAsSuccess = true;
				else if (err.isNoLocation())
					failureMessage = getString(R.string.checkin_failed_no_location);
				else if (err.isLocationOutsideRange())
					failureMessage = String.format(getString(R.string.checkin_failed_location_out_of_range), ride.getName());
			} else if (NotConnectedException.class.isInstance(throwable))
				// No internet to do the checkin; make the optimistic assumption that this was successful and record
				// it as a 'pending' checkin
				markAsSuccess = true;
		}
		
		// Optimistic path: record a pending check-in with the ride id and confirmation code, then
		// leave the screen exactly as after a confirmed success.
		if (markAsSuccess) {
			CheckInStatus.getInstance().pendingCheckIn(ride.getId(), confirmation);
			successfullyCheckedIn(ride);
		} else {
			// Clearing the marker lets the next scan through once the preview restarts.
			progressDialog = null;
			// The activity may be gone by the time the listener runs, and then no dialog is shown.
			// The dialog cannot be cancelled, so its OK button, which restarts the preview, is the
			// only way out of it.
			if (getActivity() != null) {
				AlertDialog.Builder failureDialogBuilder = new AlertDialog.Builder(getActivity());
				failureDialogBuilder.setMessage(failureMessage);
				failureDialogBuilder.setCancelable(false);
				failureDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (handler != null)
									handler.sendEmptyMessageDelayed(R.id.zxing_restart_preview, 0L);
							}
						});
				failureDialogBuilder.create().show();
			}
		}
	}

	private void successfullyCheckedIn(final Ride ride) {
		// The check-in time is updated before the activity check, so it is recorded even if the
		// screen has already closed.
		CheckInStatus.updateCheckInTime(ride);
		
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;

		if (getActivity() != null) {
			// For example, ride id 42 gives result code 10042; the long sum is cast to int.
			getActivity().setResult((int)(RESULT_OFFSET + ride.getId()));
			getActivity().finish();
		}
	}

}
