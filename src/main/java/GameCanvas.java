/*
 * Runs the game's full-screen canvas. A background thread (run) loads strings, images, sprites,
 * sounds and the saved record while showing a splash and a progress bar, then builds the main and
 * pause menus. Afterwards the canvas moves between menu screens (MenuScreen) and live play
 * (GameLoop) through the state field, with setScreen changing screens and handleAction dispatching
 * menu choices by item identity. Finished rounds pass through finishRound, which may enter the
 * score into a five-place table. Scores, settings and five 10-byte saved-game slots are stored
 * together in record store "s" by saveData and read back during loading.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Index into strings of a message shown instead of starting play; it stays -1 (no message)
     * unless loading finds a canvas height other than 208.
     */
    private int messageIndex = -1;
    /**
     * Text table loaded from resource "/st" during run(); menus and screens index into it by fixed
     * positions.
     */
    public static String[] strings;
    public GMIDlet midlet;
    private GameLoop gameView;
    public Display display;
    public MenuItem playItem;
    public MenuItem continueItem;
    public MenuItem settingsItem;
    public MenuItem exitItem;
    public MenuItem startItem;
    public MenuItem helpItem;
    public MenuItem aboutItem;
    public MenuItem scoresItem;
    public MenuItem closeItem;
    public MenuItem mainMenuItem;
    public MenuItem doneItem;
    public MenuItem resumeItem;
    private MenuItem loadGameItem;
    private MenuItem saveGameItem;
    private MenuItem resetScoresItem;
    private MenuItem resetItem;
    private MenuScreen pendingScreen;
    private MenuItem soundToggleItem;
    private MenuItem settingsDoneItem;
    private MenuItem confirmResetItem;
    private MenuItem cancelItem;
    public MenuItem loadingBar;
    /**
     * Five saved-game slots of 10 bytes each: a long score, a play-count byte and a level byte,
     * with a zero score marking an empty slot. The array is kept decoded in memory and scrambled
     * only when saveData writes it.
     */
    private byte[] savedData;
    public MenuScreen mainScreen;
    public MenuScreen optionsScreen;
    private MenuScreen currentScreen;
    /**
     * -1 while loading, 1 during play (keys and painting go to gameView), 2 while a menu screen is
     * shown.
     */
    private int state = -1;
    private MenuScreen loadScreen;
    private MenuScreen saveScreen;
    /**
     * Height of the top logo band. It is recomputed in run() as the logo image height plus 2, and
     * is used both as the paint offset for menus and to size every menu screen.
     */
    public int headerHeight = 20;
    private final int listLimit = 60;
    public int playCount;
    /**
     * Level to resume from, -1 when no game is in progress; it is written into slots as a byte,
     * and -1 comes back as -1 through readByte.
     */
    public int savedLevel = -1;
    public long savedScore;
    /**
     * Splash picture painted only while no menu screen exists yet, then dropped.
     */
    private Image splashImage;
    private int loadStep = 0;
    private boolean cancelled;
    /**
     * Either an HttpConnection or an InputStream; the cancel item closes whichever it is.
     */
    private Object connection;
    private String playerName;
    private String playerUrl;
    public static String serverUrl = "http://www.scores.example/";
    private Random random;
    private final int spriteSteps = 30;
    private int pendingCount = 0;
    /**
     * Number of rounds a game may run before it ends; read from resource "/l", and finishRound
     * compares playCount against it.
     */
    public int maxAttempts = 1;
    /**
     * Top five scores, highest first, with zero meaning an empty place; scoreNames holds the
     * matching names at the same indexes.
     */
    private long[] scores;
    private String[] scoreNames;
    private long lastScore;
    private long startTime;
    private StringBuffer textBuffer = new StringBuffer(10);
    private StringBuffer textBuffer2 = new StringBuffer(10);

    /**
     * Only stores references and blank defaults; images, strings, score tables and menus exist
     * only after run() has worked through its loading steps.
     */
    public GameCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        playerUrl = "";
        playerName = "";
        savedData = new byte[50];
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Resets the translation and clip first so painting starts from the canvas origin. Play mode
     * draws a white header band with the centred logo and a border, then lets gameView draw. Menu
     * mode tiles image 8 over the canvas and draws the logo before the screen, while during
     * loading (state -1) the screen gets a plain white background.
     */
    public void paint(Graphics g) {
        // Static drawing helpers in GMIDlet paint through this shared Graphics, so it is set
        // before any of them run.
        GMIDlet.screen = g;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == 1) {
            GMIDlet.screen.setColor(16777215);
            GMIDlet.screen.fillRect(0, 0, getWidth(), GMIDlet.getImageHeight(0));
            GMIDlet.drawImageIndex(0, getWidth() >> 1, 2, Graphics.HCENTER | Graphics.TOP);
            GMIDlet.screen.setColor(4210942);
            GMIDlet.screen.drawRect(0, 0, getWidth() - 1, GMIDlet.getImageHeight(0) - 1);
            gameView.paint(g);
        } else if (currentScreen != null) {
            if (state != -1) {
                int imageWidth = GMIDlet.getImageWidth(8);
                for (int locX = 0; locX < (getWidth() + imageWidth); locX += imageWidth) {
                    for (int locY = 0; locY < (getHeight() + imageWidth); locY += imageWidth) {
                        GMIDlet.drawImageIndex(8, locX, locY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                GMIDlet.drawImageIndex(0, getWidth() >> 1, 2, Graphics.HCENTER | Graphics.TOP);
                // Sets the translation to (0, headerHeight) whatever it was before, so menu
                // content starts below the logo band.
                g.translate(-g.getTranslateX(), headerHeight - g.getTranslateY());
            } else {
                g.setColor(16777215);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // Moves the origin to x = 3; menu screens are created getWidth() - 6 wide, which
            // leaves a 3-pixel margin on each side.
            g.translate(3 - g.getTranslateX(), 0);
            currentScreen.paint(g);
        } else if (splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // Cleared so the splash is drawn once; later repaints before a menu screen exists draw
            // nothing.
            splashImage = null;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Called by the platform when the canvas becomes visible and also directly by setScreen(null)
     * to begin play; in play state it resumes gameView.
     */
    public void showNotify() {
        if (state == 1) {
            gameView.resume();
        }

        midlet.onStateChanged();
    }

    /**
     * Leaving the canvas during play pauses the game and switches to the pause menu, so coming
     * back shows that menu rather than live play.
     */
    public void hideNotify() {
        if (state == 1) {
            gameView.pause();
            setScreen(optionsScreen);
            state = 2;
            repaint();
        }
    }

    /**
     * The resource holds a short count followed by that many UTF strings, each added as one text
     * block; the page "ab" also gets a version line from the MIDlet-Version property. Any
     * exception, including a missing resource, is swallowed and leaves the current screen
     * unchanged.
     */
    private void showTextPage(String page) {
        try {
            DataInputStream strData = new DataInputStream(getClass().getResourceAsStream("/" + page));
            MenuScreen aboutScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
            aboutScreen.spacing = 20;
            aboutScreen.layoutMode = 1;
            short numPages = strData.readShort();
            for (int textIndex = 0; textIndex < numPages; textIndex++) {
                aboutScreen.addText(2, strData.readUTF());
            }

            strData.close();
            if (page.equals("ab")) {
                aboutScreen.addText(1, strings[37] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }

            aboutScreen.backItem = MenuScreen.defaultItem;
            aboutScreen.layout();
            setScreen(aboutScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the single record of store "s", adding it when the store is empty and replacing
     * record 1 otherwise, in the order run() reads it back: sound flag byte, player name, player
     * URL, the 50 scrambled slot bytes, the two key bytes, then five pairs of long score and UTF
     * name, with an empty string for a missing name. It needs scores and scoreNames, which exist
     * only after run() has loaded or reset them.
     */
    public void saveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeByte(midlet.sound_flag);
            output.writeUTF(playerName);
            output.writeUTF(playerUrl);
            // Random keys used to scramble the saved slots; stored after the data
            int xorVal = 1 + Math.abs(random.nextInt() % 253);
            // The rotation is 1..7, never 0 or 8, so the shifts in encode and decode both stay
            // within one byte.
            int rotVal = 1 + Math.abs(random.nextInt() % 7);
            for (int encIndex = 0; encIndex < savedData.length; encIndex++) {
                output.writeByte((byte) encode(xorVal, rotVal, savedData[encIndex]));
            }

            // The keys follow the scrambled bytes. They are read back as signed bytes, so a key
            // above 127 arrives negative, which decode tolerates because only the low 8 bits of
            // its result are kept.
            output.writeByte(xorVal);
            output.writeByte(rotVal);
            for (int scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
                output.writeLong(scores[scoreIndex]);
                if (scoreNames[scoreIndex] != null) {
                    output.writeUTF(scoreNames[scoreIndex]);
                } else {
                    output.writeUTF("");
                }
            }

            buffer.close();
            output.close();
            byte[] saveBytes = buffer.toByteArray();
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("s", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(saveBytes, 0, saveBytes.length);
                } else {
                    store.setRecord(1, saveBytes, 0, saveBytes.length);
                }

                store.closeRecordStore();
            } catch (RecordStoreException e) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e2) {
                }
            }
        } catch (IOException e3) {
        }
    }

    /**
     * Called when a round ends. Continuable rounds count towards maxAttempts and remember score
     * and level for continuing or saving. The result screen offers continue and save while
     * attempts remain, and otherwise a main-menu exit, plus a restart when only one attempt is
     * allowed. Example with maxAttempts 3: the first two continuable rounds raise playCount to 1
     * and 2 and offer continue, and the third raises it to 3 and ends the game.
     */
    public void finishRound(MenuScreen resultScreen, boolean continuable, long score, int level) {
        MenuScreen targetScreen = resultScreen;
        if (continuable) {
            playCount++;
            savedScore = score;
            savedLevel = level;
            if (playCount < maxAttempts) {
                resultScreen.leftItem = continueItem;
                resultScreen.backItem = saveGameItem;
                resultScreen.owner = this;
            } else {
                resultScreen.backItem = mainMenuItem;
                if (maxAttempts == 1) {
                    resultScreen.leftItem = startItem;
                    resultScreen.owner = this;
                }
            }
        } else {
            resultScreen.leftItem = startItem;
            resultScreen.backItem = mainMenuItem;
            resultScreen.owner = this;
        }

        // State 2 routes keys and painting to the menus, and dropping gameView makes the next play
        // create a fresh GameLoop.
        state = 2;
        gameView.stop();
        gameView = null;
        lastScore = score;
        startTime = System.currentTimeMillis();
        // Scores are ranked only when the game is over, either after a non-continuable round or
        // once playCount reaches maxAttempts. A score that enters the table is saved at once and
        // its list is shown first, with a left item leading on to the result screen.
        if (!continuable || (continuable && playCount >= maxAttempts)) {
            MenuScreen scoreScreen;
            int rank;
            if ((rank = insertScore(lastScore)) >= 0) {
                saveData();
                scoreScreen = buildScoreList(rank);
                scoreScreen.leftItem = new MenuItem(5, new Object[] {
                    strings[0], resultScreen
                });
                scoreScreen.backItem = null;
                scoreScreen.owner = this;
                pendingScreen = resultScreen;
                targetScreen = scoreScreen;
            }
        }

        setScreen(targetScreen);
        // Sound 1 after a continuable round, sound 2 otherwise.
        midlet.playSound(continuable ? 1 : 2);
    }

    /**
     * Does the whole startup on this thread: string table, an optional two-second splash, images
     * with a progress bar, game screen size, attempt limit, player index and sounds, sprites, the
     * saved record, the menus and the looping player. The loading screen stays up until at least
     * three seconds after the splash phase, sleeping off any time left. The method ends by showing
     * the main menu in state 2.
     */
    public void run() {
        cancelled = false;
        long loadEnd = 0L;
        byte playerId = 0;
        RecordStore store;
        DataInputStream dataStream;
        if (loadStep == 0) {
            try {
                String urlProp = midlet.getAppProperty("Server");
                // A non-empty "Server" application property switches serverUrl to the test host.
                if (urlProp != null && urlProp.length() > 0) {
                    serverUrl = "http://test.scores.example/";
                }

                dataStream = new DataInputStream(getClass().getResourceAsStream("/st"));
                strings = GMIDlet.readStringArray(dataStream);
                dataStream.close();
                try {
                    dataStream = new DataInputStream(getClass().getResourceAsStream("/br"));
                    splashImage = GMIDlet.readImage(dataStream, -1);
                    dataStream.close();
                    // The canvas is made current the first time; if it already is, a repaint draws
                    // the splash.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    } else {
                        repaint();
                    }

                    // Any error while loading or showing the splash, including interruption of
                    // this sleep, skips the splash without stopping the rest of loading.
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }

                // Deadline for the minimum loading time, checked just before the main menu
                // appears.
                loadEnd = System.currentTimeMillis() + 3000L;
                MenuScreen.display = display;
                MenuScreen.canvas = this;
                dataStream = new DataInputStream(getClass().getResourceAsStream("/l"));
                // "/l" begins with the image count, followed by the images, then the attempt-limit
                // byte, the player-index byte and the sound data, which must be read in exactly
                // this order.
                short imgCount = dataStream.readShort();
                GMIDlet.initImages(imgCount);
                int imgIndex = 0;
                GMIDlet.readImage(dataStream, imgIndex++);
                GMIDlet.readImage(dataStream, imgIndex++);
                // Images 0 and 1 are read before the others because the loading screen shows them;
                // the band is the logo image height plus 2 pixels.
                headerHeight = GMIDlet.getImageHeight(0) + 2;
                MenuScreen splashScreen = new MenuScreen(getWidth() - 6, getHeight());
                splashScreen.offsetY = 0;
                MenuItem logoItem = new MenuItem(6, new byte[] {
                    0, 17
                });
                // Splits the height left after both images and 12 more pixels into three equal
                // gaps, e.g. 208 - 30 - 40 - 12 = 126 gives 42; the loading bar reuses the same
                // gap.
                logoItem.offsetY = (getHeight() - GMIDlet.getImageHeight(0) - GMIDlet.getImageHeight(1) - 12) / 3;
                splashScreen.addItem(logoItem);
                MenuItem titleItem = new MenuItem(6, new byte[] {
                    1, 17
                });
                titleItem.offsetY = 0;
                splashScreen.addItem(titleItem);
                // data[0] is the bar's current value. Images raise it by about 60 and sprites by
                // about 30, and loading then sets it to 90, 95, 97 and 100 directly.
                loadingBar = new MenuItem(7, new byte[] {
                    0, 100, 12
                });
                loadingBar.offsetY = logoItem.offsetY;
                splashScreen.addItem(loadingBar);
                splashScreen.layout();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }

                setScreen(splashScreen);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ie) {
                }

                // Integer share of 60 for each remaining image: with 12 images, 10 remain and each
                // adds 6; with 7 remaining each adds 8 and the bar reaches only 56, and the fixed
                // later values make up the rest.
                int progress = 60 / (imgCount - imgIndex);
                while (imgIndex < GMIDlet.images.length) {
                    GMIDlet.readImage(dataStream, imgIndex++);
                    ((byte[]) loadingBar.data)[0] += progress;
                    repaint();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ie) {
                    }
                }

                GameLoop.initScreen(getWidth(), getHeight(), isDoubleBuffered());
                maxAttempts = dataStream.readByte();
                playerId = dataStream.readByte();
                midlet.readSounds(dataStream);
                dataStream.close();
                MenuScreen.display = display;
                MenuScreen.canvas = this;
                dataStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
                short spriteCount = dataStream.readShort();
                Sprite.setCount(spriteCount);
                // Same idea for sprites with a budget of 30: 4 sprites add 7 each, 28 in total.
                int spritesPerStep = 30 / spriteCount;
                for (int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
                    Sprite.readSprite(dataStream);
                    ((byte[]) loadingBar.data)[0] += spritesPerStep;
                    repaint();
                }

                dataStream.close();
            } catch (IOException e2) {
            }

            ((byte[]) loadingBar.data)[0] = 90;
            // Reached even when an IOException has cut resource loading short, with the bar
            // already set to 90.
            store = null;
            try {
                // Opens without creating, so when no store exists the exception path below sets up
                // empty score tables.
                store = RecordStore.openRecordStore("s", false);
                // Fields are read in the same order saveData writes them.
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                midlet.sound_flag = input.readByte();
                playerName = input.readUTF();
                playerUrl = input.readUTF();
                scores = new long[5];
                scoreNames = new String[5];
                // The 50 scrambled slot bytes come before their XOR and rotation keys, so decoding
                // can only run after both keys are read.
                input.read(savedData);
                byte xorKey = input.readByte();
                byte rotateKey = input.readByte();
                for (int dataByte = savedData.length - 1; dataByte >= 0; dataByte--) {
                    savedData[dataByte] = (byte) decode(xorKey, rotateKey, savedData[dataByte]);
                }

                if (input != null) {
                    for (int scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
                        scores[scoreIndex] = input.readLong();
                        scoreNames[scoreIndex] = input.readUTF();
                    }
                }

                input.close();
                store.closeRecordStore();
            } catch (Exception e4) {
                // Any failure, such as a missing or short record, leaves empty score tables and
                // deletes the store so the next saveData starts a fresh record; values already
                // read before the failure, such as the player name, are kept.
                try {
                    scores = new long[5];
                    scoreNames = new String[5];
                    if (store != null) {
                        store.closeRecordStore();
                    }

                    RecordStore.deleteRecordStore("s");
                } catch (Exception e3) {
                }
            }

            ((byte[]) loadingBar.data)[0] = 95;
            repaint();
            Sprite.screenWidth = getWidth();
            Sprite.screenHeight = getHeight();
            // playerId, read from "/l", chooses which Sprite player is reset, set to loop and
            // started; loopCount -1 is set after start.
            MenuScreen.currentPlayer = Sprite.players[playerId];
            MenuScreen.currentPlayer.reset();
            MenuScreen.currentPlayer.setLoop(true);
            MenuScreen.currentPlayer.start();
            MenuScreen.currentPlayer.loopCount = -1;
            mainScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
            mainScreen.keepFocus = true;
            playItem = new MenuItem(0, strings[4]);
            loadGameItem = new MenuItem(0, strings[31]);
            saveGameItem = new MenuItem(0, strings[32]);
            scoresItem = new MenuItem(0, strings[39]);
            resetScoresItem = new MenuItem(0, strings[40]);
            settingsItem = new MenuItem(0, strings[3]);
            helpItem = new MenuItem(0, strings[7]);
            aboutItem = new MenuItem(0, strings[8]);
            exitItem = new MenuItem(0, strings[1]);
            cancelItem = new MenuItem(0, strings[45]);
            resetItem = new MenuItem(0, strings[43]);
            mainScreen.addItem(playItem);
            mainScreen.addItem(loadGameItem);
            mainScreen.addItem(scoresItem);
            mainScreen.addItem(settingsItem);
            mainScreen.addItem(helpItem);
            mainScreen.addItem(aboutItem);
            mainScreen.addItem(exitItem);
            mainScreen.layout();
            mainScreen.owner = this;
            resumeItem = new MenuItem(0, strings[28]);
            continueItem = new MenuItem(0, strings[6]);
            // Type-5 items carry a label and a target screen; mainMenuItem and doneItem both point
            // at mainScreen.
            mainMenuItem = new MenuItem(5, new Object[] {
                strings[2], mainScreen
            });
            doneItem = new MenuItem(5, new Object[] {
                strings[15], mainScreen
            });
            startItem = new MenuItem(0, strings[5]);
            closeItem = new MenuItem(0, strings[14]);
            // Pause menu shown during play: its back item resumes the game, start restarts, and
            // close quits to the main menu.
            optionsScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
            optionsScreen.keepFocus = true;
            optionsScreen.addItem(startItem);
            optionsScreen.addItem(settingsItem);
            optionsScreen.addItem(helpItem);
            optionsScreen.addItem(closeItem);
            optionsScreen.backItem = resumeItem;
            optionsScreen.keepFocus = true;
            optionsScreen.layout();
            optionsScreen.owner = this;
            midlet.playSound(0);
            ((byte[]) loadingBar.data)[0] = 97;
            repaint();
            String[] soundOptions = new String[] {
                strings[25], strings[26]
            };
            // Index 0 of this two-option item means sound on, as the settings handler reads and
            // writes it.
            soundToggleItem = new MenuItem(0, soundOptions);
            // On any canvas height other than 208, choosing to play shows the message at
            // strings[34] instead (see handleAction).
            if (getHeight() != 208) {
                messageIndex = 34;
            }

            ((byte[]) loadingBar.data)[0] = 100;
            repaint();
            // Time left until the deadline; e.g. if loading finished 1.2 s after it was set, this
            // sleeps 1.8 s, and a negative value skips the sleep.
            long sleepTime = loadEnd - System.currentTimeMillis();
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                }
            }

            // Image 1 is used only on the loading screen, so its slot is released before the menu
            // appears.
            GMIDlet.images[1] = null;
            setScreen(mainScreen);
            repaint();
            state = 2;
        }
    }

    /**
     * Scores are shown as plain decimal digits without grouping.
     */
    public static String formatScore(long score) {
        return Long.toString(score);
    }

    /**
     * Key code -6 during play pauses the game and opens the pause menu, and every other key goes
     * to gameView. Outside play, keys go to the current menu screen, and they are ignored while no
     * screen exists.
     */
    public void keyPressed(int keyCode) {
        if (state == 1) {
            if (keyCode == -6) {
                gameView.pause();
                optionsScreen.layout();
                setScreen(optionsScreen);
                state = 2;
                Thread.yield();
            } else {
                gameView.onKey(keyCode);
            }
        } else if (currentScreen != null) {
            currentScreen.onKey(keyCode);
        }
    }

    /**
     * Dispatches a menu choice by comparing the item with stored items, so any item tested here
     * must be the same object placed on the screen; this is why confirmResetItem is created once
     * and reused. Two chains are tested one after the other, so a choice handled by the first can
     * still reach the second. The slot branch relies on setScreen clearing loadScreen when the
     * recursive continue starts play.
     */
    public void handleAction(MenuItem selectedItem, MenuScreen currentMenu) {
        if (selectedItem == null) {
            return;
        }

        // Play starts a new game from round zero; continue and start keep playCount, savedScore
        // and savedLevel so the next round follows from the last one.
        if (selectedItem == playItem || selectedItem == continueItem || selectedItem == startItem) {
            if (selectedItem == playItem) {
                playCount = 0;
                savedLevel = -1;
                savedScore = 0L;
            }

            // While a message is set, none of these choices starts play; they show the message,
            // with doneItem leading back to the main menu.
            if (messageIndex >= 0) {
                MenuScreen messageScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
                messageScreen.spacing = 20;
                messageScreen.layoutMode = 1;
                messageScreen.addText(2, strings[messageIndex]);
                messageScreen.backItem = doneItem;
                messageScreen.layout();
                setScreen(messageScreen);
                return;
            }

            // Any running game is stopped first, so only one GameLoop exists at a time.
            if (gameView != null) {
                gameView.stop();
                gameView = null;
            }

            gameView = new GameLoop(this);
            // The shared loadingBar is reused, and buildLoadingScreen resets its value to 0 before
            // the level starts loading.
            setScreen(buildLoadingScreen(loadingBar));
            gameView.startLevel("/", playCount);
        } else if (selectedItem == resumeItem) {
            // A null screen switches to play state and resumes the paused game through showNotify.
            setScreen((MenuScreen) null);
        } else if (selectedItem == aboutItem) {
            showTextPage("ab");
        } else if (selectedItem == helpItem) {
            showTextPage("he");
        } else if (selectedItem == resetScoresItem) {
            // Asks for confirmation; the back item returns to the screen the reset was chosen
            // from.
            MenuScreen resetScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
            resetScreen.addText(2, strings[49]);
            if (confirmResetItem == null) {
                confirmResetItem = new MenuItem(0, strings[35]);
            }

            resetScreen.leftItem = confirmResetItem;
            resetScreen.backItem = new MenuItem(5, new Object[] {
                strings[36], currentMenu
            });
            resetScreen.owner = this;
            resetScreen.layout();
            setScreen(resetScreen);
        } else if (selectedItem == confirmResetItem) {
            // Clears both tables and the last score, saves at once, then returns one screen back.
            scores = new long[5];
            scoreNames = new String[5];
            lastScore = 0L;
            saveData();
            setScreen(currentMenu.previous);
        }

        // Viewing scores from the menu; the reset option is offered only when at least one score
        // exists.
        if (selectedItem == scoresItem) {
            MenuScreen scoreScreen = buildScoreList(-1);
            scoreScreen.leftItem = new MenuItem(5, new Object[] {
                strings[0], mainScreen
            });
            if (scores[0] == 0L) {
                scoreScreen.backItem = null;
            } else {
                scoreScreen.backItem = resetScoresItem;
            }

            setScreen(scoreScreen);
        }

        // Sets cancelled, which run() clears when it starts, and closes any open connection; the
        // cancel item is then removed from the current screen so it cannot be chosen again.
        if (selectedItem == cancelItem) {
            cancelled = true;
            if (connection != null) {
                try {
                    if (connection instanceof HttpConnection) {
                        ((HttpConnection) connection).close();
                    } else if (connection instanceof InputStream) {
                        ((InputStream) connection).close();
                    }
                } catch (IOException e) {
                }
            }

            if (currentScreen.backItem == cancelItem) {
                currentScreen.backItem = null;
                repaint();
            }
        } else if (selectedItem == exitItem) {
            midlet.exitGame();
        } else if (selectedItem == closeItem) {
            // Chosen from the pause menu: stops the paused game and returns to the main menu.
            gameView.stop();
            gameView = null;
            setScreen(mainScreen);
        } else if (selectedItem == settingsItem) {
            // The settings screen is rebuilt each time with a fresh done item, and the toggle's
            // index is set from flag 1 (0 when the flag is set).
            MenuScreen settingsScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
            settingsScreen.keepFocus = true;
            settingsScreen.addText(1, strings[22]);
            soundToggleItem.setIndex(midlet.isFlag(1) ? 0 : 1);
            settingsScreen.addItem(soundToggleItem);
            settingsDoneItem = new MenuItem(0, strings[15]);
            settingsScreen.backItem = settingsDoneItem;
            settingsScreen.owner = this;
            settingsScreen.layout();
            setScreen(settingsScreen);
        } else if (selectedItem == soundToggleItem) {
            midlet.setFlag(1, soundToggleItem.getIndex() == 0);
        } else if (selectedItem == settingsDoneItem) {
            // The done item is forgotten once used, the sound setting is saved along with
            // everything else, and the previous screen is shown again.
            settingsDoneItem = null;
            saveData();
            setScreen(currentMenu.previous);
        } else if (selectedItem == loadGameItem) {
            loadScreen = buildSavedList(true);
            setScreen(loadScreen);
        } else if (selectedItem == saveGameItem) {
            saveScreen = buildSavedList(false);
            setScreen(saveScreen);
        } else if (loadScreen != null && currentMenu == loadScreen) {
            if (selectedItem != null) {
                // Each saved slot is 10 bytes: score, play count, level
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(savedData, currentMenu.selectedIndex * 10, 10));
                try {
                    savedScore = input.readLong();
                    playCount = input.readByte();
                    savedLevel = input.readByte();
                } catch (IOException e2) {
                }

                // Continue then starts the loaded round just as it would after a finished round.
                handleAction(continueItem, currentMenu);
            }
        } else if (saveScreen != null && currentMenu == saveScreen && selectedItem != null) {
            // Writes the current score, play count and level as 10 bytes into the chosen slot,
            // e.g. score 1200, count 2, level 3 become eight score bytes followed by 2 and 3.
            ByteArrayOutputStream slotStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(slotStream);
            try {
                output.writeLong(savedScore);
                output.writeByte(playCount);
                output.writeByte(savedLevel);
                output.close();
                System.arraycopy(slotStream.toByteArray(), 0, savedData, currentMenu.selectedIndex * 10, 10);
            } catch (IOException e3) {
            }

            saveData();
            // The result screen's back item becomes the main-menu exit, replacing the save option
            // it had.
            currentMenu.previous.backItem = mainMenuItem;
            setScreen(currentMenu.previous);
        }
    }

    /**
     * Builds the screen shown while a level loads: a label and a progress bar spaced by a shared
     * gap. Without a bar argument a new bar is made and the screen keeps focus.
     */
    private MenuScreen buildLoadingScreen(MenuItem progressBar) {
        MenuScreen loadingScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
        MenuItem labelItem = new MenuItem(1, strings[10]);
        loadingScreen.addItem(labelItem);
        if (progressBar == null) {
            progressBar = new MenuItem(7, new byte[] {
                0, 100, 12, 10
            });
            loadingScreen.keepFocus = true;
        }

        // The gap is a third of the height left after the screen's own offset and both items'
        // current offsets and heights; because loadingBar keeps the offset set on the splash
        // screen, that earlier offset also shrinks the gap.
        labelItem.offsetY = (loadingScreen.contentHeight - loadingScreen.offsetY - labelItem.offsetY - labelItem.getHeight() - progressBar.offsetY - progressBar.getHeight()) / 3;
        progressBar.offsetY = labelItem.offsetY;
        loadingScreen.addItem(progressBar);
        ((byte[]) progressBar.data)[0] = 0;
        loadingScreen.owner = this;
        loadingScreen.layout();
        return loadingScreen;
    }

    /**
     * Each numeric key shares its action number with one negative key code, so both kinds of key
     * behave the same; unknown codes give -1.
     */
    public int keyToAction(int keyCode) {
        switch (keyCode) {
            case -10:
            case -7:
            case -5:
            case Canvas.KEY_NUM5:
                return 4;

            case -4:
            case Canvas.KEY_NUM6:
                return 1;

            case -3:
            case Canvas.KEY_NUM4:
                return 0;

            case -2:
            case Canvas.KEY_NUM8:
                return 2;

            case -1:
            case Canvas.KEY_NUM2:
                return 3;
        }

        return -1;
    }

    /**
     * Keeps only one step of history: the outgoing screen's own previous link is cut before it
     * becomes the new screen's previous. Passing null enters play instead: state 1, sprite bounds
     * set to the game area, then showNotify resumes the game.
     */
    public void setScreen(MenuScreen newScreen) {
        if (currentScreen != null && currentScreen.previous != null) {
            currentScreen.previous = null;
        }

        if (newScreen != null) {
            newScreen.previous = currentScreen;
            currentScreen = newScreen;
            currentScreen.onShow();
            Sprite.screenWidth = getWidth();
            Sprite.screenHeight = getHeight();
            // Showing any screen other than loadScreen drops that reference, which ends the
            // slot-loading branch of handleAction.
            if (newScreen != loadScreen) {
                loadScreen = null;
            } else if (newScreen != saveScreen) {
                saveScreen = null;
            }

            repaint();
        } else {
            state = 1;
            Sprite.screenWidth = GameLoop.screenWidth;
            Sprite.screenHeight = GameLoop.screenHeight;
            showNotify();
        }
    }

    /**
     * Inserts a score into the descending five-place table and returns the place it took, or -1.
     * Only positive scores that beat the fifth entry, or fill an empty fifth place, enter. The new
     * score and playerName are carried down the table and swapped wherever the carried value is
     * strictly greater, so lower entries shift down and the last falls off. Example: [500, 300,
     * 200, 0, 0] with 250 becomes [500, 300, 250, 200, 0] and returns 2; a tie with 300 would land
     * after it.
     */
    public int insertScore(long newScore) {
        int insertIndex = Integer.MAX_VALUE;
        if (newScore > 0L && (newScore > scores[4] || scores[4] == 0L)) {
            long scoreToInsert = newScore;
            String nameToInsert = playerName;
            for (int scoreIndex = 0; scoreIndex < 5; scoreIndex++) {
                if (scoreToInsert > scores[scoreIndex]) {
                    long swapScore = scores[scoreIndex];
                    scores[scoreIndex] = scoreToInsert;
                    scoreToInsert = swapScore;
                    String swapName = scoreNames[scoreIndex];
                    scoreNames[scoreIndex] = nameToInsert;
                    nameToInsert = swapName;
                    // The first swap marks the new entry's place; later swaps only shift older
                    // entries.
                    insertIndex = Math.min(scoreIndex, insertIndex);
                }
            }
        }

        if (insertIndex == Integer.MAX_VALUE) {
            insertIndex = -1;
        }

        return insertIndex;
    }

    /**
     * Lists the filled places in order, stopping at the first zero, each as "place: name score"
     * wrapped to the screen width; an empty table shows strings[46]. Passing -1 for the menu view
     * draws every row in 16035092, while a place returned by insertScore is drawn in 4210942 to
     * mark the new entry.
     */
    public MenuScreen buildScoreList(int highlightIndex) {
        boolean showHighlight = highlightIndex == -1;
        MenuScreen scoreScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
        if (scores[0] == 0L) {
            scoreScreen.addText(1, strings[46]);
        } else {
            for (int rank = 0; rank < 5; rank++) {
                if (scores[rank] == 0L) {
                    break;
                }

                long scoreValue = scores[rank];
                String playerIdentifier = scoreNames[rank];
                int textColor = 16035092;
                if (rank == highlightIndex) {
                    textColor = showHighlight ? 16035092 : 4210942;
                } else if (showHighlight && playerName.length() > 0 && playerName.equals(scoreNames[rank])) {
                    textColor = 16035092;
                }

                String scoreText = new StringBuffer().append(rank + 1).append(": ").append(playerIdentifier != null ? playerIdentifier : "").append(" ").append(formatScore(scoreValue)).toString();
                String[] wrappedLines = MenuScreen.wrapText(scoreText, scoreScreen.wrapWidth, scoreScreen.wrapFont);

                for (int lineIdx = 0; lineIdx < wrappedLines.length; lineIdx++) {
                    scoreScreen.addText(1, wrappedLines[lineIdx]).color = textColor;
                }
            }
        }

        scoreScreen.backItem = MenuScreen.defaultItem;
        scoreScreen.layout();
        scoreScreen.owner = this;
        return scoreScreen;
    }

    /**
     * Lists the five slots in savedData, numbered from 0; a read error ends the list early. An
     * empty slot (zero score) shows strings[33] and is created with type 1 in load mode and type 0
     * in save mode. A filled slot shows "n: l", then the slot's play-count byte, a space and the
     * score, and its level byte is skipped.
     */
    public MenuScreen buildSavedList(boolean loadMode) {
        MenuScreen listScreen = new MenuScreen(getWidth() - 6, getHeight() - headerHeight);
        listScreen.keepFocus = true;
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(savedData));
        try {
            for (int rank = 0; rank < 5; rank++) {
                long score = input.readLong();
                if (score == 0L) {
                    input.skipBytes(2);
                    listScreen.addItem(new MenuItem(loadMode ? 1 : 0, new StringBuffer().append(rank).append(": ").append(strings[33]).toString()));
                } else {
                    listScreen.addItem(new MenuItem(0, new StringBuffer().append(rank).append(": l").append(input.readByte()).append(" ").append(score).toString()));
                    input.readByte();
                }
            }
        } catch (IOException e) {
        }

        listScreen.backItem = MenuScreen.defaultItem;
        listScreen.layout();
        listScreen.owner = this;
        return listScreen;
    }

    // XOR with the key, then rotate right within the byte
    public int encode(int xorByte, int rotateBits, int b) {
        // For example b = 0x01, key 0x03, rotation 1: 0x01 ^ 0x03 = 0x02, and rotating that right
        // by 1 gives 0x01.
        int xored = b ^ xorByte;
        // Masking before the right shift keeps the sign bits of a negative byte out, and the outer
        // mask drops bits pushed above bit 7.
        return 255 & ((255 & xored) >> rotateBits | xored << (8 - rotateBits));
    }

    // Inverse of encode: rotate left, then XOR with the key
    public int decode(int xorByte, int rotateBits, int b) {
        // Continuing the example, 0x01 rotated left by 1 is 0x02, and 0x02 ^ 0x03 = 0x01. Java's &
        // binds tighter than ^, so the mask applies before the XOR; a negative key sets high bits,
        // which the caller's byte cast discards.
        return 255 & ((255 & b) >> (8 - rotateBits) | b << rotateBits) ^ xorByte;
    }
}
