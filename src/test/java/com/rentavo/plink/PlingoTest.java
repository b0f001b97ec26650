/*
 * Plays Plingo through launch, touches and frames as a player would, and checks the fields and
 * save files that each action leaves. Every test launches its own app. The @After method resets
 * the static switches of StoreStandIn and InterstitialAd, which outlive a test. The helpers cast
 * p.main to the screen expected, and play waits 120 frames so the mission roll is over before the
 * test acts. Touch points are pixels of the 540 by 960 mdpi window that the Config qualifiers set.
 */
package com.rentavo.plink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.vending.billing.StoreStandIn;
import com.google.android.gms.ads.InterstitialAd;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** One test a job of ../shared/JOBS.md, each through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlingoTest {
	// Screen points: the card's buy or select button, Play, the round-over buttons
	static final int CARD = 580, PLAY = 900, RETRY = 64, MENU = 476,
			OVER = 558;

	@After
	public void unpaidAndOnline() {
		StoreStandIn.setPaid(false);
		InterstitialAd.setOffline(false);
	}

	static Plingo.ScreenMenu menu(Plingo p) {
		// Throws ClassCastException, failing the test, when a game screen is showing instead.
		return (Plingo.ScreenMenu) p.main;
	}

	// Play, then the mission roll
	static Plingo.ScreenGame play(Plingo p) {
		Host.tap(p, 270, PLAY);
		Host.frames(120);
		return (Plingo.ScreenGame) p.main;
	}

	static Plingo.ScreenGame roundOver(Plingo p) {
		Host.tap(p, 270, PLAY);
		Plingo.ScreenGame g = (Plingo.ScreenGame) p.main;
		g.mainBall.bounceLeft = 0; // the last bounce spent while the mission rolls
		// Steps one frame at a time, at most 6000, so the loop stops on the frame where gameover
		// turns true; the assertion fails if it never does.
		for (int i = 0; i < 6000 && !g.gameover; i++)
			Host.frames(1);
		assertTrue(g.gameover);
		return g;
	}

	@Test
	public void startOpensTheMenuWithTheCatalogue() {
		Plingo p = Host.launch();
		assertTrue(p.main instanceof Plingo.ScreenMenu);
		assertEquals(5, menu(p).ballChoose.size());
		assertEquals("Plinko", p.BALLNAME[0]);
		assertEquals(40, p.BALLRAD[0]);
		assertTrue(p.BALLGEMPURCH[3]);
		assertTrue(p.BALLUNLOCK[0]);
		assertFalse(p.FORCENOAUDIO);
		assertNotNull(p.mService);
		assertNotNull(p.font);
		assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void dragScrollsTheCardsAndPressesNoButton() {
		Plingo p = Host.launch();
		// A press right of centre on Play's row, then moves 50 px leftward down to x 100 with a
		// frame each, then a release. Scrolling must take the gesture, not the Play button under
		// the finger.
		Host.touch(p, MotionEvent.ACTION_DOWN, 500, PLAY);
		for (int x = 450; x >= 100; x -= 50) {
			Host.touch(p, MotionEvent.ACTION_MOVE, x, PLAY);
			Host.frames(1);
		}
		Host.touch(p, MotionEvent.ACTION_UP, 100, PLAY);
		Host.frames(2);
		assertTrue(p.dragged);
		assertTrue(menu(p).scroll > 0);
		assertTrue(p.main instanceof Plingo.ScreenMenu);
	}

	@Test
	public void coinsUnlockABallOnlyWhenThereAreEnough() {
		Plingo p = Host.launch();
		menu(p).scroll = 272; // Pebble, 100 coins
		p.MONEY = 60;
		// With 60 coins the buy button stays inactive and nothing is taken. With 160 the same tap
		// buys: 160 - 100 leaves 60, which is the first savefile line.
		Host.tap(p, 270, CARD);
		assertFalse(menu(p).ballChoose.get(1).buy.active);
		assertFalse(p.BALLUNLOCK[1]);
		assertEquals(60, p.MONEY);
		p.MONEY = 160;
		Host.tap(p, 270, CARD);
		assertTrue(p.BALLUNLOCK[1]);
		assertEquals(60, p.MONEY);
		assertEquals(100, p.STS_SPENT);
		assertEquals("60", p.loadStrings(p.savefile)[0]);
	}

	@Test
	public void gemsUnlockAGemBall() {
		Plingo p = Host.launch();
		menu(p).scroll = 3 * 272; // Comet, 10 gems
		p.GEMS = 12;
		Host.tap(p, 270, CARD);
		assertTrue(p.BALLUNLOCK[3]);
		assertEquals(2, p.GEMS);
		assertEquals(10, p.STS_GEMSPENT);
		assertEquals(0, p.STS_SPENT);
	}

	@Test
	public void aSelectedBallPlaysTheNextRound() {
		Plingo p = Host.launch();
		menu(p).scroll = 272;
		p.MONEY = 100;
		Host.tap(p, 270, CARD); // unlock
		Host.tap(p, 270, CARD); // select
		assertEquals(1, p.BALLSELECT);
		assertEquals("1", p.loadStrings(p.savefile)[2]);
		Plingo.ScreenGame g = play(p);
		// The round uses ball 1's radius, gravity, bounce and image, not ball 0's.
		assertEquals(30, g.mainBall.getRadius(0), 0);
		assertEquals(0.4f, g.mainBall.getGravity(0), 0);
		assertEquals(0.6f, g.mainBall.getBounce(0), 0);
		assertTrue(g.imgBall.bitmap.sameAs(p.loadImage("1.png").bitmap));
	}

	@Test
	public void buyingCoinsOrGemsPaysOnlyAPaidPurchase() throws Exception {
		Plingo p = Host.launch();
		// The Money tap while unpaid opens the store but is answered cancelled, so money stays 0.
		// Once paid, the Gems tap adds 25 and saves it.
		Host.tap(p, 135, 64); // Money
		assertNotNull(Host.answerStore(p));
		assertEquals(0, p.MONEY);
		StoreStandIn.setPaid(true);
		Host.tap(p, 405, 64); // Gems
		Intent answer = Host.answerStore(p);
		assertEquals(25, p.GEMS);
		assertEquals("25", p.loadStrings(p.savefile)[1]);
		String token = new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA"))
				.getString("purchaseToken");
		// The app has already consumed the token, so StoreStandIn answers this second consume with
		// 8.
		assertEquals(8, p.mService.consumePurchase(3, p.getPackageName(), token));
		// Another request's result pays nothing
		p.onActivityResult(1, Activity.RESULT_OK, answer);
		assertEquals(25, p.GEMS);
	}

	@Test
	public void aRoundRollsAMissionThenTheBallFallsThroughThePegs() {
		Plingo p = Host.launch();
		Host.tap(p, 270, PLAY);
		Plingo.ScreenGame g = (Plingo.ScreenGame) p.main;
		// Just after Play the mission roll is running. The ball stays at y 0 for 100 frames, and
		// the roll ends within 20 more.
		assertTrue(g.mm.rollMission > 0);
		Host.frames(100);
		assertEquals(0, g.mainBall.y, 0);
		Host.frames(20);
		assertEquals(0, g.mm.rollMission);
		assertFalse(g.mm.getMission(g.mm.MISSION).isEmpty());
		// Three coins fall out in one frame: each counts once
		for (int x = 100; x <= 300; x += 100)
			g.balls.add(p.new Ball(x, (int) (g.viewY + p.SCENEHEIGHT) + 10, 1));
		// The three coins sit 10 below viewY + SCENEHEIGHT, and five frames must add exactly 3 to
		// the score.
		Host.frames(5);
		assertEquals(3, g.score);
		Host.frames(300);
		assertTrue(g.mainBall.y > 300);
		assertTrue(p.STS_PEGS > 0);
		assertTrue(g.mainBall.bounceLeft < g.mainBall.bounceMax);
	}

	@Test
	public void aBlastSpendsOneAndPushesANearBall() {
		Plingo p = Host.launch();
		Plingo.ScreenGame g = play(p);
		Plingo.Ball b = g.mainBall;
		// 50 units left of the ball, on the screen
		Host.touch(p, MotionEvent.ACTION_DOWN, b.x - 50, b.y + 165 - g.viewY
				+ p.SCENEHEIGHT / 4);
		// One of ten blasts is spent, and the push sends the ball rightwards at more than 5.
		assertEquals(9, g.forceLeft);
		assertTrue(b.xsp > 5);
	}

	@Test
	public void aTapOnTheTopBarPausesAndTheNextResumes() {
		Plingo p = Host.launch();
		Plingo.ScreenGame g = play(p);
		// y 60 is the top bar. Pausing must freeze the ball for 30 frames, and neither bar tap
		// spends a blast, so forceLeft is still 10.
		Host.tap(p, 270, 60);
		assertTrue(g.paused);
		float y = g.mainBall.y;
		Host.frames(30);
		assertEquals(y, g.mainBall.y, 0);
		Host.tap(p, 270, 60);
		assertFalse(g.paused);
		Host.frames(30);
		assertNotEquals(y, g.mainBall.y);
		assertEquals(10, g.forceLeft);
	}

	@Test
	public void aReachedMissionPaysItsGemsOnce() {
		Plingo p = Host.launch();
		Plingo.ScreenGame g = play(p);
		g.mm.MISSION = 6; // Reach 150m without collecting coins, 2 gems
		Host.tap(p, 270, 60); // paused: the ball meets no coin peg down there
		// 150 metres at 75 units each, plus 10, puts the ball just past the mark.
		g.mainBall.y = 150 * 75 + 10;
		Host.frames(2);
		assertTrue(g.mm.completed);
		assertEquals(2, p.GEMS);
		assertEquals(1, p.STS_MISSIONS);
		Host.frames(10);
		assertEquals(2, p.GEMS);
	}

	@Test
	public void roundOverBanksTheScoreAndOffersMenu() {
		Plingo p = Host.launch();
		p.MONEY = 7;
		Plingo.ScreenGame g = roundOver(p);
		// Money becomes 7 plus the round's score, saved as the first savefile line; the seventh
		// statsfile line counts the rounds.
		assertEquals(7 + g.score, p.MONEY);
		assertEquals(1, p.STS_ROUNDS);
		assertEquals("" + p.MONEY, p.loadStrings(p.savefile)[0]);
		assertEquals("1", p.loadStrings(p.statsfile)[6]);
		Host.tap(p, MENU, OVER);
		assertTrue(p.main instanceof Plingo.ScreenMenu);
	}

	@Test
	public void retryOpensANewRoundOnceTheAdHasClosedOrFailed() {
		Plingo p = Host.launch();
		Plingo.ScreenGame g = roundOver(p);
		p.interstitial(p.pub_interstitial_load); // as showAd does on its 25%
		// Retry goes through the ad, whose close InterstitialAd posts on the main looper; the
		// frames in tap run it, and a new ScreenGame must follow.
		Host.tap(p, RETRY, OVER);
		assertNotNull(p.iad);
		assertTrue(p.main instanceof Plingo.ScreenGame);
		assertNotSame(g, p.main);
		// With no network the ad fails to load: Retry works all the same
		InterstitialAd.setOffline(true);
		g = roundOver(p);
		p.interstitial(p.pub_interstitial_load);
		Host.tap(p, RETRY, OVER);
		assertNotSame(g, p.main);
	}

	@Test
	public void progressIsReadBackByTheNextStart() {
		Plingo p = Host.launch();
		menu(p).scroll = 272;
		p.MONEY = 130;
		p.GEMS = 4;
		Host.tap(p, 270, CARD); // unlock, saved
		Host.tap(p, 270, CARD); // select, saved
		// A second launch in the same test reads back what the first one saved: 130 - 100 leaves
		// 30 coins.
		Plingo again = Host.launch();
		assertEquals(30, again.MONEY);
		assertEquals(4, again.GEMS);
		assertEquals(1, again.BALLSELECT);
		assertTrue(again.BALLUNLOCK[1]);
		assertTrue(again.getStats().contains("100 coins spent"));
	}

	/** A device's SoundPool: loads numbered from 1, plays recorded. */
	@Implements(SoundPool.class)
	public static class DeviceSoundPool {
		int loads;
		final List<Integer> played = new ArrayList<Integer>();

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length,
				int priority) {
			return ++loads;
		}

		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume,
				int priority, int loop, float rate, int playerIId) {
			played.add(soundID);
			return 1;
		}
	}

	@Test
	@Config(shadows = DeviceSoundPool.class)
	public void eachEventPlaysTheSoundLoadedForIt() {
		Plingo p = Host.launch();
		DeviceSoundPool pool = Shadow.extract(p.sm.sndpl);
		Host.tap(p, 270, PLAY);
		// The Play tap must play the select sound and then the play sound, each by the id loaded
		// for it.
		assertEquals(p.sm.sndmap.get(p.sm.cSELECT), (int) pool.played.get(0));
		assertEquals(p.sm.sndmap.get(p.sm.cPLAY), (int) pool.played.get(1));
		p.AUDIOSETTING = false;
		pool.played.clear();
		// With audio off, 120 frames of the round must play nothing.
		Host.frames(120);
		assertTrue(pool.played.isEmpty());
	}
}
