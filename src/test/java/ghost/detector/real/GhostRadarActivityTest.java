/*
 * Checks GhostRadarActivity's drawing, dialogs, menu, ads, sensor use and ghost rules, launching
 * it through Anfitrion. Private methods are reached by reflection. The time of day the app reads
 * is set by swapping the default time zone. A test that starts the drawing thread stores its
 * surface in the field, so terminar kills the process and joins that thread; terminar also
 * restores the time zone.
 */
package ghost.detector.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GhostRadarActivityTest {

	/**
	 * The address that both the rating menu item and the +1 button must open.
	 */
	private static final String URL_TIENDA = "https://play.google.com/store/apps/details?id=ghost.detector.real";
	/**
	 * Read when the class loads, before any test moves the clock.
	 */
	private static final TimeZone ZONA = TimeZone.getDefault();
	/**
	 * Set only by tests that start the drawing thread; null means there is nothing to stop.
	 */
	private Anfitrion.Superficie superficie;

	@After
	public void terminar() throws InterruptedException {
		if (superficie != null) {
			superficie.matarProceso();
		}
		TimeZone.setDefault(ZONA);
	}

	/** Puts the clock that the app reads (the default time zone) at the given time of day. */
	private static void fijarReloj(int hora, int minuto, int segundo) {
		// Milliseconds since midnight; 5:00:10 gives (300·60 + 10)·1000 = 18,010,000.
		long deseado = ((hora * 60L + minuto) * 60 + segundo) * 1000;
		// The offset is the wanted time minus the current UTC time of day, so local time lands on
		// the wanted moment and keeps running from there. With UTC at 12:00:00 (43,200,000 ms),
		// 5:00:10 gives an offset of −25,190,000.
		TimeZone.setDefault(new SimpleTimeZone((int) (deseado - System.currentTimeMillis() % 86400000L), "reloj"));
	}

	/**
	 * Matches by name only, among methods declared on the exact class. It takes the first overload
	 * found and ignores inherited methods. Primitive results come back boxed.
	 */
	private static Object llamar(Object objeto, String metodo, Object... argumentos) throws Exception {
		for (Method m : objeto.getClass().getDeclaredMethods()) {
			if (m.getName().equals(metodo)) {
				m.setAccessible(true);
				return m.invoke(objeto, argumentos);
			}
		}
		throw new NoSuchMethodException(metodo);
	}

	/**
	 * Polls every 10 ms until the deadline, then asserts once more, so a timeout fails the test
	 * rather than passing silently.
	 */
	private static void esperar(BooleanSupplier condicion, long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) {
			Thread.sleep(10);
		}
		assertTrue(condicion.getAsBoolean());
	}

	/** Draws one frame as the radar thread does. */
	private static void cuadro(GhostRadarActivity actividad) {
		// Draws straight on a fresh transparent bitmap on the test thread, without the 16 ms
		// pacing and without adding to the surface's frame count.
		Anfitrion.radar(actividad).ejecutandoRadar(new Canvas(Bitmap.createBitmap(
				actividad.anchoPantalla, actividad.altoPantalla, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Counts pixels whose red, green and blue each fall inside the inclusive bounds; alpha is not
	 * checked.
	 */
	private static int contar(Bitmap cuadro, int rMin, int gMin, int bMin, int rMax, int gMax, int bMax) {
		int n = 0;
		for (int x = 0; x < cuadro.getWidth(); x++) {
			for (int y = 0; y < cuadro.getHeight(); y++) {
				int c = cuadro.getPixel(x, y);
				if (Color.red(c) >= rMin && Color.red(c) <= rMax && Color.green(c) >= gMin
						&& Color.green(c) <= gMax && Color.blue(c) >= bMin && Color.blue(c) <= bMax) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void radarDibujaCadaCuadro() throws Exception {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		superficie = Anfitrion.crearSuperficie(actividad);
		// More than ten frames, so the checks are not made on a first frame.
		esperar(() -> superficie.getCuadros() > 10, 5000);
		Bitmap cuadro = superficie.getCuadro();
		// A corner pixel must be opaque black, the centre strongly blue, and bluish pixels must
		// outnumber the screen's perimeter, 2·(width + height).
		assertEquals(Color.BLACK, cuadro.getPixel(2, 2));
		assertTrue(Color.blue(cuadro.getPixel(actividad.anchoPantalla / 2, actividad.altoPantalla / 2)) > 200);
		assertTrue(contar(cuadro, 0, 0, 100, 60, 60, 255) > 2 * (actividad.anchoPantalla + actividad.altoPantalla));
	}

	@Test
	public void ayudaHastaNoMostrarMas() {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		AlertDialog ayuda = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ayuda.isShowing());
		assertEquals(actividad.getString(R.string.alert_info), shadowOf(ayuda).getTitle());
		assertEquals(actividad.getString(R.string.alert_no_mostrar_mas),
				ayuda.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The positive button closes the help without saving anything, so the next launch shows it
		// again.
		ayuda.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Anfitrion.arrancar();
		ayuda = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ayuda.isShowing());
		ayuda.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Preferences are per app, so the first activity reads what the second one saved.
		assertEquals("0", actividad.getSharedPreferences("PERFIL_GHOST", Context.MODE_PRIVATE).getString("ayuda_ghost", null));

		// Counted after the save, so an unchanged count proves the third launch showed no help.
		int mostrados = ShadowDialog.getShownDialogs().size();
		Anfitrion.arrancar();
		assertEquals(mostrados, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void fantasmaDetectadoSeMuestra() throws Exception {
		// At 5:00:10 the launch makes two ghosts. Seconds start at 10, so they cannot wrap to 0
		// between the two readings.
		fijarReloj(5, 0, 10);
		int antes = new Date().getSeconds();
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		int despues = new Date().getSeconds();
		assertEquals(2, actividad.fantasmas.size());
		Fantasma segundo = actividad.fantasmas.get(1);
		int s = antes;
		// The second may tick during the launch, so each second from antes to despues is tried
		// until one matches the second ghost's tesla.
		while (s < despues && segundo.getTesla() != GhostRadarActivity.relX2[s]) {
			s++;
		}
		assertEquals(GhostRadarActivity.relX2[s], segundo.getTesla(), 0);
		// The table value is scaled by max and raised by min when it falls below min. With max
		// 400, a table value of 0.1 and min 50, 40 becomes 90.
		float y = actividad.max * GhostRadarActivity.relY2[s];
		assertEquals(y < actividad.min ? y + actividad.min : y, segundo.getPosY(), 0.001);

		superficie = Anfitrion.crearSuperficie(actividad);
		// Waits until the first ghost is shown and has faded below alpha 200 before the frame is
		// checked for red and green regions.
		esperar(() -> actividad.fantasmas.get(0).isMostrado() && actividad.fantasmas.get(0).getTransparencia() < 200, 5000);
		Bitmap cuadro = superficie.getCuadro();
		assertTrue(contar(cuadro, 200, 0, 0, 255, 60, 60) > 20);
		assertTrue(contar(cuadro, 60, 150, 60, 150, 255, 150) > 20);
	}

	@Test
	public void fantasmasSeMuevenYVuelven() throws Exception {
		fijarReloj(10, 0, 0);
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		superficie = Anfitrion.crearSuperficie(actividad);
		Fantasma fantasma = actividad.fantasmas.get(0);
		float x = fantasma.getPosX(), y = fantasma.getPosY();
		esperar(() -> fantasma.getPosX() != x || fantasma.getPosY() != y, 8000);
		// The step, truncated toward zero, must appear in this list of allowed moves.
		assertTrue("0,9 3,16 6,3 9,0 10,-3 3,-6 0,-9 -3,-6 -6,-3 -9,0 -6,3 -3,6".contains(
				(int) (fantasma.getPosX() - x) + "," + (int) (fantasma.getPosY() - y)));

		// Made while holding the holder's monitor, so the move does not interleave with code that
		// synchronizes on the same holder.
		synchronized (Anfitrion.radar(actividad).getHolder()) {
			fantasma.setPosX(actividad.max + 20);
		}
		// Pushed beyond max, the ghost is dropped. A replacement must then take more than 9.5 s to
		// appear.
		esperar(() -> actividad.fantasmas.isEmpty(), 8000);
		long vacio = System.currentTimeMillis();
		esperar(() -> actividad.fantasmas.size() == 1, 12000);
		assertTrue(System.currentTimeMillis() - vacio > 9500);
	}

	@Test
	public void brujulaGiraElRadar() throws Exception {
		ActivityController<GhostRadarActivity> controlador = Anfitrion.arrancar();
		SensorManager sensores = controlador.get().getSystemService(SensorManager.class);
		ShadowSensorManager sombra = shadowOf(sensores);
		// The launch registers exactly one sensor listener.
		assertEquals(1, sombra.getListeners().size());
		Sensor orientacion = sensores.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Twelve readings of 90, 20 ms apart by timestamp. The stored compass must then sit within
		// 1 degree of 90.
		for (int i = 1; i <= 12; i++) {
			sombra.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientacion)
					.setValues(new float[] { 90, 0, 0 }).setTimestamp(i * 20000000L).build());
		}
		Field brujula = GhostRadarActivity.class.getDeclaredField("valorBrujula");
		brujula.setAccessible(true);
		assertEquals(90, brujula.getFloat(null), 1);

		// A reading that arrives in the middle of a frame: the top bar is still drawn unturned.
		float[] giro = { 0 };
		GhostRadarActivity actividad = controlador.get();
		Anfitrion.radar(actividad).ejecutandoRadar(new Canvas(Bitmap.createBitmap(
				actividad.anchoPantalla, actividad.altoPantalla, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float grados) {
				super.rotate(grados);
				giro[0] += grados;
				// Each rotate delivers a new reading through the older onSensorChanged(int,
				// float[]) entry point while the frame is still being drawn.
				actividad.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 180, 0, 0 });
			}
		});
		assertEquals(180, brujula.getFloat(null), 1);
		// Every rotation in the frame is undone by an equal opposite one, although the reading
		// changed mid-frame.
		assertEquals(0, giro[0], 0.001);
		controlador.pause().stop();
		// Pausing and stopping unregisters the listener.
		assertTrue(sombra.getListeners().isEmpty());
	}

	@Test
	public void menuInfo() {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		actividad.openOptionsMenu();
		Menu menu = shadowOf(actividad).getOptionsMenu();
		assertEquals(actividad.getString(R.string.alert_info), menu.getItem(0).getTitle().toString());
		assertEquals(actividad.getString(R.string.rate_menu), menu.getItem(1).getTitle().toString());
		shadowOf(actividad).clickMenuItem(menu.getItem(0).getItemId());
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(actividad.getString(R.string.alert_info), shadowOf(info).getTitle());
		// Unlike the help at launch, this dialog hides its negative button.
		assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void menuValorarAbreLaTienda() {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		actividad.openOptionsMenu();
		shadowOf(actividad).clickMenuItem(shadowOf(actividad).getOptionsMenu().getItem(1).getItemId());
		Intent tienda = shadowOf(actividad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals(URL_TIENDA, tienda.getDataString());
		// Opening the store also finishes the activity.
		assertTrue(actividad.isFinishing());
	}

	@Test
	public void atrasPreguntaAntesDeSalir() throws Exception {
		ActivityController<GhostRadarActivity> controlador = Anfitrion.arrancar();
		GhostRadarActivity actividad = controlador.get();
		superficie = Anfitrion.crearSuperficie(actividad);
		actividad.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The interstitial's show writes one InterstitialAd log line, so this counts how often it
		// was shown.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(salir).getTitle());
		salir.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(actividad.isFinishing());
		int cuadros = superficie.getCuadros();
		// After the negative button, drawing continues: new frames must arrive within 2 s.
		esperar(() -> superficie.getCuadros() > cuadros, 2000);

		actividad.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// A second back press reuses the same dialog and shows no second interstitial.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		assertTrue(salir.isShowing());
		salir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(actividad.isFinishing());
		controlador.pause().stop().destroy();
		// Destroying after the positive button kills the process, which also ends the radar
		// thread.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void publicidadSeCarga() {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		LinearLayout publicidad = actividad.findViewById(R.id.publicidad);
		// The banner is loaded at launch and shows "Ad " plus its unit id.
		assertTrue(((AdView) publicidad.getChildAt(0)).getText().toString().startsWith("Ad ca-app-pub-"));
		assertTrue(GhostRadarActivity.interstitial.isLoaded());
	}

	@Test
	public void botonMasUnoConLaTienda() {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		PlusOneButton boton = actividad.findViewById(R.id.plus_one_button);
		boton.performClick();
		assertEquals(URL_TIENDA, shadowOf(actividad).getNextStartedActivityForResult().intent.getDataString());
	}

	@Test
	public void cantidadDeFantasmasPorHora() throws Exception {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		// Each case is hour, minute, second and the number of ghosts expected. At 10:04 the second
		// alone decides: 15 gives none and 45 gives one.
		int[][] casos = { { 9, 0, 40, 1 }, { 21, 0, 40, 1 }, { 22, 0, 40, 2 }, { 3, 0, 40, 2 }, { 2, 0, 40, 3 },
				{ 10, 4, 15, 0 }, { 10, 4, 45, 1 } };
		for (int[] caso : casos) {
			fijarReloj(caso[0], caso[1], caso[2]);
			// Reruns ghost creation on the same activity at each new time; the count checked is
			// the list's size afterwards.
			llamar(actividad, "crearFantasmas");
			assertEquals(caso[0] + ":" + caso[1] + ":" + caso[2], caso[3], actividad.fantasmas.size());
		}
	}

	@Test
	public void tamanioSegunLaTabla() throws Exception {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		for (int tabla = 1; tabla <= 3; tabla++) {
			// get is called without setAccessible, so these static tables must be visible from
			// this package.
			float[] relX = (float[]) GhostRadarActivity.class.getDeclaredField("relX" + tabla).get(null);
			for (int s = 0; s < 60; s++) {
				Fantasma f = (Fantasma) llamar(actividad, "dameFantasma" + tabla, s);
				// Size follows relX at second s: below 1/3 is GRANDE, below 2/3 CHICO, otherwise
				// MEDIANO. For example, 0.5 gives CHICO.
				assertEquals(relX[s] < 0.33333f ? Fantasma.GRANDE : relX[s] < 0.66666f ? Fantasma.CHICO : Fantasma.MEDIANO,
						f.getTamanio());
			}
		}
	}

	@Test
	public void rumboPorCuadranteYBrujula() throws Exception {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		GhostRadarActivity.Radar radar = Anfitrion.radar(actividad);
		// One bearing per quadrant, each 45 degrees from an axis; positive y gives 135 or 225.
		assertEquals(135, (double) llamar(radar, "dameGrados", new Fantasma(10, 10, 0, 0)), 1e-9);
		assertEquals(45, (double) llamar(radar, "dameGrados", new Fantasma(10, -10, 0, 0)), 1e-9);
		assertEquals(225, (double) llamar(radar, "dameGrados", new Fantasma(-10, 10, 0, 0)), 1e-9);
		assertEquals(315, (double) llamar(radar, "dameGrados", new Fantasma(-10, -10, 0, 0)), 1e-9);

		// Bearing 135 with compass 300 gives 195; with compass 90 it wraps from 405 to 45.
		float[][] casos = { { 300, 195 }, { 90, 45 } };
		for (float[] caso : casos) {
			actividad.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { caso[0], 0, 0 });
			Fantasma fantasma = new Fantasma(10, 10, 0, 0);
			actividad.fantasmas.clear();
			actividad.fantasmas.add(fantasma);
			actividad.anguloBarrido = (int) caso[1];
			cuadro(actividad);
			// Set exactly on the turned bearing, the sweep shows the ghost only from the second
			// frame.
			assertFalse(fantasma.isMostrado());
			cuadro(actividad);
			assertTrue(fantasma.isMostrado());
		}
	}

	@Test
	public void desvanecerYPulsoDelSensor() {
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		actividad.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 0, 0, 0 });
		Fantasma fantasma = new Fantasma(10, -10, 0, 0);
		actividad.fantasmas.clear();
		actividad.fantasmas.add(fantasma);
		// With compass 0, the ghost at (10,-10) has bearing 45, so a sweep at 48 has already
		// passed it.
		actividad.anguloBarrido = 48;
		for (int n = 1; n <= 51; n++) {
			cuadro(actividad);
			assertTrue(fantasma.isMostrado());
			// Alpha drops 5 per frame: after frame n it is 255 − 5n, reaching 0 at n = 51, and the
			// next frame hides the ghost.
			assertEquals(255 - 5 * n, fantasma.getTransparencia());
		}
		cuadro(actividad);
		assertFalse(fantasma.isMostrado());

		// Alpha 255 pulses up to a third of the width, 90 up to a thirtieth, and 225, between the
		// bands, keeps the quiet trace of a hundredth.
		int[][] casos = { { 255, 3, 107 }, { 90, 3, 11 }, { 225, 0, 3 } };
		for (int[] caso : casos) {
			int mayor = 0;
			for (int n = 0; n < 30; n++) {
				fantasma.setMostrado(true);
				fantasma.setTransparencia(caso[0]);
				cuadro(actividad);
				// The last value in datos is the newest trace sample; the largest magnitude over
				// 30 frames is kept.
				mayor = Math.max(mayor, Math.abs(actividad.datos.get(actividad.datos.size() - 1)));
			}
			assertTrue(caso[0] + ": " + mayor, mayor > caso[1] && mayor <= caso[2]);
		}
	}

	@Test
	public void fueraDelLimiteSeQuita() throws Exception {
		fijarReloj(10, 0, 12);
		GhostRadarActivity actividad = Anfitrion.arrancar().get();
		Fantasma dentro = new Fantasma(0, 0, 0, 0);
		actividad.fantasmas.clear();
		actividad.fantasmas.add(dentro);
		actividad.fantasmas.add(new Fantasma(actividad.max - 2, 0, 0, 0));
		// The radar's _thread object is read by reflection, and one update step is run on the test
		// thread without drawing.
		Field hilo = GhostRadarActivity.Radar.class.getDeclaredField("_thread");
		hilo.setAccessible(true);
		llamar(hilo.get(Anfitrion.radar(actividad)), "actualizarFantasmas");
		assertEquals(1, actividad.fantasmas.size());
		// The ghost at the origin moves by (6,3), one of the steps the movement test allows; the
		// ghost at max − 2 is removed.
		assertEquals(6, dentro.getPosX(), 0);
		assertEquals(3, dentro.getPosY(), 0);
	}
}
