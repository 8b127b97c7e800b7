package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import no.dalbemex.vk2014.login.LoginStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README's start command runs it: the launcher that the manifest names is
 * started, its visible texts are printed and a screenshot is saved to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void launcherFromManifestShowsSignUpAndSignIn() throws Exception {
		Intent launch = launchIntent();
		assertEquals(LoginStart.class.getName(), launch.getComponent().getClassName());
		Activity start = Robolectric.buildActivity(LoginStart.class, launch).setup().get();
		String shown = screenText(start);
		System.out.println("First screen: " + shown);
		assertTrue(shown, shown.contains("Create an account") && shown.contains("Sign in"));
		View root = start.getWindow().getDecorView();
		layOut(root, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
