/*
 * Launches the game once and watches its start, the splash colour, the loading screen and the
 * loading bar sampled every 20 ms, then checks the main menu, the screens it opens, MenuScreen's
 * focus and wrapText, and the saved record's layout and slot encoding. Before each test the main
 * menu is shown focused on its first item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the main menu and the screens it opens. */
public class MenuTest extends Game
{
	static boolean splashFirst;
	static MenuScreen loading;
	static List<Integer> bar = new ArrayList<>();

	@BeforeClass
	public static void startOnce() throws Exception
	{
		launch(208, "memory");
		shows(88, 104, 0x4040FE);
		// The splash is drawn while the canvas has no menu screen yet, so a null screen here means
		// it came first.
		splashFirst = screen() == null;
		waitFor(() -> screen() != null);
		loading = screen();
		// Samples the loading bar's value until the loading screen is replaced, so the first test
		// can check that it rose.
		while (screen() == loading)
		{
			bar.add((int) ((byte[]) canvas.loadingBar.data)[0]);
			Thread.sleep(20);
		}
		waitFor(() -> screen() == canvas.mainScreen);
	}

	@Before
	public void backToMainMenu()
	{
		// The main menu keeps its focus when shown again, so the first item is focused by hand
		// before it is shown.
		canvas.mainScreen.selectedIndex = 0;
		canvas.setScreen(canvas.mainScreen);
	}

	@Test
	public void startShowsSplashThenLoadingThenMainMenu() throws Exception
	{
		assertTrue(splashFirst);
		assertTrue(loading.items.contains(canvas.loadingBar));
		assertTrue(bar.get(0) < 60 && bar.get(bar.size() - 1) >= 90);
		assertEquals(Arrays.asList("New game", "Load game", "High scores", "Settings", "Help", "About", "Exit"), texts());
		shows(88, 5, 0x4040FE);
		shows(88, 200, 0xC8D8F0);
	}

	@Test
	public void keysMoveFocusChooseAndGoBack()
	{
		assertEquals("New game", focused());
		keys(-2);
		assertEquals("Load game", focused());
		// -1 moves the focus back: from Load game past New game it wraps round to Exit.
		keys(-1, -1);
		assertEquals("Exit", focused());
		keys(-1, -5);
		assertEquals("Version: 1.0.0", texts().get(texts().size() - 1));
		// Back returns to the main menu with the focus still on About.
		keys(-7);
		assertSame(canvas.mainScreen, screen());
		assertEquals("About", focused());
		choose("High scores");
		keys(-6);
		assertSame(canvas.mainScreen, screen());
	}

	@Test
	public void helpShowsItsPage()
	{
		choose("Help");
		assertEquals(6, texts().size());
		assertTrue(texts().get(0).startsWith("Run down the course"));
		assertEquals(-1, screen().selectedIndex);
	}

	@Test
	public void soundSettingSwitchesAndIsSaved() throws Exception
	{
		choose("Settings");
		assertEquals("On", focused());
		// Choosing the option steps its labels from On to Off and turns sound flag 1 off.
		keys(-5);
		assertEquals("Off", focused());
		assertFalse(midlet.isFlag(1));
		// Leaving settings saves the record, whose first byte becomes 12 with sound off.
		keys(-7);
		assertSame(canvas.mainScreen, screen());
		assertEquals(12, RecordStore.openRecordStore("s", false).getRecord(1)[0]);
		choose("Settings");
		keys(-5, -7);
		assertTrue(midlet.isFlag(1));
	}

	@Test
	public void emptyHighScoresSayNoScores()
	{
		choose("High scores");
		assertEquals(Arrays.asList("No scores yet"), texts());
		assertNull(screen().backItem);
	}

	@Test
	public void settingKeptAfterExitAndNewStart() throws Exception
	{
		java.io.File home = Files.createTempDirectory("home").toFile();
		// Three downs reach Settings, two choices open it and turn sound off, back saves, three
		// more downs reach Exit and the last choice quits.
		String first = restart(home, "-2", "-2", "-2", "-5", "-5", "-7", "-2", "-2", "-2", "-5");
		assertTrue(first, first.contains("sound 12 ") && first.contains("running false"));
		String second = restart(home);
		assertTrue(second, second.contains("sound 12 ") && second.contains("running true"));
	}

	@Test
	public void focusSkipsWhatCannotBeChosen()
	{
		MenuScreen menu = new MenuScreen(170, 188);
		menu.addText(1, "label");
		menu.addText(0, "a");
		menu.addText(2, "wrapped");
		menu.addItem(new MenuItem(5, new Object[] {"b", menu}));
		menu.addItem(new MenuItem(7, new byte[] {0, 100, 12}));
		// Items 0, 2 and 4 are a label, wrapped text and a bar, so only 1 and 3 take the focus,
		// and moving wraps between them.
		menu.layout();
		canvas.setScreen(menu);
		assertEquals(1, menu.selectedIndex);
		keys(-2);
		assertEquals(3, menu.selectedIndex);
		keys(-2);
		assertEquals(1, menu.selectedIndex);
		keys(-1);
		assertEquals(3, menu.selectedIndex);
		canvas.setScreen(canvas.mainScreen);
		choose("Load game");
		MenuScreen slots = screen();
		// With every slot empty nothing takes the focus, so choosing does nothing.
		assertEquals(-1, slots.selectedIndex);
		keys(-2, -5);
		assertSame(slots, screen());
	}

	@Test
	public void wrapTextKeepsLinesWithinWidth()
	{
		Font font = GMIDlet.medium_font;
		String text = "one two three four five six seven eight nine ten";
		int width = font.stringWidth("one two three");
		String[] lines = MenuScreen.wrapText(text, width, font);
		assertTrue(lines.length > 3);
		for (String line : lines)
			assertTrue(line, font.stringWidth(line) <= width);
		assertEquals(text, String.join(" ", lines));
		// A word wider than the width stands on a line of its own.
		assertArrayEquals(new String[] {"a", "unbreakable", "b"}, MenuScreen.wrapText("a unbreakable b", font.stringWidth("a b"), font));
		assertArrayEquals(new String[] {"fits"}, MenuScreen.wrapText("fits", width, font));
	}

	@Test
	public void savedRecordHoldsFlagsEncodedSlotsAndScores() throws Exception
	{
		byte[] slots = (byte[]) get(canvas, "savedData");
		for (int i = 0; i < slots.length; i++)
			slots[i] = (byte) (i * 37);
		canvas.saveData();
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("s", false).getRecord(1)));
		// The record reads: sound flag, two UTF strings, the 50 encoded slot bytes, the xor and
		// rotate bytes, then five score and name pairs, all zero and empty here, and nothing
		// after.
		assertEquals(midlet.sound_flag, input.readByte());
		assertEquals("", input.readUTF());
		assertEquals("", input.readUTF());
		byte[] stored = new byte[50];
		input.readFully(stored);
		// The slots were filled with i*37, and the stored bytes differ from them, so they are kept
		// encoded.
		assertFalse(Arrays.equals(slots, stored));
		byte xor = input.readByte();
		byte rotate = input.readByte();
		for (int i = 0; i < 50; i++)
			assertEquals(slots[i], (byte) canvas.decode(xor, rotate, stored[i]));
		for (int i = 0; i < 5; i++)
			assertEquals(0L, input.readLong() + input.readUTF().length());
		assertEquals(0, input.available());
		// encode and decode must give back every byte value for a spread of keys and for rotations
		// 1 to 7.
		for (int key = 1; key < 254; key += 9)
			for (int rotation = 1; rotation < 8; rotation++)
				for (int b = -128; b < 128; b++)
					assertEquals(b, (byte) canvas.decode((byte) key, rotation, (byte) canvas.encode(key, rotation, b)));
	}
}
