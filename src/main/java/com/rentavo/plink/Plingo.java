/*
 * Runs a portrait Processing sketch on Android: a Plinko-style game in which a player ball falls
 * through procedurally spawned pegs, with a scrolling ball shop, missions that award gems, sound
 * effects, interstitial ads and in-app purchases of coins and gems. setup loads sounds, binds
 * billing, reads ball definitions from balls.dat and installs a ScreenMenu as main. Each frame,
 * draw calls update and draw on whichever Screen main holds, and screens switch by reassigning
 * main. Currency, the selected ball, unlock flags and the lifetime STS_ counters are shared outer
 * fields. They are read from two save files when a menu is built and written back through saveAll
 * after purchases and finished rounds. All layout uses a virtual canvas 540 units wide, scaled to
 * the screen by SCALE.
 */
package com.rentavo.plink;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseIntArray;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class Plingo extends PApplet {
	/**
	 * Lifetime counters, written by saveStats and read by loadStats in the order COLLECT, SPENT,
	 * PEGS, DISTANCE, GEMCOLLECT, GEMSPENT, ROUNDS, MISSIONS, and shown in the menu ticker built
	 * by getStats.
	 */
	int STS_COLLECT, STS_DISTANCE, STS_SPENT, STS_PEGS, STS_GEMCOLLECT,
			STS_GEMSPENT, STS_ROUNDS, STS_MISSIONS;
	/**
	 * Ad handshake: interstitial sets showingAd true and hasShown false, and the ad listener sets
	 * hasShown once the ad closes or fails to load. The game-over overlay clears both flags, and
	 * until then Retry is ignored and Menu skips requesting another forced ad.
	 */
	private boolean hasShown;
	private boolean showingAd;

	/**
	 * Override the main activity functions, forcing it into fullscreen-mode
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide everything, go fullscreen and keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sticky immersive mode keeps the status and navigation bars hidden; a swipe shows them
		// briefly before they hide again.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// APP WIDE VALUES
	boolean FORCENOAUDIO = false;
	/**
	 * SoundMan.play only makes sound when FORCENOAUDIO is false and this is true; FORCENOAUDIO
	 * turns true as soon as any sound file fails to load.
	 */
	boolean AUDIOSETTING = true;
	/**
	 * BALLSELECT indexes the BALL* arrays and picks the ball used in play; MONEY and GEMS are the
	 * two currencies, persisted by saveAll.
	 */
	int BALLSELECT = 0, MONEY = 0, GEMS = 0;

	// SOUND!
	class SoundMan {
		/**
		 * At most four sounds play at once, all on the music stream.
		 */
		SoundPool sndpl = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		/**
		 * Maps the c* constants below to the sample ids that SoundPool.load returns; the constants
		 * are keys into this map, not SoundPool ids.
		 */
		SparseIntArray sndmap = new SparseIntArray();

		int cGAMEEND = 0;
		int cGEM = 1;
		int cHIGH = 2, cMID = 3, cLOW = 4, cPLAY = 5, cCOIN = 6, cSELECT = 7,
				cBUY = 8, cNOBUY = 9;

		/**
		 * Throws IOException instead of catching it, so that load can switch off audio. The
		 * descriptor is closed once the sample has been handed to the pool.
		 */
		public void singleLoad(int id, String s) throws IOException {
			AssetFileDescriptor fd = getAssets().openFd("snd/" + s);
			sndmap.put(id, sndpl.load(fd, 1));
			fd.close();
		}

		public void load() {
			// A single missing file aborts the rest of the list and disables every sound, not only
			// the missing one.
			try {
				singleLoad(cGEM, "gem.wav");
				singleLoad(cGAMEEND, "gameover.wav");
				singleLoad(cHIGH, "high.wav");
				singleLoad(cMID, "mid.wav");
				singleLoad(cLOW, "low.wav");
				singleLoad(cPLAY, "play.wav");
				singleLoad(cCOIN, "coin.wav");
				singleLoad(cSELECT, "select.wav");
				singleLoad(cBUY, "buy.wav");
				singleLoad(cNOBUY, "nobuy.wav");
			} catch (IOException e) {
				FORCENOAUDIO = true;
			}
		}

		public void play(int t) {
			if (!FORCENOAUDIO && AUDIOSETTING) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float curVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				float maxVolume = audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Both channels use the music stream's current level as a fraction of its maximum,
				// so at level 6 of 15 each side plays at 0.4.
				float leftVolume = curVolume / maxVolume;
				float rightVolume = curVolume / maxVolume;
				int priority = 1;
				int no_loop = 0;
				float normal_playback_rate = 1f;
				sndpl.play(sndmap.get(t), leftVolume, rightVolume, priority, no_loop,
						normal_playback_rate);
			}
		}
	}

	/**
	 * Static handle to the running sketch, assigned in setup.
	 */
	static Plingo superMan;
	final String pub_interstitial_load = "ca-app-pub-0000000000000000/0000000000";
	final String pub_interstitial_force = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Holds the ad unit id so that the UI-thread runnable in interstitial can read it after the
	 * call returns.
	 */
	String iadpub;
	InterstitialAd iad;
	/**
	 * Request code passed to startIntentSenderForResult in buy and matched again in
	 * onActivityResult.
	 */
	private static final int cPurchase = 1373; // Request code of the purchase flow
	ServiceConnection mServiceConn;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; buy needs it to be
	 * connected.
	 */
	IInAppBillingService mService;

	// Display onscreen scale
	float SCALE, SCENEHEIGHT;
	/**
	 * Frames left after a drag during which dragged stays set, so that a flick's release is not
	 * taken as a button tap.
	 */
	int cooldown;
	/**
	 * pMousePressed is the previous frame's mousePressed, stored at the end of draw, and lets
	 * rMousePressed and rMouseReleased detect edges.
	 */
	boolean pMousePressed, dragged;
	PFont font;

	/**
	 * Both files hold one value per line, separated by CRLF, and are written by saveAll and
	 * saveStats.
	 */
	String savefile = "\\sdcard\\Plink\\games\\save.dat";
	String statsfile = "\\sdcard\\Plink\\games\\stats.dat";

	// BALLS
	float[] BALLGRAV, BALLBOUNCE;
	/**
	 * Parallel per-ball arrays indexed by the ball's row in balls.dat; the same index names the
	 * ball's image as "<index>.png".
	 */
	int[] BALLRAD, BALLPRICE;
	String[] BALLNAME;
	boolean[] BALLUNLOCK, BALLGEMPURCH;

	/**
	 * Only a successful result for cPurchase is handled. The purchase JSON is parsed, "diamonds"
	 * credits 25 gems and "coins" credits 500 coins, and any other product id credits nothing but
	 * is still consumed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == cPurchase) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String token = jo.getString("purchaseToken");
					if (sku.contentEquals("diamonds")) {
						GEMS += 25;
					} else if (sku.contentEquals("coins")) {
						MONEY += 500;
					}
					// The credit is saved before the token is consumed; consuming is what lets the
					// same product be bought again.
					saveAll();
					mService.consumePurchase(3, getPackageName(), token);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void enableBilling() {
		// Binds at most once. onServiceDisconnected clears both fields, so a later call binds
		// again.
		if (mService == null && mServiceConn == null) {
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
					mServiceConn = null;
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					// Wraps the raw binder in the billing service's interface proxy.
					mService = IInAppBillingService.Stub.asInterface(service);
				}
			};
			bindService(new Intent(
					"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Requests a buy intent for an in-app product with an empty developer payload and launches it.
	 * The outcome arrives in onActivityResult under cPurchase, and send failures are only logged.
	 */
	public void buy(String sku) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					sku, "inapp", "");
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), cPurchase,
					new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			System.err.println("Billing request could not be sent.");
		}
	}

	/**
	 * Records the pending-ad state on the calling thread, then builds and shows the ad on the
	 * Android UI thread through runOnUiThread.
	 */
	public void interstitial(String pubid) {
		showingAd = true;
		hasShown = false;
		iadpub = pubid;
		runOnUiThread(new Runnable() {
			public void run() {
				showInterstitial(iadpub);
			}
		});
	}

	// 25% probability to show ad on way out
	public void showAd() {
		if (Math.random() < 0.25)
			interstitial(pub_interstitial_load);
	}

	// 90% probability to show ad on way back to the menu
	public void forceAd() {
		if (Math.random() < 0.9)
			interstitial(pub_interstitial_force);

	}

	/**
	 * Creates a fresh InterstitialAd on each call. It is shown as soon as it loads, and closing it
	 * or a failed load sets hasShown, which releases the game-over buttons.
	 */
	protected void showInterstitial(String pub) {
		iad = new InterstitialAd(this);
		iad.setAdUnitId(pub);
		iad.loadAd(new AdRequest.Builder().build());

		iad.setAdListener(new AdListener() {
			public void onAdLoaded() {
				hasShown = false;
				iad.show();
			}

			public void onAdClosed() {
				hasShown = true;
			}

			public void onAdFailedToLoad(int errorCode) {
				hasShown = true;
			}

		});

	}

	public String sketchRenderer() {
		// Selects Processing's OpenGL 3D renderer.
		return "processing.opengl.PGraphics3D";
	}

	public void setup() {
		superMan = this;
		// Start Sound Processor
		sm.load();
		enableBilling();
		// Load font
		font = createFont("font.ttf", 48);
		textFont(font);

		// For example, a 1080 by 1920 pixel screen gives SCALE 2.0 and SCENEHEIGHT 960 - 156 =
		// 804: the virtual height below the 156-unit header.
		SCALE = width / 540f;
		SCENEHEIGHT = height / SCALE - 156;

		// Basic visual settings
		noStroke();
		noSmooth();
		imageMode(CENTER);
		strokeWeight(5);
		orientation(PORTRAIT);
		frameRate(60);

		// Each line reads name,radius,gravity×100,bounce×100,price,currency. For example,
		// "X,40,30,60,100,coin" gives radius 40, gravity 0.3, bounce 0.6, price 100 and a coin
		// price, since only "gem" marks a gem price.
		String[] balls = loadStrings("balls.dat");
		BALLNAME = new String[balls.length];
		BALLRAD = new int[balls.length];
		BALLGRAV = new float[balls.length];
		BALLBOUNCE = new float[balls.length];
		BALLUNLOCK = new boolean[balls.length];
		BALLPRICE = new int[balls.length];
		BALLGEMPURCH = new boolean[balls.length];
		for (int i = 0; i < balls.length; i++) {
			String[] spls = split(balls[i], ",");
			BALLNAME[i] = spls[0];
			BALLRAD[i] = parseInt(spls[1]);
			BALLGRAV[i] = parseFloat(spls[2]) / 100;
			BALLBOUNCE[i] = parseFloat(spls[3]) / 100;
			BALLPRICE[i] = parseInt(spls[4]);
			BALLGEMPURCH[i] = spls[5].equals("gem");
		}
		// Ball 0 starts unlocked, but loadAll, called when the menu is built below, can overwrite
		// this flag from the save.
		BALLUNLOCK[0] = true;

		// The menu constructor reads the save files and builds its cards from the BALL arrays, so
		// it must run after they are filled.
		main = new ScreenMenu();
	}

	// SCREENS!
	class Screen {
		/**
		 * These empty defaults are overridden by each screen. draw calls update then draw on main
		 * every frame, and mousePressed forwards taps in virtual units.
		 */
		public void update() {

		}

		public void draw() {

		}

		public void mousePress(int x, int y) {

		}
	}

	public void mousePressed() {
		main.mousePress(rMouseX(), rMouseY());
	}

	public int rMouseX() {
		// Converts a pixel position to virtual units and truncates it, so mouseX 811 at SCALE 2
		// gives 405.
		return parseInt(mouseX / SCALE);
	}

	public int rMouseY() {
		return parseInt(mouseY / SCALE);
	}

	public boolean rMouseReleased() {
		// True only on the frame the touch ends, because pMousePressed still holds the previous
		// frame.
		return (pMousePressed && !mousePressed);
	}

	public boolean rMousePressed() {
		return (!pMousePressed && mousePressed);
	}

	// This is the screen layer currently being shown
	Screen main;

	public void draw() {
		// Recomputed every frame so the layout follows size changes. The scale is applied before
		// any screen draws, so screens work purely in virtual units.
		SCALE = width / 540f;
		SCENEHEIGHT = height / SCALE - 156;
		scale(SCALE);
		background(255);

		main.update();
		main.draw();

		// Must stay last so that every edge test during this frame compares against the previous
		// frame.
		pMousePressed = mousePressed;
	}

	class ScreenMenu extends Screen {
		float bgs;
		/**
		 * scroll is the carousel offset, 272 units per card, and scrollsp is its velocity in units
		 * per frame.
		 */
		float scroll, scrollsp;
		ArrayList<BallUnlock> ballChoose;
		Button play, money, gems;
		/**
		 * Horizontal offset of the stats ticker. It starts far off screen so that the text slides
		 * in.
		 */
		float scrollStats;

		ScreenMenu() {
			ballChoose = new ArrayList<BallUnlock>();
			play = new Button("Play");
			money = new Button("Money");
			gems = new Button("Gems");
			scrollStats = -1400;
			// Commence loading purchases!
			loadAll();
			loadStats();
			for (int i = 0; i < BALLNAME.length; i++) {
				ballChoose.add(new BallUnlock(i, BALLPRICE[i], BALLUNLOCK[i],
						BALLNAME[i]));
			}
		}

		public void update() {
			if (mousePressed) {
				// Adds a tenth of the finger's horizontal movement in screen pixels, so a 40-pixel
				// move to the left adds 4. Above a speed of 3 it counts as a drag and holds
				// dragged for 5 frames after release.
				scrollsp += ((pmouseX - mouseX) / 10f);
				if (abs(scrollsp) > 3f) {
					dragged = true;
					cooldown = 5;
				}
			} else if (abs(scrollsp) < 5f && cooldown == 0) {
				dragged = false;
			}
			if (!mousePressed && cooldown > 0)
				cooldown--;

			// 2% friction per frame. The clamp lets the last card be centred: with 5 balls, scroll
			// is at most 4 × 272 = 1088.
			scrollsp *= 0.98f;
			scroll += scrollsp;
			if (scroll < 0)
				scroll = 0;
			if (scroll > (BALLNAME.length - 1) * 272)
				scroll = (BALLNAME.length - 1) * 272;
		}

		public void draw() {
			bgs += 0.3f;
			if (bgs >= 72)
				bgs -= 72;
			fill(220);

			// Draw balls to choose from
			for (int i = 0; i < ballChoose.size(); i++) {
				// Card i is centred at 270 + 272i - scroll and is drawn only while its 256-wide
				// box can overlap the screen.
				float xx = (i * 272) + 270 - scroll;
				if (xx < SCALE * 540 && xx > -256) {
					ballChoose.get(i).draw(xx, (SCENEHEIGHT + 165) / 2, dragged);
				}
			}

			money.title = "" + MONEY;
			// The two top half-width buttons show the balances, and tapping one starts the
			// matching in-app purchase.
			if (money.loop(0, 0, 540 / 2, 128)) {
				buy("coins");
			}
			gems.title = "" + GEMS;
			if (gems.loop(540 / 2, 0, 540 / 2, 128)) {
				buy("diamonds");
			}

			fill(245, 214, 61);
			// The coin icon sits 30 units left of the centred amount in the left button, whose
			// centre is at 540/4.
			ellipse((540 / 4) - textWidth(money.title) / 2 - 30, 64, 30, 30);
			fill(86, 205, 250);
			beginShape();
			// The gem icon is placed the same way inside the right button, whose centre is at 405.
			float bx = (540f / 4 * 3) - textWidth(gems.title) / 2 - 30;
			float by = 64 - 2.5f;
			vertex(bx - 10, by - 10);
			vertex(bx + 10, by - 10);
			vertex(bx + 15, by);
			vertex(bx, by + 15);
			vertex(bx - 15, by);
			endShape(CLOSE);

			fill(200);
			scrollStats += 0.5f;
			// Moves 0.5 a frame and jumps from just past 1300 to about -1300. The two copies run
			// in opposite directions at one quarter and three quarters of the scene height.
			if (scrollStats > 1300)
				scrollStats = -scrollStats;
			text(getStats(), -scrollStats + 270, (SCENEHEIGHT + 165) / 4);
			text(getStats(), scrollStats + 270,
					(SCENEHEIGHT + 165) / 4 * 3);

			// Play spans the bottom 128 units: 156 + SCENEHEIGHT is the full virtual height.
			if (play.loop(0, SCENEHEIGHT + 156 - 128, 540, 128)) {
				main = new ScreenGame();
				sm.play(sm.cPLAY);
			}
		}

		public void mousePress(int x, int y) {
			// Any touch stops the carousel at once.
			scrollsp = 0;
		}
	}

	class ScreenGame extends Screen {
		MissionMan mm = new MissionMan(this);
		ArrayList<Peg> pegs = new ArrayList<Peg>();
		ArrayList<Ball> balls = new ArrayList<Ball>();
		/**
		 * Balls that pegs spawn during a frame are collected here and appended after the loop in
		 * draw, so balls is never changed while it is being iterated.
		 */
		ArrayList<Ball> newBalls = new ArrayList<Ball>();

		/**
		 * viewY is the deepest y the main ball has reached and drives the camera. tapTimer counts
		 * down the 20-frame blast ring.
		 */
		float rot, rotsp, viewY, tapX, tapY, tapTimer;
		/**
		 * ended means the main ball ran out of bounces, which stops the camera and further blasts.
		 * gameover means every ball has left, and it is set once.
		 */
		boolean ended, gameover, paused;
		String msg = "";
		int msgTimer = 0;
		/**
		 * Peg rows are 75 units apart, starting at y 110, and toggleRow alternates plain and
		 * offset rows. spawnY is the next row to create.
		 */
		int toggleRow = 1, spawnY = 0, score = 0;
		float animatedBounceLeft = 0;
		float animatedForceLeft = 0;
		int forceLeft = 10, forceMax = 10;

		/**
		 * Peg type codes used by Peg; type 2 is the cracked state that a hard peg takes after its
		 * first hit.
		 */
		final int SIDEPEG = 0, REGULAR = 1, HARD = 3, BIGCOIN = 4,
				SMALLCOIN = 5, BOULDER = 6, HEALTH = 7, RAIN = 8, STATIC = 9,
				FORCE = 10;

		Ball mainBall;

		PImage imgBall;
		float seed;

		ScreenGame() {
			ended = false;
			// The player ball is type 0 and starts at the centre top with 50 bounces from
			// getBounces.
			mainBall = new Ball(270, 0, 0);
			balls.add(mainBall);
			imgBall = loadImage(BALLSELECT + ".png");
			animatedBounceLeft = mainBall.bounceLeft;
			animatedForceLeft = forceLeft;
			// Prepare randomness
			seed = random(10000000);
			bRetry = new Button("Retry");
			bMenu = new Button("Menu");
		}

		Button bRetry, bMenu;

		public void update() {
			// If all balls are gone, let's end.
			if (balls.size() == 0 && !gameover) {
				MONEY += score;
				gameover = true;
				STS_DISTANCE += mm.currentMeter();
				STS_ROUNDS++;
				sm.play(sm.cGAMEEND);
				saveAll();
				showAd();
			}
			// Pickups may push the counters above their caps, and they are cut back here on the
			// next frame.
			if (forceLeft > forceMax)
				forceLeft = forceMax;
			if (mainBall.bounceLeft > mainBall.bounceMax)
				mainBall.bounceLeft = mainBall.bounceMax;
			// Reset before draw, which runs after update in the same frame and fills it from peg
			// hits.
			newBalls = new ArrayList<Ball>();

			// The camera only moves down and freezes once the round has ended.
			if (mainBall.y > viewY && !ended)
				viewY = mainBall.y;

			// Creates rows until one lies past the bottom of the view. With SCENEHEIGHT 804 and
			// viewY 0 the limit is 960, so rows 0 to 12 are made (12 × 75 = 900, 13 × 75 = 975).
			while (spawnY * 75 < 156 + SCENEHEIGHT + viewY) {
				// Plain rows have seven pegs at x 45 to 495. Offset rows shift 37 right and skip e
				// = 3, giving six pegs from x 82 to 457, plus side pegs at 0 and 540.
				for (int e = -3; e <= 3; e++) {
					if (e == 3 && toggleRow == 1) {
						break;
					}
					// Noise is sampled at the distance from the centre, so both sides mirror. In
					// an offset row, e = -1 gives |75 - 37| = 38 and e = 0 gives 37 + 1 = 38, the
					// same sample.
					float spawnX = abs(270 - (e * 75) - 270);
					if (toggleRow == 1) {
						spawnX = abs(270 - (e * 75) - 270 - 37);
						if (e >= 0)
							spawnX += 1;
					}
					float n = noise(spawnX, (spawnY * 75) + 110, seed);
					// Later checks override earlier ones, so the lowest band wins. At 0.45 and
					// above the peg is regular, [0.415, 0.45) is hard, [0.405, 0.415) big coin,
					// [0.392, 0.405) small coin and [0.39, 0.392) boulder. [0.37, 0.39) is health,
					// [0.34, 0.37) rain, [0.30, 0.34) static, [0.28, 0.30) force, and below 0.28
					// regular again.
					int t = REGULAR;
					// Pegs: Hard
					if (n < 0.45f)
						t = HARD;
					// Powerup: Coins of different size
					if (n < 0.415f)
						t = BIGCOIN;
					if (n < 0.405f)
						t = SMALLCOIN;
					// Pegs: Boulder
					if (n < 0.392f)
						t = BOULDER;
					// Powerup: Health
					if (n < 0.39f)
						t = HEALTH;
					// Powerup: Rain coins
					if (n < 0.37f)
						t = RAIN;
					// Pegs: Static (unbreakable)
					if (n < 0.34f) {
						t = STATIC;
						if (toggleRow == 0 && (e == -3 || e == 3))
							t = REGULAR;
					}
					// Powerup: Extra forces
					if (n < 0.30f) {
						t = FORCE;
					}
					// Lowest noise values stay regular
					if (n < 0.28f) {
						t = REGULAR;
					}
					// Boulders survive only at x 82 and 457 in offset rows and at the outer two
					// columns on each side of plain rows; elsewhere they become regular.
					if (t == BOULDER && toggleRow == 1 && (e != -3 && e != 2)) {
						t = REGULAR;
					}
					if (t == BOULDER
							&& toggleRow == 0
							&& (e != -3 && e != 3 && e != -2 && e != 2)) {
						t = REGULAR;
					}
					if (n < 0.99f) {
						if (toggleRow == 1)
							pegs.add(new Peg((e * 75) + 270 + 37, spawnY * 75
									+ 110, t));
						else
							pegs.add(new Peg((e * 75) + 270, spawnY * 75 + 110,
									t));
					}
				}
				if (toggleRow == 1) {
					pegs.add(new Peg(0, spawnY * 75 + 110, SIDEPEG));
					pegs.add(new Peg(270 * 2, spawnY * 75 + 110, SIDEPEG));
				}
				toggleRow = 1 - toggleRow;
				spawnY++;
			}

		}

		public void draw() {
			pushMatrix();
			// Maps world coordinates so that viewY appears SCENEHEIGHT/4 below the 165-unit
			// header; world y viewY - SCENEHEIGHT/4 is the top of the playfield.
			translate(0, 165 - viewY + SCENEHEIGHT / 4);

			// Intro text shown at the top of the board
			if (viewY < 128) {
				textAlign(CENTER);
				text("Tap the screen to blast the Plinko away.", 270, -128);
				text("The purple bar shows the bounces left.", 270, -64);
				text("The green bar shows the blasts left.", 270, -32);
				textAlign(LEFT);
			}

			// Deal with pegs
			Peg rmP = null;
			// rmP keeps only the last marked peg, so at most one peg is dropped per frame. The
			// others stay marked, and collisions skip them.
			for (Peg p : pegs) {
				p.update(this);
				p.draw();
				if (p.remove)
					rmP = p;
			}
			// Pegs die off after a while
			if (rmP != null)
				pegs.remove(rmP);

			// Deal with the balls
			ArrayList<Ball> rmB = new ArrayList<Ball>();
			for (Ball b : balls) {
				// Balls only move while unpaused and after the mission roll
				if (!paused && mm.rollMission == 0)
					b.update(this);
				b.draw();
				if (b.remove)
					rmB.add(b);
			}
			balls.removeAll(rmB);

			// Spawned balls join after the loop, so they first move and draw on the next frame.
			balls.addAll(newBalls);

			// Main ball
			pushMatrix();
			translate(mainBall.x, mainBall.y);
			if (!paused) {
				// Horizontal speed spins the sprite and the spin decays by 5% a frame; it is
				// frozen while paused.
				rotsp += mainBall.xsp / 500f;
				rot += rotsp;
				rotsp *= 0.95f;
			}
			rotate(rot);
			// mainBall is also in balls and was drawn as a plain disc above; the sprite is drawn
			// over it.
			image(imgBall, 0, 0, mainBall.getRadius(0), mainBall.getRadius(0));
			popMatrix();

			// When the ball has bounced above the playfield, a small arrow at the top edge marks
			// its x.
			if (mainBall.y < viewY - SCENEHEIGHT / 4) {
				fill(0, 128);
				triangle(mainBall.x, (viewY - SCENEHEIGHT / 4) + 16,
						mainBall.x + 12, (viewY - SCENEHEIGHT / 4) + 12 + 16,
						mainBall.x - 12, (viewY - SCENEHEIGHT / 4) + 12 + 16);
			}

			// Messages
			if (mainBall.bounceLeft == 0) {
				// Out of bounces: the timer is reset every frame, so the message stays, and ended
				// stops taps and the camera.
				msgTimer = 1;
				msg = "It's over...";
				ended = true;
			}
			if (msgTimer > 0) {
				msgTimer--;
				textSize(16);
				strokeWeight(5);
				// Within 108 units of the right wall, the callout flips to the left so that the
				// text stays on screen.
				if (mainBall.x > 540 - 108) {
					stroke(0);
					fill(0);
					line(mainBall.x - (mainBall.getRadius(mainBall.ballType) / 2),
							mainBall.y + (mainBall.getRadius(mainBall.ballType) / 2),
							mainBall.x - mainBall.getRadius(mainBall.ballType),
							mainBall.y + mainBall.getRadius(mainBall.ballType));
					line(mainBall.x - mainBall.getRadius(mainBall.ballType),
							mainBall.y + mainBall.getRadius(mainBall.ballType),
							mainBall.x - 1.5f
									* mainBall.getRadius(mainBall.ballType),
							mainBall.y + mainBall.getRadius(mainBall.ballType));
					textAlign(RIGHT, CENTER);
					text(msg, -8 + mainBall.x - 1.5f
							* mainBall.getRadius(mainBall.ballType), mainBall.y
							+ mainBall.getRadius(mainBall.ballType));
					noStroke();
				} else {
					stroke(0);
					fill(0);
					line(mainBall.x + (mainBall.getRadius(mainBall.ballType) / 2),
							mainBall.y + (mainBall.getRadius(mainBall.ballType) / 2),
							mainBall.x + mainBall.getRadius(mainBall.ballType),
							mainBall.y + mainBall.getRadius(mainBall.ballType));
					line(mainBall.x + mainBall.getRadius(mainBall.ballType),
							mainBall.y + mainBall.getRadius(mainBall.ballType),
							mainBall.x + 1.5f
									* mainBall.getRadius(mainBall.ballType),
							mainBall.y + mainBall.getRadius(mainBall.ballType));
					textAlign(LEFT, CENTER);
					text(msg, 8 + mainBall.x + 1.5f
							* mainBall.getRadius(mainBall.ballType), mainBall.y
							+ mainBall.getRadius(mainBall.ballType));
					noStroke();
				}
			}

			// Collision waves
			if (tapTimer > 0) {
				tapTimer -= 1;
				stroke(0, (tapTimer / 20) * 255);
				noFill();
				// The ring fades as tapTimer runs from 20 to 0, and its diameter grows as 200 × (1
				// - t/20)²: at t = 10 it is 50 units wide.
				float rad = (1 - tapTimer / 20) * (1 - tapTimer / 20);
				ellipse(tapX, tapY, 200 * rad, 200 * rad);
				noStroke();
			}

			popMatrix();

			// UI Stuff now. Tags and then metres
			fill(230);
			// The header is drawn after popMatrix, so it stays fixed on screen.
			rect(0, 0, 540, 156);

			fill(200);
			rect(0, 156, 540, 16);
			fill(196, 93, 249);
			// The lighter bar shows the exact value. The darker one drops at once but rises only
			// 0.1 a frame, so +10 bounces fill it over 100 frames.
			if (mainBall.bounceLeft < animatedBounceLeft)
				animatedBounceLeft = mainBall.bounceLeft;
			if (mainBall.bounceLeft > animatedBounceLeft)
				animatedBounceLeft += 0.1f;
			rect(0, 156, 540 * parseFloat(mainBall.bounceLeft)
					/ parseFloat(mainBall.bounceMax), 8);
			fill(156, 53, 209);
			rect(0, 156, 540 * animatedBounceLeft
					/ parseFloat(mainBall.bounceMax), 8);
			fill(119, 193, 55);
			if (forceLeft < animatedForceLeft)
				animatedForceLeft = forceLeft;
			// Blasts refill at 0.02 a frame, so one extra blast takes 50 frames to show in the
			// darker bar.
			if (forceLeft > animatedForceLeft)
				animatedForceLeft += 0.02f;
			rect(0, 164, 540 * parseFloat(forceLeft) / parseFloat(forceMax), 8);
			fill(79, 153, 15);
			rect(0, 164, 540 * animatedForceLeft / parseFloat(forceMax), 8);

			fill(245, 214, 61);
			ellipse(78, 78, 78 * 1.6f, 78 * 1.6f);
			fill(255);
			textAlign(CENTER, CENTER);
			textSize(32);
			text(score, 78, 78);
			textSize(22);
			// One meter is one peg row, 75 units of descent.
			text(((int) (viewY / 75)) + " m", 78, 109);

			// MISSION MAN!
			mm.updateMission();
			textSize(18);
			fill(80);
			// getMission runs every frame and is what sets GOAL and REWARD for the current
			// mission; updateMission compares data against them.
			text(mm.getMission(mm.MISSION), 270 + 78, 52);
			textSize(32);
			fill(80);
			if (mm.completed)
				fill(86, 205, 250);
			for (int i = 0; i < mm.REWARD; i++) {
				beginShape();
				float bx = 270 + 78;
				// The gems are spaced 30 apart starting at -REWARD/2 × 30, so a reward of 3 puts
				// them at -45, -15 and 15 from x 348.
				bx += (-mm.REWARD / 2f + i) * 30f;
				float by = 104;
				vertex(bx - 10, by - 10);
				vertex(bx + 10, by - 10);
				vertex(bx + 15, by);
				vertex(bx, by + 15);
				vertex(bx - 15, by);
				endShape(CLOSE);
			}

			if (gameover) {
				fill(0, 120);
				rect(0, 156, 540, SCENEHEIGHT);
				fill(230);
				rect(0, 156 + SCENEHEIGHT / 2 - 64, 540, 128);
				fill(80);
				text("Good job!", 270, 156 + SCENEHEIGHT / 2);
				// Clears the ad state once the ad has closed or failed, which unlocks Retry.
				if (showingAd && hasShown) {
					showingAd = false;
					hasShown = false;
				}
				// Retry waits for any pending ad. Menu always works but asks for a forced ad only
				// when none is pending.
				if (bRetry.loop(0, 156 + SCENEHEIGHT / 2 - 64, 128, 128) && !showingAd) {
					main = new ScreenGame();
				}
				if (bMenu.loop(540 - 128, 156 + SCENEHEIGHT / 2 - 64, 128, 128)) {
					main = new ScreenMenu();
					if (!showingAd)
						forceAd();
				}
			}

			if (paused) {
				fill(0, 180);
				// Covers the header, the playfield and the 9 units of bars below 156.
				rect(0, 0, 540, SCENEHEIGHT + 156 + 9);
				fill(255);
				rect(206, (SCENEHEIGHT + 156 + 9) / 2 - 64, 32, 128);
				rect(302, (SCENEHEIGHT + 156 + 9) / 2 - 64, 32, 128);
			}
		}

		public void mousePress(int x, int y) {
			// Create areas of effect in which balls are hit
			if (tapTimer == 0 && forceLeft > 0 && !ended && y > 165
					&& !paused && mm.rollMission == 0) {
				forceLeft--;
				tapX = x;
				// Inverts the world translation in draw to turn a screen y into a world y.
				tapY = y - 165 + viewY - SCENEHEIGHT / 4;
				tapTimer = 20;
				// Each ball within 200 units has its velocity replaced, pointing away from the
				// tap, with speed 25 × (1 - d/200)²: 25 at the centre, 6.25 at 100, 0 at 200.
				for (Ball b : balls) {
					float ang = atan2(b.y - tapY, b.x - tapX);
					float dist = dist(tapX, tapY, b.x, b.y);
					if (dist < 200) {
						float fact = (1 - dist / 200) * (1 - dist / 200);
						b.xsp = 25 * fact * cos(ang);
						b.ysp = 25 * fact * sin(ang);
					}
				}
			}
			// A tap while paused only resumes, since the blast test already failed. A tap in the
			// top 133 units pauses a live round.
			if (paused)
				paused = false;
			else if (y < 133 && !ended) {
				paused = true;
			}
		}

		// Make the ball say something.
		public void doMsg(int t) {
			// Regular, side and force pegs set no message. Type 2 is the cracked hard peg.
			if (t == 2)
				msgTick2();
			if (t == HARD)
				msgTick3();
			if (t == BIGCOIN)
				msgBigCoin();
			if (t == SMALLCOIN)
				msgCoin();
			if (t == BOULDER)
				msgBoulder();
			if (t == HEALTH)
				msgHeal();
			if (t == RAIN)
				msgRain();
			if (t == STATIC)
				msgStatic();
		}

		public void msgBoulder() {
			// Timers count frames, so 30 is half a second at the 60 fps set in setup, and 45 is
			// three quarters.
			msgTimer = 30;
			msg = "Uh oh...";
		}

		public void msgRain() {
			msgTimer = 45;
			msg = "Let it rain!";
		}

		public void msgHeal() {
			msgTimer = 45;
			msg = "Woohoo!";
		}

		public void msgCoin() {
			msgTimer = 45;
			msg = "Pling";
		}

		public void msgBigCoin() {
			msgTimer = 45;
			msg = "Ooh, bling!";
		}

		public void msgTick3() {
			msgTimer = 45;
			msg = "Tap";
		}

		public void msgTick2() {
			msgTimer = 45;
			msg = "Tic";
		}

		public void msgStatic() {
			msgTimer = 45;
			msg = "Huh";
		}
	}

	// Ball types: 0 player ball, 1 coin, 3 boulder
	class Ball {
		float x, y, xsp, ysp;
		/**
		 * bounceLeft drops only on fast peg hits. Non-player balls are removed when it reaches 0,
		 * while the player ball instead ends the round.
		 */
		int ballType, trailType, bounceLeft = 0, bounceMax = 0;
		boolean remove;

		Ball(int x, int y, int t) {
			this.x = x;
			this.y = y;
			this.ballType = t;
			this.trailType = t;
			bounceMax = getBounces(t);
			bounceLeft = bounceMax;
		}

		public void update(ScreenGame game) {
			// A coin's 99999 bounces keep it alive until it falls out of view.
			if (bounceLeft == 0 && ballType > 0)
				remove = true;
			// Anything below the view is removed. A coin leaving this way counts as collected:
			// sound, mission progress, score and the lifetime counter.
			if (y > SCENEHEIGHT + game.viewY) {
				remove = true;
				if (ballType == 1) {
					sm.play(sm.cCOIN);
					game.mm.collectMoney();
					game.score += 1;
					STS_COLLECT++;
				}
			}

			ysp += getGravity(ballType);
			x += xsp;
			y += ysp;
			if (x - getRadius(ballType) / 2 < 0) {
				// Reflects off the side walls with damping, so xsp -4 with bounce 0.6 becomes 2.4.
				// Each contact counts toward the wall-bounce mission.
				xsp = abs(xsp) * getBounce(ballType);
				x = getRadius(ballType) / 2;
				game.mm.wallTouch();
			}
			if (x + getRadius(ballType) / 2 > 540) {
				xsp = -abs(xsp) * getBounce(ballType);
				x = 540 - getRadius(ballType) / 2;
				game.mm.wallTouch();
			}

			for (Peg p : game.pegs) {
				float totRad = p.getRadius(p.type) / 2
						+ getRadius(ballType) / 2;
				if (dist(p.x, p.y, x, y) < totRad && !p.remove) {
					// angIn points back along the travel direction, and 2·angNr - angIn mirrors it
					// about the contact normal; up to 3 degrees of random jitter is added.
					float angIn = atan2(ysp, xsp) - radians(180);
					float angNr = atan2(y - p.y, x - p.x), angNw = angNr
							- angIn + angNr + radians(random(3));
					// Pushing the ball 0.1 past contact keeps it from registering the same peg
					// again next frame.
					x = p.x + cos(angNr) * (totRad + 0.1f);
					y = p.y + sin(angNr) * (totRad + 0.1f);
					float spd = dist(xsp, ysp, 0, 0);
					xsp = spd * getBounce(ballType) * cos(angNw);
					// Speed is kept times the bounce factor, and the vertical part is damped a
					// further 20%.
					ysp = spd * getBounce(ballType) * 0.8f * sin(angNw);
					// Only impacts faster than 2 cost a bounce, so a ball resting on a peg is not
					// drained.
					if (spd > 2)
						bounceLeft--;
					p.touched(this, game);
					// Mission statistics count each peg once, and only for the player ball.
					if (!p.hasHit && ballType == 0) {
						p.hasHit = true;
						game.mm.pegTouch(p.type);
					}
				}
			}
		}

		public void draw() {
			fill(getColor(ballType));
			ellipse(x, y, getRadius(ballType), getRadius(ballType));
		}

		public int getColor(int t) {
			switch (t) {
			case 0:
				return color(255);
			case 1:
				return color(245, 214, 61);
			case 2:
				return color(130, 130, 130);
			case 3:
				return color(240, 139, 49);
			}
			return color(255, 255, 255);
		}

		/**
		 * These values are diameters: ellipse draws with them and collisions use half. Type 0
		 * takes its size from the selected ball.
		 */
		public float getRadius(int t) {
			switch (t) {
			case 0:
				return BALLRAD[BALLSELECT];
			case 1:
				return 10;
			case 2:
				return 15;
			case 3:
				return 90;
			}
			return 50;
		}

		public float getBounce(int t) {
			switch (t) {
			case 0:
				return BALLBOUNCE[BALLSELECT];
			case 1:
				return 0.5f;
			case 2:
				return 0.4f;
			case 3:
				return 0.6f;
			}
			return 0.8f;
		}

		public float getGravity(int t) {
			switch (t) {
			case 0:
				return BALLGRAV[BALLSELECT];
			case 1:
				return 0.2f;
			case 2:
				return 0.25f;
			case 3:
				return 0.6f;
			}
			return 0.8f;
		}

		/**
		 * The bounce budget per ball type; the default is 0 for any unlisted type.
		 */
		public int getBounces(int t) {
			switch (t) {
			case 0:
				return 50;
			case 1:
				return 99999;
			case 2:
				return 22;
			case 3:
				return 30;
			}
			return 0;
		}
	}

	// Peg types: 0 side, 1 regular, 2 cracked hard, 3 hard, 4 big coin,
	// 5 small coin, 6 boulder, 7 health, 8 rain, 9 static, 10 force
	class Peg {
		int type;
		float x, y;
		boolean remove;
		boolean hasHit = false;

		Peg(int x, int y, int type) {
			this.type = type;
			this.x = x;
			this.y = y;
		}

		public void update(ScreenGame game) {
			// Marks pegs more than half a scene above the camera, e.g. more than 402 units up when
			// SCENEHEIGHT is 804.
			if (y < game.viewY - SCENEHEIGHT / 2)
				remove = true;
		}

		// Reacts to hits from the player ball, boulders and type 2 balls
		public void touched(Ball b, ScreenGame game) {
			if (b.ballType == 0 || b.ballType == 3 || b.ballType == 2) {
				if (b.ballType == 0) {
					game.doMsg(type);
					sm.play(sm.cLOW);
				}

				// Static pegs break only under boulders.
				if (type == game.STATIC && b.ballType == 3) {
					remove = true;
					if (b.ballType == 0)
						sm.play(sm.cMID);
				}
				if (type == game.REGULAR) {
					remove = true;
					if (b.ballType == 0)
						sm.play(sm.cLOW);
				}
				// The checks run on the updated type, so with this one before the HARD check a
				// hard peg loses one stage per hit: 3 to 2, then 2 to 1, then removed. Swapping
				// them would take 3 straight to 1 in a single hit.
				if (type == 2) {
					type = game.REGULAR;
					if (b.ballType == 0)
						sm.play(sm.cMID);
				}
				if (type == game.HARD) {
					type = 2;
					if (b.ballType == 0)
						sm.play(sm.cHIGH);
				}

				if (type == game.BIGCOIN) {
					// Three coins at 0, 120 and 240 degrees, 10 units from the peg.
					for (int i = 0; i < 360; i += 120)
						game.newBalls.add(new Ball(parseInt(x + 10
								* cos(radians(i))), parseInt(y + 10
								* sin(radians(i))), 1));
					remove = true;
					if (b.ballType == 0)
						sm.play(sm.cHIGH);
				}
				if (type == game.SMALLCOIN) {
					game.newBalls
							.add(new Ball((int) x, (int) y, 1));
					remove = true;
					if (b.ballType == 0)
						sm.play(sm.cHIGH);
				}

				if (type == game.BOULDER) {
					// The boulder drops from a random x, half a scene above the camera.
					game.newBalls.add(new Ball(parseInt(random(540)),
							parseInt(game.viewY - SCENEHEIGHT / 2), 3));
					remove = true;
					if (b.ballType == 0)
						sm.play(sm.cHIGH);
				}
				if (type == game.HEALTH && !game.ended) {
					// The bonus can exceed bounceMax, and update clamps it on the next frame.
					game.mainBall.bounceLeft += 10;
					remove = true;
					if (b.ballType == 0)
						sm.play(sm.cHIGH);
				}

				if (type == game.RAIN) {
					if (b.ballType == 0) {
						sm.play(sm.cHIGH);
					}
					for (int i = 0; i <= 5; i++)
						game.newBalls.add(new Ball(parseInt(i / 5f * 540),
								parseInt(game.viewY - SCENEHEIGHT / 2),
								1));
					remove = true;
				}

				if (type == game.STATIC && b.ballType == 0) {
					sm.play(sm.cLOW);
				}

				if (type == game.FORCE) {
					if (b.ballType == 0) {
						sm.play(sm.cHIGH);
					}
					// The blast is capped at forceMax during the next update.
					game.forceLeft++;
					remove = true;
				}
			}
		}

		public void draw() {
			fill(getColor(type));
			ellipse(x, y, getRadius(type), getRadius(type));
		}

		public int getColor(int t) {
			switch (t) {
			case 0:
				return color(210, 210, 210);
			case 1:
				return color(220);
			case 2:
				return color(160);
			case 3:
				return color(80);
			case 4:
				return color(245, 214, 61);
			case 5:
				return color(245, 214, 61);
			case 6:
				return color(240, 139, 49);
			case 7:
				return color(192, 123, 220);
			case 8:
				return color(119, 196, 214);
			case 9:
				return color(150);
			case 10:
				return color(119, 193, 55);
			}
			return color(255, 255, 255);
		}

		public float getRadius(int t) {
			switch (t) {
			case 0:
				return 10;
			case 1:
				return 20;
			case 2:
				return 40;
			case 3:
				return 60;
			case 4:
				return 20;
			case 5:
				return 10;
			case 6:
				return 30;
			case 7:
				return 20;
			case 8:
				return 10;
			case 9:
				return 20;
			case 10:
				return 15;
			}
			return 50;
		}
	}

	class MissionMan {
		/**
		 * rollMission counts down 120 frames. While it is above zero the mission reshuffles, balls
		 * stay frozen and taps do nothing.
		 */
		int MISSION = 0, GOAL = 0, rollMission = 120;
		boolean completed = false;
		int REWARD = 1;

		/**
		 * forceNoFinish blocks missions 6 and 7 after a coin peg is hit. data is the progress
		 * compared with GOAL, and lastmeter is the depth at the last peg touch for mission 8.
		 */
		boolean forceNoFinish = false;
		int lastmeter = 0, data = 0;
		ScreenGame gm;

		MissionMan(ScreenGame g) {
			gm = g;
		}

		public void roll() {
			// random(10) truncated gives 0 to 9, one value for each case in getMission.
			MISSION = parseInt(random(10));
			sm.play(sm.cHIGH);
		}

		void resetMeter() {
			lastmeter = (int) (gm.viewY / 75);
		}

		int currentMeter() {
			return (int) (gm.viewY / 75);
		}

		public void updateMission() {
			if (rollMission > 0) {
				rollMission--;
				// Rolls every fifth frame from 115 down to 65 (11 rolls), then at 45, 30, 20 and
				// 10, so the shuffle slows; the roll at 10 is final.
				if (rollMission > 60) {
					if (rollMission % 5 == 0)
						roll();
				}
				if (rollMission == 45)
					roll();
				if (rollMission == 30)
					roll();
				if (rollMission == 20)
					roll();
				if (rollMission == 10)
					roll();
			}
			if (MISSION == 6 || MISSION == 7) {
				// Missions 6 and 7 measure total depth, while 8 measures depth since the last peg
				// touch.
				data = currentMeter();
			}
			if (MISSION == 8) {
				data = currentMeter() - lastmeter;
			}

			// Succeeds at most once per round, and only after getMission has set a GOAL.
			if (!completed && GOAL > 0 && forceNoFinish == false
					&& data >= GOAL) {
				succeed();
			}
		}

		public void succeed() {
			// Gems are credited at once but saved only by the next saveAll.
			GEMS += REWARD;
			STS_MISSIONS++;
			STS_GEMCOLLECT += REWARD;
			sm.play(sm.cGEM);
			completed = true;
		}

		// Sets REWARD and GOAL of the mission and returns its description
		public String getMission(int m) {
			String s = "";
			switch (m) {
			case 0:
				REWARD = 3;
				GOAL = 5;
				s = "Bounce the wall " + GOAL + " times in a row";
				break;

			case 1:
				REWARD = 2;
				GOAL = 75;
				s = "Collect " + GOAL + " coins in a game";
				break;
			case 2:
				REWARD = 1;
				GOAL = 10;
				s = "Hit " + GOAL + " unbreakables in a game";
				break;
			case 3:
				REWARD = 2;
				GOAL = 150;
				s = "Collect " + GOAL + " coins in a game";
				break;
			case 4:
				REWARD = 1;
				GOAL = 5;
				s = "Let it rain " + GOAL + " times";
				break;
			case 5:
				REWARD = 2;
				GOAL = 10;
				s = "Let it rain " + GOAL + " times";
				break;
			case 6:
				REWARD = 2;
				GOAL = 150;
				s = "Reach " + GOAL + "m without collecting coins";
				break;
			case 7:
				REWARD = 3;
				GOAL = 250;
				s = "Reach " + GOAL + "m without collecting coins";
				break;
			case 8:
				REWARD = 3;
				GOAL = 50;
				s = "Fall " + GOAL + "m without collecting coins";
				break;
			case 9:
				REWARD = 2;
				GOAL = 150;
				s = "Break " + GOAL + " pegs";
				break;
			default:
				s = "";
				break;
			}
			return s;
		}

		public void pegTouch(int type) {
			STS_PEGS++;
			// Mission 9 counts only pegs that can break on one hit, not static, hard or cracked
			// ones.
			if (MISSION == 9)
				if (type != gm.STATIC && type != gm.HARD && type != 2)
					data++;
			// Any peg touch breaks the wall-bounce streak for mission 0.
			if (MISSION == 0)
				data = 0;
			if (MISSION == 2)
				if (type == gm.STATIC)
					data++;
			if (MISSION == 4)
				if (type == gm.RAIN)
					data++;
			if (MISSION == 5)
				if (type == gm.RAIN)
					data++;
			// Touching a peg restarts mission 8's fall measurement.
			if (MISSION == 8)
				resetMeter();
			if (MISSION == 6 || MISSION == 7)
				if (type == gm.BIGCOIN || type == gm.SMALLCOIN)
					forceNoFinish = true;
		}

		public void wallTouch() {
			if (MISSION == 0)
				data++;
		}

		public void collectMoney() {
			// Called for each coin that falls out of the bottom.
			if (MISSION == 1)
				data++;
			if (MISSION == 3)
				data++;
		}
	}

	class Button {
		String title;
		boolean active = true;

		Button(String t) {
			title = t;
		}

		// Draws the button and returns true when it was tapped
		public boolean loop(float x, float y, float w, float h) {
			// Inclusive hit box in virtual units, tested against the current touch.
			boolean touch = rMouseX() >= x && rMouseY() >= y && rMouseX() <= x + w
					&& rMouseY() <= y + h;
			fill(240);
			if (touch && mousePressed)
				fill(210);
			rect(x, y, w, h);

			if (active)
				fill(80);
			else
				fill(210, 50, 50);
			textAlign(CENTER, CENTER);
			textSize(24);
			text(title, x + w / 2, y + h / 2);
			
			// Plays select or refusal on release, depending on active; neither plays while
			// dragging.
			if (touch && rMouseReleased() && active && !dragged) {
				sm.play(sm.cSELECT);
			} else if (touch && rMouseReleased() && !active && !dragged) {
				sm.play(sm.cNOBUY);
			}

			// True only on the release frame, so loop must be called every frame for taps to
			// register.
			return (touch && rMouseReleased() && active && !dragged);
		}
	}

	class BallUnlock {
		int id, price;
		boolean unlocked;
		String title;
		PImage ballImg;

		Ball ball = new Ball(0, 0, 0);
		Button buy;
		Button use;

		BallUnlock(int id, int p, boolean u, String t) {
			buy = new Button(p + "");
			use = new Button("Select");
			unlocked = u;
			this.id = id;
			price = p;
			title = t;
			ballImg = loadImage(id + ".png");
		}

		// This is a display block and handles whichever the player has unlocked
		// or not.
		public void draw(float cntx, float cnty, boolean dragged) {
			fill(240);

			rect(cntx - 128, cnty - 128, 256, 256);
			fill(230);
			rect(cntx - 128, cnty - 128 + 40, 256, 80);
			fill(245, 214, 61);
			noStroke();
			fill(80);
			text(title, cntx, cnty - 128 + 20);
			// The preview is drawn 20 units larger than the ball's diameter.
			image(ballImg, cntx, cnty - 128 + 20 + 60, BALLRAD[id] + 20,
					BALLRAD[id] + 20);

			fill(65, 117, 2);
			rect(cntx - 128, cnty + 64 - 24, 256, 24);
			fill(115, 167, 52);
			// The size bar fills at diameter 50, so 25 fills half of it.
			rect(cntx - 128, cnty + 64 - 24, (BALLRAD[id] * 256) / 50f, 24);

			fill(-7, 69, 126);
			rect(cntx - 128, cnty + 64 - 48, 256, 24);
			fill(43, 119, 176);
			// The bounce bar is the bounce factor times 256, full at 1.0.
			rect(cntx - 128, cnty + 64 - 48, 256 * BALLBOUNCE[id], 24);

			fill(106, 117, 108);
			rect(cntx - 128, cnty + 64 - 72, 256, 24);
			fill(156, 167, 158);
			// The weight bar doubles gravity, so 0.5 fills it.
			rect(cntx - 128, cnty + 64 - 72, 256 * (BALLGRAV[id] * 2), 24);

			fill(255);
			textSize(18);
			text("Weight", cntx, cnty + 64 - 72 + 12);
			text("Bounce", cntx, cnty + 64 - 48 + 12);
			text("Size", cntx, cnty + 64 - 24 + 12);

			if (!unlocked) {
				if (BALLGEMPURCH[id]) {
					// Checked every frame so the price button turns red while it can't be
					// afforded.
					if (price > GEMS)
						buy.active = false;
					else
						buy.active = true;
					if (buy.loop(cntx - 128, cnty + 128 - 64, 256, 64)
							&& price <= GEMS && !dragged) {
						// Updates both the card's flag and the shared BALLUNLOCK array that
						// saveAll writes, then deducts the price, counts it and saves.
						unlocked = true;
						sm.play(sm.cBUY);
						BALLUNLOCK[id] = true;
						GEMS -= price;
						STS_GEMSPENT += price;
						saveAll();
					}
				} else {
					if (price > MONEY)
						buy.active = false;
					else
						buy.active = true;
					if (buy.loop(cntx - 128, cnty + 128 - 64, 256, 64)
							&& price <= MONEY && !dragged) {
						unlocked = true;
						sm.play(sm.cBUY);
						BALLUNLOCK[id] = true;
						MONEY -= price;
						STS_SPENT += price;
						saveAll();
					}
				}

				if (BALLGEMPURCH[id]) {
					fill(86, 205, 250);
					beginShape();
					float bx = cntx - textWidth(price + "") / 2 - 30;
					float by = cnty + 128 - 64 - 32;
					vertex(bx - 10, by - 10);
					vertex(bx + 10, by - 10);
					vertex(bx + 15, by);
					vertex(bx, by + 15);
					vertex(bx - 15, by);
					endShape(CLOSE);
				} else {
					fill(245, 214, 61);
					ellipse(cntx - textWidth(price + "") / 2 - 30, cnty + 128
							- 64 - 32, 30, 30);
				}

			} else {
				if (use.loop(cntx - 128, cnty + 128 - 64, 256, 64) && !dragged) {
					// Selecting a ball is saved at once; play reads BALLSELECT when a ScreenGame
					// is built.
					BALLSELECT = id;
					saveAll();
				}
			}

			if (BALLSELECT == id) {
				stroke(245, 214, 61);
				noFill();
				rect(cntx - 128, cnty - 128, 256, 256);
				noStroke();
			}
		}
	}

	public void loadStats() {
		// Use what is in the save, else COMPLETE DEFAULT
		String[] localsave = loadStrings(statsfile);
		// With no file, the counters keep their zero defaults. A present file must have eight
		// lines in saveStats order.
		if (localsave != null) {
			STS_COLLECT = parseInt(localsave[0]);
			STS_SPENT = parseInt(localsave[1]);
			STS_PEGS = parseInt(localsave[2]);
			STS_DISTANCE = parseInt(localsave[3]);
			STS_GEMCOLLECT = parseInt(localsave[4]);
			STS_GEMSPENT = parseInt(localsave[5]);
			STS_ROUNDS = parseInt(localsave[6]);
			STS_MISSIONS = parseInt(localsave[7]);
		}
	}

	public void saveStats() {
		PrintWriter pw = createWriter(statsfile);
		if (pw != null) {
			pw.write(STS_COLLECT + "");
			pw.write("\r\n" + STS_SPENT);
			pw.write("\r\n" + STS_PEGS);
			pw.write("\r\n" + STS_DISTANCE);
			pw.write("\r\n" + STS_GEMCOLLECT);
			pw.write("\r\n" + STS_GEMSPENT);
			pw.write("\r\n" + STS_ROUNDS);
			pw.write("\r\n" + STS_MISSIONS);
			pw.close();
		}
	}

	public void loadAll() {
		// Use what is in the save, else COMPLETE DEFAULT
		String[] localsave = loadStrings(savefile);
		// Lines hold money, gems and the selected ball, then one unlock flag per ball in balls.dat
		// order.
		if (localsave != null) {
			MONEY = parseInt(localsave[0]);
			GEMS = parseInt(localsave[1]);
			BALLSELECT = parseInt(localsave[2]);
			int unlocks = localsave.length - 3;
			for (int i = 0; i < unlocks; i++) {
				BALLUNLOCK[i] = parseBoolean(localsave[i + 3]);
			}
		}
	}

	public void saveAll() {
		// Stats are written first, so every save also refreshes the stats file.
		saveStats();
		// Write money, gems, selected ball and unlocks
		PrintWriter pw = createWriter(savefile);
		if (pw != null) {
			pw.write(MONEY + "");
			pw.write("\r\n" + GEMS);
			pw.write("\r\n" + BALLSELECT);
			// One flag per ball; loadAll reads them back by the same index.
			for (int i = 0; i < BALLNAME.length; i++)
				pw.write("\r\n" + BALLUNLOCK[i]);

			pw.close();
		}
	}

	SoundMan sm = new SoundMan();

	String getStats() {
		String tmp = "";
		tmp += STS_COLLECT + " coins collected" + "   -   ";
		tmp += STS_SPENT + " coins spent" + "   -   ";
		tmp += STS_GEMCOLLECT + " gems won in " + STS_MISSIONS + " missions"
				+ "   -   ";
		// Failed missions are derived as rounds minus successes, so 12 rounds with 5 missions
		// completed shows 7.
		tmp += (STS_ROUNDS - STS_MISSIONS) + " missions failed" + "   -   ";
		tmp += STS_GEMSPENT + " gems spent" + "   -   ";
		tmp += STS_PEGS + " pegs hit" + "   -   ";
		tmp += STS_DISTANCE + " meters fallen";
		return tmp;
	}
}
