/*
 * Shows a camera preview and takes a photo when the capture button is pressed, using helpers
 * inherited from CameraBaseActivity.
 */
package com.alronia.challenge;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class TakeSelfieActivity extends CameraBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_take_selfie);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        createCameraPreview();
        
        // The capture button gets its listener only when createCameraView reports success;
        // otherwise pressing it does nothing.
        if (createCameraView()) {
	        Button buttonTakePhoto = (Button) findViewById(R.id.button_take_photo);
	        buttonTakePhoto.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                takePicture();
	            }
	        });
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
}
