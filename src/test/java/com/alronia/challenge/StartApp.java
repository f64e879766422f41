package com.alronia.challenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app (README: mvn test -Dtest=StartApp): the server stand-in on 127.0.0.1, then
 * MainActivity and each activity it asks for, as Android would; the screen shown is written to
 * target/screen.png. The device has a profile e-mail, cameras, a GPS receiver and a Facebook
 * stand-in user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		LoginButton.setStandInUser(new GraphUser() {
			private final Map<String, Object> map = new HashMap<String, Object>();
			{
				map.put("email", "fan@example.com");
				map.put("birthday", "03/15/1990");
			}

			public String getId() {
				return "fan1";
			}

			public String getName() {
				return "Park Fan";
			}

			public Map<String, Object> asMap() {
				return map;
			}
		});

		ActivityController<?> shown = launchMain();
		while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)
			shown = openNext(shown);

		Activity activity = shown.get();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + " shown: " + png.getAbsolutePath());
	}
}
