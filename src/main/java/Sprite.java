import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite template read from /spr, or one sprite of a level, which copies its template's frames.
 * Positions and speeds are fixed point with 14 fraction bits; the position is the sprite's centre.
 * Angles have 256 steps a turn: 0 points up the screen, 64 right, 128 down and 192 left.
 * A template shows frames of one image laid out in a grid: the columns are the animation, and
 * frameLimit rows from firstRow are its variants, chosen by frameIndex.
 */
public class Sprite
{
	public static Sprite[] players;
	private static int readCount;
	// the screen area that draw shows
	public static int screenWidth;
	public static int screenHeight;
	// the play area and the level in pixels; a thrown sprite (mode 1) ends when it leaves them
	public static int viewWidth;
	public static int viewHeight;
	public static int worldWidth;
	public static int worldHeight;
	// camera position of the last drawAll; -1 while not known
	public static int cachedX=-1;
	public static int cachedY=-1;
	private static int[] sines=new int[256];

	static
	{
		for (int i=0;i<256;i++)
			sines[i]=(int)Math.floor(Math.sin(i*Math.PI/128)*16384+0.5);
	}

	public int posX;
	public int posY;
	public int width;
	public int height;
	public int originX;
	public int originY;
	public int angle;
	public int turnStep;
	public int speed;
	public int jump;
	public int direction;
	public boolean active;
	public boolean alive;
	public int layer;
	public int mode;
	public int kind;
	public int value;
	public int frameIndex;
	public int frameLimit;
	public int tileFlags;
	// loops still to play while looping; -1 loops without end
	public int loopCount=-1;

	private int image;
	private int framesX;
	private int framesY;
	private int firstRow;
	private int frame;
	private boolean playing;
	private boolean loop;
	private int velocityX;
	private int velocityY;

	public static void setCount(int count)
	{
		players=new Sprite[count];
		readCount=0;
	}

	/**
	 * A template: byte image, byte frames across the image, byte rows down it, byte first row,
	 * byte row count (the variants).
	 */
	public static void readSprite(DataInputStream input) throws IOException
	{
		Sprite sprite=new Sprite();
		sprite.image=input.readByte();
		sprite.framesX=input.readByte();
		sprite.framesY=input.readByte();
		sprite.firstRow=input.readByte();
		sprite.frameLimit=input.readByte();
		// Frame size is the image size divided by the grid. Example: an image 96 wide with 6
		// frames across gives frames 16 wide.
		sprite.width=GMIDlet.getImageWidth(sprite.image)/sprite.framesX;
		sprite.height=GMIDlet.getImageHeight(sprite.image)/sprite.framesY;
		players[readCount++]=sprite;
	}

	/**
	 * One sprite of a level: byte template, short x, short y (pixels), byte kind, short value,
	 * byte top speed (pixels a frame), byte turn step, byte variant.
	 */
	public void load(DataInputStream input) throws IOException
	{
		// The index points into players, so readSprite must have filled that template first.
		Sprite template=players[input.readByte()];
		image=template.image;
		framesX=template.framesX;
		framesY=template.framesY;
		firstRow=template.firstRow;
		frameLimit=template.frameLimit;
		width=template.width;
		height=template.height;
		originX=input.readShort();
		originY=input.readShort();
		kind=input.readByte();
		value=input.readShort();
		// Whole pixels move into fixed point: 3 becomes 49152.
		speed=input.readByte()<<14;
		turnStep=input.readByte();
		frameIndex=input.readByte();
		alive=true;
		align();
	}

	public void init(boolean active)
	{
		reset();
		align();
		alive=true;
		this.active=active;
	}

	public static int mul(int a, int b)
	{
		// The long product avoids int overflow. Example: 2.0 times 1.5 is mul(32768, 24576) =
		// 49152.
		return (int)(((long)a*b)>>14);
	}

	public static int div(int a, int b)
	{
		// A b of 0 throws ArithmeticException.
		return (int)(((long)a<<14)/b);
	}

	public static int sqrt(int a)
	{
		// sqrt(a*2^14) equals sqrt(a/2^14)*2^14. Example: 65536 (4.0) gives 32768 (2.0).
		return (int)Math.sqrt((double)a*16384);
	}

	public static int sin(int angle)
	{
		// The mask wraps any angle, negative ones too: -64 reads index 192.
		return sines[angle&255];
	}

	public static int cos(int angle)
	{
		// cos is sin a quarter turn (64 steps) ahead.
		return sines[(angle+64)&255];
	}

	public static void updateAll(Sprite[] sprites)
	{
		for (int i=0;i<sprites.length;i++)
			if (sprites[i]!=null)
				sprites[i].update();
	}

	public static void drawAll(Sprite[] sprites, int dx, int dy)
	{
		// Stores the camera as the negated draw offset. Mode-1 sprites test against it in update.
		cachedX=-dx;
		cachedY=-dy;
		for (int i=0;i<sprites.length;i++)
			if (sprites[i]!=null)
				sprites[i].draw(dx,dy);
	}

	/**
	 * Moves along the angle at the speed jump, or by the velocity while jump is 0, and steps the
	 * animation.
	 */
	public void update()
	{
		if (!active) return;
		if (jump!=0)
		{
			velocityX=mul(sin(angle),jump);
			// Negated because screen y grows downward. Angle 0 gives velocity (0, -jump), moving
			// up; angle 64 gives (jump, 0).
			velocityY=-mul(cos(angle),jump);
		}
		posX+=velocityX;
		posY+=velocityY;
		if (mode==1)
		{
			int x=getX();
			int y=getY();
			if (x<0 || y<0 || x>=worldWidth || y>=worldHeight
				|| (cachedX>=0 && (x<cachedX || y<cachedY || x>=cachedX+viewWidth || y>=cachedY+viewHeight)))
				active=false;
		}
		if (playing && ++frame>=framesX)
		{
			// loopCount counts down to 0, which stops the animation on its last frame. -1 never
			// reaches 0.
			if (loop && loopCount!=0)
			{
				frame=0;
				if (loopCount>0)
					--loopCount;
			}
			else
			{
				frame=framesX-1;
				playing=false;
			}
		}
	}

	public void draw(int dx, int dy)
	{
		if (!active) return;
		int x=getX()+dx-getLeftExtent();
		int y=getY()+dy+getOffsetY();
		// Skips a sprite wholly outside the screen.
		if (x+width<=0 || y+height<=0 || x>=screenWidth || y>=screenHeight) return;
		GMIDlet.drawImageFrame(image,x,y,framesX,framesY,frame,firstRow+frameIndex);
	}

	/** Whether the animation is still running. */
	public boolean isBusy()
	{
		return playing;
	}

	/** Plays the animation from its first frame. */
	public void refresh()
	{
		frame=0;
		playing=true;
	}

	public void idle()
	{
		frame=0;
		playing=false;
	}

	public void start()
	{
		playing=true;
	}

	/** Hides the sprite and stops it. */
	public void reset()
	{
		active=false;
		playing=false;
		loop=false;
		loopCount=-1;
		frame=0;
		velocityX=0;
		velocityY=0;
	}

	public void setLoop(boolean loop)
	{
		this.loop=loop;
	}

	public void activate()
	{
		active=true;
	}

	public void setActive(boolean active)
	{
		this.active=active;
	}

	/** Puts the sprite back at its start position. */
	public void align()
	{
		setPosition(originX,originY);
	}

	public void setPosition(int x, int y)
	{
		posX=x<<14;
		posY=y<<14;
	}

	public int getX()
	{
		// The arithmetic shift rounds toward minus infinity: -1.5 in fixed point gives -2.
		return posX>>14;
	}

	public int getY()
	{
		return posY>>14;
	}

	/** The top edge relative to the position. */
	public int getOffsetY()
	{
		return -(height>>1);
	}

	public void setVelocity(int vx, int vy)
	{
		velocityX=vx;
		velocityY=vy;
	}

	public void setDirection(int angle, int speed)
	{
		this.angle=angle;
		jump=speed;
	}

	/** Turns by dAngle and changes the speed jump by dSpeed, within 0 and the top speed. */
	public void steer(int dAngle, int dSpeed)
	{
		angle+=dAngle;
		jump+=dSpeed;
		if (jump>speed)
			jump=speed;
		// The angle has already changed, so a stopped sprite still turns.
		if (jump<=0)
		{
			// standing still: the velocity of the last move is dropped too
			jump=0;
			setVelocity(0,0);
		}
	}

	public boolean collides(Sprite other)
	{
		return active && other.active
			&& getX()-getLeftExtent()<=other.getX()+other.getRightExtent()
			&& other.getX()-other.getLeftExtent()<=getX()+getRightExtent()
			&& getY()-getTopExtent()<=other.getY()+other.getBottomExtent()
			&& other.getY()-other.getTopExtent()<=getY()+getBottomExtent();
	}

	public int getLeftExtent()
	{
		return width>>1;
	}

	public int getRightExtent()
	{
		// Left plus right plus the centre pixel covers exactly width. Width 5 splits 2 and 2,
		// width 4 splits 2 and 1.
		return width-1-(width>>1);
	}

	public int getTopExtent()
	{
		return height>>1;
	}

	public int getBottomExtent()
	{
		return height-1-(height>>1);
	}
}
