/*
 * Runs the whole app for five seconds of wall time and saves the final frame, as a visual check
 * rather than an assertion.
 */
package ghost.detector.real;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: GhostRadarActivity launched in Robolectric as Android launches it. The radar runs
 * for some seconds, the last frame goes to target/ghost-radar.png and the dialog shown is named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		// Sends the app's Log output to the console beside the summary line.
		ShadowLog.stream = System.out;
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		Anfitrion.Superficie superficie = Anfitrion.crearSuperficie(actividad);
		// The radar draws on its own thread, so real time has to pass. Meanwhile, main-looper
		// tasks wait for the idle call below.
		Thread.sleep(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream png = new FileOutputStream("target/ghost-radar.png")) {
			// getCuadro is null if no frame was posted in the five seconds, and compress then
			// throws NullPointerException.
			superficie.getCuadro().compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Frames drawn: " + superficie.getCuadros() + ", ghosts: " + actividad.fantasmas.size()
				+ ", dialog shown: " + (dialogo != null && dialogo.isShowing() ? shadowOf(dialogo).getTitle() : "none"));
		// Stops the drawing thread so it does not outlive the test.
		superficie.matarProceso();
	}
}
