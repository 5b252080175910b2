/*
 * Checks the launch path: the manifest's launch intent resolves to LoginActivity, the application
 * object is ThruApplication, and the login form shows its fields; the rendered window is then
 * written to a PNG file.
 */
package com.jalledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalledex.app.activity.LoginActivity;
import com.thruincandroid.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host creates ThruApplication and opens the manifest's launcher activity; the first
 * screen is saved as target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void launcherShowsTheLoginForm() throws Exception {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(Host.app() instanceof ThruApplication);

		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// The server field starts with only the scheme filled in.
		assertEquals("https://", ((EditText) login.findViewById(R.id.thruSever)).getText().toString());
		for (int id : new int[] { R.id.username, R.id.passwordLogin, R.id.signInButton }) {
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
		assertTrue(login.findViewById(R.id.rememberMe) instanceof CheckBox);

		View screen = login.getWindow().getDecorView();
		// NATIVE graphics mode makes drawing produce real pixels; the bitmap takes the decor
		// view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/login-screen.png");
		// Creates the target directory so the write works on a clean tree.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
