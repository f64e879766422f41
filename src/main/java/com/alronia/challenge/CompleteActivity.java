/*
 * Completion screen. It shows ride stats in reverse order, a share image that opens a text share
 * chooser when the finger lifts, and a continue button whose info dialog finishes the activity on
 * OK. onResume marks the completed screen as shown once the challenge is complete. The shared
 * background image replaces the layout background when one is available.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alronia.challenge.common.CheckInStatus;
import com.alronia.challenge.ui.BaseFragment;

public class CompleteActivity extends FragmentActivity {

	private Button continuePlayingButton;
	
	/**
	 * Create the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete);
		BaseFragment.SetActionBarTitle(this, getTitle().toString());
		
		// Show the ride stats backwards!
        RideStatsFragment rideStats = (RideStatsFragment) getSupportFragmentManager().findFragmentById(R.id.ride_stats);
        // The fragment is declared in the layout, so this lookup works only after setContentView
        // has run.
        rideStats.setReverse(true);
        
		ImageView shareBoard = (ImageView) findViewById(R.id.shareBoard);
		shareBoard.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The touchImage result is returned as the touch outcome; sharing fires on every
				// ACTION_UP, wherever the finger lifts, so one press opens one chooser.
				boolean res = BaseFragment.touchImage((ImageView)view, motionEvent);
   		        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
   		        	clickShareButton(CompleteActivity.this);
   		        return res;
			}
		});
		
		continuePlayingButton = (Button) findViewById(R.id.continueButton);
		continuePlayingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 // Only OK finishes the activity; AlertDialog is cancelable by default, so Back
				 // closes the dialog and keeps this screen open.
				 AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(CompleteActivity.this);
				 successDialogBuilder.setMessage(getString(R.string.claim_prize_info));
				 successDialogBuilder.setPositiveButton(getString(android.R.string.ok),
						 new DialogInterface.OnClickListener() {
					 			@Override
					 			public void onClick(DialogInterface dialog, int which) {
					 				finish();
					 			}
				 				});
				successDialogBuilder.create().show();
			}
			});
		
		// Set the background to an image
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		Bitmap bitmapBackground = BaseFragment.getBackgroundImage(this);
		if (bitmapBackground != null) {
		    Drawable drawable = new BitmapDrawable(getResources(), bitmapBackground);
		    layoutRoot.setBackgroundDrawable(drawable);
		}	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    CheckInStatus checkInStatus = CheckInStatus.getInstance();
	    // Guarded so the shown flag is set once, and only when the challenge is complete.
	    if (checkInStatus.isChallengeComplete() && !checkInStatus.hasShownCompletedScreen()) {
	    	checkInStatus.setShownCompletedScreen();
	    }
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    
	}
	
	/**
	 * Static and takes any Activity, so other screens can open the same share chooser.
	 */
	public static void clickShareButton(Activity activity) {
		Intent intent = createShareIntent(activity);
		// createChooser always shows the picker with the complete_share title, instead of a
		// remembered default app.
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.complete_share)));
	}
	
	private static Intent createShareIntent(Activity activity) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_completed_text));
		// The text/plain type limits the chooser to apps that accept plain text.
		intent.setType("text/plain");
		return intent;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Send a screen view.
		MyApplication.SendTrackerScreen(getString(R.string.action_complete));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
