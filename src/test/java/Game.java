import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GMIDlet in MicroEmulator's headless mode in this JVM (one start a JVM) and drives the
 * GameCanvas by key codes.
 */
public class Game
{
	static GMIDlet midlet;
	static GameCanvas canvas;

	static void launch(int height, String rms) throws Exception
	{
		// The device width is fixed at 176. The system class loader lets the cast to GMIDlet below
		// see the emulator's instance.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "" + height, "--rms", rms,
			"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GMIDlet"});
		midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
		// The canvas is created after startup, so the test polls for it.
		waitFor(() -> get(midlet, "canvas") != null);
		canvas = (GameCanvas) get(midlet, "canvas");
	}

	/** Starts the game and waits for the main menu. */
	static void start(int height, String rms) throws Exception
	{
		launch(height, rms);
		waitFor(() -> screen() != null && screen() == canvas.mainScreen);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms and fails after 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out");
	}

	static Object get(Object object, String name)
	{
		try
		{
			// A Class selects static fields. The search climbs superclasses; a missing name ends
			// in a NullPointerException once getSuperclass returns null.
			Class<?> type = object instanceof Class ? (Class<?>) object : object.getClass();
			for (;; type = type.getSuperclass())
				for (Field field : type.getDeclaredFields())
					if (field.getName().equals(name))
					{
						field.setAccessible(true);
						return field.get(object);
					}
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object object, String name, Object value) throws Exception
	{
		// Unlike get, this looks only in the object's own class.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	static MenuScreen screen()
	{
		return (MenuScreen) get(canvas, "currentScreen");
	}

	static void keys(int... codes)
	{
		for (int code : codes)
			canvas.keyPressed(code);
	}

	/** The texts of the current screen's items, wrapped lines joined by spaces. */
	static List<String> texts()
	{
		List<String> texts = new ArrayList<>();
		for (Object o : screen().items)
		{
			MenuItem item = (MenuItem) o;
			texts.add(item.type == 2 ? String.join(" ", item.lines) : item.getLabel());
		}
		return texts;
	}

	static String focused()
	{
		// Throws when nothing has focus (-1).
		return ((MenuItem) screen().items.elementAt(screen().selectedIndex)).getLabel();
	}

	/** Chooses the main menu's item of that label, from the main menu. */
	static void choose(String label)
	{
		// Focus wraps round, so a label not on the screen loops here forever.
		while (!focused().equals(label))
			keys(-2);
		keys(-5);
	}

	/** Pauses and closes a level still in play. */
	static void leavePlay()
	{
		if ((int) get(canvas, "state") == 1)
			keys(-6);
		if (get(canvas, "gameView") != null)
			canvas.handleAction(canvas.closeItem, screen());
	}

	/** Chooses New game in the main menu, leaving a level still in play first. */
	static void newGame()
	{
		leavePlay();
		canvas.setScreen(canvas.mainScreen);
		// Focus on item 0 makes the choose key open New game.
		canvas.mainScreen.selectedIndex = 0;
		keys(-5);
	}

	/** Waits until the emulator's screen shows that colour at x, y. */
	static void shows(int x, int y, int color) throws InterruptedException
	{
		int[] rgb = new int[1];
		waitFor(() -> {
			Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
			if (screen != null)
				screen.getRGB(rgb, 0, 1, x, y, 1, 1);
			// Drops the alpha byte before comparing.
			return screen != null && (rgb[0] & 0xFFFFFF) == color;
		});
	}

	/** Starts the game once more in a JVM of its own, keeping its record store in home. */
	static String restart(File home, String... keys) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Game"));
		command.addAll(Arrays.asList(keys));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The \A delimiter reads all output, up to the child's end.
		String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
		process.waitFor();
		return output;
	}

	/** Puts the player at x, y heading down, with the loop paused meanwhile; returns the score then. */
	static long put(GameLoop loop, int x, int y)
	{
		// Paused so the loop cannot move the player between the two writes.
		loop.pause();
		long score = (long) get(loop, "score");
		loop.player.setPosition(x, y);
		loop.player.angle = 128;
		loop.resume();
		return score;
	}

	/** Waits for the end of the level in play: the screen after it shows. */
	static void ended() throws Exception
	{
		MenuScreen playing = screen();
		waitFor(() -> get(canvas, "gameView") == null && screen() != playing);
	}

	/** Waits for play and returns the level's loop. */
	static GameLoop playing() throws Exception
	{
		waitFor(() -> (int) get(canvas, "state") == 1);
		return (GameLoop) get(canvas, "gameView");
	}

	/** Waits for play, puts the player just above the finish row and waits for the level's end. */
	static void finish() throws Exception
	{
		put(playing(), 116, 880);
		ended();
	}

	/**
	 * That start: presses the keys given ("finish" ends the level in play, "damage" spoils the
	 * saved record), then prints what the game keeps and whether it runs.
	 */
	public static void main(String[] args) throws Exception
	{
		start(208, "file");
		for (String arg : args)
			if (arg.equals("finish"))
				finish();
			else if (arg.equals("damage"))
				RecordStore.openRecordStore("s", false).setRecord(1, new byte[] {9}, 0, 1);
			else
				keys(Integer.parseInt(arg));
		System.out.println("sound " + midlet.sound_flag + " scores " + Arrays.toString((long[]) get(canvas, "scores"))
			+ " slots " + Arrays.toString((byte[]) get(canvas, "savedData")) + " running " + (MIDletBridge.getCurrentMIDlet() == midlet)
			+ " stores " + Arrays.toString(RecordStore.listRecordStores()));
		// Ends the child right after printing, so its output stream closes.
		System.exit(0);
	}
}
