/*
 * Hosts CheckInFragment and lets it be used only while the GPS provider is enabled. onCreate adds
 * the fragment only on a fresh start, because after recreation the fragment manager restores it.
 * Each onResume checks GPS. If GPS is off, it hides the container and shows a non-cancelable
 * dialog that opens location settings or finishes the activity. If GPS is on, it shows the
 * container and registers HandsetLocation, which onPause unregisters.
 */
package com.alronia.challenge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.alronia.challenge.common.HandsetLocation;
import com.alronia.challenge.ui.BaseFragment;

public class CheckinActivity extends FragmentActivity {

	/**
	 * Create the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin);
		BaseFragment.SetActionBarTitleJustFont(this, getTitle().toString());
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// On recreation the fragment manager restores the existing fragment, so adding it again
		// here would stack a second scanner.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.container, new CheckInFragment())
				.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Navigates to the parent activity declared for this activity in the manifest.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		FrameLayout containerLayout = (FrameLayout) findViewById(R.id.container);

	    // The check runs on every resume, so returning from the settings screen runs it again.
	    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	    	AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
	    	quitDialog.setMessage(getString(R.string.enable_location_services));
	    	quitDialog.setCancelable(false);
	    	quitDialog.setPositiveButton(getString(R.string.configure_button_label), new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent callGPSSettingIntent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);                  
					// Coming back from settings triggers onResume, which repeats the GPS check.
					startActivityForResult(callGPSSettingIntent, 0);
				}
			});
	    	quitDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	    		@Override
				public void onClick(DialogInterface dialog, int which) {
	    			finish();
				}
	    	});

	    	quitDialog.show();

	    	// The scanner stays hidden while GPS is off, so no scan can start a check-in that
	    	// needs location.
	    	containerLayout.setVisibility(View.INVISIBLE);
	    } else {
	    	containerLayout.setVisibility(View.VISIBLE);
	    	HandsetLocation.Register(this);
	    }
	    
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    HandsetLocation.Unregister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Send a screen view.
		MyApplication.SendTrackerScreen(getString(R.string.title_activity_checkin));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
