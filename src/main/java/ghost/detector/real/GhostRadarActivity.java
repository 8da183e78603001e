/*
 * Runs a full-screen radar display that draws ghost markers around the screen center, turned by
 * the compass and lit up by a rotating sweep. onCreate builds the paints, the scaled bitmaps and a
 * graph buffer, then adds a Radar surface whose RadarThread locks the canvas in a loop and calls
 * ejecutandoRadar once per frame. Ghost positions come from fixed coordinate tables chosen by the
 * current hour and second. They drift once per second in steps picked by the clock, and the list
 * is rebuilt ten seconds after it empties. The orientation callback writes the shared compass
 * value that the render thread reads, and the back key may show an interstitial ad before a quit
 * dialog.
 */
package ghost.detector.real;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusOneButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

@SuppressLint("NewApi") 
public class GhostRadarActivity extends Activity implements
		SensorListener {

	/**
	 * Dialog ids. DIALOG_INFO_MENU and RATE_MENU also serve as options-menu item ids, so
	 * onOptionsItemSelected switches on the same values.
	 */
	private static final int DIALOG_INFO = 0;
	private static final int DIALOG_INFO_MENU = 1;
	private static final int RATE_MENU = 2;
	private static final int DIALOG_SALIR = 3;
	private SensorManager mSensorManager;
	private Paint mPaint = new Paint();
	private Paint pAzul =new Paint();
	private Paint azul =new Paint();
	private Paint pBlanco =new Paint();
	private Paint iPaint = new Paint();
	private Paint pRojo = new Paint();
	private Paint pNegro = new Paint();
	/**
	 * Azimuth in degrees, written by onSensorChanged and read by the render thread. volatile makes
	 * each write visible to that thread.
	 */
	private static volatile float valorBrujula;
	/**
	 * Screen size in pixels from the display metrics; every layout figure in the drawing code is
	 * derived from these two values.
	 */
	int anchoPantalla, altoPantalla;
	/**
	 * The live ghosts. crearFantasmas fills the list, and actualizarFantasmas moves or removes
	 * them on the render thread; the entries at index 0, 1 and 2 each follow their own step
	 * offset.
	 */
	ArrayList<Fantasma> fantasmas;
	/**
	 * Sweep angle in degrees. It advances 3 per frame and wraps to 0 at 360, so one full turn
	 * takes 120 frames.
	 */
	int anguloBarrido = 0;
	Bitmap fantasma, fantasmaC, fantasmaM, fantasmaG;
	private boolean mostrarAyuda;
	/**
	 * Rolling buffer for the signal graph, with one entry per 3 screen pixels. Each frame appends
	 * one value and drops the oldest, so its size stays fixed.
	 */
	ArrayList<Integer> datos;
	/**
	 * interbaloSensor is the x step between graph points. On a 720 px wide screen datos holds 240
	 * entries, so the step is 720 / 240 = 3.
	 */
	public int posXSensor0, anchoSensor, interbaloSensor;
	boolean esPositivo = true;
	public boolean tirarPulso;
	/**
	 * Transparency of the last shown ghost found by pintarSensor; it selects the pulse height.
	 */
	public float _transparencia1;
	/**
	 * Random readouts, refreshed once per second by RadarThread and printed at the top left by
	 * pintarSensor.
	 */
	public static double ran1, ran2;
	/**
	 * max is half the width and min one twelfth, so 360 and 60 for 720 px. max scales the
	 * coordinate tables and bounds ghost movement. fps and fpsAux count frames in pintarFPS.
	 */
	int min, max, fps, fpsAux;

	long tFPSAnterior;
	/**
	 * Static, so it outlives the activity instance. Once it is true, a new Radar registers no
	 * callback and builds no thread; onDestroy ends the process, which resets it.
	 */
	public static boolean appEjecutada;
	/**
	 * Set true in onCreate and cleared on the first back press, so the interstitial is requested
	 * at most once per created activity.
	 */
	static boolean mostrarPubli;
	
	// Relativas a los fantasmas
	static final float[] relX1 = { 0.40660107F, -0.31744778F, 0.9588323F, 0.2829554F,
		0.1506002F, 0.42589074F, -0.9078062F, 0.73662347F,
		-0.4941339F, 0.13864309F, 0.8760873F, -0.7417692F,
		0.29360092F, 0.057202935F, 0.15946478F, -0.26060927F,
		0.76259094F, 0.50326014F, 0.982309F, 0.6386857F,
		0.65821797F, 0.077254474F, 0.727984F, 0.21844411F,
		0.95302176F, 0.5241602F, 0.37411863F, 0.11407113F,
		-0.5124108F, -0.44057012F, 0.81884354F, 0.58172894F,
		-0.6012612F, -0.11165565F, 0.8490999F, 0.6958334F,
		0.61920565F, 0.45259506F, 0.29856908F, 0.20004028F,
		0.7772703F, 0.41429746F, -0.7838276F, 0.27657807F,
		0.18302304F, 0.71514684F, 0.006705582F, -0.92868733F,
		0.691931F, 0.26091957F, -0.11087793F, 0.93682855F,
		0.19504797F, 0.29977566F, 0.78169113F, 0.5187771F,
		0.2762875F, 0.3125323F, 0.049976528F, 0.5987268F};
	
	/**
	 * Each relX/relY pair holds 60 fractions indexed by the current second. dameFantasma1 to 3
	 * multiply them by max to get ghost coordinates relative to the screen center.
	 */
	static final float[] relY1 = { 0.59280175F, 0.83934045F, 0.9806748F, 0.90552324F,
		-0.009892583F, 0.104730666F, -0.749727F, -0.32014883F,
		-0.4273848F, 0.42090207F, 0.15834635F, -0.72590154F,
		0.85607034F, 0.59387296F, 0.07005519F, 0.83007395F,
		0.67891455F, 0.5084484F, 0.99148166F, 0.7334862F,
		0.47379702F, 0.9506099F, -0.9013437F, 0.73016095F,
		0.2987911F, 0.056659937F, 0.69332874F, 0.17488587F,
		0.93239635F, 0.53711635F, 0.2774272F, 0.40437108F,
		0.6060761F, 0.808985F, 0.72774184F, 0.2264986F,
		0.053524196F, 0.44621664F, -0.57065225F, 0.30773818F,
		-0.9328827F, 0.76528317F, -0.50272745F, 0.0014842153F,
		0.5514383F, 0.19782507F, 0.32226068F, -0.059346616F,
		0.8186059F, -0.30199748F, 0.17868638F, 0.66136134F,
		0.77074724F, 0.24728787F, 0.3113528F, 0.8882245F,
		0.16629565F, 0.32491565F, 0.4145077F, 0.0179348F};
	
	static final float[] relX2 = { 0.07779759F, 0.44960195F, 0.5617257F, 0.30382818F,
		-0.5896537F, 0.3303228F, 0.4346922F, 0.933449F,
		0.7626245F, 0.65400475F, 0.39144903F, 0.024892926F,
		0.50895834F, -0.2668271F, 0.112801135F, 0.85275364F,
		0.6131307F, 0.18211925F, 0.9396297F, 0.7713135F,
		0.37352526F, 0.5764341F, 0.055482924F, 0.81263506F,
		0.6418106F, 0.12408441F, 0.78368604F, 0.70826215F,
		0.9998208F, -0.85013753F, 0.32017314F, 0.077325284F,
		-0.8147695F, 0.759283F, 0.58630854F, 0.15959698F,
		0.91710746F, 0.65491F, -0.24647301F, 0.9864256F,
		0.09079492F, 0.62384987F, 0.4530254F, 0.024163902F,
		-0.692093F, 0.40436846F, 0.9063502F, 0.8247487F,
		0.30666417F, 0.06739956F, 0.16890234F, 0.684041F,
		-0.44441807F, 0.36353326F, -0.86264837F, 0.5997343F,
		-0.16836447F, 0.81685805F, 0.6460336F, -0.23437166F};
	
	static final float[] relY2 = { 0.9811978F, -0.91679513F, 0.24561965F,
		-0.04836744F, -0.8035559F, -0.7077649F, 0.9811351F,
		-0.02504778F, 0.8633828F, 0.59368944F, 0.7350238F,
		0.24950367F, 0.18406934F, 0.44816577F, 0.16138738F,
		0.3018968F, 0.86847734F, 0.91856754F, 0.09976202F,
		0.2045322F, 0.6438498F, 0.048825562F, 0.11463928F,
		-0.35464197F, 0.6082182F, 0.21586263F, 0.03818643F,
		0.20468956F, 0.7195278F, 0.9734623F, 0.7622045F,
		0.36913234F, -0.6562901F, 0.80013275F, 0.4074189F,
		0.38615954F, -0.63973576F, 0.9645755F, -0.9353779F,
		0.18859577F, 0.42895675F, 0.6857579F, 0.47163355F,
		0.9861134F, -0.3685857F, 0.49048448F, 0.2826665F,
		0.26427376F, 0.5207166F, 0.65492725F, 0.9478182F,
		0.20390272F, -0.7187409F, 0.69533163F, 0.4869405F,
		0.08813506F, 0.3781594F, 0.5227187F, 0.78027934F, 0.2936414F};
	
	static final float[] relX3 =  { 0.7553125F, 0.36441803F, -0.43050408F, 0.44493377F,
		-0.9289992F, 0.6668018F, 0.9609548F, 0.119975924F,
		-0.94489396F, 0.016799271F, 0.8639913F, 0.045271814F,
		0.94912255F, -0.013545752F, -0.23091608F, 0.30366683F,
		0.8549254F, 0.112572014F, -0.29421085F, 0.103506446F,
		0.3768766F, -0.06068629F, 0.12475121F, 0.120419145F,
		0.21646106F, 0.8318598F, -0.8536856F, -0.105598986F,
		0.15527308F, 0.94235253F, 0.87244695F, 0.12651032F,
		0.05087155F, 0.19054312F, 0.019145489F, 0.46383792F,
		0.3121332F, 0.83795065F, -0.115305126F, 0.38903356F,
		0.086173356F, -0.29038668F, 0.26272035F, 0.29196984F,
		0.57219094F, 0.45346713F, -0.6362238F, 0.6318918F,
		-0.18386698F, -0.4357804F, 0.07951772F, 0.516327F,
		0.07045215F, 0.32523215F, 0.24959344F, 0.5036568F,
		0.055631995F, -0.65754324F, 0.8749136F, 0.31616622F};
	
	static final float[] relY3 = { -0.1875388F, 0.43576556F, 0.16386485F, 0.32360262F,
		0.4904641F, 0.09810859F, 0.62230563F, 0.525798F,
		0.85833466F, 0.10967487F, -0.016836524F, 0.9013804F,
		0.34265822F, 0.502396F, 0.21633428F, -0.14535373F,
		0.49222338F, 0.30729538F, 0.5562562F, -0.21598625F,
		0.93838084F, 0.91524386F, -0.7961618F, 0.3311522F,
		0.050107002F, 0.377541F, 0.6149776F, -0.58798504F,
		-0.65849984F, 0.5598422F, 0.18978888F, 0.7958712F,
		0.23805535F, 0.36145842F, 0.35202384F, 0.5193725F,
		0.5099379F, 0.39304852F, -0.2994935F, 0.19468921F,
		-0.6340068F, 0.3712362F, -0.81342036F, -0.6939799F,
		0.87960315F, 0.9486418F, 0.22599632F, 0.6979639F,
		-0.070231795F, 0.31955093F, 0.035639167F, 0.38788366F,
		0.012240589F, 0.61961275F, 0.36928248F, 0.6652271F,
		0.6375607F, 0.7868643F, 0.0365417F, 0.9626946F};
	
	/**
	 * Static so that the static displayInterstitial can reach it. It is created only when the SDK
	 * is above Froyo and stays null otherwise.
	 */
	public static InterstitialAd interstitial;
	
	public PlusOneButton mPlusOneButton;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String MY_AD_UNIT_ID_GRANDE = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
	private AdView adView;
	Handler manejador;
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Fullscreen and no-title are both requested before setContentView, which
		// requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		anchoPantalla = dm.widthPixels;
		altoPantalla = dm.heightPixels;
		
		mostrarPubli=true;
		
		posXSensor0=0;
		anchoSensor=anchoPantalla;

		datos = new ArrayList<Integer>();

		// All entries start at zero, so the graph begins as a flat line.
		for (int x = 0; x < anchoPantalla / 3; x++) {

			datos.add(0);

		}

		interbaloSensor = (posXSensor0 + anchoSensor) / datos.size();

		System.out.println("GHOST RADAR---------------------------:ancho Pantalla:"+this.anchoPantalla);

		max=this.anchoPantalla/2;
		min=this.anchoPantalla/12;

		System.out.println("GHOST RADAR---------------------------:max:"+max);
		// Reads the help flag before the dialog check further down relies on it.
		cargarConfiguracion();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		
		setContentView(R.layout.main);

		LinearLayout contenedor= findViewById(R.id.contenedor);
		
		pAzul.setColor(Color.BLUE);
		pAzul.setTextSize(anchoPantalla/20);
		pAzul.setTextAlign(Paint.Align.CENTER);
		pAzul.setStyle(Style.STROKE);
		
		azul.setColor(Color.BLUE);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		iPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		pBlanco.setColor(Color.WHITE);
		pBlanco.setFlags(Paint.ANTI_ALIAS_FLAG);

		pNegro.setColor(Color.BLACK);
		pNegro.setFlags(Paint.ANTI_ALIAS_FLAG);

		pRojo.setColor(Color.RED);
		pRojo.setFlags(Paint.ANTI_ALIAS_FLAG);
		pRojo.setTextSize(anchoPantalla/20);
		pRojo.setTextAlign(Paint.Align.CENTER);
		
		fantasma = BitmapFactory.decodeResource(getResources(),
				R.drawable.fantasma2);

		// There are three ghost sizes, one for each tamanio: CHICO, MEDIANO and GRANDE.
		fantasmaC= Bitmap.createScaledBitmap(fantasma, anchoPantalla/12, anchoPantalla/12, true);
		// On a 720 px wide screen the three bitmaps are 60, 72 and 90 px square.
		fantasmaM= Bitmap.createScaledBitmap(fantasma, anchoPantalla/10, anchoPantalla/10, true);
		fantasmaG= Bitmap.createScaledBitmap(fantasma, anchoPantalla/8, anchoPantalla/8, true);
		
		anguloBarrido = 0;

		// The Radar surface owns the render thread; its constructor decides whether anything is
		// drawn on it.
		contenedor.addView(new Radar(getApplicationContext()));
		
		// mostrarAyuda stays true until the user presses the "don't show again" button, which
		// calls sacarAyuda.
		if(mostrarAyuda){
			this.showDialog(DIALOG_INFO);
		}
	    
		// The handler must exist before onBackPressed sends it a message.
		crearHandler();

		// Ads are set up only above API level 8. Below that, adView and interstitial stay null and
		// the handler skips the display.
		if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.FROYO){
		// Initiate AdView.
		adView = new AdView(this);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setAdSize(AdSize.SMART_BANNER);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(MY_AD_UNIT_ID_GRANDE);
		
		// Create an ad request.
		AdRequest adRequest= new AdRequest.Builder()
				.build();
		
		// Catching VerifyError keeps a class-verification failure during loading from crashing
		// onCreate; the ad then just stays unloaded.
		try{
		interstitial.loadAd(adRequest);
		}
		catch (VerifyError e) {
			 
			  // Any code could cause a `VerifyError`; you may want to handle a specific
			  // `VerifyError` on a case-by-case basis.
			  
			}
		// Get layout. 
		
		LinearLayout layout = findViewById(R.id.publicidad);
		
		// Add adView to the layout.
		layout.addView(adView);
		
		// Start loading the ad in the background.
		try{
		adView.loadAd(adRequest);
		}
		catch (VerifyError e) {
			 
			  // Any code could cause a `VerifyError`; you may want to handle a specific
			  // `VerifyError` on a case-by-case basis.
			  
			}
		}
		
		// Find the +1 button
	    mPlusOneButton = findViewById(R.id.plus_one_button);

	}
	
	 
	@SuppressLint("NewApi") private void crearHandler() {
		
		// The callback shows the interstitial whatever the message is. Returning false passes the
		// message on to the Handler's own handleMessage as well.
		this.manejador=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {

				if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.FROYO){
				displayInterstitial();
				}
				return false;
			}
		});
		
	}

	
	public static void displayInterstitial() {
		System.out.println("PUBLICIDAD GRANDE...");
		  // The ad is shown only when it has finished loading; a null or unfinished ad is skipped
		  // silently.
		  if (interstitial!=null && interstitial.isLoaded()) {
		    interstitial.show();
		  }
	 }
	 
	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through and returns null. showDialog builds each id once and reuses
		// that dialog afterwards.
		AlertDialog dialog = null;

		switch (id) {
		case (DIALOG_INFO): {

			dialog = new AlertDialog.Builder(GhostRadarActivity.this)
					.setIcon(R.drawable.icono)
					.setTitle(R.string.alert_info)
					.setMessage(R.string.alert_mensage)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
					.setNegativeButton(R.string.alert_no_mostrar_mas,
							new DialogInterface.OnClickListener() {
								// Stores the flag so later launches skip the startup help; the
								// dialog still closes as usual.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									sacarAyuda();

								}
							})

					.create();
			break;
		}
		case (DIALOG_INFO_MENU): {

			dialog = new AlertDialog.Builder(GhostRadarActivity.this)
					.setIcon(R.drawable.icono)
					.setTitle(R.string.alert_info)
					.setMessage(R.string.alert_mensage)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})

					.create();
			break;
		}
		case (DIALOG_SALIR): {

			dialog = new AlertDialog.Builder(GhostRadarActivity.this)
					.setIcon(R.drawable.icono)
					.setTitle("Are you sure?")
					.setMessage("Do you really want to quit?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// finish ends the activity, and onDestroy then kills the
									// process.
									finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})

					.create();
			break;
		}
		}
		return dialog;
	}
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      super.onCreateOptionsMenu(menu);
	      menu.add(Menu.NONE, DIALOG_INFO_MENU, Menu.NONE, getString(R.string.alert_info));
	      menu.add(Menu.NONE, RATE_MENU, Menu.NONE, getString(R.string.rate_menu));

	      return true;
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case DIALOG_INFO_MENU:
	          showDialog(DIALOG_INFO_MENU);
	          return true;
	          
	      case RATE_MENU:
	    	  	    	  
	    	  // The store page opens in whatever app handles the link. finish only marks this
	    	  // activity for closing, so startActivity after it still runs.
	    	  Intent goMarket = new Intent(Intent.ACTION_VIEW);
		  		goMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=ghost.detector.real"));
		  		finish(); 
		  		startActivity(goMarket);
	          return true;
	      default:
	          return super.onOptionsItemSelected(item);
	      }
	  
	  }

	private void cargarConfiguracion() {

		SharedPreferences settings = getSharedPreferences("PERFIL_GHOST",
				MODE_PRIVATE);
		// A missing key defaults to "1", so a first run shows the help; any value other than "1"
		// hides it.
		String ayuda = settings.getString("ayuda_ghost", "1");
		System.out.println("GHOST RADAR---------------------------:AYUDA:"+ayuda);
		if (ayuda.equals("1")) {
			this.mostrarAyuda = true;
		} else {
			this.mostrarAyuda = false;
		}

	}

	public void sacarAyuda() {
		
		SharedPreferences settings = getSharedPreferences("PERFIL_GHOST",
				MODE_PRIVATE);
		
		// commit writes the change to storage before it returns, unlike apply.
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("ayuda_ghost", "0");
		// Se comete los cambios
		editor.commit();
		
	}

	/**
	 * SurfaceView that paints one radar frame per call to ejecutandoRadar, driven by a RadarThread
	 * it creates in its constructor.
	 */
	public class Radar extends SurfaceView implements SurfaceHolder.Callback {

		private RadarThread _thread;
		// The compass reading that one frame is drawn with, taken once in pintarRadar.
		private float brujulaDelCuadro;

		public Radar(Context context) {

			super(context);

			// Once appEjecutada has been set by an earlier surface, this view gets neither a
			// callback nor a thread, and nothing is drawn on it.
			if (!appEjecutada) {
				getHolder().addCallback(this);
				_thread = new RadarThread(getHolder(), this);
			}
		}
 
		 
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		public void surfaceCreated(SurfaceHolder holder) {
			System.out.println("GHOST RADAR---------------------------:surfaceCreated: "+appEjecutada);
			
			// The guard starts the thread once per process; the catch blocks swallow a second
			// start attempt.
			if (appEjecutada == false) {
				appEjecutada = true;
				_thread.setRunning(true);

				if (!_thread.isAlive()) {
					try {
						_thread.start();
					} catch (IllegalStateException e) {
						
					}
					catch (IllegalThreadStateException e) {
						
					}
				}
			}
			
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			System.out.println("GHOST RADAR---------------------------:surfaceDestroyed: "+appEjecutada);
		}

		/**
		 * The order matters. pintarSensor draws in screen coordinates, pintarRadar moves the
		 * origin to the center and rotates by the compass, pintarFantasmas draws in that frame,
		 * and pintarBarrido turns back and moves the origin to the top-left corner.
		 */
		public void ejecutandoRadar(Canvas c) {

			pintarFondo(c);
			pintarSensor(c);
			pintarRadar(c);
			pintarFantasmas(c);
			pintarBarrido(c);
		}

		/**
		 * Counts frames until a second has passed since tFPSAnterior, then displays that count;
		 * the frame that resets the counter is not itself counted.
		 */
		private void pintarFPS(Canvas canvas) {
			long t1 = System.currentTimeMillis();

			if (t1 - tFPSAnterior >= 1000) {

				tFPSAnterior = t1;
				fpsAux = fps;
				fps = 0;

			} else {

				fps++;
			}

			mPaint.setColor(Color.WHITE);
			canvas.drawText("" + fpsAux, 100, 30, mPaint);

		}

		private void pintarBarrido(Canvas c) {
			if (c != null) {

				// Undoes the minus-compass rotation from pintarRadar so the band drawn below stays
				// level.
				c.rotate(brujulaDelCuadro);
				anguloBarrido += 3;		

				if (anguloBarrido >= 360) {

					anguloBarrido = 0;
					
					// At the end of a full turn, pasoBarra is reset on each ghost so the next
					// sweep can flash it again.
					for(int x=0;x<fantasmas.size();x++){
						
						fantasmas.get(x).setPasoBarra(false);
						
					}
				}

				// Together with the rotation, this undoes pintarRadar's translation, so the black
				// band covers the top tenth of the screen. The readout text begins just below it,
				// at a tenth plus a twentieth of the height.
				c.translate(-anchoPantalla / 2, -altoPantalla / 2);

				c.drawRect(0, 0, anchoPantalla, altoPantalla / 10, pNegro);

				
			}
		}

		private void pintarSensor(Canvas c) {

			// The sign flips every frame, so the graph alternates above and below its baseline.
			esPositivo = !esPositivo;

			float multiplicador=.3f;
			tirarPulso=false;
			// Each shown ghost overwrites _transparencia1, so when several are shown the last one
			// in the list sets the pulse.
			for(int t=0;t<fantasmas.size();t++){
				
				if(fantasmas.get(t).isMostrado()){
					
					tirarPulso=true;
					 _transparencia1=fantasmas.get(t).getTransparencia();
					
				}
				
			}
			if(tirarPulso){
				
				// The bands are: 255 gives 10, 231–250 gives 8, 201–220 gives 6, 161–180 gives 4,
				// 121–140 gives 2 and 81–100 gives 1. Any other value keeps 0.3, and a ghost at
				// 245 gives 8.
				if( _transparencia1==255)
					multiplicador=10;
				
				else if( _transparencia1<=250 &&  _transparencia1>230)
					multiplicador=8;

				else if( _transparencia1<=220 &&  _transparencia1>200)
					multiplicador=6;

				else if( _transparencia1<=180 &&  _transparencia1>160)
					multiplicador=4;

				else if( _transparencia1<=140 &&  _transparencia1>120)
					multiplicador=2;

				else if( _transparencia1<=100 &&  _transparencia1>80)
					multiplicador=1;
				
				
			}
			if (esPositivo == false) {

				multiplicador = -multiplicador;
			}

			// Math.random() lies in [0,1), so the remainder by 8 leaves it unchanged. With
			// multiplicador 10 on a 720 px screen, the value stays below 10 * 720 / 30 = 240 px.
			float valorGrafica = (float) ((Math.random() % 8) * multiplicador * (anchoPantalla) / (30.0));
			
			// Two of the readouts get fresh random values every frame and the other two come from
			// ran1 and ran2. Each is cut to 10 characters so it fits its column.
			String aux1=Math.sqrt(Math.random())+"";
			String aux2=Math.random()+"";
			String aux3=ran1+"";
			String aux4=ran2+"";
			
			if(aux1.length()>10)
			aux1 =aux1.substring(0, 10);
			
			if(aux2.length()>10)
			aux2 =aux2.substring(0, 10);
			
			if(aux3.length()>10)
			aux3 =aux3.substring(0, 10);
			
			if(aux4.length()>10)
			aux4 =aux4.substring(0, 10);
			
			try{
			c.drawText(aux1, anchoPantalla-(anchoPantalla/4), altoPantalla/20+(altoPantalla/10), pAzul);
			c.drawText(aux2, anchoPantalla-(anchoPantalla/4), (altoPantalla/20)*2+(altoPantalla/10), pAzul);
			
			c.drawText(aux3, anchoPantalla/4, altoPantalla/20+(altoPantalla/10), pAzul);
			c.drawText(aux4, anchoPantalla/4, (altoPantalla/20)*2+(altoPantalla/10), pAzul);
			}
			catch(NullPointerException e){
				
			}
			
			// Only negative values are clamped, to about one sixteenth of the height, which is
			// roughly -77.4 for 1280 px. Positive values push the line down and are not limited
			// here.
			if (valorGrafica < -altoPantalla/16.5333f)
				valorGrafica = -altoPantalla/16.5333f;

			// Appending and then removing keeps the size constant and scrolls the graph left by
			// one step per frame.
			datos.add((int) valorGrafica);
			datos.remove(0);

			// Each segment joins point x-1 to point x, around a baseline at height / 1.1.
			for (int x = 1; x < datos.size(); x++) {

				try{
					c.drawLine(posXSensor0 + (interbaloSensor * (x - 1)),
						(int) (altoPantalla/1.1f) + datos.get(x - 1), posXSensor0
								+ (interbaloSensor * (x)),
						(int) (altoPantalla/1.1f) + datos.get(x), pAzul);
				}
				catch(NullPointerException e){
					
				}
			}

		}
		
		private void pintarFantasmas(Canvas c) {

			if (c != null) {

				for (int x = 0; x < fantasmas.size(); x++) {
					
					// The ghost's angle plus the compass offset, wrapped once into the 0–360 range
					// so it can be compared with anguloBarrido.
					double angulo = dameGrados(fantasmas.get(x));
					angulo += (360-brujulaDelCuadro);
					
					if (angulo > 360) {
						
						angulo-=360;
						
					}
					
					// The sweep flashes a ghost once per turn. When the sweep passes its angle the
					// ghost goes fully opaque, and pasoBarra blocks a repeat until pintarBarrido
					// resets it at 360.
					if((fantasmas.get(x).isPasoBarra()==false) && (anguloBarrido>angulo)){
						
						fantasmas.get(x).setTransparencia(255);
						fantasmas.get(x).setMostrado(true);
						fantasmas.get(x).setPasoBarra(true);
						
					}
						
					// After the flash the alpha drops by 5 each frame, so a ghost stays visible
					// for about 51 frames before it is hidden here.
					if(fantasmas.get(x).getTransparencia()<=0){
						
						fantasmas.get(x).setMostrado(false);
						
					}
						
					
					if(fantasmas.get(x).isMostrado()){
						
						// The decrement happens before drawing, so a freshly flashed ghost is
						// first drawn at alpha 250.
						fantasmas.get(x).setTransparencia(fantasmas.get(x).getTransparencia()-5);						
						mPaint.setColor(Color.argb(fantasmas.get(x).getTransparencia(),0, 255, 0));

						if(fantasmas.get(x).getTransparencia() >= 0){
						
						float cuadrado = fantasmas.get(x).getPosX() * fantasmas.get(x).getPosX();
						float cuadrado2= fantasmas.get(x).getPosY() * fantasmas.get(x).getPosY();

						// Distance from the center in pixels, doubled and labelled "cm", with feet
						// as cm / 30.48. For x 146.4 and y 213.4 the root is about 258, which
						// gives 516 cm and 16 ft.
						int distanciaCm = (int)Math.sqrt(cuadrado+cuadrado2);
						distanciaCm=distanciaCm*2;
						c.drawText(distanciaCm + " cm - "+(int)(distanciaCm/30.48)+"ft", fantasmas.get(x).getPosX(), fantasmas.get(x).getPosY(), pRojo);
						
						switch (fantasmas.get(x).getTamanio()) {
						
						case Fantasma.CHICO:

							c.drawBitmap(fantasmaC, fantasmas.get(x).getPosX(),
									fantasmas.get(x).getPosY(), mPaint);
							pBlanco.setColor(Color.argb(fantasmas.get(x).getTransparencia(),255, 255, 255));
							// Draws a line from the bitmap's center to the origin, which in this
							// translated frame is the radar center.
							c.drawLine(fantasmas.get(x).getPosX()+(fantasmaC.getWidth()/2),fantasmas.get(x).getPosY()+(fantasmaC.getHeight()/2) , 0, 0,pBlanco);
							break;

						case Fantasma.MEDIANO:

							c.drawBitmap(fantasmaM, fantasmas.get(x).getPosX(),
									fantasmas.get(x).getPosY(), mPaint);
							pBlanco.setColor(Color.argb(fantasmas.get(x).getTransparencia(),255, 255, 255));
							c.drawLine(fantasmas.get(x).getPosX()+(fantasmaM.getWidth()/2),fantasmas.get(x).getPosY()+(fantasmaM.getHeight()/2) , 0, 0,pBlanco);
							break;

						case Fantasma.GRANDE:

							c.drawBitmap(fantasmaG, fantasmas.get(x).getPosX(),
									fantasmas.get(x).getPosY(), mPaint);
							pBlanco.setColor(Color.argb(fantasmas.get(x).getTransparencia(),255, 255, 255));
							c.drawLine(fantasmas.get(x).getPosX()+(fantasmaG.getWidth()/2),fantasmas.get(x).getPosY()+(fantasmaG.getHeight()/2) , 0, 0,pBlanco);
							break;

						}
						
						}
						
					}
					
				}

			}
		}
		
		/**
		 * Converts a position to degrees. atan(x/y) lies between -90 and 90; 90 is added when x is
		 * positive and 270 when x is negative. For (100, 100) atan gives 45, so the result is 135;
		 * for (100, -100) it gives -45, so the result is 45. When x or y is exactly 0, no offset
		 * is added.
		 */
		private double dameGrados(Fantasma fantasma) {
			double divisor= (fantasma.getPosX()/fantasma.getPosY());
			
			double anguloRad= Math.atan(divisor);
			
			double angulo=Math.toDegrees(anguloRad);
			
			if((fantasma.getPosX()>0)&&(fantasma.getPosY()<0)){
				
				angulo+=90;
				
			}
			else if((fantasma.getPosX()>0)&&(fantasma.getPosY()>0)){
				
				angulo+=90;
				
			}
			else if((fantasma.getPosX()<0)&&(fantasma.getPosY()>0)){
				
				angulo+=270;
			}
			else if((fantasma.getPosX()<0)&&(fantasma.getPosY()<0)){
				
				angulo+=270;
			}
			
			return angulo;
		}

		private void pintarRadar(Canvas c) {

			if (c != null) {
				// Moves the origin to the screen center and rotates by minus the compass value.
				// That value is read once here, so the whole frame uses a single reading.
				c.translate(anchoPantalla / 2, altoPantalla / 2);

				brujulaDelCuadro = valorBrujula;
				c.rotate(-brujulaDelCuadro);
				// The axes and both diagonals extend past the screen edges so they stay visible at
				// any rotation.
				c.drawLine(0, -altoPantalla / 2, 0, altoPantalla / 2, pAzul);
				c.drawLine(-anchoPantalla, 0, anchoPantalla, 0, pAzul);
				c.drawLine(-anchoPantalla, -altoPantalla / 2, anchoPantalla, altoPantalla / 2, pAzul);
				c.drawLine(-anchoPantalla, altoPantalla / 2, anchoPantalla, -altoPantalla / 2, pAzul);
				
				// Rings at radii of one, two and three fifths of the width; the stroke paint draws
				// them as outlines.
				c.drawArc(new RectF( -anchoPantalla / 5, -anchoPantalla / 5, anchoPantalla / 5, anchoPantalla / 5), 0,360, true, pAzul);
				c.drawArc(new RectF( -anchoPantalla / 5*2, -anchoPantalla / 5*2, anchoPantalla / 5*2, anchoPantalla / 5*2), 0,360, true, pAzul);
				c.drawArc(new RectF( -anchoPantalla / 5*3, -anchoPantalla / 5*3, anchoPantalla / 5*3, anchoPantalla / 5*3), 0,360, true, pAzul);

				
			}
		}

		private void pintarFondo(Canvas c) {

			if (c != null) {

				// Clears the previous frame before anything else is painted.
				c.drawColor(Color.BLACK);
			}
		}
		
		
	}

	
	/**
	 * Render loop that draws a frame on each pass and, on a one-second clock, moves the ghosts and
	 * refills the list once it is empty.
	 */
	class RadarThread extends Thread {

		private SurfaceHolder _surfaceHolder;
		private Radar _radar;
		private boolean _run = false;

		public RadarThread(SurfaceHolder surfaceHolder, Radar radar) {

			_surfaceHolder = surfaceHolder;
			_radar = radar;
			// Builds the first ghost set on the creating thread, before run starts.
			crearFantasmas();
		}

		public void setRunning(boolean run) {

			_run = run;
		}
		
		@Override
		public void run() {
			
			long tAnterior=System.currentTimeMillis();
			long tReset=tAnterior;
			long tCaratula=tAnterior;
			Random r= new Random();
			boolean mostrarCaratula=true;
			boolean empezarReset=false;
			
			
			
			while (_run) {

				Canvas c = null;

				try {

					// lockCanvas can return null, so each paint method checks c and the finally
					// block posts only a canvas that was actually locked.
					c = _surfaceHolder.lockCanvas(null);

					// Holding the holder's lock keeps drawing and the ghost updates in a single
					// critical section per frame.
					synchronized (_surfaceHolder) {
						
						if(mostrarCaratula && System.currentTimeMillis()-tCaratula>5000)
							mostrarCaratula=false;
							
						
						_radar.ejecutandoRadar(c);
						
						long t1 = System.currentTimeMillis();
						// Once a second the readout numbers are refreshed and, on a coin toss, the
						// ghosts take one movement step.
						if(t1-tAnterior>=1000){
							
							ran1 = Math.sqrt((Math.random()));
							ran2 = Math.random();
							
							tAnterior=t1;
							if(r.nextBoolean())
							actualizarFantasmas();
							
						}
						
						// An empty list starts a ten-second wait, after which crearFantasmas
						// refills it for the current time.
						if(fantasmas.size()==0 && empezarReset==false){
							
							empezarReset=true;
							tReset=System.currentTimeMillis();
							
						}
					
						if(empezarReset && (t1-tReset>10000)){
							
							crearFantasmas();
							empezarReset=false;
							
						}
						
					}
				} finally {

					if (c != null) {

						_surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}
		
		/**
		 * Moves up to three ghosts by one step each, with the step chosen from the current
		 * five-second slice of the minute.
		 */
		private void actualizarFantasmas(){
			
			Date fecha = new Date();

			// Seconds 0–59 divided by 5 give an index from 0 to 11 into the step tables; second
			// 47, for example, gives 9.
			int franja= fecha.getSeconds();

			franja=franja/5;
			
			if(franja>=12){
				
				franja-=12;
				
			}
			// With index 9, ghost 0 moves by (-9, 0). Ghost 1 uses index (9 + 3) % 12 = 0 and
			// moves by (0, 9); ghost 2 uses index 3 and moves by (9, 0).
			int[] dirX1={0,3,6,9,10,3,0,-3,-6,-9,-6,-3};
			int[] dirY1={9,16,3,-0,-3,-6,-9,-6,-3,0,3,6};

			
			if(fantasmas.size()>0 && fantasmas.get(0)!=null){
					
				
					
					float x= fantasmas.get(0).getPosX();
					float y= fantasmas.get(0).getPosY();
					
					x+=dirX1[franja];
					y+=dirY1[franja];
										
					// A ghost that would reach max or beyond on either axis is removed instead of
					// moved.
					if((Math.abs(x)<max) && (Math.abs(y)<max)){
							
							fantasmas.get(0).setPosX(x);
							fantasmas.get(0).setPosY(y);
						
					}
					else{
						
						// Removal shifts the later ghosts down one index, so the next block acts
						// on the ghost that followed.
						fantasmas.remove(0);
								
					}
									
				}

				franja+=3;
				
				if(franja>=12){
					
					franja-=12;
					
				}
				
				if( fantasmas.size()>1 && fantasmas.get(1)!=null){
										
					float x= fantasmas.get(1).getPosX();
					float y= fantasmas.get(1).getPosY();
					
					x+=dirX1[franja];
					y+=dirY1[franja];
										
					if((Math.abs(x)<max) && (Math.abs(y)<max)){
							
							fantasmas.get(1).setPosX(x);
							fantasmas.get(1).setPosY(y);
						
					}
					else{
						
						fantasmas.remove(1);
								
					}
											
				}
				
				franja+=3;
				
				if(franja>=12){
					
					franja-=12;
					
				}

				
				if( fantasmas.size()>2 && fantasmas.get(2)!=null){
					
					float x= fantasmas.get(2).getPosX();
					float y= fantasmas.get(2).getPosY();
					
					x+=dirX1[franja];
					y+=dirY1[franja];
										
					if((Math.abs(x)<max) && (Math.abs(y)<max)){
							
							fantasmas.get(2).setPosX(x);
							fantasmas.get(2).setPosY(y);
						
					}
					else{
						
						fantasmas.remove(2);
								
					}
											
				}
						
			}
		}
		 

	
	@Override
	public void onSensorChanged(int sensor, float[] values) {

		// Synchronized on the activity; only the orientation sensor's azimuth is kept.
		synchronized (this) {

			if (sensor == SensorManager.SENSOR_ORIENTATION) {

				valorBrujula = values[SensorManager.DATA_X];

			}

		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {

	}


	/**
	 * Rebuilds the ghost list from the current hour, minute and second.
	 */
	private void crearFantasmas() {
		
		if(fantasmas==null){
			
			fantasmas= new ArrayList<Fantasma>();
			
		}
		
		// removeAll on the list itself empties it while keeping the same instance the render
		// thread already holds.
		fantasmas.removeAll(fantasmas);
					
		Date fecha = new Date();

		int hora= fecha.getHours();
		int minutos= fecha.getMinutes();
		int segundos= fecha.getSeconds();

		// During the first half of any minute whose number leaves 1 when divided by 3, such as
		// minute 4, no ghost is created and the list stays empty.
		if((minutos%3!=1)||(segundos>=30)){
		
		// From 9:00 to 21:59 there is one ghost, from 3:00 to 8:59 and from 22:00 to 23:59 there
		// are two, and from 0:00 to 2:59 there are three.
		if(hora<=21 && hora >= 9){
						
			fantasmas.add(dameFantasma1(segundos));			
		
		}	
		else if(hora<=23 && hora >= 3){
			
			fantasmas.add(dameFantasma1(segundos));
			fantasmas.add(dameFantasma2(segundos));			

		}		
		else{
			
			fantasmas.add(dameFantasma1(segundos));
			fantasmas.add(dameFantasma2(segundos));	
			fantasmas.add(dameFantasma3(segundos));	

		}
		}
	}
	
	/**
	 * Scales the table entries for this second by max, and adds min to any coordinate below min.
	 * With max 360, min 60 and an entry of -0.317, x = -114.3 + 60 = -54.3. The x fraction also
	 * picks the size and is passed on to Fantasma.
	 */
	private Fantasma dameFantasma1(int segundos){
		
		float x,y;
		int tamanio;
		
		x=max * relX1[segundos];
		
		if(x<min)
			x+=min;
		
		y=max * relY1[segundos];
		
		if(y<min)
			y+=min;
		
		// The result is MEDIANO for values of at least 0.66666, CHICO below that and GRANDE below
		// 0.33333.
		tamanio=Fantasma.MEDIANO;
		
		if(relX1[segundos]<0.66666f)
			tamanio=Fantasma.CHICO;

		if(relX1[segundos]<0.33333f)
			tamanio=Fantasma.GRANDE;

		return new Fantasma(x, y, tamanio,relX1[segundos]);
		
	}
	
	/**
	 * Same rule as dameFantasma1, applied to the second table pair.
	 */
	private Fantasma dameFantasma2(int segundos){
		
		float x,y;
		int tamanio;
		
		x=max * relX2[segundos];
		
		if(x<min)
			x+=min;
		
		y=max * relY2[segundos];
		
		if(y<min)
			y+=min;

		tamanio=Fantasma.MEDIANO;
		
		if(relX2[segundos]<0.66666f)
			tamanio=Fantasma.CHICO;

		if(relX2[segundos]<0.33333f)
			tamanio=Fantasma.GRANDE;
		
		return new Fantasma(x, y, tamanio,relX2[segundos]);
		
	}
			
	/**
	 * Same rule as dameFantasma1, applied to the third table pair.
	 */
	private Fantasma dameFantasma3(int segundos){
		
		float x,y;
		int tamanio;
		
		x=max * relX3[segundos];
		
		if(x<min)
			x+=min;
		
		y=max * relY3[segundos];
		
		if(y<min)
			y+=min;
		
		tamanio=Fantasma.MEDIANO;
		
		if(relX3[segundos]<0.66666f)
			tamanio=Fantasma.CHICO;

		if(relX3[segundos]<0.33333f)
			tamanio=Fantasma.GRANDE;

		return new Fantasma(x, y, tamanio,relX3[segundos]);
		
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // The fastest rate gives the smoothest rotation. The listener is removed in onStop, so
	    // readings stop while the activity is hidden.
	    mSensorManager.registerListener(this,
				SensorManager.SENSOR_ORIENTATION,
				SensorManager.SENSOR_DELAY_FASTEST);
	    
	    /** Inicializamos la API +1 */
	    mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=ghost.detector.real", PLUS_ONE_REQUEST_CODE);
	 
	}

	@Override
	protected void onStop(){
	    mSensorManager.unregisterListener(this);

	    super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ending the process after destroy also resets static fields such as appEjecutada, so the
		// next launch starts the render thread again.
		android.os.Process.killProcess(android.os.Process.myPid());
		 
	 
	}

	@Override
	protected void onUserLeaveHint() {
		
		super.onUserLeaveHint();

	}
 
	@Override
	public void onBackPressed() {
		
		// Only the first back press requests the interstitial; the quit dialog appears on every
		// press.
		if(mostrarPubli){
			
			mostrarPubli=false;
			manejador.sendEmptyMessage(0);
			
		}
		this.showDialog(DIALOG_SALIR);
		
	}
	
}
