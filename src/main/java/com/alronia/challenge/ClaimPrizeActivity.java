/*
 * Shows the claim-prize screen over the shared background image, with Up navigation and a screen
 * view sent from onStart; the other lifecycle overrides only call super.
 */
package com.alronia.challenge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.alronia.challenge.ui.BaseFragment;

public class ClaimPrizeActivity extends Activity {
	
	/**
	 * Create the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_claim_prize);
			
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the background to an image
		LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		// May return null; the layout's own background is kept then.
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
	            // Goes to the parent activity declared in the manifest.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		
		// Send a screen view.
		MyApplication.SendTrackerScreen(getString(R.string.title_claim_wristband));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
