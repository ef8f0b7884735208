/**
 * One entry of a MenuScreen. Types: 0 selectable item (data a String label, or a String[] of
 * options that selecting steps through), 1 text that cannot be selected, 2 text wrapped to the
 * screen width, 5 link (data Object[]{String label, MenuScreen target}), 6 image (data
 * byte[]{image index, anchor}), 7 bar (data byte[]{value, max, height}).
 */
public class MenuItem
{
	public int type;
	public Object data;
	// extra space above the item
	public int offsetY;
	// text colour; -1 takes the screen's
	public int color=-1;
	// the lines of a wrapped text, set by MenuScreen.addItem
	public String[] lines;
	private int index;

	public MenuItem(int type, Object data)
	{
		this.type=type;
		this.data=data;
	}

	public void setIndex(int index)
	{
		this.index=index;
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isSelectable()
	{
		return type==0 || type==5;
	}

	/**
	 * Returns the option chosen by index for a String[] option list and the label for a link. Any
	 * other type must hold a String, so an image or bar item throws ClassCastException here.
	 */
	public String getLabel()
	{
		if (data instanceof String[])
			return ((String[])data)[index];
		if (type==5)
			return (String)((Object[])data)[0];
		return (String)data;
	}

	public int getHeight()
	{
		switch (type)
		{
			case 2:
				// lines is set only when the item goes through MenuScreen.addItem. A wrapped item
				// built any other way has null lines and fails here.
				return lines.length*GMIDlet.medium_font.getHeight();
			case 6:
				return GMIDlet.getImageHeight(((byte[])data)[0]);
			case 7:
				return ((byte[])data)[2];
		}
		return GMIDlet.medium_font.getHeight();
	}
}
