/*
 * A square tile that shows one ride statistic: a large title with an optional smaller suffix, a
 * subtitle, an icon and a shared background image. Each constructor calls init, which inflates the
 * child layout into this view, reads four custom XML attributes and passes them to updateText.
 * Callers can call updateText again later to change the content. updateText looks up the child
 * views each time it runs, so it depends on the layout that init has already inflated.
 */
package com.alronia.challenge.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alronia.challenge.R;

public class RideInfoWidget extends RelativeLayout  {
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	private ImageView imageBackground;
	private RelativeLayout mainLayout;

	public RideInfoWidget(Context context) {
		super(context);
		init(context, null);
	}

	public RideInfoWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	public RideInfoWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	private void init(Context context, AttributeSet attrs){
		//Inflate child elements
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this widget makes the inflated views its children, so findViewById in
		// updateText can find them.
		inflater.inflate(R.layout.ride_info_widget, this, true);
		
		//Get custom attributes
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.RideInfoWidget);
        // Reading by index 0 to 3 depends on the attribute order in the RideInfoWidget styleable.
        // A missing string comes back as null, and a missing image comes back as 0.
        String rideTitle = 			attributes.getString(0);
        String rideTitleSmall = 	attributes.getString(1);
        String rideSubTitle = 		attributes.getString(2);
        int resImageId = 			attributes.getInt(3, 0);
        attributes.recycle();
        
        //Update UI
        updateText(rideTitle, rideTitleSmall, rideSubTitle, resImageId);
	}
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = this.getMeasuredWidth();
		// Height is replaced by the width, so a tile 300 pixels wide measures 300 by 300; the
		// children were measured against the original height.
		this.setMeasuredDimension(width, width);
	}
	
	/**
	 * Update displayed information
	 * @param rideTitle - Ride title
	 * @param rideTitleSmall - Ride sub-title, small caps
	 * @param rideSubTitle - Ride secondary title
	 * @param resImageId - Image resource
	 */
	public void updateText(String rideTitle, String rideTitleSmall, String rideSubTitle, int resImageId){
		textViewTitle = (TextView)findViewById(R.id.ride_info_title);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		boolean textOffset = false;
	    // The length and g-force icons mark tiles whose title is shrunk only on the suffix and
	    // lifted with a bottom margin.
	    if (resImageId == R.drawable.length || resImageId == R.drawable.g_force) {
	    	textOffset = true;
	    }
		String title = rideTitle;
		if (title == null){
			title = "";
		}
    	
		// The span start decides what is drawn at 55%. For "12" plus "km", index stays 2, so only
		// "km" shrinks. For "1234" plus "km" without offset, index becomes 0, so the whole title
		// shrinks.
		if (rideTitleSmall != null && rideTitleSmall.length() > 0){
			int index = title.length();
			if (title.length()  <= 3 || textOffset) { //short title: only the appended part is small
			}
			else {
				index = 0;
			}
			title = title + rideTitleSmall;
    		SpannableString ss = new SpannableString(title);
    		ss.setSpan(new RelativeSizeSpan(0.55f), index, title.length(), 0);
    		textViewTitle.setText(ss);
    	}
    	else {
    		textViewTitle.setText(title);
    	}
		
		textViewSubTitle = (TextView)findViewById(R.id.ride_info_subtitle);
		textViewSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textViewSubTitle.setText(rideSubTitle);
		imageBackground = (ImageView)findViewById(R.id.ride_back_image);
		float density = getResources().getDisplayMetrics().density;
		// The icon is decoded for about a third of the screen width in dp; for example, 1080 px at
		// density 3 gives 120.
		int reqWidth = (int)(getResources().getDisplayMetrics().widthPixels/(3.0f*density));
		
        Bitmap bitmap = BaseFragment.decodeSampledBitmapFromResource(getResources(), resImageId, reqWidth, reqWidth);
        imageBackground.setImageBitmap(bitmap);
		// The background is decoded for the full screen width in dp, which is 360 in the same
		// example.
		reqWidth = (int)(getResources().getDisplayMetrics().widthPixels/density);
		bitmap = BaseFragment.decodeSampledBitmapFromResource(getResources(), R.drawable.stats_background, reqWidth, reqWidth);
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);

		mainLayout = (RelativeLayout)findViewById(R.id.ride_mainLayout);
		mainLayout.setBackgroundDrawable(drawable);
		
		if (textOffset){
			int gapPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			// The margin is a sixth of a third of the width left after a 60 dp gap. At 1080 px and
			// density 3, the gap is 180 px, so the margin is (1080-180)/3/6 = 50 px.
			int marginPx = (getResources().getDisplayMetrics().widthPixels-gapPixels)/3/6;
			// New params replace the title's params from the XML, including any positioning rules
			// it had there.
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,0, 0, marginPx/*BOTTOM*/);
			textViewTitle.setLayoutParams(layoutParams);
		}
	}
}
