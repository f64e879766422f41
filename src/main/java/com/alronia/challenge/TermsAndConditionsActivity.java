/*
 * Shows the terms-and-conditions text over a down-sampled background image; Up closes the screen,
 * and each start reports a screen view to the tracker.
 */
package com.alronia.challenge;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronia.challenge.ui.BaseFragment;

public class TermsAndConditionsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termsandconditions);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// set background
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The background is requested at 30% of the screen size divided by density, e.g. 1080 px
		// wide at density 3 gives 108.
		int width = (int) (0.3 * metrics.widthPixels / metrics.density);
		int height = (int) (0.3 * metrics.heightPixels / metrics.density);
		Bitmap bitmapBackground = BaseFragment.decodeSampledBitmapFromResource(getResources(), R.drawable.background, width, height);
		Drawable drawable = new BitmapDrawable(getResources(), bitmapBackground);
		layout.setBackgroundDrawable(drawable);
		
		TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
		txtInfo.setText(R.string.terms_and_conditions);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// decide on selected menu item
		if (item.getItemId() == android.R.id.home) {
			// Up only finishes this activity instead of navigating to a parent, returning to
			// whichever screen opened it.
			finish();
			return true;
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
	}
	
	//---------------------------------------------------------------------
	// LIFE CYCLE METHODS
	//---------------------------------------------------------------------
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Runs on every start, so coming back to this screen reports it again.
		MyApplication.SendTrackerScreen(getString(R.string.terms_and_conditions_title));
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
