/*
 * Runs one level on its own thread: startLevel starts run, which waits out any earlier level's
 * load, reads the level through load and prepareFrame, then steps the game about every 70 ms until
 * stop or showResult clears gameThread. A step handles at most one key queued by onKey, updates
 * every sprite, resolves ally-enemy, tile and pickup hits, adjusts speed, score and timers, clamps
 * the player and moves the camera. paint then draws map, sprites and a bottom dashboard, through
 * backBuffer when the canvas is not double-buffered. Player positions carry 14 fraction bits, as
 * the bounds checks shift pixel sizes left by 14.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLoop implements Runnable
{
	public GMIDlet midlet;

	private GameCanvas canvas;
	private int leftMargin;
	private int topMargin;
	private int rightMargin;
	private int bottomMargin;
	private boolean paused;
	private boolean keyPending;
	private int cameraX;
	private int cameraY;
	private int maxCameraX;
	private int maxCameraY;
	public Sprite[] obstacles;
	public Sprite[] pickups;
	public Player player;
	public Sprite enemy;
	public Sprite activePickup;
	private static Image backBuffer=null;
	private long score;
	private int scrollY=0;
	private int scrollX=0;
	private int targetScrollX;
	private int targetScrollY;
	public static int currentTime;
	public static int frameCount;
	public static int offsetX;
	public static int offsetY;
	public static int screenWidth;
	public static int screenHeight;
	private int pendingKey;
	private boolean hasPendingKey;
	private Thread gameThread;
	private int startTime;
	private int pauseTime;
	private static boolean loading;
	private TileMap stage;
	private String levelPath;
	private int level;
	private int timeLimit = 2000;
	private int timeUnit = 20;
	private int baseSpeed;
	private int boostSpeed;
	private int slowdown;
	private int boostTimer;
	private int hintTimer;
	private int doubleScoreTimer;
	private int pickupTimer;
	private int flashTimer;
	private Sprite ally;
	private short[] targetPosition=new short[2];
	private int collectCount;
	private int collected;
	private int slowCounter;

	/**
	 * Reads screenWidth, screenHeight and offsetY, so initScreen must have run first; the buffer
	 * spans header and play area so paint can use the same offsetY translation.
	 */
	public GameLoop(GameCanvas canvas)
	{
		this.canvas = canvas;
		midlet = canvas.midlet;
		if (!canvas.isDoubleBuffered())
		{
			backBuffer = Image.createImage(screenWidth, offsetY + screenHeight);
		}
	}

	/**
	 * Stream order is tile map, a property list, player, enemy, ally, then pickups, stage sprites
	 * and obstacles. Property 3 divides the current timeLimit, so it must follow property 2: bytes
	 * 60 and 5 give timeLimit 60000 and timeUnit 60000/50 = 1200, while a zero byte throws
	 * ArithmeticException, which run swallows.
	 */
	public void load(DataInputStream input) throws IOException
	{
		Sprite.viewWidth = screenWidth;
		Sprite.viewHeight = screenHeight;
		Player.loop = this;
		stage = new TileMap(this, screenWidth, screenHeight);
		stage.load(input);
		stage.setBounds(0,0,1,1);
		((byte[])canvas.loadingBar.data)[0]+=20;
		canvas.repaint();
		int propertyCount=input.readShort();
		while (propertyCount-->0)
		{
			switch(input.readByte())
			{
				case 2:
					timeLimit=input.readByte()*1000;
					break;
				case 3:
					int totalCash=input.readByte()*10;
					timeUnit=timeLimit/totalCash;
					break;
			}
		}
		((byte[])canvas.loadingBar.data)[0]+=10;
		canvas.repaint();
		player=new Player();
		player.load(input);
		player.init(true);
		player.layer=0;
		baseSpeed=player.speed;
		stage.eventListener=player;
		stage.pixelX=player.originX;
		stage.pixelY=player.originY+player.getOffsetY()+24;
		score=canvas.savedScore;
		enemy=new Sprite();
		enemy.load(input);
		enemy.layer=-1;
		ally=new Sprite();
		ally.load(input);
		ally.mode=1;
		ally.layer=-1;
		pickups=readSprites(input,25);
		stage.sprites=readSprites(input,25);
		obstacles=readSprites(input,25);

		int front_margin=0;
		int back_margin=0;

		// Both margins are 0, so leftMargin and rightMargin each equal half the width (88 for 176
		// pixels) and the camera follows with no dead zone; the vertical margins work the same
		// way.
		leftMargin=(100-front_margin)*screenWidth/200;
		rightMargin=screenWidth-leftMargin;
		topMargin=(100-back_margin)*screenHeight/200;
		bottomMargin=screenHeight-topMargin;
		maxCameraX = stage.pixelWidth - screenWidth;
		maxCameraY = stage.pixelHeight - screenHeight;
	}

	private Sprite[] readSprites(DataInputStream input, int progressRate) throws IOException
	{
		// progressRate is split evenly, so 25 over 4 sprites adds 6 each, 24 in all; an empty
		// group divides by zero.
		Sprite[] temp_sprites=new Sprite[input.readShort()];
		int progressStep=progressRate/temp_sprites.length;
		for (short i=0;i<temp_sprites.length;++i)
		{
			Sprite sprite=new Sprite();
			sprite.load(input);
			sprite.layer=0;
			temp_sprites[i]=sprite;
			((byte[])canvas.loadingBar.data)[0]+=progressStep;
			canvas.repaint();
		}
		return temp_sprites;
	}

	private void showResult()
	{
		gameThread = null;
		// The bonus falls by timeUnit per elapsed second and stops at 0: with timeLimit 60000 and
		// timeUnit 1200, 30 seconds leaves 24000. The time prints as m:ss, so 65 seconds shows as
		// 1:05.
		int time=(currentTime-startTime)/1000;
		int bonus=timeLimit-time*timeUnit;
		if (bonus<0)
			bonus=0;
		MenuScreen result = new MenuScreen(canvas.getWidth()-6,canvas.getHeight()-canvas.headerHeight);
		result.addText(1,GameCanvas.strings[11]+" "+level);
		result.addText(1, GameCanvas.strings[16]+": "+time/60+":"+(time%60<10?"0":"")+time%60);
		result.addText(1, GameCanvas.strings[52]+": "+bonus);
		result.addText(1,GameCanvas.strings[53]+": "+collected);
		score+=bonus;
		result.addText(1, GameCanvas.strings[54]+": "+score);
		result.layout();
		canvas.finishRound(result,true,score,0);
	}

	public void resume()
	{
		paused=false;
		// Moves startTime forward by the paused span so the level clock leaves it out; pauseTime 0
		// means no pause was recorded.
		if (pauseTime>0)
		{
			startTime+=currentTime-pauseTime;
			pauseTime=0;
		}
	}

	public void pause()
	{
		paused=true;
		pauseTime=currentTime;
	}

	public void onKey(int key)
	{
		if (paused || keyPending) return;
		pendingKey=key;
		hasPendingKey=true;
	}

	private void handleKey(int keyCode)
	{
		int oldJump;
		switch (canvas.keyToAction(keyCode))
		{

			// Actions 0 and 1 turn only while the heading is below 192 or above 64; 2 and 3 steer
			// by plus or minus 16384 and sound only if jump changed; 4 launches the ally when
			// hintTimer is below 0, the ally is idle and the enemy is shown.
			case 0:
				if (player.angle<64*3)
					player.steer(player.turnStep,0);
				break;
			case 1:
				if (player.angle>64*1)
					player.steer(-player.turnStep,0);
				break;
			case 2:
				oldJump=player.jump;
				player.steer(0,64*256);
				if (oldJump!=player.jump)
					midlet.playSound(7);
				break;
			case 3:
				oldJump=player.jump;
				player.steer(0,-64*256);
				if (oldJump!=player.jump)
					midlet.playSound(8);
				break;
			case 4:
				if (hintTimer<0 && !ally.active && enemy.active)
					moveAlly();
				break;
		}
	}

	private void moveAlly()
	{
		midlet.playSound(3);
		ally.setPosition(player.getX(),player.getY());
		ally.activate();
		if (++ally.frameIndex==ally.frameLimit) ally.frameIndex=0;
		ally.refresh();
		// aim the ally at the enemy with its own speed
		int vx=enemy.posX-ally.posX;
		int vy=enemy.posY-ally.posY;
		// k is the distance over ally.speed, and dividing each component by it gives an offset of
		// length speed: (30,40) at distance 50 with speed 10 gives k 5 and velocity (6,8).
		int k=Sprite.sqrt(Sprite.mul(vx,vx)+Sprite.mul(vy,vy));
		k=Sprite.div(k,ally.speed);
		ally.setVelocity(Sprite.div(vx,k),Sprite.div(vy,k));
	}

	public void prepareFrame()
	{
		player.setDirection(64*2,64*256);
		player.activate();
		for (int i=0;i<pickups.length;++i)
		{
			Sprite sprite=pickups[i];
			if (sprite.alive)
			{
				sprite.activate();
				sprite.align();
				sprite.refresh();
			}
		}
		for (int i=0;i<obstacles.length;++i)
		{
			Sprite sprite=obstacles[i];
			if (sprite.alive)
			{
				sprite.activate();
				sprite.align();
				sprite.refresh();
			}
		}
		player.align();
		player.setVelocity(0,0);

		targetScrollX=(Sprite.cos(player.angle)>>14)*16;
		targetScrollY=30+((Sprite.sin(player.angle)>>14)*12);
		Sprite.cachedX=-1;
		Sprite.cachedY=-1;
		Sprite.worldWidth=stage.pixelWidth;
		Sprite.worldHeight=stage.pixelHeight;
		paused=true;
	}

	public static void initScreen(int width, int height, boolean double_buffered)
	{
		offsetY= GMIDlet.getImageHeight(0);
		screenWidth= width;
		screenHeight= height - offsetY;
		TileMap.initBuffer(screenWidth, screenHeight);
		if (!double_buffered && backBuffer==null)
			backBuffer= Image.createImage(width,height);
	}

	public void paint(Graphics g)
	{
		if (paused) return;
		Graphics finalScreen=g;
		// When drawing directly, GMIDlet.screen is not reassigned here, so the helpers draw
		// wherever it already points.
		if (backBuffer!=null)
			GMIDlet.screen=g=backBuffer.getGraphics();
		// Subtracting the current translation makes each translate absolute: first to the play
		// area's top-left, later to a strip as tall as image 5 at the play area's bottom.
		g.translate(offsetX-g.getTranslateX(), offsetY-g.getTranslateY());
		g.setClip(0,0,screenWidth,screenHeight);

		stage.draw(cameraX,cameraY);

		g.setClip(0,0,screenWidth,screenHeight);
		Sprite.drawAll(obstacles, -cameraX,-cameraY);
		Sprite.drawAll(pickups, -cameraX, -cameraY);
		Sprite.drawAll(stage.sprites, -cameraX, -cameraY);
		player.draw(-cameraX, -cameraY);
		enemy.draw(-cameraX,-cameraY);
		ally.draw(-cameraX, -cameraY);
		// dashboard at the bottom of the screen
		g.translate(offsetX-g.getTranslateX(), offsetY+screenHeight-g.getTranslateY()-GMIDlet.getImageHeight(5));
		g.setClip(0,0,canvas.getWidth(),GMIDlet.getImageHeight(5));
		GMIDlet.drawImageIndex(5,0,0, Graphics.LEFT| Graphics.TOP);

		// Digit places are fixed: seconds units at 168, tens at 162, and minutes at 154 with a
		// second place drawn as frame 10 when unused; collectCount takes two places above 9.
		int time=(currentTime-startTime)/1000;
		int seconds_units=time%60;
		GMIDlet.drawNumber(3,seconds_units%10,1,168,4,0,true);
		GMIDlet.drawNumber(3,seconds_units/10,1,162,5,0,true);
		GMIDlet.drawNumber(3,time/60,2,154,4,1,false);
		if (collectCount>9)
		{
			GMIDlet.drawNumber(3,collectCount/10,1,11,4,0,false);
			GMIDlet.drawNumber(3,collectCount%10,1,17,5,0,true);
		}
		else
			GMIDlet.drawNumber(3,collectCount,1,14,5,0,true);

		g.setClip(0,0,canvas.getWidth(),GMIDlet.getImageHeight(5));

		if(activePickup!=null) activePickup.draw(0,0);

		if(flashTimer!=0) 			GMIDlet.drawImageFrame(6,29,3,2,1,flashTimer>0?0:1,0);

		// Only the play area is copied; the header above it was drawn on the screen itself.
		if (g!=finalScreen)
			finalScreen.drawRegion(backBuffer,0,offsetY,screenWidth,screenHeight,0,0,offsetY, Graphics.LEFT| Graphics.TOP);
	}

	public void run()
	{
		try
		{
			canvas.serviceRepaints();
			// wait until a previous level thread has finished
			while(loading)
			{
				Thread.sleep(1000*2/10);
			}
			loading=true;
			try
			{
				// A failed load is swallowed and the bar is still set to 100, so prepareFrame runs
				// on whatever was read.
				DataInputStream in=new DataInputStream(getClass().getResourceAsStream(levelPath));
				load(in);
				in.close();
			}
			catch (Exception e)
			{
			}
			((byte[])canvas.loadingBar.data)[0]=100;

			paused=true;
			prepareFrame();
			resume();

			canvas.repaint();
			startTime=(int)(System.currentTimeMillis()&0x7FFFFFFFL);
			frameCount=0;
			boolean loaded=false;
			Thread thisThread=Thread.currentThread();
			while (gameThread==thisThread)
			{
				if (!loaded&&frameCount>1)
				{
					loaded=true;
					canvas.setScreen(null);
					canvas.repaint();
					canvas.serviceRepaints();
				}
				long time=System.currentTimeMillis();
				currentTime=(int)(time&0x7FFFFFFFL);
				++frameCount;
				if (hasPendingKey)
				{
					handleKey(pendingKey);
					hasPendingKey=false;
				}
				keyPending=false;

				if (!paused)
				{
					targetScrollX=(Sprite.cos(player.angle)>>14)*16;
					targetScrollY=30+((Sprite.sin(player.angle)>>14)*12);

					if (player.jump!=0)
					{
						if (!player.isBusy()) player.refresh();
					}
					else
						player.idle();
					int savedX=player.posX;
					int savedY=player.posY;

					player.update();
					ally.update();
					enemy.update();
					if(activePickup!=null) activePickup.update();
					Sprite.updateAll(obstacles);
					Sprite.updateAll(pickups);
					Sprite.updateAll(stage.sprites);
					// The ally hitting the enemy triggers the tile under the enemy: a positive
					// stage.score counts a collect and starts a 25-step flash, otherwise a -25
					// one, and under double score half is added, so 10 becomes 15.
					if(ally.active&&ally.collides(enemy))
					{
						ally.reset();
						stage.reset();
						stage.triggerTile(enemy.getX(),enemy.getY());
						if (stage.score>0)
						{
							midlet.onEvent(100);
							++collectCount;
							flashTimer=25;
						}
						else
						{
							flashTimer=-25;
						}
						int score_bonus=stage.score;
						if (doubleScoreTimer>0)
							score_bonus+=stage.score>>1;
						score+=score_bonus;
						collected+=score_bonus;
						midlet.playSound(stage.score>0?4:5);
					}
					stage.reset();
					int collision=stage.countFlags(player,false);
					// Flag 2 is solid, so the player is moved back to the last position; flag 1
					// lowers speed target by one step every third frame down to baseSpeed minus 32768.
					if ((collision&2)>0)
					{
						player.posX=savedX;
						player.posY=savedY;
						player.setVelocity(0,0);
					}
					else
						if ((collision&1)>0)
						{
							// With baseSpeed 98304, slowdown goes to -16384, -32768, -49152 and
							// -65536, then stops because -slowdown equals baseSpeed-32768, leaving
							// baseSpeed+slowdown at 32768; slowCounter advances every step in
							// either branch.
							if (slowCounter++%3==0 && -slowdown<baseSpeed-32768)
								slowdown-=16384;
						}
						else
						{
							slowdown=0;
							++slowCounter;
						}
					updateScore();
					if (stage.stopped)
						showResult();
					if (!ally.active)
					{
						// While the ally is idle, the enemy sits on a special tile found within 60
						// pixels either side of the player and 30 to 60 pixels further along y,
						// and is reset when none is found.
						if (stage.collectSpecialTiles(targetPosition, player.getX() - 60, player.getX() + 60, player.getY() + 30, player.getY() + 60) > 0)
						{
							enemy.setPosition(targetPosition[0],targetPosition[1]);
							if (!enemy.active)
							{
								enemy.activate();
								enemy.refresh();
							}
						}
						else
							enemy.reset();
					}
					// Walks backwards and nulls each taken slot so nothing is taken twice. Kind 0
					// adds value plus half under double score; 1 and 2 run hint and double-score
					// timers for value/10 steps; 3 adds (value/100)<<14 speed for value/10 steps,
					// so 300 gives 3<<14 for 30 steps. pickupTimer keeps the dashboard icon for as
					// long.
					for (int i=pickups.length-1;i>=0;--i)
					{
						Sprite sprite=pickups[i];
						if (sprite!=null&&sprite.alive&&sprite.collides(player))
						{
							pickups[i]=null;
							activePickup=sprite;
							activePickup.setPosition(54,7);
							midlet.onEvent(100);
							switch(sprite.kind)
							{
								case 0:
									score+=sprite.value;
									pickupTimer=25;
									if (doubleScoreTimer>0)
										score+=sprite.value>>1;
									break;
								case 1:
									hintTimer=sprite.value/10;
									pickupTimer=hintTimer;
									break;
								case 2:
									doubleScoreTimer=sprite.value/10;
									pickupTimer=doubleScoreTimer;
									break;
								case 3:
									boostSpeed=(sprite.value/100)<<14;
									boostTimer=sprite.value/10;
									pickupTimer=boostTimer;
									break;
							}

							midlet.playSound(6);
						}
					}
					// Timers drop every step and go negative; while hintTimer is positive the ally
					// relaunches by itself, whereas a manual launch needs it below 0.
					if(--hintTimer>0&&!ally.active&&enemy.active)
						moveAlly();
					if (--boostTimer<=0)
						boostSpeed=0;
					--doubleScoreTimer;
					if(--pickupTimer==0)
						activePickup=null;

					if(flashTimer<0) ++flashTimer;
					else
					if(flashTimer>0) --flashTimer;

					// Speed moves one step of 16384 toward the target per frame with a matching
					// steer, so going from 16384 to 49152 takes two frames.
					int targetSpeed=baseSpeed+boostSpeed+slowdown;
					if (player.speed<targetSpeed)
					{
						player.speed+=64*256;
						player.steer(0,64*256);
					}
					else
						if (player.speed>targetSpeed)
						{
							player.speed-=64*256;
							player.steer(0,-64*256);
						}

					// keep the player inside the level
					int limit=player.width>>1<<14;
					if (player.posX<limit)
					{
						player.posX=limit;
						player.setVelocity(0,0);
					}
					limit=(stage.pixelWidth<<14)-limit;
					if (player.posX>limit)
					{
						player.posX=limit;
						player.setVelocity(0,0);
					}
					limit=player.height<<14;
					if (player.posY<limit)
					{
						player.posY=limit;
						player.setVelocity(0,0);
					}
					limit=(stage.pixelHeight<<14)-limit;
					if (player.posY>limit)
					{
						player.posY=limit;
						player.setVelocity(0,0);
						showResult();
					}

					// scrollX eases one pixel per step, and the camera keeps the player leftMargin
					// minus scrollX from the left edge: with leftMargin 88, scrollX 16, player x
					// 300 and cameraX 200, delta 116 moves cameraX to 228, so the player shows at
					// 72; the result is clamped to 0..maxCameraX.
					int delta = targetScrollX - scrollX;
					if (delta!=0)
						if (delta>0)
							++scrollX;
						else
							--scrollX;

					delta = player.getX() - (cameraX - scrollX);
					if (delta<leftMargin)
					{
						cameraX-=leftMargin-delta;
						if ((cameraX)<0)
							cameraX=0;
					}

					if (delta>rightMargin)
					{
						cameraX+=delta-rightMargin;
						if (cameraX>maxCameraX)
							cameraX=maxCameraX;
					}

					delta = targetScrollY - scrollY;
					if (delta!=0)
						if (delta>0)
							++scrollY;
						else
							--scrollY;

					delta = player.getY() - (cameraY - scrollY);
					if (delta<topMargin)
					{
						cameraY-=topMargin-delta;
						if (cameraY<0)
							cameraY=0;
					}

					if (delta>bottomMargin)
					{
						cameraY+=delta-bottomMargin;
						if (cameraY>maxCameraY)
							cameraY=maxCameraY;
					}

					// If showResult or stop cleared gameThread during this step, the step ends
					// before scrolling and repainting.
					if (gameThread!=thisThread)
						break;
					stage.scroll(cameraX, cameraY);
					canvas.repaint();
					canvas.serviceRepaints();
				}

				// Pads each step to 70 ms from its start; an overrun skips the wait, and a notify
				// on this object ends it early.
				long sleepTime=time+70-System.currentTimeMillis();
				if (sleepTime>0)
					synchronized (this)
					{
						wait(sleepTime);
					}
			}
		}
		catch (InterruptedException e)
		{
		}
		// Cleared after the loop so the next level's thread can pass its wait.
		loading=false;
	}

	private void updateScore()
	{
		if (stage.score>0)
		{
			score+=stage.score;
			if (doubleScoreTimer>0)
				score+=stage.score>>1;
		}
	}

	public void stop()
	{
		// The loop sees this at its next check; the thread is not interrupted, so a pending wait
		// runs out first.
		gameThread=null;
	}

	public void startLevel(String levelPrefix, int level)
	{
		levelPath=levelPrefix+level;
		this.level=level;
		gameThread=new Thread(this);
		gameThread.start();
	}
}
