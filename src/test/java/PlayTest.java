/*
 * Drives a started game through its public screens and through TileMap and Sprite directly, and
 * checks what each step leaves behind. A single start at a 208 pixel high screen is shared by
 * every test, and each play test begins its own new game. The helpers wait on frame counts or on
 * fields the game loop exposes, so assertions run only after the loop has acted. The later tests
 * build a small map from bytes and check tile flags, scripts, drawing and fixed-point movement
 * without a running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game, play by the level's rules, the result screen and the pause menu. */
public class PlayTest extends Game
{
	/**
	 * Equals 1 << 14, the same fixed-point scale as the shifts in the throw test, so 2 * STEP is a
	 * speed of 2.
	 */
	static final int STEP = 64 * 256;
	/**
	 * Set by play() and by the first test, and read by press() and number().
	 */
	GameLoop loop;

	@BeforeClass
	public static void startOnce() throws Exception
	{
		start(208, "memory");
	}

	/** Starts a new game and waits for play. */
	GameLoop play() throws Exception
	{
		newGame();
		return loop = playing();
	}

	void press(int code) throws Exception
	{
		keys(code);
		// Returns only once the loop has taken the key, so the caller's assertions see its effect.
		waitFor(() -> !(boolean) get(loop, "hasPendingKey"));
	}

	void frames(int count) throws Exception
	{
		// The target is computed before waiting so the lambda captures a fixed value.
		int end = GameLoop.frameCount + count;
		waitFor(() -> GameLoop.frameCount >= end);
	}

	int number(String name)
	{
		// Going through Number reads byte, short, int or long fields alike.
		return ((Number) get(loop, name)).intValue();
	}

	/** Waits for the level's end and returns the result screen's lines. */
	String result() throws Exception
	{
		ended();
		// The "|" separator is what the pattern in the finish test matches between lines.
		return String.join("|", texts());
	}

	@Test
	public void newGameLoadsThenShowsPlay() throws Exception
	{
		newGame();
		assertTrue(screen().items.contains(canvas.loadingBar));
		loop = playing();
		assertEquals(100, ((byte[]) canvas.loadingBar.data)[0]);
		int y = loop.player.getY();
		frames(3);
		// The player's y grows over three frames with no key pressed.
		assertTrue(loop.player.getY() > y);
		put(loop, 116, 600);
		waitFor(() -> number("cameraY") > 300);
		shows(88, 5, 0x4040FE);
		shows(100, 200, 0x303030);
		shows(30, 100, 0);
	}

	@Test
	public void keysTurnWithinLimitsAndChangeSpeedWithSounds() throws Exception
	{
		play();
		Sprite player = loop.player;
		// Ten presses of -3 are expected to leave the angle at 192, and twenty of -4 to leave it
		// at 64.
		for (int i = 0; i < 10; i++)
			press(-3);
		assertEquals(192, player.angle);
		for (int i = 0; i < 20; i++)
			press(-4);
		assertEquals(64, player.angle);
		press(-2);
		assertEquals(2 * STEP, player.jump);
		assertSame(((Object[]) get(midlet, "sounds"))[7], get(midlet, "sound"));
		press(-2);
		press(-2);
		press(-1);
		assertEquals(3 * STEP, player.jump);
		assertSame(((Object[]) get(midlet, "sounds"))[8], get(midlet, "sound"));
		press(-1);
		press(-1);
		press(-1);
		press(-2);
		press(-2);
		press(-2);
		press(-2);
		press(-2);
		assertEquals(4 * STEP, player.jump);
		assertSame(((Object[]) get(midlet, "sounds"))[7], get(midlet, "sound"));
		// Slot 8 is set directly, so the next assertion shows that a -2 press at 4 * STEP did not
		// switch the sound back to slot 7.
		midlet.playSound(8);
		press(-2);
		assertSame(((Object[]) get(midlet, "sounds"))[8], get(midlet, "sound"));
	}

	@Test
	public void wallsStopAndMudSlows() throws Exception
	{
		play();
		put(loop, 116, 340);
		frames(20);
		assertTrue(loop.player.getY() < 360 - loop.player.getBottomExtent());
		put(loop, 116, 250);
		frames(10);
		assertTrue(loop.player.speed < 4 * STEP);
	}

	@Test
	public void throwHitsScoresThenMissesAndCanThrowAgain() throws Exception
	{
		play();
		put(loop, 100, 165);
		waitFor(() -> loop.enemy.active);
		assertEquals(68, loop.enemy.getX());
		press(-5);
		waitFor(() -> number("flashTimer") != 0);
		assertTrue(number("flashTimer") > 0);
		assertEquals(1, number("collectCount"));
		assertEquals(500, (long) get(loop, "score"));
		shows(35, 200, 0x00C000);
		put(loop, 150, 280);
		// The decoy is at column 19, row 40, so its centre x is 19 * 8 + 4 = 156. Hitting it gives
		// a negative flash timer and leaves the collected count at 1.
		waitFor(() -> loop.enemy.active && loop.enemy.getX() == 156 && number("flashTimer") == 0);
		press(-5);
		waitFor(() -> number("flashTimer") != 0);
		assertTrue(number("flashTimer") < 0);
		assertEquals(1, number("collectCount"));
		shows(35, 200, 0xC00000);
	}

	@Test
	public void coinsAndPickupsScoreAndGiveTheirEffects() throws Exception
	{
		play();
		put(loop, 116, 56);
		frames(10);
		assertTrue((long) get(loop, "score") >= 100);
		// The returned score is the baseline for the 1000 point pickup below.
		long score = put(loop, 116, 190);
		// Pickup i sits at y 200 + 100 * i + 60 * (i / 2), which gives 200, 300, 460 and 560. Each
		// placement here starts 10 pixels above one of them.
		waitFor(() -> loop.pickups[0] == null);
		assertEquals(score + 1000, (long) get(loop, "score"));
		assertEquals(0, loop.activePickup.kind);
		put(loop, 116, 290);
		waitFor(() -> loop.pickups[1] == null);
		assertTrue(number("hintTimer") > 0);
		put(loop, 116, 450);
		waitFor(() -> loop.pickups[2] == null);
		assertTrue(number("doubleScoreTimer") > 0);
		put(loop, 116, 550);
		waitFor(() -> loop.pickups[3] == null);
		assertEquals(3 << 14, number("boostSpeed"));
		waitFor(() -> loop.player.speed > 4 * STEP);
	}

	@Test
	public void finishRowOrMapBottomEndsTheLevel() throws Exception
	{
		play();
		put(loop, 116, 880);
		String lines = result();
		// Collected stays 0 because nothing was thrown, and the time has one digit of seconds.
		assertTrue(lines, lines.matches("Level 0\\|Time: 0:0\\d\\|Bonus: \\d+\\|Collected: 0\\|Score: \\d+"));
		play();
		// A y of 950 is past the finish row at 112 * 8 = 896 and just above the map's 960 pixel
		// bottom.
		put(loop, 116, 950);
		assertTrue(result().startsWith("Level 0"));
	}

	@Test
	public void pauseMenuRestartsOpensClosesAndResumes() throws Exception
	{
		play();
		keys(-6);
		assertSame(canvas.optionsScreen, screen());
		assertEquals(Arrays.asList("Start", "Settings", "Help", "Close"), texts());
		int start = number("startTime");
		Thread.sleep(1000);
		keys(-7);
		assertEquals(1, (int) get(canvas, "state"));
		// Resuming moves startTime forward by about the second spent paused.
		assertTrue(number("startTime") - start >= 900);
		// Hiding the canvas during play brings back the pause menu.
		canvas.hideNotify();
		assertSame(canvas.optionsScreen, screen());
		keys(-2, -5);
		assertEquals("Sound", texts().get(0));
		keys(-7, -2, -5);
		// The six lines are the help text.
		assertEquals(6, texts().size());
		keys(-7);
		assertSame(canvas.optionsScreen, screen());
		GameLoop paused = loop;
		keys(-1, -1, -5);
		assertNotSame(paused, playing());
		keys(-6, -1, -5);
		assertSame(canvas.mainScreen, screen());
		assertNull(get(canvas, "gameView"));
	}

	@Test
	public void timeBonusFallsToZeroAndCameraStaysInTheLevel() throws Exception
	{
		play();
		put(loop, 20, 940);
		result();
		assertEquals(0, number("cameraX"));
		// The map is 120 * 8 = 960 pixels high, and the view is 190 pixels high, so the camera
		// stops at 770.
		assertEquals(960 - 190, number("cameraY"));
		play();
		put(loop, 209, 880);
		// The map is 28 * 8 = 224 pixels wide and the view 176, so the camera x stops at 48.
		waitFor(() -> number("cameraX") == 224 - 176);
		assertEquals(20000 / 120, number("timeUnit"));
		loop.pause();
		set(loop, "startTime", number("startTime") - 200 * 1000);
		loop.resume();
		String lines = result();
		assertTrue(lines, lines.contains("Bonus: 0|"));
	}

	/** A 4 x 2 map: wall, mud that is also a target, a tile solid in its top left quarter, a coin; finish, target that edits tiles, spawn, blank. */
	static TileMap map() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(4);
		out.writeShort(2);
		out.write(new byte[] {2, 3, 4, 5, 6, 7, 8, 0});
		out.write(new byte[] {0, 5, 0});
		out.write(new byte[] {0, 3, 2, 2, 3, (byte) 0x81, 7, (byte) 0x80});
		out.write(new byte[] {0, 1, 4, 2});
		out.write(new byte[] {0, 4, 3, 5, 8, 3, 2, 6, 4, 9, 7, 2, 1, 3, 0, 0, 0, 0, 3, 3, 8, 12, 0});
		// The map shows a 176 by 190 view.
		TileMap map = new TileMap(null, 176, 190);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		map.setBounds(0, 0, 1, 1);
		// The spawn tile needs a sprite to place.
		map.sprites = new Sprite[] {new Sprite()};
		return map;
	}

	static Sprite at(int x, int y, int size)
	{
		Sprite sprite = new Sprite();
		sprite.width = sprite.height = size;
		sprite.setPosition(x, y);
		return sprite;
	}

	/** The pixel at x, y of the map's off-screen buffer. */
	static int drawn(int x, int y)
	{
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) get(TileMap.class, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void tileFlagsSidesAndScripts() throws Exception
	{
		leavePlay();
		TileMap map = map();
		map.scroll(0, 0);
		assertEquals(0x5C4033, drawn(28, 4));
		assertEquals(2, map.countFlags(at(4, 4, 4), false));
		assertEquals(3, map.countFlags(at(8, 4, 4), false) & 3);
		assertEquals(2, map.countFlags(at(17, 1, 2), false));
		assertEquals(0, map.countFlags(at(21, 5, 2), false));
		// With true, touching the coin gives no flags and no score.
		assertEquals(0, map.countFlags(at(28, 4, 4), true));
		assertEquals(0, map.score);
		map.countFlags(at(28, 4, 4), false);
		assertEquals(300, map.score);
		assertEquals(0, drawn(28, 4));
		map.reset();
		map.countFlags(at(28, 4, 4), false);
		// Reset zeroes the score, but the coin stays removed, so a second touch scores nothing.
		assertEquals(0, map.score);
		assertFalse(map.stopped);
		map.countFlags(at(4, 12, 4), false);
		assertTrue(map.stopped);
		map.countFlags(at(12, 12, 4), false);
		assertEquals(1, ((byte[]) get(map, "tileIds"))[5]);
		assertEquals(3, ((byte[]) get(map, "tileIds"))[0]);
		map.countFlags(at(20, 12, 4), false);
		assertTrue(map.sprites[0].active);
		assertEquals(20, map.sprites[0].getX());
		assertEquals(12, map.sprites[0].getY());
		map = map();
		map.setBounds(0, 1, 1, 2);
		// With these bounds the same tiles answer 16 pixels lower, which is two 8 pixel rows.
		assertEquals(2, map.countFlags(at(4, 20, 4), false));
		assertEquals(2, map.countFlags(at(17, 17, 2), false));
		map.scroll(0, 16);
		assertEquals(0x5C4033, drawn(28, 4));
		map.countFlags(at(28, 20, 4), false);
		assertEquals(0, drawn(28, 4));
	}

	@Test
	public void collectSpecialTilesGivesCentresUntilFull() throws Exception
	{
		TileMap map = map();
		short[] two = new short[4];
		assertEquals(2, map.collectSpecialTiles(two, 0, 31, 0, 15));
		// Centres come as x, y pairs: column 1 row 0 gives (12, 4) and column 1 row 1 gives (12,
		// 12). An array of two shorts holds one pair, and the right half of the map has none.
		assertEquals(Arrays.toString(new short[] {12, 4, 12, 12}), Arrays.toString(two));
		short[] one = new short[2];
		assertEquals(1, map.collectSpecialTiles(one, 0, 31, 0, 15));
		assertEquals(0, map.collectSpecialTiles(one, 16, 31, 0, 15));
	}

	@Test
	public void throwVelocityPointsAtTheTargetWithTheAllySpeed()
	{
		int speed = 6 << 14;
		int[][] offsets = {{3, 4}, {-40, 35}, {60, 30}, {0, 45}};
		for (int[] offset : offsets)
		{
			int vx = offset[0] << 14, vy = offset[1] << 14;
			// k is the offset's length over the speed, so dividing by it gives a velocity of
			// length 6. For example, {3, 4} has length 5, k is 5/6, and the velocity is (3.6,
			// 4.8).
			int k = Sprite.div(Sprite.sqrt(Sprite.mul(vx, vx) + Sprite.mul(vy, vy)), speed);
			Sprite ally = at(0, 0, 8);
			ally.setVelocity(Sprite.div(vx, k), Sprite.div(vy, k));
			ally.activate();
			Sprite target = at(offset[0], offset[1], 8);
			target.activate();
			int frames = 0;
			while (!ally.collides(target) && frames++ < 20)
				ally.update();
			assertTrue(Arrays.toString(offset), frames < 20);
		}
		assertEquals(5 << 14, Sprite.sqrt(Sprite.mul(3 << 14, 3 << 14) + Sprite.mul(4 << 14, 4 << 14)));
		Sprite.worldWidth = Sprite.worldHeight = 100;
		Sprite.cachedX = -1;
		Sprite thrown = at(6, 50, 8);
		thrown.mode = 1;
		thrown.activate();
		thrown.setVelocity(-4 << 14, 0);
		thrown.update();
		assertTrue(thrown.active);
		thrown.update();
		// Moving -4 from x 6 reaches x 2, which is still inside. The next step reaches -2, which
		// is outside the 100 wide world, and the sprite goes inactive.
		assertFalse(thrown.active);
		// Each entry holds a direction and the expected x and y change at one pixel per frame: 128
		// moves down, 64 moves right and 192 moves left.
		int[][] moves = {{128, 0, 1}, {64, 1, 0}, {192, -1, 0}};
		for (int[] move : moves)
		{
			Sprite runner = at(50, 50, 8);
			runner.activate();
			runner.setDirection(move[0], 1 << 14);
			runner.update();
			assertEquals(50 + move[1], runner.getX());
			assertEquals(50 + move[2], runner.getY());
		}
	}
}
