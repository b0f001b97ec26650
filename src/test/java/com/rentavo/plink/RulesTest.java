/*
 * Checks single game rules on a ScreenGame built with new after a launch, calling its methods by
 * hand rather than through taps and frames. Pegs are touched by a ball of a chosen type, missions
 * are built with the roll already over, and blasts go through mousePress. Each rule can then be
 * seen apart from the rest.
 */
package com.rentavo.plink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that the jobs rest on: pegs by type and ball, missions, and when a blast is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public class RulesTest {
	Plingo p;
	Plingo.ScreenGame g;

	@Before
	public void round() {
		p = Host.launch();
		g = p.new ScreenGame();
	}

	Plingo.Peg hit(int pegType, int ballType) {
		// A peg at (270, 300) and a ball 20 above it. The peg is returned so its type and remove
		// flag can be read.
		Plingo.Peg peg = p.new Peg(270, 300, pegType);
		peg.touched(p.new Ball(270, 280, ballType), g);
		return peg;
	}

	@Test
	public void pegsBreakCrackOrStayByTypeAndBall() {
		assertTrue(hit(g.REGULAR, 0).remove);
		assertFalse(hit(g.REGULAR, 1).remove); // coins pass pegs by
		// A HARD peg has type 2 after one touch and 1 after a second, and the third touch removes
		// it.
		Plingo.Peg hard = hit(g.HARD, 0);
		assertEquals(2, hard.type);
		hard.touched(g.mainBall, g);
		assertEquals(1, hard.type);
		assertFalse(hard.remove);
		hard.touched(g.mainBall, g);
		assertTrue(hard.remove);
		assertFalse(hit(g.STATIC, 0).remove);
		assertTrue(hit(g.STATIC, 3).remove); // a boulder breaks it
	}

	@Test
	public void powerUpsSpawnBallsAndHeal() {
		hit(g.BIGCOIN, 0);
		assertEquals(3, g.newBalls.size());
		hit(g.SMALLCOIN, 0);
		hit(g.RAIN, 0);
		// BIGCOIN adds 3 balls, SMALLCOIN 1 and RAIN 6. So index 9 is RAIN's last ball, a coin,
		// and BOULDER's ball lands at index 10 with type 3.
		assertEquals(3 + 1 + 6, g.newBalls.size());
		assertEquals(1, g.newBalls.get(9).ballType);
		hit(g.BOULDER, 0);
		assertEquals(3, g.newBalls.get(10).ballType);
		hit(g.FORCE, 0);
		assertEquals(11, g.forceLeft);
		g.mainBall.bounceLeft = 20;
		// HEALTH gives 10 bounces, taking 20 to 30, and goes. Once the round has ended it does
		// neither.
		assertTrue(hit(g.HEALTH, 0).remove);
		assertEquals(30, g.mainBall.bounceLeft);
		g.ended = true;
		assertFalse(hit(g.HEALTH, 0).remove);
		assertEquals(30, g.mainBall.bounceLeft);
	}

	@Test
	public void noUnbreakablePegSpawnsNextToAWall() {
		// 400 metres down, one update spawns pegs. Every STATIC one must lie between x 60 and 480
		// of the 540 width, and at least one must appear.
		g.viewY = 400 * 75;
		g.update();
		int unbreakables = 0;
		for (Plingo.Peg peg : g.pegs)
			if (peg.type == g.STATIC) {
				unbreakables++;
				assertTrue(peg.x > 60 && peg.x < 480);
			}
		assertTrue(unbreakables > 0);
	}

	Plingo.MissionMan mission(int m) {
		Plingo.MissionMan mm = p.new MissionMan(g);
		mm.MISSION = m;
		mm.rollMission = 0;
		mm.getMission(m);
		return mm;
	}

	@Test
	public void missionsCountTheirOwnEvents() {
		Plingo.MissionMan walls = mission(0);
		walls.wallTouch();
		walls.wallTouch();
		assertEquals(2, walls.data);
		walls.pegTouch(g.REGULAR); // the streak ends
		assertEquals(0, walls.data);
		Plingo.MissionMan coins = mission(1);
		coins.collectMoney();
		coins.pegTouch(g.BIGCOIN);
		assertEquals(1, coins.data);
		Plingo.MissionMan unbreakables = mission(2);
		unbreakables.pegTouch(g.STATIC);
		unbreakables.pegTouch(g.REGULAR);
		assertEquals(1, unbreakables.data);
		Plingo.MissionMan rain = mission(4);
		rain.pegTouch(g.RAIN);
		rain.pegTouch(g.FORCE);
		assertEquals(1, rain.data);
		Plingo.MissionMan breaks = mission(9);
		breaks.pegTouch(g.REGULAR);
		breaks.pegTouch(g.HARD);
		breaks.pegTouch(2);
		breaks.pegTouch(g.STATIC);
		assertEquals(1, breaks.data);
	}

	@Test
	public void metreMissionsAreSpoiledByCoinPegsOrPegs() {
		g.viewY = 150 * 75;
		// Mission 6 pays 2 gems and mission 8 pays 3, hence 2 + 3. At 150 metres a SMALLCOIN touch
		// spoils mission 6, while a regular peg does not.
		Plingo.MissionMan reach = mission(6);
		reach.pegTouch(g.SMALLCOIN);
		reach.updateMission();
		assertFalse(reach.completed);
		reach = mission(6);
		reach.pegTouch(g.REGULAR);
		reach.updateMission();
		assertTrue(reach.completed);
		Plingo.MissionMan fall = mission(8);
		fall.pegTouch(g.REGULAR); // falling starts again here
		fall.updateMission();
		assertFalse(fall.completed);
		g.viewY += 50 * 75;
		fall.updateMission();
		assertTrue(fall.completed);
		assertEquals(2 + 3, p.GEMS);
	}

	@Test
	public void noBlastWhenNoneLeftEndedPausedOrRolling() {
		// Each refused press must leave forceLeft at 5 and tapTimer at 0; the paused press resumes
		// instead of blasting.
		g.mm.rollMission = 0;
		g.forceLeft = 0;
		g.mousePress(270, 400);
		g.forceLeft = 5;
		g.ended = true;
		g.mousePress(270, 400);
		g.ended = false;
		g.paused = true;
		g.mousePress(270, 400);
		assertFalse(g.paused);
		g.mm.rollMission = 1;
		g.mousePress(270, 400);
		assertEquals(5, g.forceLeft);
		assertEquals(0, g.tapTimer, 0);
	}
}
