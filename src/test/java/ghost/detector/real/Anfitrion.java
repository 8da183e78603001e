/*
 * Gives the radar activity, under Robolectric, a host that behaves like a device. The SurfaceView
 * shadow hands out one holder per view. That holder paces lockCanvas, remembers the drawing thread
 * and stops it once the process is killed. unlockCanvasAndPost snapshots the shared bitmap and
 * counts frames. The calls must go in order: arrancar builds the activity, then crearSuperficie
 * fires the callbacks the radar registered, which starts its thread. A test that does this must
 * end with matarProceso, or that thread keeps drawing into later tests.
 */
package ghost.detector.real;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The part of the host that Robolectric lacks: a surface that SurfaceView's holder hands out as a
 * Canvas on a Bitmap the size of the display, 16 ms apart as a display's refresh paces them, and
 * whose creation the host announces; and an orientation sensor. As on a device, killing the
 * process ends the thread that draws on the surface.
 */
public class Anfitrion {

	@Implements(SurfaceView.class)
	public static class SombraSuperficie extends ShadowSurfaceView {

		/**
		 * Created with the shadow and returned on every getHolder call, so the callbacks the radar
		 * adds are the ones crearSuperficie later reaches.
		 */
		private final Superficie superficie = new Superficie();

		@Implementation
		protected SurfaceHolder getHolder() {
			return superficie;
		}
	}

	public static class Superficie extends ShadowSurfaceView.FakeSurfaceHolder {

		/**
		 * Every frame is drawn into this same bitmap, so whatever the app does not repaint stays
		 * from the frame before.
		 */
		private final Bitmap lienzo;
		/**
		 * These three fields are volatile because the radar thread writes them and the test thread
		 * reads them.
		 */
		private volatile Bitmap cuadro;
		private volatile int cuadros;
		private volatile Thread hilo;

		Superficie() {
			DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			lienzo = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas(Rect sucio) {
			// ThreadDeath is an Error, so it passes any handler that catches only Exception and
			// ends the drawing thread at its next frame.
			if (ShadowProcess.wasKilled(Process.myPid())) {
				throw new ThreadDeath();
			}
			// Kept so matarProceso knows which thread to join.
			hilo = Thread.currentThread();
			try {
				// An interrupt is swallowed, so the wait may end early but the frame is still
				// handed out.
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
			return new Canvas(lienzo);
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			// An immutable copy, so a test reading the last frame never sees the next one half
			// drawn.
			cuadro = lienzo.copy(Bitmap.Config.ARGB_8888, false);
			cuadros++;
		}

		/** The last frame posted. */
		public Bitmap getCuadro() {
			return cuadro;
		}

		public int getCuadros() {
			return cuadros;
		}

		/** Ends the process as the system does: the thread drawing here stops. */
		public void matarProceso() throws InterruptedException {
			// Robolectric only records the pid as killed. The drawing thread stops on its next
			// lockCanvas, and join waits for that. If no frame was ever locked, hilo is null and
			// nothing is waited on.
			Process.killProcess(Process.myPid());
			if (hilo != null) {
				hilo.join();
			}
		}
	}

	/** Starts the app as Android does in a new process, with an orientation sensor. */
	public static ActivityController<GhostRadarActivity> arrancar() {
		// Static fields outlive the activity within the test JVM, so this flag is reset as a fresh
		// process would have it.
		GhostRadarActivity.appEjecutada = false;
		// Clears earlier kills so the new surface's first lockCanvas does not throw at once.
		ShadowProcess.clearKilledProcesses();
		SensorManager sensores = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager lists no sensors until one is added, so without this
		// getDefaultSensor finds no orientation sensor.
		shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		// setup drives the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(GhostRadarActivity.class).setup();
	}

	public static GhostRadarActivity.Radar radar(GhostRadarActivity actividad) {
		return (GhostRadarActivity.Radar) ((ViewGroup) actividad.findViewById(R.id.contenedor)).getChildAt(0);
	}

	/** The surface is ready: the host tells each callback, so the radar thread starts. */
	public static Superficie crearSuperficie(GhostRadarActivity actividad) {
		// The cast holds only while SombraSuperficie is the shadow in use for SurfaceView.
		Superficie superficie = (Superficie) radar(actividad).getHolder();
		for (SurfaceHolder.Callback callback : superficie.getCallbacks()) {
			// Only surfaceCreated is sent; surfaceChanged is never called here.
			callback.surfaceCreated(superficie);
		}
		return superficie;
	}
}
