/*
 * Checks what follows the end of a level and what the game keeps: the result screen's soft keys,
 * the ten-byte save slots, the Load game list, the high-score table and its reset, finishRound's
 * offers, insertScore's ranking, and the record kept across separate starts. All tests share the
 * one canvas from startOnce, so state one test leaves reaches the next, and newGame closes any
 * level still open before starting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Continue, save and load slots, the high-score table, and what is kept between starts. */
public class AfterLevelTest extends Game
{
	@BeforeClass
	public static void startOnce() throws Exception
	{
		// Height 208 on the 176-wide device; the in-memory record store keeps saved state from
		// outlasting this JVM.
		start(208, "memory");
	}

	/** Plays level 0 of a new game to its end and returns the result screen. */
	static MenuScreen firstLevel() throws Exception
	{
		newGame();
		finish();
		return screen();
	}

	@Test
	public void continueStartsTheNextLevelWithTheScore() throws Exception
	{
		MenuScreen result = firstLevel();
		assertSame(canvas.continueItem, result.leftItem);
		long score = canvas.savedScore;
		assertTrue(score > 0);
		// Key -6 is the left soft key, so it chooses the continue item, and the next level must
		// start with the score carried over.
		keys(-6);
		GameLoop loop = playing();
		assertEquals(1, get(loop, "level"));
		assertEquals(score, get(loop, "score"));
	}

	@Test
	public void saveStoresTheSlotAndOffersTheMainMenu() throws Exception
	{
		MenuScreen result = firstLevel();
		long score = canvas.savedScore;
		keys(-7);
		assertEquals(5, screen().items.size());
		keys(-2, -5);
		assertSame(result, screen());
		assertSame(canvas.mainMenuItem, result.backItem);
		// Slots are ten bytes each, so slot 1 is bytes 10 to 19: the score as a long, then the
		// level to play next, then a zero byte.
		DataInputStream slot = new DataInputStream(new ByteArrayInputStream((byte[]) get(canvas, "savedData"), 10, 10));
		assertEquals(score, slot.readLong());
		assertEquals(1, slot.readByte());
		assertEquals(0, slot.readByte());
		keys(-7);
		assertSame(canvas.mainScreen, screen());
	}

	@Test
	public void loadListsSlotsAndStartsTheSavedOne() throws Exception
	{
		newGame();
		byte[] slots = (byte[]) get(canvas, "savedData");
		Arrays.fill(slots, (byte) 0);
		// Slot 2 starts at byte 20, so its big-endian long ends at byte 27, giving score 100, and
		// byte 28 gives level 1.
		slots[27] = 100;
		slots[28] = 1;
		canvas.setScreen(canvas.mainScreen);
		choose("Load game");
		assertEquals(Arrays.asList("0: empty", "1: empty", "2: l1 100", "3: empty", "4: empty"), texts());
		assertEquals(2, screen().selectedIndex);
		keys(-2);
		assertEquals(2, screen().selectedIndex);
		keys(-5);
		GameLoop loop = playing();
		assertEquals(1, get(loop, "level"));
		assertEquals(100L, get(loop, "score"));
	}

	@Test
	public void lastLevelScoreEntersTheTableShownFirst() throws Exception
	{
		firstLevel();
		keys(-6);
		finish();
		MenuScreen table = screen();
		long score = (long) get(canvas, "lastScore");
		int highlighted = 0;
		// 4210942 is MenuScreen's frame colour; exactly one entry, the one ending in the last
		// score, must carry it.
		for (Object item : table.items)
			if (((MenuItem) item).color == 4210942)
			{
				highlighted++;
				assertTrue(((MenuItem) item).getLabel().endsWith(" " + score));
			}
		assertEquals(1, highlighted);
		keys(-6);
		assertEquals("Level 1", texts().get(0));
		assertNull(screen().leftItem);
		keys(-7);
		assertSame(canvas.mainScreen, screen());
	}

	@Test
	public void resetFromTheHighScoresEmptiesTheTable()
	{
		canvas.insertScore(1234);
		canvas.setScreen(canvas.mainScreen);
		choose("High scores");
		assertTrue(texts().stream().anyMatch(text -> text.endsWith(" 1234")));
		keys(-7);
		assertEquals(Arrays.asList("Reset all high scores?"), texts());
		keys(-6);
		assertArrayEquals(new long[5], (long[]) get(canvas, "scores"));
		canvas.setScreen(canvas.mainScreen);
		choose("High scores");
		assertEquals(Arrays.asList("No scores yet"), texts());
	}

	@Test
	public void finishRoundOffersContinueUntilTheLastAttempt() throws Exception
	{
		// maxAttempts, playCount before, then the left and back items offered
		leavePlay();
		// With two attempts and none played, continue and save are offered; after one of two only
		// the main menu remains; with a single attempt the start item takes continue's place.
		Object[][] cases = {{2, 0, canvas.continueItem, get(canvas, "saveGameItem")}, {2, 1, null, canvas.mainMenuItem},
			{1, 0, canvas.startItem, canvas.mainMenuItem}};
		for (Object[] offered : cases)
		{
			canvas.maxAttempts = (int) offered[0];
			canvas.playCount = (int) offered[1];
			set(canvas, "gameView", new GameLoop(canvas));
			MenuScreen result = new MenuScreen(170, 188);
			result.layout();
			canvas.finishRound(result, true, 0, 0);
			assertSame(result, screen());
			assertSame(offered[2], result.leftItem);
			assertSame(offered[3], result.backItem);
		}
		canvas.maxAttempts = 2;
	}

	@Test
	public void insertScoreRanksAndLeavesTiesOut()
	{
		long[] scores = (long[]) get(canvas, "scores");
		String[] names = (String[]) get(canvas, "scoreNames");
		System.arraycopy(new long[] {50, 30, 20, 0, 0}, 0, scores, 0, 5);
		System.arraycopy(new String[] {"a", "b", "c", null, null}, 0, names, 0, 5);
		// 25 beats 20, so it lands at index 2; its name starts empty and the names below shift
		// down, dropping the last.
		assertEquals(2, canvas.insertScore(25));
		assertArrayEquals(new String[] {"a", "b", "", "c", null}, names);
		// A score equal to one already there goes after it, so 20 takes index 4 from the 0; a
		// further 20 only ties the last entry and is left out, as is 0, while 60 takes the top and
		// pushes the last 20 out.
		assertEquals(4, canvas.insertScore(20));
		assertEquals(-1, canvas.insertScore(20));
		assertEquals(-1, canvas.insertScore(0));
		assertEquals(0, canvas.insertScore(60));
		assertArrayEquals(new long[] {60, 50, 30, 25, 20}, scores);
	}

	@Test
	public void scoresSlotsAndSoundKeptBetweenStartsAndDamagedRecordDropped() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		String played = restart(home, "-5", "finish", "-7", "-5", "-6", "finish", "-6", "-7", "-2", "-2", "-2", "-5", "-5", "-7");
		String kept = played.substring(played.indexOf("sound"), played.indexOf(" running"));
		assertTrue(played, kept.startsWith("sound 12 scores [") && !kept.contains("scores [0,")
			&& !kept.contains(Arrays.toString(new byte[50])));
		// The record is spoiled after this start has loaded its data, so it still prints the same
		// values and keeps running.
		String again = restart(home, "damage");
		assertTrue(again, again.contains(kept + " running true"));
		// The following start cannot read the spoiled record and drops it: the table is empty and
		// no record store remains.
		String fresh = restart(home);
		assertTrue(fresh, fresh.contains("scores [0, 0, 0, 0, 0]") && fresh.contains("stores null"));
	}
}
