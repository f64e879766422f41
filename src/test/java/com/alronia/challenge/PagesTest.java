/*
 * Checks the main screen's pages against check-ins placed directly on the local API server. These
 * cover the home tiles' totals, the rides list with a ride's detail and photo screens, and the
 * stats list with its per-year and all-time screens. checkIns posts the same request the app
 * sends, so the next launchMain loads those check-ins as the app's status. title, pageList and
 * clickRow read and drive every page in the same way.
 */
package com.alronia.challenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alronia.challenge.stub.WebApiServer;
import com.alronia.challenge.web.WebHelpers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;

public class PagesTest extends AppTest {

	/** Check-ins made on the server, as the app's check-in task sends them. */
	static void checkIns(String token, long... rides) {
		// Each ride is posted with the code the server holds for it and must be answered with 200.
		// A repeated id counts again, so 9, 9, 5 makes three check-ins.
		for (long ride : rides)
			assertEquals(200, WebHelpers.post(WebHelpers.getApiUrl() + "/check-in", "device_token=" + token + "&ride=" + ride
					+ "&confirmation=" + WebApiServer.start().rideCode(ride)).getResponseCode());
	}

	static String title(Activity activity, int widget) {
		// Every info tile has a ride_info_title child that holds its big number or text.
		return ((TextView) activity.findViewById(widget).findViewById(R.id.ride_info_title)).getText().toString();
	}

	static ListView pageList(ActivityController<MainActivity> main) {
		// Each page is a fragment in R.id.container whose root view is the list.
		return (ListView) main.get().getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	static void clickRow(ListView list, int position) {
		// The row view is built fresh from the adapter, and idle lets the resulting activity
		// start.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void homeShowsCheckInsKmAndLoops() {
		String token = registerAccount("home@example.com");
		checkIns(token, 9, 3, 8);
		ActivityController<MainActivity> main = launchMain();
		// 1300 + 1500 + 1200 m: whole km drop their ".0"
		waitFor("status", () -> title(main.get(), R.id.rideInfoCount).equals("3"));
		// 1300 + 1500 + 1200 m = 4000 m, which is shown as "4km".
		assertEquals("4km", title(main.get(), R.id.rideInfoDistance));
		// 8 loops: ride 9 has 5, ride 8 has 3, and ride 3 adds none.
		assertEquals("8", title(main.get(), R.id.rideInfoInversions));

		checkIns(token, 9);
		ActivityController<MainActivity> again = launchMain();
		waitFor("status", () -> title(again.get(), R.id.rideInfoCount).equals("4"));
		// A second ride 9 adds 1300 m and 5 loops: 5300 m becomes "5.3km", and 8 + 5 = 13.
		assertEquals("5.3km", title(again.get(), R.id.rideInfoDistance));
		assertEquals("13", title(again.get(), R.id.rideInfoInversions));
	}

	@Test
	public void rideShowsFactsAndSavesPhoto() throws Exception {
		registerAccount("rides@example.com");
		ActivityController<MainActivity> main = launchMain();
		selectMenu(main.get(), R.string.rides_title);
		ListView rows = pageList(main);
		// Six rides are listed. Row 4 is ride 8, in the order 9, 3, 4, 5, 8, 7.
		assertEquals(6, rows.getCount());
		clickRow(rows, 4);

		ActivityController<RideActivity> ride = openNext(main);
		assertEquals(8, ride.get().getIntent().getLongExtra("RideId", -1));
		assertEquals("4.2g", title(ride.get(), R.id.rideInfoGForce));
		assertEquals("1.2km", title(ride.get(), R.id.rideInfoDistance));
		assertEquals("3", title(ride.get(), R.id.rideInfoInversions));
		assertEquals("A dive coaster with a steep drop.", ((TextView) ride.get().findViewById(R.id.ride_description)).getText().toString());
		ViewGroup thumbs = ride.get().findViewById(R.id.linearLayoutRides);
		ImageView thumb = thumbs.findViewById(R.id.rideImage);
		assertNotNull(thumb.getDrawable());
		// Tapping the thumbnail opens the full photo screen for that image.
		thumb.performClick();

		ActivityController<ViewRideActivity> photo = openNext(ride);
		assertNotNull(((ImageView) photo.get().findViewById(R.id.rideImage)).getDrawable());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		photo.get().findViewById(R.id.button_save_image).performClick();
		assertEquals(photo.get().getString(R.string.successfully_saved_photo_gallary), ShadowToast.getTextOfLatestToast());
		File[] saved = pictures.listFiles();
		// The save writes exactly one file into the public Pictures folder.
		assertEquals(1, saved.length);
		String full = photo.get().getIntent().getStringExtra(ViewRideActivity.FILENAME_ID);
		// The expected name is "PurpleWave_" plus the asset path after "8/full/", with spaces
		// removed. startsWith leaves room for anything the save adds after that.
		assertTrue(saved[0].getName(), saved[0].getName().startsWith(("PurpleWave_" + full.substring("8/full/".length())).replace(" ", "")));
		try (InputStream asset = photo.get().getAssets().open(full)) {
			// The saved file must hold exactly the bytes of the asset it came from.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(saved[0].toPath()));
		}

		// An intent naming an image that does not exist: the screen shows image_failed_to_retrieve
		// and finishes itself.
		Intent unknown = new Intent(ride.get(), ViewRideActivity.class).putExtra("RideId", 8L).putExtra(ViewRideActivity.FILENAME_ID, "8/full/none.jpg");
		ActivityController<ViewRideActivity> missing = Robolectric.buildActivity(ViewRideActivity.class, unknown).setup();
		assertEquals(photo.get().getString(R.string.image_failed_to_retrieve), ShadowToast.getTextOfLatestToast());
		assertTrue(missing.get().isFinishing());
	}

	@Test
	public void statsPerYearAndAllTime() throws Exception {
		String token = registerAccount("stats@example.com");
		checkIns(token, 9, 9, 5);
		ActivityController<MainActivity> main = launchMain();
		waitFor("status", () -> title(main.get(), R.id.rideInfoCount).equals("3"));
		selectMenu(main.get(), R.string.stats_title);
		ListView rows = pageList(main);
		long year = Calendar.getInstance().get(Calendar.YEAR);
		// Two rows: the current year and all time.
		assertEquals(2, rows.getCount());
		assertEquals(String.valueOf(year), ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_item_ride_label)).getText().toString());
		assertEquals(main.get().getString(R.string.stats_all_time), ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.list_item_ride_label)).getText().toString());

		clickRow(rows, 0);
		ActivityController<StatsActivity> stats = openNext(main);
		// The year row passes the calendar year, and the all-time row passes -1.
		assertEquals(year, stats.get().getIntent().getLongExtra(StatsActivity.EXTRA_YEAR, 0));
		// The subheader is formatted with 2 and the year; for 9, 9, 5 that 2 matches the number of
		// distinct rides.
		assertEquals(String.format(stats.get().getString(R.string.stats_subheader_year), 2, year),
				((TextView) stats.get().findViewById(R.id.stats_description)).getText().toString());
		assertTotals(stats.get());
		pressBack(stats);
		close(stats);

		clickRow(pageList(main), 1);
		ActivityController<StatsActivity> allTime = openNext(main);
		assertEquals(-1, allTime.get().getIntent().getLongExtra(StatsActivity.EXTRA_YEAR, 0));
		assertEquals(allTime.get().getString(R.string.stats_header_all_time), ((TextView) allTime.get().findViewById(R.id.stats_title)).getText().toString());
		assertTotals(allTime.get());
	}

	/** 9, 9, 5: 3 check-ins, 3.6 km, 11 loops; thumbnails in ride order 9, 3, 4, 5, 8, 7. */
	private static void assertTotals(Activity stats) {
		assertEquals("3", title(stats, R.id.rideInfoCount));
		// 1300 + 1300 + 1000 m = 3600 m, shown as "3.6km". The loops are 5 + 5 + 1 = 11.
		assertEquals("3.6km", title(stats, R.id.rideInfoDistance));
		assertEquals("11", title(stats, R.id.rideInfoInversions));
		ViewGroup grid = stats.findViewById(R.id.linearLayoutRides);
		int[] alphas = new int[6];
		for (int i = 0; i < 6; i++) {
			// The thumbnails sit in rows of three, so item i is at row i / 3, column i % 3. For
			// example, i = 4 is row 1, column 1.
			View item = ((ViewGroup) grid.getChildAt(i / 3)).getChildAt(i % 3);
			alphas[i] = ((ImageView) item.findViewById(R.id.rideImage)).getImageAlpha();
		}
		// An alpha of 240 marks the rides checked in (9 in position 0 and 5 in position 3); the
		// other four show 100.
		assertArrayEquals(new int[] {240, 100, 100, 240, 100, 100}, alphas);
	}
}
