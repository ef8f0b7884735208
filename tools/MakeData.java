import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given: /st strings, /br splash, /l images, limits
 * and sounds, /spr sprite templates, /he help, /ab about, and the levels /0 and /1, in the formats
 * that GMIDlet, GameCanvas, Sprite, TileMap and GameLoop read. The images are plain placeholders.
 * Run by the Maven build: java tools/MakeData.java target/classes
 */
public class MakeData
{
	/**
	 * Indexes are those GameCanvas.strings is read with; 34 is the wrong-screen message.
	 */
	static final String[] STRINGS = new String[55];
	static final int LEVELS = 2;
	// map size in 8x8 tiles, and the tile ids of the levels
	static final int COLS = 28, ROWS = 120;
	static final int OPEN = 0, ROCK = 1, WALL = 2, MUD = 3, COIN = 4, TARGET = 5, FINISH = 6, DECOY = 7, TRIGGER = 8;
	// sprite templates in /spr
	static final int PLAYER = 0, PICKUP = 1, MARKER = 2, ALLY = 3, STAGE = 4, OBSTACLE = 5;

	static
	{
		String[][] used = {
			{"0", "OK"}, {"1", "Exit"}, {"2", "Main menu"}, {"3", "Settings"}, {"4", "New game"},
			{"5", "Start"}, {"6", "Continue"}, {"7", "Help"}, {"8", "About"}, {"10", "Loading"},
			{"11", "Level"}, {"14", "Close"}, {"15", "Done"}, {"16", "Time"}, {"22", "Sound"},
			{"25", "On"}, {"26", "Off"}, {"28", "Resume"}, {"31", "Load game"}, {"32", "Save game"},
			{"33", "empty"}, {"34", "This game needs a screen of 176x208 pixels."}, {"35", "Reset"},
			{"36", "Back"}, {"37", "Version"}, {"39", "High scores"}, {"40", "Reset scores"},
			{"43", "Reset"}, {"45", "Cancel"}, {"46", "No scores yet"},
			{"49", "Reset all high scores?"}, {"52", "Bonus"}, {"53", "Collected"}, {"54", "Score"}};
		// writeUTF throws on null, so every unused slot gets an empty string.
		for (int i = 0; i < STRINGS.length; i++)
			STRINGS[i] = "";
		for (String[] entry : used)
			STRINGS[Integer.parseInt(entry[0])] = entry[1];
	}

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		DataOutputStream out = open(dir, "st");
		lines(out, STRINGS);
		out.close();

		out = open(dir, "br");
		image(out, plain(176, 208, 0x4040FE));
		out.close();

		out = open(dir, "he");
		lines(out, new String[] {
			"Run down the course to the finish line before the time bonus runs out.",
			"Left and right (4, 6) turn. Down (8) runs faster, up (2) slower.",
			"Walls stop you and mud slows you down. Run over coins to score.",
			"Select (5) throws at the marker below you: hit a red target to score.",
			"Pickups give points, throw by themselves, double scores or speed you up.",
			"The left soft key pauses the game."});
		out.close();

		out = open(dir, "ab");
		lines(out, new String[] {"A running game for MIDP 2.0 phones.", "Made by the GMIDlet developers."});
		out.close();

		out = open(dir, "l");
		// The position in this array is the image index the game reads. PlayTest checks the
		// header, dashboard, flash and tileset colours on screen.
		BufferedImage[] images = {
			plain(176, 18, 0x4040FE),                                        // 0 header
			plain(120, 40, 0xF4AD14),                                        // 1 title
			sheet(12, 16, new int[][] {{0x30C030, 0x28A828, 0x209020, 0x28A828}}), // 2 player
			digits(),                                                        // 3 digits 0-9, blank
			sheet(8, 8, new int[][] {                                        // 4 small sprites:
				{0xFFD700, 0xFFF080}, {0x40C0FF, 0x90E0FF},                  // pickups kind 0 to 3
				{0xFF40FF, 0xFF90FF}, {0xFF8000, 0xFFB060},
				{0xFF0000, 0xFFFFFF},                                        // target marker
				{0xE0E0E0, 0xA0A0A0}, {0xA0E0A0, 0x60A060},                  // ally, two variants
				{0x00FFFF, 0x00A0A0},                                        // stage sprite
				{0x905020, 0x704018}}),                                      // obstacle
			plain(176, 16, 0x303030),                                        // 5 dashboard
			sheet(12, 10, new int[][] {{0x00C000, 0xC00000}}),               // 6 flash: hit, miss
			sheet(8, 8, new int[][] {{0x8B5A2B, 0x707070, 0x5C4033, 0xFFD700, // 7 tileset
				0xFF4040, 0xFFFFFF, 0xC04040, 0x40C0C0}}),
			plain(16, 16, 0xC8D8F0)};                                        // 8 menu background
		// The count comes first, then each image as a length-prefixed PNG.
		out.writeShort(images.length);
		for (BufferedImage img : images)
			image(out, img);
		out.writeByte(LEVELS);   // maxAttempts
		out.writeByte(PLAYER);   // playerId
		// sounds, one a slot: 0 menu, 1 round end, 2 run over, 3 throw, 4 hit, 5 miss, 6 pickup,
		// 7 faster, 8 slower; type 2 is tone data
		out.writeShort(9);
		for (int slot = 0; slot < 9; slot++)
		{
			out.writeByte(2);
			out.writeShort(2);
			out.writeByte(60 + slot);
			out.writeByte(4);
			out.writeShort(1);
			out.writeByte(slot);
			out.writeShort(0);
		}
		out.close();

		// templates: image, frames across, rows down, first row, variants
		out = open(dir, "spr");
		// Image 4 has nine rows of two 8 x 8 frames, one colour pair a row. Pickups take rows 0 to
		// 3, the marker row 4, the ally rows 5 and 6, the stage sprite row 7 and the obstacle row
		// 8.
		int[][] templates = {{2, 4, 1, 0, 1}, {4, 2, 9, 0, 4}, {4, 2, 9, 4, 1}, {4, 2, 9, 5, 2}, {4, 2, 9, 7, 1}, {4, 2, 9, 8, 1}};
		out.writeShort(templates.length);
		for (int[] template : templates)
			for (int value : template)
				out.writeByte(value);
		out.close();

		for (int level = 0; level < LEVELS; level++)
		{
			out = open(dir, Integer.toString(level));
			level(out, level);
			out.close();
		}
	}

	/**
	 * A course down a walled map: coins on the start line, mud, rocks to run round, targets and a
	 * decoy beside the path, a tile that shows the stage sprite, and the finish row near the end.
	 * Level 1 mirrors the side features of level 0.
	 */
	static void level(DataOutputStream out, int level) throws IOException
	{
		// Row-major, index row * COLS + col: 28 * 120 = 3360 bytes.
		byte[] map = new byte[COLS * ROWS];
		for (int row = 0; row < ROWS; row++)
		{
			put(map, 0, row, WALL);
			put(map, COLS - 1, row, WALL);
		}
		for (int row = 8; row <= 20; row += 2)
			put(map, 14, row, COIN);
		for (int row = 30; row <= 36; row++)
			for (int col = 8; col <= 20; col++)
				put(map, col, row, MUD);
		for (int col = 12; col <= 16; col++)
			put(map, col, 45, ROCK);
		// Level 1 moves each side feature across column 14. For example, the first target lands in
		// column 8 in level 0 and column 20 in level 1.
		int side = level == 0 ? 1 : -1;
		put(map, 14 - 6 * side, 26, TARGET);
		put(map, 14 + 5 * side, 40, DECOY);
		put(map, 14 + 6 * side, 55, TARGET);
		put(map, 14 - 7 * side, 70, TARGET);
		put(map, 14 + 4 * side, 90, TARGET);
		for (int row = 75; row <= 85; row += 2)
			put(map, 14 - 3 * side, row, COIN);
		put(map, 14, 60, TRIGGER);
		// Row 112 spans y 896 to 903; columns 0 and 27 stay walls.
		for (int col = 1; col < COLS - 1; col++)
			put(map, col, 112, FINISH);

		out.writeShort(COLS);
		out.writeShort(ROWS);
		out.write(map);
		// ids 3 to 8 show tileset cells 2 to 7
		out.writeByte(6);
		out.writeByte(6 - 1);
		for (int id = 3; id <= 8; id++)
		{
			out.writeShort(id);
			out.writeByte(id);
		}
		// Ids without an entry, such as coins, finish and trigger, get these flags: 0, not solid.
		out.writeByte(0); // default flags
		// Flag bits are 2 solid, 1 mud and 0x80 target. The decoy has 0x80 too, so the marker
		// lands on it as on a target.
		int[][] flags = {{ROCK, 2}, {WALL, 2}, {MUD, 1}, {TARGET, 0x80}, {DECOY, 0x80}};
		out.writeShort(flags.length);
		for (int[] f : flags)
		{
			out.writeByte(f[0]);
			out.writeByte(f[1]);
		}
		out.writeShort(0); // sides
		// scripts: coin scores 100, target 500, finish ends the level, decoy clears without a
		// score, trigger clears and shows stage sprite 0
		int[][] scripts = {{COIN, 8, 1}, {TARGET, 8, 5}, {FINISH, 4}, {DECOY, 1, 0}, {TRIGGER, 0, 12, 0}};
		out.writeShort(scripts.length);
		for (int[] script : scripts)
		{
			out.writeByte(script.length);
			for (int value : script)
				out.writeByte(value);
		}
		// properties: 2 bonus pool of 20 seconds, 3 cash 12
		out.writeShort(2);
		out.writeByte(2);
		out.writeByte(20);
		out.writeByte(3);
		out.writeByte(12);
		// player: direction 0; template, x, y, kind, value, speed, turn step, variant
		out.writeShort(1);
		out.writeByte(0);
		out.writeByte(0);
		// Starts at 116, 24 on the start line. Speed 4 is the 4 * STEP that PlayTest compares
		// against.
		sprite(out, PLAYER, 116, 24, 0, 0, 4, 8, 0);
		sprite(out, MARKER, 0, 0, 0, 0, 0, 0, 0);
		sprite(out, ALLY, 0, 0, 0, 0, 6, 0, 0);
		int[][] pickups = {{0, 1000}, {1, 300}, {2, 400}, {3, 300}};
		out.writeShort(pickups.length);
		for (int i = 0; i < pickups.length; i++)
			sprite(out, PICKUP, 116, 200 + 100 * i + 60 * (i / 2), pickups[i][0], pickups[i][1], 0, 0, pickups[i][0]);
		out.writeShort(1);
		sprite(out, STAGE, 0, 0, 0, 0, 0, 0, 0);
		out.writeShort(2);
		// Centres of the rock tiles in columns 12 and 16 of row 45: 12 * 8 + 4 = 100, and y 364.
		sprite(out, OBSTACLE, 12 * 8 + 4, 45 * 8 + 4, 0, 0, 0, 0, 0);
		sprite(out, OBSTACLE, 16 * 8 + 4, 45 * 8 + 4, 0, 0, 0, 0, 0);
	}

	static void put(byte[] map, int col, int row, int id)
	{
		map[row * COLS + col] = (byte) id;
	}

	static void sprite(DataOutputStream out, int template, int x, int y, int kind, int value, int speed, int turnStep, int variant) throws IOException
	{
		out.writeByte(template);
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(kind);
		out.writeShort(value);
		out.writeByte(speed);
		out.writeByte(turnStep);
		out.writeByte(variant);
	}

	static DataOutputStream open(File dir, String name) throws IOException
	{
		return new DataOutputStream(new FileOutputStream(new File(dir, name)));
	}

	static void lines(DataOutputStream out, String[] lines) throws IOException
	{
		out.writeShort(lines.length);
		// Each line must encode to at most 65535 bytes, or writeUTF throws.
		for (String line : lines)
			out.writeUTF(line);
	}

	static void image(DataOutputStream out, BufferedImage img) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// The length is written as a short, and writeShort keeps only its low 16 bits, so each PNG
		// must stay under 65536 bytes.
		out.writeShort(png.size());
		png.writeTo(out);
	}

	static BufferedImage plain(int w, int h, int color)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/** Frames of w x h in rows, each a plain colour with a darker edge. */
	static BufferedImage sheet(int w, int h, int[][] colors)
	{
		// The number of frames across comes from the first row, so every row should be as long.
		BufferedImage img = new BufferedImage(w * colors[0].length, h * colors.length, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int row = 0; row < colors.length; row++)
			for (int col = 0; col < colors[row].length; col++)
			{
				Color color = new Color(colors[row][col]);
				// The darker colour fills the frame, and the inner fill leaves a one pixel border
				// of it.
				g.setColor(color.darker());
				g.fillRect(col * w, row * h, w, h);
				g.setColor(color);
				g.fillRect(col * w + 1, row * h + 1, w - 2, h - 2);
			}
		g.dispose();
		return img;
	}

	/** The digit strip: 11 frames of 6 x 9, the digits 0 to 9 in a plain font, then a blank. */
	static BufferedImage digits()
	{
		// 11 frames of 6 pixels make 66. ARGB, so the unpainted eleventh frame and the gaps
		// between glyphs stay transparent.
		BufferedImage img = new BufferedImage(66, 9, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
		for (int digit = 0; digit < 10; digit++)
			g.drawString(Integer.toString(digit), digit * 6, 8);
		g.dispose();
		return img;
	}
}
