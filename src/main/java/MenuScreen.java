import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the menus: items stacked from the top, a focus that up and down move over the items
 * that can be chosen, and two soft keys: the left one chooses leftItem, the right one backItem.
 * Layout mode 1 is a text page, which up and down scroll instead. Choosing defaultItem shows the
 * screen before, a link shows its target, anything else goes to the owner.
 */
public class MenuScreen
{
	private static final int TEXT_COLOR=0x202060;
	private static final int FOCUS_COLOR=0xFFFFFF;
	private static final int BAR_COLOR=16035092;
	private static final int FRAME_COLOR=4210942;
	private static final int BAR_MARGIN=10;

	public static Display display;
	public static GameCanvas canvas;
	// the back item: choosing it shows the screen before
	public static MenuItem defaultItem=new MenuItem(0, GameCanvas.strings[36]);
	// the animated marker beside the focused item
	public static Sprite currentPlayer;
	private static Timer timer;
	private static boolean repaintPending;

	public int width;
	public int height;
	public int spacing=2;
	public int layoutMode;
	// top margin
	public int offsetY=4;
	// height the items share: the screen less the soft-key line
	public int contentHeight;
	public int selectedIndex=-1;
	// whether the focus stays where it was when the screen is shown again
	public boolean keepFocus;
	public int wrapWidth;
	public Font wrapFont=GMIDlet.medium_font;
	public MenuItem leftItem;
	public MenuItem backItem;
	public GameCanvas owner;
	public MenuScreen previous;
	public Vector items=new Vector();
	// the top of each item, set by layout: one item can stand on several screens
	private int[] tops=new int[0];
	private int scrollY;
	private int bottom;

	public MenuScreen(int width, int height)
	{
		this.width=width;
		this.height=height;
		// Leaves the soft-key line at the bottom: one font height plus 2 pixels.
		contentHeight=height-wrapFont.getHeight()-2;
		wrapWidth=width-4;
	}

	public void addItem(MenuItem item)
	{
		// Text is wrapped once, when it is added, with the wrapFont and wrapWidth of that moment.
		// Changing them later leaves existing items as they were.
		if (item.type==2)
			item.lines=wrapText((String)item.data, wrapWidth, wrapFont);
		items.addElement(item);
	}

	public MenuItem addText(int type, String text)
	{
		MenuItem item=new MenuItem(type, text);
		addItem(item);
		return item;
	}

	/**
	 * Must run after the items are added and before paint or a focus move, since both index tops.
	 * Example: offsetY 4, spacing 2 and two items 12 high give tops 4 and 18 and bottom 30.
	 */
	public void layout()
	{
		int y=offsetY;
		tops=new int[items.size()];
		for (int i=0;i<tops.length;i++)
		{
			MenuItem item=(MenuItem)items.elementAt(i);
			tops[i]=y+item.offsetY;
			y=tops[i]+item.getHeight()+spacing;
		}
		bottom=y-spacing;
		if (selectedIndex<0 || !((MenuItem)items.elementAt(selectedIndex)).isSelectable())
		{
			// From -1, moveFocus(1) starts its search at item 0: (-1+1+n)%n = 0.
			selectedIndex=-1;
			moveFocus(1);
		}
	}

	public void onShow()
	{
		if (!keepFocus)
		{
			selectedIndex=-1;
			scrollY=0;
			moveFocus(1);
		}
	}

	public void onKey(int keyCode)
	{
		if (keyCode==-6)
			choose(leftItem);
		else if (keyCode==-7)
			choose(backItem);
		else
			switch (canvas.keyToAction(keyCode))
			{
				case 2:
					scroll(1);
					break;
				case 3:
					scroll(-1);
					break;
				case 4:
					if (selectedIndex>=0)
						choose((MenuItem)items.elementAt(selectedIndex));
					break;
			}
		// Repaints after every key, even one that changed nothing.
		canvas.repaint();
	}

	private void choose(MenuItem item)
	{
		if (item==null)
			return;
		// Matched by identity: only the shared static instance goes back, and only when a previous
		// screen is set.
		if (item==defaultItem)
		{
			if (previous!=null)
				canvas.setScreen(previous);
		}
		else if (item.type==5)
			canvas.setScreen((MenuScreen)((Object[])item.data)[1]);
		else
		{
			// The option moves on, wrapping after the last, before the owner sees the item, so
			// handleAction reads the new label.
			if (item.data instanceof String[])
				item.setIndex((item.getIndex()+1)%((String[])item.data).length);
			if (owner!=null)
				owner.handleAction(item, this);
		}
	}

	/** A text page scrolls by a line; other screens move the focus. */
	private void scroll(int step)
	{
		if (layoutMode==1)
			scrollY=Math.max(0, Math.min(scrollY+step*wrapFont.getHeight(), bottom-contentHeight));
		else
			moveFocus(step);
	}

	/**
	 * Moves the focus to the next item in the step's direction that can be chosen, round the ends,
	 * and scrolls it into view.
	 */
	private void moveFocus(int step)
	{
		int n=items.size();
		int index=selectedIndex;
		// At most n steps, so a screen with nothing to choose keeps selectedIndex as it was.
		for (int i=0;i<n;i++)
		{
			// Adding n keeps the index non-negative: from 0 with step -1 it gives n-1.
			index=(index+step+n)%n;
			MenuItem item=(MenuItem)items.elementAt(index);
			if (item.isSelectable())
			{
				selectedIndex=index;
				if (tops[index]<scrollY)
					scrollY=tops[index];
				// This runs after the top check, so an item taller than contentHeight ends with
				// its bottom in view and its top cut off.
				if (tops[index]+item.getHeight()>scrollY+contentHeight)
					scrollY=tops[index]+item.getHeight()-contentHeight;
				return;
			}
		}
	}

	public void paint(Graphics g)
	{
		g.setFont(wrapFont);
		g.setClip(0,0,width,contentHeight);
		for (int i=0;i<items.size();i++)
		{
			MenuItem item=(MenuItem)items.elementAt(i);
			int y=tops[i]-scrollY;
			if (i==selectedIndex)
			{
				g.setColor(FOCUS_COLOR);
				g.fillRect(0,y-1,width,item.getHeight()+2);
				if (currentPlayer!=null)
				{
					currentPlayer.setActive(true);
					currentPlayer.setPosition(currentPlayer.getLeftExtent()+2, y+(item.getHeight()>>1));
					currentPlayer.update();
					currentPlayer.draw(0,0);
					// Each paint with a marker asks for another repaint, which keeps the marker
					// animating while it is shown.
					animate();
				}
			}
			g.setColor(item.color<0? TEXT_COLOR:item.color);
			switch (item.type)
			{
				case 2:
					for (int line=0;line<item.lines.length;line++)
						drawText(g, item.lines[line], y+line*wrapFont.getHeight());
					break;
				case 6:
					byte[] image=(byte[])item.data;
					// The anchor's HCENTER bit chooses between the screen centre and the left
					// edge.
					GMIDlet.drawImageIndex(image[0], (image[1]&Graphics.HCENTER)!=0? width>>1:0, y, image[1]);
					break;
				case 7:
					byte[] bar=(byte[])item.data;
					int barWidth=width-2*BAR_MARGIN;
					g.setColor(BAR_COLOR);
					// The fill is capped at max. Example: screen width 170 gives barWidth 150, and
					// value 45 of max 90 fills 75 pixels.
					g.fillRect(BAR_MARGIN,y,barWidth*Math.min(bar[0],bar[1])/bar[1],bar[2]);
					g.setColor(FRAME_COLOR);
					g.drawRect(BAR_MARGIN,y,barWidth-1,bar[2]-1);
					break;
				default:
					drawText(g, item.getLabel(), y);
			}
		}
		// Widens the clip again so the soft-key labels below contentHeight are drawn.
		g.setClip(0,0,width,height);
		g.setColor(TEXT_COLOR);
		if (leftItem!=null)
			g.drawString(leftItem.getLabel(),0,height,Graphics.BOTTOM|Graphics.LEFT);
		if (backItem!=null)
			g.drawString(backItem.getLabel(),width,height,Graphics.BOTTOM|Graphics.RIGHT);
	}

	private void drawText(Graphics g, String text, int y)
	{
		if (layoutMode==1)
			g.drawString(text,0,y,Graphics.TOP|Graphics.LEFT);
		else
			g.drawString(text,width>>1,y,Graphics.TOP|Graphics.HCENTER);
	}

	/** Asks for the next frame of the marker's animation. */
	private static void animate()
	{
		if (repaintPending)
			return;
		// At most one repaint is pending at a time. run clears the flag before repainting, so the
		// paint it causes can schedule the next one.
		repaintPending=true;
		if (timer==null)
			timer=new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				repaintPending=false;
				canvas.repaint();
			}
		}, 150);
	}

	/**
	 * Breaks the text at spaces into lines no wider than width; a word wider than that stands on
	 * a line of its own.
	 */
	public static String[] wrapText(String text, int width, Font font)
	{
		Vector lines=new Vector();
		String line="";
		int start=0;
		// The <= lets the text after the last space through: indexOf gives -1, end becomes the
		// length, and start passes the length. Empty text yields one empty line.
		while (start<=text.length())
		{
			int end=text.indexOf(' ', start);
			if (end<0)
				end=text.length();
			String word=text.substring(start, end);
			// A line breaks only when it already holds a word, which is why an over-wide word
			// stands alone.
			if (line.length()>0 && font.stringWidth(line+" "+word)>width)
			{
				lines.addElement(line);
				line=word;
			}
			else
				line=line.length()>0? line+" "+word:word;
			start=end+1;
		}
		lines.addElement(line);
		String[] result=new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
