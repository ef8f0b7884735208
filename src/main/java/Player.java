/*
 * Extends Sprite by reading a count-prefixed property list before the base record, with key 0
 * setting direction, and by following each active update with refresh while jump is nonzero and
 * not busy, or idle when jump is zero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Player extends Sprite
{
	public static GameLoop loop;
	private static Random random=new Random(System.currentTimeMillis());

	public void load(DataInputStream input) throws IOException
	{
		int count=input.readShort();
		while(count-->0)
		{
			byte prop=input.readByte();
			switch (prop)
			{
				case 0: // direction
					direction=input.readByte();
					break;
			}
		}
		super.load(input);
	}

	public void update()
	{
		if(!active) return;

		super.update();

		if (jump!=0)
		{
			if (!isBusy())
				refresh();
		}
		else
			idle();
	}
}
