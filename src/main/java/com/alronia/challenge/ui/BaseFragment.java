package com.alronia.challenge.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alronia.challenge.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the app's pages: a title, a resume hook that runs on every resume, and the bitmap and
 * action bar helpers shared by the screens.
 */
public class BaseFragment extends Fragment implements IResumeFragment {

	protected String title = null;

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeAlways();
	}

	@Override
	public void resumeAlways() {
	}

	public static void SetActionBarTitle(Activity activity, String title) {
		SetActionBarTitleEx(activity, title, null);
	}

	/**
	 * Shows the title with the suffix drawn smaller, e.g. "Big Loop" and "  (Photo)".
	 */
	public static void SetActionBarTitleEx(Activity activity, String title, String suffix) {
		if (suffix == null || suffix.isEmpty()) {
			SetActionBarTitleJustFont(activity, title);
			return;
		}
		SpannableString text = new SpannableString(title + suffix);
		text.setSpan(new RelativeSizeSpan(0.7f), title.length(), text.length(), 0);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null)
			actionBar.setTitle(text);
	}

	public static void SetActionBarTitleJustFont(Activity activity, String title) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null)
			actionBar.setTitle(title);
	}

	/**
	 * Decodes a resource at least as large as the requested size in dp; -1 means no scaling.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * As decodeSampledBitmapFromResource, for an asset; a missing asset throws IOException.
	 */
	public static Bitmap decodeSampledBitmapFromAssets(AssetManager assets, String fileName, int reqWidth, int reqHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = assets.open(fileName);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		in = assets.open(fileName);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size in dp.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			float density = Resources.getSystem().getDisplayMetrics().density;
			int width = (int) (reqWidth * density);
			int height = (int) (reqHeight * density);
			while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * The background drawable decoded at 30% of the screen size.
	 */
	public static Bitmap getBackgroundImage(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = (int) (0.3 * metrics.widthPixels / metrics.density);
		int height = (int) (0.3 * metrics.heightPixels / metrics.density);
		return decodeSampledBitmapFromResource(context.getResources(), R.drawable.background, width, height);
	}

	public static float DPIToPixels(Resources res, int dpi) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, res.getDisplayMetrics());
	}

	/**
	 * Darkens the image while it is pressed.
	 */
	public static boolean touchImage(ImageView view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.clearColorFilter();
				break;
		}
		return true;
	}
}
