/*
 * Checks that on a screen 220 pixels high, choosing New game shows string 34 instead of starting
 * play, and that the right soft key returns to the main screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** The game plays only on a 208 pixel high screen. */
public class WrongScreenTest extends Game
{
	@Test
	public void newGameOnAnotherHeightShowsTheMessage() throws Exception
	{
		start(220, "memory");
		choose("New game");
		assertEquals(Arrays.asList(GameCanvas.strings[34]), texts());
		// No game view is created.
		assertNull(get(canvas, "gameView"));
		keys(-7);
		assertSame(canvas.mainScreen, screen());
	}
}
