/*
 * Shows the stored selfie for the ride in the "RideId" extra, shares it when the share board is
 * tapped and asks the caller for a retake through the activity result. onCreate shows a toast and
 * closes the screen when CameraHelper reports no picture or no file name; otherwise it shows the
 * file and wires both actions. sharePhoto and createShareIntent look the file up through
 * CameraHelper again on each share, using the ride field set in onCreate.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alronia.challenge.camera.CameraHelper;
import com.alronia.challenge.common.Ride;
import com.alronia.challenge.common.Rides;
import com.alronia.challenge.ui.BaseFragment;

import java.io.File;

public class ViewSelfieActivity extends Activity {

	/**
	 * Request code constant; the retake result code is RESULT_RETAKE plus the ride ID.
	 */
	public static int REQUEST_VIEW_SELFIE = 40948;
	public static int RESULT_RETAKE = 40949;
	
	private Ride ride;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_selfie);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		long rideId = this.getIntent().getLongExtra("RideId", -1);
		ride = Rides.getInstance().getRide(rideId);
		if(CameraHelper.hasPictureForRide(this, ride)) {
			//Update Action Bar title
			BaseFragment.SetActionBarTitleEx(this, ride.getName(), "  (" + getString(R.string.selfie_title) +")");
			
			// Show the stored selfie
			ImageView imageView = (ImageView)findViewById(R.id.selfieImage);
			String fileName = CameraHelper.getFileName(this, ride);
			if(fileName == null) {
				Toast.makeText(this, getString(R.string.failed_to_retrieve_selfie), Toast.LENGTH_LONG).show();
				finish();
			} else {
				File file = new File(fileName);
				imageView.setImageURI(Uri.fromFile(file));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				ImageView shareBoard = (ImageView) this.findViewById(R.id.shareBoard);
				shareBoard.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The return value of touchImage decides whether the touch is consumed;
						// sharing starts only on ACTION_UP, so once per tap.
						boolean res = BaseFragment.touchImage((ImageView)v, event);
						if (event.getAction() == MotionEvent.ACTION_UP)
							sharePhoto();
						return res;
					}
				});
				
				// Hookup the Retake Photo button
		        Button buttonReTake = (Button) findViewById(R.id.button_retake_photo);
		        buttonReTake.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                reTakePhoto();
		            }
		        });
			}
			
		} else {
			Toast.makeText(this, getString(R.string.failed_to_retrieve_the_ride), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// decide on selected menu item
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void sharePhoto() {
		// The picture is checked again at share time, and no chooser opens when it is gone or no
		// intent could be built.
		if(CameraHelper.hasPictureForRide(this, ride)) {
			Intent shareIntent = createShareIntent();
			if(shareIntent != null) {
				startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.selfie_share)));
			}
		}
	}
	
	private void reTakePhoto() {
		// Encodes the ride in the result code: ride ID 5 gives 40954, so the caller can tell which
		// ride to retake.
		setResult((int)(RESULT_RETAKE+ride.getId()));
		finish();
	}
	
	/**
	 * Builds an ACTION_SEND intent with the file URI as the stream and the ride name formatted
	 * into the share text; returns null when the file name or the ride is missing.
	 */
	private Intent createShareIntent() {
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        
        String fileName = CameraHelper.getFileName(this, ride);
        if(fileName != null && ride != null) {
	        File file = new File(fileName);
	        Uri imageUrl = Uri.fromFile(file);
	        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_text_selfie), ride.getName()));
	        intent.putExtra(Intent.EXTRA_STREAM, imageUrl);
	        intent.setType("image/jpeg");
        } else {
        	intent = null;
        }
        
        return intent;
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Reports the view only when the ride was found, since the screen name contains the ride's
		// name.
		if (ride != null) {
			String rideTitle = getString(R.string.selfies_title);
			MyApplication.SendTrackerScreen(String.format("%s/%s/View", rideTitle, ride.getName()));
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
}
