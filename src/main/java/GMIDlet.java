/*
 * Owns the MIDlet lifecycle and static drawing helpers that paint into the shared Graphics in
 * screen from the indexed images table, which initImages sizes and readImage fills. startApp
 * builds the GameCanvas and starts its thread only when the display shows nothing yet. Sounds are
 * read into a nine-slot table and played through playSound, which is gated by bit 1 of sound_flag.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet
{
	public static Font small_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font medium_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Graphics screen;

	private Display display;
	private GameCanvas canvas;

	public static Image[] images;

	private Sound[] sounds;
	/**
	 * 13 is 8+4+1, so bit 1, which gates playSound, starts set; changing bit 8 calls
	 * onStateChanged.
	 */
	public byte sound_flag = 13;
	private Sound sound;

	public void startApp() throws MIDletStateChangeException
	{
		display = Display.getDisplay(this);
		if (display.getCurrent() == null)
		{
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
		}
	}

	public void pauseApp()
	{
		if (canvas != null)
			canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void exitGame()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public static String[] readStringArray(DataInputStream input) throws IOException
	{
		int length=input.readShort();
		String[] array=new String[length];
		for(int i=0; i<length; ++i)
		{
			array[i]=input.readUTF();
		}
		return array;
	}

	public static void drawNumber(int image_id, int number, int max_num, int x, int y, int margin, boolean fixed_size)
	{
		int width=getImageWidth(image_id)/11;
		x-=width;
		for(int i=0; i<max_num; i++)
		{
			// Example with number 5 and max_num 3: the first pass draws 5, and later passes draw
			// frame 10, or 0 when fixed_size, giving 005; a negative number gets frame 10 in every
			// place.
			int index=(number>0)? number%10:(number==0 && (fixed_size || i==0))? 0:10;
			drawImageFrame(image_id, x, y, 11, 1, index, 0);
			// every third digit is followed by a double gap
			x-=width+((i+1)%3==0?margin*2:margin);
			number/=10;
		}
	}

	public static void initImages(int count)
	{
		images=new Image[count];
	}

	public static int getImageWidth(int image)
	{
		return images[image].getWidth();
	}

	public static int getImageHeight(int image)
	{
		return images[image].getHeight();
	}

	/**
	 * A length of zero or less yields null; a non-negative reading_position also stores the
	 * result, clearing its slot first so a failed createImage leaves null there.
	 */
	public static Image readImage(DataInputStream input, int reading_position) throws IOException
	{
		if (reading_position>=0)
			images[reading_position]=null;
		int size = input.readShort();
		Image image=null;
		if (size > 0)
		{
			byte[] data = new byte[size];
			input.readFully(data,0,size);
			image = Image.createImage(data,0,size);
		}
		if (reading_position>=0)
			images[reading_position]=image;
		return image;
	}

	public static void drawImage(Image img, int x, int y, int anc)
	{
		screen.drawImage(img,x,y,anc);
	}

	public static void drawImageIndex(int img, int x, int y, int anc)
	{
		screen.drawImage(images[img],x,y,anc);
	}

	/**
	 * Clips to one cell of a frames_x by frames_y grid and draws the whole image shifted back by
	 * the cell offset, so index_x 3 in a 110-pixel strip of 11 frames is drawn at at_x-30; the
	 * previous clip is restored afterwards.
	 */
	public static void drawImageFrame(int img, int at_x, int at_y, int frames_x, int frames_y, int index_x, int index_y)
	{
		Image image=images[img];
		int clip_x=screen.getClipX();
		int clip_y=screen.getClipY();
		int clip_w=screen.getClipWidth();
		int clip_h=screen.getClipHeight();

		int frame_w=image.getWidth()/frames_x;
		int frame_h=image.getHeight()/frames_y;
		int ofs_x=frame_w*index_x;
		int ofs_y=frame_h*index_y;

		screen.setClip(at_x,at_y,frame_w,frame_h);
		screen.drawImage(image,at_x-ofs_x,at_y-ofs_y, Graphics.LEFT|Graphics.TOP);
		screen.setClip(clip_x,clip_y,clip_w,clip_h);
	}

	public void setFlag(int flag, boolean value)
	{
		if (value)
			sound_flag |= flag;
		else
			sound_flag &= ~flag;
		if (flag == 8)
			onStateChanged();
	}

	public boolean isFlag(int flag)
	{
		return (flag & sound_flag) > 0;
	}

	public void onStateChanged()
	{
	}

	public void onEvent(int eventID)
	{
	}

	public void playSound(int sound_id)
	{
		// Ids outside the table or without a sound are ignored, and a sound still playing is
		// stopped first.
		if ((sound_flag & 1) > 0)
			if (sound_id>=0 && sound_id<sounds.length && sounds[sound_id]!=null)
			{
				if (sound!=null && sound.getState()==Sound.SOUND_PLAYING)
					sound.stop();
				sound=sounds[sound_id];
				sound.play(1);
			}
	}

	public void readSounds(DataInputStream input) throws IOException
	{
		// Record layout: a type byte (1 WAV, 2 tone), a short length and its data, a short count
		// of slot bytes that share the sound, then one short that is skipped. Any other type stops
		// reading, and an exception moves on to the next record from wherever the stream stopped.
		sounds=new Sound[9];
		int count=input.readShort();
		while (count-->0)
		{
			try
			{
				byte type=input.readByte();
				Sound sound=null;
				switch(type)
				{
					case 1:
					case 2:
					{
						int size = input.readShort();
						byte[] array = new byte[size];
						input.readFully(array,0,size);
						sound=new Sound(array,type==1? Sound.FORMAT_WAV:Sound.FORMAT_TONE);
						int sound_count=input.readShort();
						while (sound_count-->0)
						{
							sounds[input.readByte()]=sound;
						}
						input.readShort();
						break;
					}
					default: return;
				}
			}
			catch (Exception e){}

		}
	}

}
