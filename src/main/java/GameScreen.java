/*
 * Runs the game's whole screen flow on one canvas. A thread loop in run drains a Vector of Event
 * codes queued by the key callbacks and by the loop itself, and sends each to repaint, update,
 * handleKeyPress, handleKeyRelease or exit. The state and subState fields choose what paint draws
 * and what update and handleKeyPress do; setState and setSubState switch them and reset their
 * timers. loadResources swaps image groups in and out of shared fields, and loadStrings fills
 * listStrings from a resource. drawWrappedText lays out marked-up text into lineBuffer, which
 * update's scrolling also reads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing assumes a fixed 176 by 220 screen: every clip is set to that size and centred items are
 * placed at 88, 110.
 */
final class GameScreen extends Canvas implements Runnable {

    /**
     * state also takes the literal values 5, 6, 7 and 8, which have no named constants and are
     * handled as literals in setState, paint, update and handleKeyPress.
     */
    public static final byte STATE_LOGO = 1;
    public static final byte STATE_TITLE = 2;
    public static final byte STATE_MENU = 3;
    public static final byte STATE_GAME = 4;

    /**
     * subState also takes the literals 0, 3, 5 and 6; 3 is the pause screen entered with key -6
     * while playing.
     */
    public static final byte SUBSTATE_LOAD = 1;
    public static final byte SUBSTATE_PLAYING = 2;

    // Background colour per level, indexed by the level's colour index.
    int[] levelColors;

    // Text colours selectable from the wrapped-text markup.
    static final int[] PALETTE = {
        0,
        9020842,
        16776960,
        16777087,
        16436618
    };

    /**
     * frameTime stamps the start of each run pass; lastFrameTime first keeps the previous stamp
     * and is then reused for the time the pass took, which sets the sleep.
     */
    long lastFrameTime
        ,frameTime;
    /**
     * The event being dispatched in run; it stays here after its handler returns.
     */
    Event currentEvent;
    /**
     * Set only when lineBuffer is rebuilt, so a later call with a different clip width reuses the
     * old wrapping.
     */
    int textWidth;
    /**
     * smallFont draws every drawFontText call, and its measure calls decide wrapping and box
     * sizes.
     */
    BitmapFont smallFont;
    /**
     * bigFont draws only headings, through drawFontTextUpper.
     */
    BitmapFont bigFont;

    // LEVEL DATA
    Game level;

    /**
     * mainMenu drives STATE_MENU: handleKeyPress moves through it and paint draws it.
     */
    MenuView
        mainMenu
        ,secondMenu;
    /**
     * Holds the settings record: a marker byte and the audio mode.
     */
    SaveStore recordStore;
    /**
     * audioTile's mask holds the audio mode 0, 1 or 2; sounds sit in slots 0 to 8, loaded by
     * loadResources(0).
     */
    SoundPlayer audioTile;
    /**
     * Text entry that state 7 feeds with keys and draws.
     */
    MultiTapInput multiTapInput;

    // RESOURCES
    Image[][] doorImages;
    /**
     * Index 1 and 2 hold the bar images whose widths set healthBarScale and powerBarScale.
     */
    Image[] hudImages;
    TileView fireSprite;
    Image[][] levelImages;
    byte[][] offsets;
    /**
     * Five groups of TileViews, holding 2, 2, 1, 1 and 3 sprites, built in resource group 3.
     */
    TileView[][] imageSet;
    /**
     * Slot 0 is the line count and each line takes three slots from index 1 on (start, end,
     * flags), so 361 slots hold (361 - 1) / 3 = 120 lines.
     */
    int[] lineBuffer;
    /**
     * Indexed by the keys read from the "/str" resource; entries the resource does not list stay
     * null.
     */
    String[] listStrings;

    // GAME STATE
    boolean
        showingMessage
        ,savedHasKey
        ,scrollDown
        ,leftHeld
        ,rightHeld
        ,scrollUp;
    byte
        // Previous level's hero values carried into the next level.
        savedHealth
        ,savedLives;
    /**
     * paused stays true until paint first draws the logo; update does nothing while it is set.
     */
    boolean paused
        ,savedCanUsePower;
    byte subState
        ,state;
    /**
     * clipHeight is the box height of the last wrapped text and bounds scrolling; scrollY is 0 at
     * the top and negative when scrolled down.
     */
    int clipHeight
        ,scrollY;

    Image smallFontImage
        ,bigFontImage
        ,menuImage
        ,titleImage
        ,topBg
        ,lifeImage;
    Image[] pickupImages;
    Image level0HazardImage
        ,logoImage;
    /**
     * stateTime restarts in setSubState and grows in updateGame; lifeTimer restarts in setState
     * and grows in every unpaused update.
     */
    long stateTime
        ,lifeTimer;
    /**
     * Counted down by 100 per game update; the message shows until it reaches zero.
     */
    int messageTimer;
    /**
     * Picks the map "/lvl" + levelIndex and the level art group that loadResources(3) loads.
     */
    byte levelIndex;
    /**
     * Counts down once per title paint after the first five seconds: even values from 6 to 0 paint
     * a fill, and the rest paint the title image.
     */
    int flashCounter;
    /**
     * Time the title state began; paint and update measure the title phases from it.
     */
    long flashStart;
    int powerBarScale
        ,healthBarScale;
    /**
     * Compared by reference, not by content, so only a different String object makes
     * drawWrappedText lay the text out again.
     */
    String lastText;
    TileView
        friendSprite
        ,transformSprite
        ,heroSprite
        ,hitSprite
        ,heroHurtSprite
        ,heroStrikeSprite
        ,fallingBlockSprite
        ,level1HazardSprite;
    /**
     * title is the text of the in-game message; leftSoftKey and rightSoftKey are prefixes put
     * before non-blank soft key labels.
     */
    String title
        ,leftSoftKey
        ,rightSoftKey;
    /**
     * Shared by the key callbacks, which add to it, and by run, which removes from it.
     */
    Vector events = new Vector(10, 2);
    final GameMIDlet midlet;
    Random random;

    /**
     * Prepares only what the logo screen needs: the strings and the logo image. Fonts, menus,
     * sounds and settings wait for the first unpaused update, which calls initMenus.
     */
    GameScreen(GameMIDlet pMidlet) {
        listStrings = new String[0];
        leftSoftKey = "";
        rightSoftKey = "";
        state = STATE_LOGO;
        lifeTimer = 0L;
        paused = true;
        subState = 0;
        stateTime = 0L;
        Font.getDefaultFont();
        level = null;
        offsets = new byte[][] {
            {
                0, -9
            }, {
                6, -3
            }, {
                10, 5
            }, {
                0, 0
            }, {
                0, -6
            }
        };
        // tileSetIndex for a level must be 0, 1 or 2 to index this array in drawBackground.
        levelColors = new int[] {1188671, 65793, 65793};
        levelIndex = 0;
        flashCounter = 6;
        lineBuffer = new int[361];
        // midlet must be set before loadStrings, which reads the MIDlet-Version property through
        // it.
        this.midlet = pMidlet;
        setFullScreenMode(true);
        loadStrings(new DataInputStream(getClass().getResourceAsStream("/str")));
        // If the logo image fails to load, logoImage stays null.
        try {
            logoImage = Image.createImage("/l");
        } catch (Exception e) {
        }
        paused = true;
        levelIndex = 0;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Called once from update while the state is still STATE_LOGO. It builds the fonts, the audio
     * player and the settings store, reads the settings, and then builds the menus. The order
     * matters: the audio menu label depends on the mode that loadSettings reads.
     */
    final void initMenus() {
        try {
            smallFontImage = Image.createImage("/font1");
        } catch (IOException e) {
        }
        smallFont = new BitmapFont(smallFontImage, "/font1.dat", "\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefhijklmnopqrstuvwxyz{|}~\231\304\326\334\344\366\374\337\351g!", (byte)8);
        try {
            bigFontImage = Image.createImage("/font2");
        } catch (IOException e) {
        }
        bigFont = new BitmapFont(bigFontImage, "/font2.dat", "ABCDEFGHIKLMNOPQRSTUVWXYZ\334\304\326" + "0123456789:J", (byte)8);
        audioTile = new SoundPlayer((byte)-1, (byte)9);
        // Mode 0 is the default, so a missing or foreign settings record leaves audio off.
        audioTile.mask = 0;
        multiTapInput = new MultiTapInput(this, 8);
        recordStore = new SaveStore("Nightmare");
        loadSettings();
        mainMenu = new MenuView(this);
        MenuNode topMenu;
        (topMenu = mainMenu.root).label = listStrings[0];
        topMenu.addChild(1, 10, listStrings[1]);
        topMenu.addChild(2, 1, listStrings[2]);
        topMenu.addChild(4, 16, listStrings[4]);
        topMenu.addChild(5, 18, listStrings[5]);
        topMenu.addChild(6, 1, listStrings[6]);
        // The menu opens with its first item selected.
        mainMenu.current = (MenuNode)topMenu.children.elementAt(0);
        // Child 1 is the item labelled listStrings[2]; its one sub-item has code 100, which cycles
        // the audio mode.
        MenuNode audioMenu = (MenuNode)topMenu.children.elementAt(1);
        // The audio item's label reflects the stored audio mode.
        if (audioTile.mask == 0) {
            audioMenu.addChild(21, 100, listStrings[7]);
        }
        if (audioTile.mask == 1) {
            audioMenu.addChild(22, 100, listStrings[8]);
        }
        if (audioTile.mask == 2) {
            audioMenu.addChild(23, 100, listStrings[9]);
        }
        MenuNode languageMenu;
        (languageMenu = (MenuNode)topMenu.children.elementAt(4)).addChild(61, 2, listStrings[10]);
        languageMenu.addChild(62, -1, listStrings[11]);
        secondMenu = new MenuView(this);
        MenuNode subMenu;
        (subMenu = secondMenu.root).label = listStrings[12];
        subMenu.addChild(10, 20, listStrings[14]);
        subMenu.addChild(11, 21, listStrings[15]);
        secondMenu.current = (MenuNode)subMenu.children.elementAt(0);
        // Group 0 sets no image fields, so loading group 1 after it keeps the sounds and adds the
        // title image.
        loadResources(0);
        loadResources(1);
    }

    /**
     * Nulls every swappable image field (but not menuImage or logoImage) and then loads one group:
     * 0 sounds, 1 title image, 2 menu backgrounds, 3 game sprites and the current level's art.
     * Only one image group is held at a time, so entering the game drops topBg. setState reloads
     * group 2 when the menu is entered from the game. An exception stops loading at that point,
     * and the fields not yet loaded stay null.
     */
    public final void loadResources(int pIndex) {
        // Loading is best-effort: any failure leaves the remaining resources unloaded.
        try {
            titleImage = null;
            topBg = null;
            lifeImage = null;
            pickupImages = null;
            heroSprite = null;
            heroStrikeSprite = null;
            heroHurtSprite = null;
            hitSprite = null;
            transformSprite = null;
            friendSprite = null;
            imageSet = null;
            hudImages = null;
            levelImages = null;
            doorImages = null;
            fallingBlockSprite = null;
            level0HazardImage = null;
            level1HazardSprite = null;
            fireSprite = null;
            // The fields are nulled before the collector runs, so the old images can be freed
            // before the new ones are made.
            System.gc();
            Runtime.getRuntime().gc();
            Thread.yield();
            switch (pIndex) {
            case 0:
                // Each call gives a slot, a resource, its MIME type and a final byte: 2 for the
                // music and 1 for each effect.
                audioTile.load((byte)0, "/music.mid", "audio/midi", (byte)2);
                audioTile.load((byte)1, "/h.amr", "audio/amr", (byte)1);
                audioTile.load((byte)2, "/p.amr", "audio/amr", (byte)1);
                audioTile.load((byte)3, "/s.amr", "audio/amr", (byte)1);
                audioTile.load((byte)4, "/f.amr", "audio/amr", (byte)1);
                audioTile.load((byte)5, "/l.amr", "audio/amr", (byte)1);
                audioTile.load((byte)6, "/w.amr", "audio/amr", (byte)1);
                audioTile.load((byte)7, "/t.amr", "audio/amr", (byte)1);
                audioTile.load((byte)8, "/g.amr", "audio/amr", (byte)1);
                break;
            case 1:
                titleImage = Image.createImage("/t");
                break;
            case 2:
                topBg = Image.createImage("/tdt");
                lifeImage = Image.createImage("/tdl");
                menuImage = Image.createImage("/ms");
                break;
            case 3:
                pickupImages = new Image[3];
                pickupImages[0] = Image.createImage("/p");
                pickupImages[1] = Image.createImage("/cr");
                pickupImages[2] = Image.createImage("/k");
                heroSprite = new TileView(Image.createImage("/r"), 5, 2);
                heroSprite.setBounds(0, 0, 176, 220);
                heroStrikeSprite = new TileView(Image.createImage("/rf"), 2, 2);
                heroStrikeSprite.setBounds(0, 0, 176, 220);
                heroHurtSprite = new TileView(Image.createImage("/rd"), 3, 2);
                heroHurtSprite.setBounds(0, 0, 176, 220);
                hitSprite = new TileView(Image.createImage("/bl"), 2, 1);
                hitSprite.setBounds(0, 0, 176, 220);
                transformSprite = new TileView(Image.createImage("/me"), 5, 1);
                transformSprite.setBounds(0, 0, 176, 220);
                friendSprite = new TileView(Image.createImage("/fri"), 3, 1);
                friendSprite.setBounds(0, 0, 176, 220);
                imageSet = new TileView[5][];
                imageSet[0] = new TileView[2];
                imageSet[0][0] = new TileView(Image.createImage("/sk"), 4, 2);
                imageSet[0][0].setBounds(0, 0, 176, 220);
                imageSet[0][1] = new TileView(Image.createImage("/skf"), 2, 2);
                imageSet[0][1].setBounds(0, 0, 176, 220);
                imageSet[1] = new TileView[2];
                imageSet[1][0] = new TileView(Image.createImage("/mm"), 3, 2);
                imageSet[1][0].setBounds(0, 0, 176, 220);
                imageSet[1][1] = new TileView(Image.createImage("/mmf"), 2, 2);
                imageSet[1][1].setBounds(0, 0, 176, 220);
                imageSet[2] = new TileView[1];
                imageSet[2][0] = new TileView(Image.createImage("/b"), 3, 2);
                imageSet[2][0].setBounds(0, 0, 176, 220);
                imageSet[3] = new TileView[1];
                imageSet[3][0] = new TileView(Image.createImage("/sp"), 4, 2);
                imageSet[3][0].setBounds(0, 0, 176, 220);
                imageSet[4] = new TileView[3];
                imageSet[4][0] = new TileView(Image.createImage("/fr"), 4, 2);
                imageSet[4][0].setBounds(0, 0, 176, 220);
                imageSet[4][1] = new TileView(Image.createImage("/frf"), 2, 2);
                imageSet[4][1].setBounds(0, 0, 176, 220);
                imageSet[4][2] = new TileView(Image.createImage("/frd"), 5, 1);
                imageSet[4][2].setBounds(0, 0, 176, 220);
                hudImages = new Image[3];
                hudImages[0] = Image.createImage("/hud");
                hudImages[1] = Image.createImage("/hb");
                hudImages[2] = Image.createImage("/hst");
                levelImages = new Image[3][];
                doorImages = new Image[2][];
                // Level-specific art.
                switch (levelIndex) {
                case 0:
                    fallingBlockSprite = new TileView(Image.createImage("/trl"), 2, 1);
                    fallingBlockSprite.setBounds(0, 0, 176, 220);
                    level0HazardImage = Image.createImage("/f");
                    levelImages[0] = new Image[11];
                    levelImages[0][0] = Image.createImage("/d00");
                    levelImages[0][1] = Image.createImage("/d01");
                    levelImages[0][2] = Image.createImage("/d02");
                    levelImages[0][3] = Image.createImage("/d03");
                    levelImages[0][4] = Image.createImage("/d04");
                    levelImages[0][5] = Image.createImage("/d05");
                    levelImages[0][6] = Image.createImage("/d06");
                    levelImages[0][7] = Image.createImage("/d07");
                    levelImages[0][8] = Image.createImage("/d08");
                    levelImages[0][9] = Image.createImage("/d09");
                    levelImages[0][10] = Image.createImage("/d010");
                    doorImages[0] = new Image[3];
                    doorImages[0][0] = Image.createImage("/d0c");
                    doorImages[0][1] = Image.createImage("/d0o");
                    doorImages[0][2] = Image.createImage("/d0ol");
                    break;
                case 1:
                    level1HazardSprite = new TileView(Image.createImage("/st"), 2, 1);
                    level1HazardSprite.setBounds(0, 0, 176, 220);
                    levelImages[1] = new Image[6];
                    levelImages[1][0] = Image.createImage("/d10");
                    levelImages[1][1] = Image.createImage("/d11");
                    levelImages[1][2] = Image.createImage("/d12");
                    levelImages[1][3] = Image.createImage("/d13");
                    levelImages[1][4] = Image.createImage("/d14");
                    levelImages[1][5] = Image.createImage("/d15");
                    doorImages[1] = new Image[3];
                    doorImages[1][0] = Image.createImage("/d1c");
                    doorImages[1][1] = Image.createImage("/d1o");
                    doorImages[1][2] = Image.createImage("/d1ol");
                    break;
                // Levels 2 and 3 share one art set in levelImages[2], and they get no doorImages
                // entry.
                case 2:
                case 3:
                    fireSprite = new TileView(Image.createImage("/fb"), 3, 1);
                    fireSprite.setBounds(0, 0, 176, 220);
                    levelImages[2] = new Image[6];
                    levelImages[2][0] = Image.createImage("/d20");
                    levelImages[2][1] = Image.createImage("/d21");
                    levelImages[2][2] = Image.createImage("/d22");
                    levelImages[2][3] = Image.createImage("/d23");
                    levelImages[2][4] = Image.createImage("/d24");
                    levelImages[2][5] = Image.createImage("/d25");
                    break;
                default:
                    break;
                }
                // The bar image widths are shifted left 16 bits; 6553600 is 100 shifted left 16,
                // and 655360000 is 10000 shifted left 16. If hudImages failed to load, the
                // exception skips both lines and the old scales stay.
                healthBarScale = FixedMath.scale(hudImages[1].getWidth() << 16, 6553600);
                powerBarScale = FixedMath.scale(hudImages[2].getWidth() << 16, 655360000);
                break;
            default:
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Entering SUBSTATE_LOAD queues a repaint. run handles it in the same pass, so the logo is
     * painted before the next update does the heavy level loading.
     */
    final void setSubState(byte pState) {
        switch (pState) {
        case 1:
            events.addElement(new Event(16, null));
            break;
        default:
            break;
        }
        subState = pState;
        stateTime = 0L;
    }

    /**
     * The switch reads the old state because state is only assigned afterwards. The menu images
     * are reloaded only when coming from the logo, title or game, because states 5 to 8 draw them
     * too and keep them. Music restarts only in mode 2 and not when coming back from states 5, 6
     * or 8.
     */
    final void setState(byte pState) {
        switch (pState) {
        case STATE_MENU:
            if (state == STATE_LOGO || state == STATE_TITLE || state == STATE_GAME) {
                loadResources(2);
            }
            if (state != 8 && state != 5 && state != 6 && audioTile.mask == 2) {
                playSound((byte)0);
            }
            break;
        case STATE_GAME:
            setSubState(SUBSTATE_LOAD);
            break;
        case 5:
        case 6:
            // The help-style text screens always open scrolled to the top.
            scrollY = 0;
            break;
        default:
            break;
        }
        state = pState;
        lifeTimer = 0L;
    }

    /**
     * Example: a delay of 1000 goes down 100 per game update, reaches 0 after 10 updates, and the
     * message is cleared on the 11th.
     */
    public final void showMessage(String pText, int pDelay) {
        title = pText;
        messageTimer = pDelay;
        showingMessage = true;
    }

    /**
     * Anchor 3 is HCENTER | VCENTER, so the text is centred on the screen at 88, 110.
     */
    public final void paintMessage(Graphics g) {
        g.setClip(0, 0, 176, 220);
        drawMessageBox(g, title);
        drawFontText(g, title, 88, 110, 3);
    }

    // Text markup: '^' breaks a line; a leading "<flags>&" sets the line's colour (low bits),
    // alignment (bits 4-5) and shadow (bit 6). Lines are cached in lineBuffer as start/end/flags.
    public final boolean drawWrappedText(
        Graphics g
        ,String pText
        ,int pTop
        ,int pAlignment
        ,boolean pClear
        ,boolean pDrawScrollbar
    ) {
        // The text is laid out again only when pText is a new object; otherwise lineBuffer is
        // reused. The return value is true when at least one line fell in the drawn vertical
        // range.
        boolean drawn = false;
        if (lastText != pText) {
            // During layout lineBuffer[0] is the write cursor, starting at the first triple.
            lineBuffer[0] = 1;

            // Usable width = box width minus the 8px scrollbar strip when one is drawn.
            textWidth = g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
            int lineStart = 0;
            int lineEnd;
            // The first line runs up to the first '^' or, if there is none, to the end of the
            // text.
            if ((lineEnd = pText.indexOf('^', 0)) < 0) {
                lineEnd = pText.length();
            }
            // After the last line, lineStart becomes length + 1, which is past lineEnd == length,
            // and the loop ends. Example: "A^B" yields the lines [0,1) and [2,3).
            while (lineStart <= lineEnd) {
                int flagsEnd;
                int color;
                // The prefix counts only when its '&' lies inside the current line, and the text
                // before it must parse as an integer. A line without a prefix stores -1.
                if ((flagsEnd = pText.indexOf('&', lineStart + 1)) >= 0 && flagsEnd <= lineEnd) {
                    color = Integer.parseInt(pText.substring(lineStart, flagsEnd));
                    lineStart = flagsEnd + 1;
                } else {
                    color = -1;
                }
                // A line is wrapped only when it is wider than textWidth as a whole. Words are
                // added until the row from rowStart to the current word's end would be too wide;
                // the row then ends just before the space in front of that word. Example: if "aa
                // bb" fits but "aa bb cc" does not, the row [0,5) is stored and the next row
                // starts at "cc".
                if (smallFont.measure(pText.substring(lineStart, lineEnd), 1) > textWidth) {
                    int rowStart = lineStart;
                    int wordEnd;
                    for (int wordStart = lineStart; wordStart <= lineEnd; wordStart = wordEnd + 1) {
                        if ((wordEnd = pText.indexOf(' ', wordStart)) < 0 || wordEnd > lineEnd) {
                            wordEnd = lineEnd;
                        }
                        if (smallFont.measure(pText.substring(rowStart, wordEnd), 1) > textWidth) {
                            lineBuffer[lineBuffer[0]++] = rowStart;
                            lineBuffer[lineBuffer[0]++] = wordStart - 1;
                            lineBuffer[lineBuffer[0]++] = color;
                            rowStart = wordStart;
                        }
                    }
                    // Whatever is left after the last break becomes the final row, so a single
                    // word wider than the box stays on an over-wide row of its own.
                    lineBuffer[lineBuffer[0]++] = rowStart;
                    lineBuffer[lineBuffer[0]++] = lineEnd;
                    lineBuffer[lineBuffer[0]++] = color;
                } else if (lineStart != lineEnd) {
                    lineBuffer[lineBuffer[0]++] = lineStart;
                    lineBuffer[lineBuffer[0]++] = lineEnd;
                    lineBuffer[lineBuffer[0]++] = color;
                }
                lineStart = lineEnd + 1;
                if ((lineEnd = pText.indexOf('^', lineStart)) < 0) {
                    lineEnd = pText.length();
                }
            }
            // Turns the cursor into a line count; for example, two stored lines leave the cursor
            // at 7, and (7 - 1) / 3 = 2.
            lineBuffer[0] = (lineBuffer[0] - 1) / 3;
            lastText = pText;
            System.gc();
        }
        // The alignment bits are the Graphics anchor constants: 8 RIGHT, 1 HCENTER, 32 BOTTOM and
        // 2 VCENTER. Centring rounds up, so a 158 px box puts x at clipX + 79.
        int x = g.getClipX();
        if ((pAlignment & 8) == 8) {
            x = g.getClipX() + g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
        } else if ((pAlignment & 1) == 1) {
            int boxWidth = g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
            x = g.getClipX() + ((boxWidth + 1) >> 1);
        }
        // pTop is the scroll offset, so a negative value moves every line up.
        int y = pTop + g.getClipY();
        // The whole block is placed with 16 px per line. Example: a 112 px clip with 3 lines moves
        // it down by 56 - 24 = 32. The vertical bit is then cleared so that TOP can be added.
        if ((pAlignment & 32) == 32) {
            y += g.getClipHeight() - lineBuffer[0] * 16;
            pAlignment &= ~32;
        } else if ((pAlignment & 2) == 2) {
            y += (g.getClipHeight() >> 1) - ((lineBuffer[0] * 16) >> 1);
            pAlignment &= ~2;
        }
        // TOP (16) is always added, so every line is drawn from its top edge.
        int baseAnchor = pAlignment | 16;
        int color = g.getColor();
        if (pClear) {
            g.setColor(PALETTE[0]);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(PALETTE[1]);
            g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color);
        }
        clipHeight = g.getClipHeight();
        // With a 112 px clip and 14 lines (224 px), the knob is 112 * 112 / 224 = 56 px tall, and
        // scrolled to -112 it sits 112 * 112 / 224 = 56 px down. Its height is at least 3 px.
        if (pDrawScrollbar) {
            g.setColor(16232721);
            g.drawRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY(), 4, g.getClipHeight() - 1);
            int knobHeight = g.getClipHeight() * g.getClipHeight() / (16 * lineBuffer[0]);
            int knobY = -pTop * g.getClipHeight() / (lineBuffer[0] * 16);
            g.fillRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY() + knobY, 4, Math.max(3, knobHeight + 1));
        }
        int anchor = baseAnchor;
        boolean shadow = false;
        // Flags above 0 apply colour, shadow and alignment. Flags of exactly 0 restore the base
        // settings. A line with -1 (no prefix) keeps whatever the previous line set. Low bits 1 to
        // 3 choose PALETTE entries 2 to 4, and alignment values 1, 2 and 3 mean left, centre and
        // right.
        for (int line = 0; line < lineBuffer[0]; line++) {
            int flags;
            if ((flags = lineBuffer[line * 3 + 3]) > 0) {
                if ((flags & 0xF) > 0) {
                    g.setColor(PALETTE[(flags & 0xF) + 1]);
                }
                shadow = (flags & 0x40) == 64;
                switch ((flags & 0x30) >> 4) {
                case 1:
                    x = g.getClipX();
                    anchor = 20;
                    break;
                case 2:
                    {
                        int boxWidth = g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
                        x = g.getClipX() + ((boxWidth + 1) >> 1);
                        anchor = 17;
                        break;
                    }
                case 3:
                    x = g.getClipX() + g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
                    anchor = 24;
                    break;
                default:
                    break;
                }
            } else if (flags == 0) {
                g.setColor(color);
                shadow = false;
                anchor = baseAnchor;
                x = g.getClipX();
                if ((baseAnchor & 8) == 8) {
                    x = g.getClipX() + g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
                } else if ((baseAnchor & 1) == 1) {
                    int boxWidth = g.getClipWidth() - (pDrawScrollbar ? 8 : 0);
                    x = g.getClipX() + ((boxWidth + 1) >> 1);
                }
            }
            // Only lines whose top lies from 16 px above the clip down to its bottom are drawn;
            // the clip trims those that are partly visible.
            if (y >= g.getClipY() - 16 && y <= g.getClipY() + g.getClipHeight()) {
                if (shadow) {
                    drawShadowText(g, lastText.substring(lineBuffer[line * 3 + 1], lineBuffer[line * 3 + 2]), x, y, anchor);
                } else {
                    drawFontText(g, lastText.substring(lineBuffer[line * 3 + 1], lineBuffer[line * 3 + 2]), x, y, anchor);
                }
                drawn = true;
            }
            y += 16;
        }
        // The caller's colour comes back even after prefixed lines changed it.
        g.setColor(color);
        return drawn;
    }

    final void drawFontText(Graphics g, String pText, int pX, int pY, int pAnchor) {
        smallFont.drawString(g, pText, pX, pY, pAnchor, 1);
    }

    /**
     * Upper-cased because bigFont's character set has capital letters, digits and ':' only.
     */
    final void drawFontTextUpper(Graphics g, String pText, int pX, int pY, int pAnchor) {
        bigFont.drawString(g, pText.toUpperCase(), pX, pY, pAnchor, 1);
    }

    /**
     * The box is the text width plus 6 by the glyph height plus 4, centred on 88, 110. Example:
     * for 60 px of text and 12 px glyphs, the rectangle is at 55, 102 and is 66 by 16.
     */
    private void drawMessageBox(Graphics g, String pText) {
        g.setColor(65793);
        g.fillRect(88 - (smallFont.measure(pText, 1) >> 1) - 3, 110 - (smallFont.getGlyphHeight((byte) 0) >> 1) - 2, smallFont.measure(pText, 1) + 6, smallFont.getGlyphHeight((byte) 0) + 4);
        g.setColor(16646401);
        g.drawRect(88 - (smallFont.measure(pText, 1) >> 1) - 3, 110 - (smallFont.getGlyphHeight((byte) 0) >> 1) - 2, smallFont.measure(pText, 1) + 6, smallFont.getGlyphHeight((byte) 0) + 4);
    }

    // A soft-key label of " " draws no backing box and no prefix.
    final void drawSoftKeys(Graphics g, String left, String right) {
        String leftPrefix = "";
        String rightPrefix = "";
        g.setClip(0, 0, 176, 220);
        if (!left.equals(" ")) {
            g.setColor(65793);
            g.fillRect(0, 220 - smallFont.getGlyphHeight((byte) 0), smallFont.measure(left, 1), smallFont.getGlyphHeight((byte) 0));
            leftPrefix = leftSoftKey;
        }
        if (!right.equals(" ")) {
            g.setColor(65793);
            g.fillRect(176 - smallFont.measure(right, 1), 220 - smallFont.getGlyphHeight((byte) 0), smallFont.measure(right, 1), smallFont.getGlyphHeight((byte) 0));
            rightPrefix = rightSoftKey;
        }
        // Anchors LEFT | BOTTOM and RIGHT | BOTTOM pin the labels to the bottom corners of the
        // screen.
        drawFontText(g, leftPrefix + left, 0, 220, 4 | 32);
        drawFontText(g, rightPrefix + right, 176, 220, 8 | 32);
    }

    /**
     * The copy drawn 1 px right and down with colour 0 set goes first, so the text drawn in the
     * caller's colour lies on top of it.
     */
    final void drawShadowText(Graphics g, String pText, int pX, int pY, int pAnchor) {
        int color = g.getColor();
        g.setColor(0);
        drawFontText(g, pText, pX + 1, pY + 1, pAnchor);
        g.setColor(color);
        drawFontText(g, pText, pX, pY, pAnchor);
    }

    /**
     * Runs on the game thread from an event with code 48, never inside the key callback. State
     * handling comes first; the held-direction flags are then set in every state.
     */
    public final void handleKeyPress(int pKeyCode) {
        int key = 0;
        switch (state) {
        case STATE_TITLE:
            // 53 is KEY_NUM5; only it and the three negative codes leave the title, and the title
            // image is released.
            if (pKeyCode != 53 && pKeyCode != -5 && pKeyCode != -6 && pKeyCode != -7) {
                break;
            }
            setState(STATE_MENU);
            titleImage = null;
            break;
        case STATE_MENU:
            switch (pKeyCode) {
            case -7:
                // Back moves up one level only below the top level, when the parent of the current
                // item is not the root.
                if (mainMenu.current.parent.parent != null) {
                    mainMenu.current = mainMenu.current.parent;
                }
                break;
            case -6:
            case -5:
            case 53:
                // navigate returns the selected item's action code; keys not listed leave key at
                // 0, which triggers nothing. 56 and 50 are KEY_NUM8 and KEY_NUM2.
                key = mainMenu.navigate(2);
                break;
            case -2:
            case 56:
                key = mainMenu.navigate(0);
                break;
            case -1:
            case 50:
                key = mainMenu.navigate(1);
                break;
            default:
                break;
            }
            switch (key) {
            case 2:
                // Code 2 queues event 80, and run ends on it after stopping audio.
                events.addElement(new Event(80, null));
                break;
            case 10:
                levelIndex = 0;
                setState(STATE_GAME);
                break;
            case 14:
                setState((byte)8);
                break;
            case 16:
                setState((byte)5);
                break;
            case 18:
                setState((byte)6);
                break;
            case 100:
                // Cycle the audio mode: 0 = off, 1 = effects only, 2 = effects and music.
                audioTile.mask++;
                // Example: mode 2 becomes 3 % 3 = 0 (off); the new mode is saved at once.
                audioTile.mask %= 3;
                if (audioTile.mask == 0) {
                    mainMenu.current.label = listStrings[7];
                    audioTile.stopAll();
                }
                if (audioTile.mask == 1) {
                    mainMenu.current.label = listStrings[8];
                    audioTile.stopAll();
                }
                if (audioTile.mask == 2) {
                    mainMenu.current.label = listStrings[9];
                    playSound((byte) 0);
                }
                saveSettings();
                break;
            default:
                break;
            }
            break;
        case STATE_GAME:
            switch (subState) {
            case SUBSTATE_PLAYING:
                // -6 pauses the game; every other key goes to the player.
                if (pKeyCode == -6) {
                    setSubState((byte)3);
                    break;
                }
                level.player.onKeyPressed(pKeyCode);
                break;
            case 3:
                if (pKeyCode == -6) {
                    setSubState(SUBSTATE_PLAYING);
                }
                // Leaving the pause screen through the menu resets subState to 0; setState then
                // reloads the menu images because the old state is STATE_GAME.
                if (pKeyCode == -7) {
                    events.addElement(new Event(16, null));
                    setSubState((byte)0);
                    setState(STATE_MENU);
                }
                break;
            case 5:
            case 6:
                if (pKeyCode != -6 && pKeyCode != -5 && pKeyCode != -7) {
                    break;
                }
                events.addElement(new Event(16, null));
                setSubState((byte)0);
                setState(STATE_MENU);
                break;
            default:
                break;
            }
            break;
        case 5:
            if (pKeyCode != -7 && pKeyCode != -5 && pKeyCode != 53) {
                break;
            }
            setState(STATE_MENU);
            break;
        case 6:
            if (pKeyCode != -7 && pKeyCode != -5 && pKeyCode != 53) {
                break;
            }
            setState(STATE_MENU);
            break;
        case 7:
            if (pKeyCode == -7) {
                multiTapInput.backspace();
                break;
            }
            if (pKeyCode == -6) {
                saveSettings();
                break;
            }
            multiTapInput.onKey(pKeyCode);
            break;
        case 8:
            if (pKeyCode != -7 && pKeyCode != -5 && pKeyCode != 53) {
                break;
            }
            setState(STATE_MENU);
            break;
        default:
            break;
        }
        // KEY_NUM4 and KEY_NUM6 (52, 54) and the matching negative codes: pressing one side clears
        // the other, so at most one of them is held.
        if (pKeyCode == -3 || pKeyCode == 52) {
            leftHeld = true;
            rightHeld = false;
        }
        if (pKeyCode == -4 || pKeyCode == 54) {
            leftHeld = false;
            rightHeld = true;
        }
        // scrollUp and scrollDown drive the text scrolling that update does in states 5 and 6.
        if (pKeyCode == -1 || pKeyCode == 50) {
            scrollUp = true;
        }
        if (pKeyCode == -2 || pKeyCode == 56) {
            scrollDown = true;
        }
    }

    /**
     * Each release clears only its own flag.
     */
    public final void handleKeyRelease(int pKeyCode) {
        if (pKeyCode == -3 || pKeyCode == 52) {
            leftHeld = false;
        }
        if (pKeyCode == -4 || pKeyCode == 54) {
            rightHeld = false;
        }
        if (pKeyCode == -1 || pKeyCode == 50) {
            scrollUp = false;
        }
        if (pKeyCode == -2 || pKeyCode == 56) {
            scrollDown = false;
        }
    }

    /**
     * Stops all sound whenever the canvas is hidden.
     */
    public final void hideNotify() {
        audioTile.stopAll();
    }

    /**
     * Only boxes the code and queues it; handleKeyPress does the work later on the game thread.
     * Keys are ignored while the logo is showing.
     */
    public final void keyPressed(int pKeyCode) {
        if (state == STATE_LOGO) {
            return;
        }
        events.addElement(new Event(48, new Integer(pKeyCode)));
    }

    public final void keyReleased(int pKeyCode) {
        if (state == STATE_LOGO) {
            return;
        }
        events.addElement(new Event(64, new Integer(pKeyCode)));
    }

    /**
     * The record is a marker byte 13 followed by the mode byte. If the marker differs, the method
     * returns and the mode set before the call stays.
     */
    final void loadSettings() {
        if (recordStore.openForRead() > 0) {
            // First byte is the settings format marker.
            if (13 != recordStore.readByte()) {
                return;
            }
            audioTile.mask = recordStore.readByte();
        }
        recordStore.commit();
    }

    /**
     * The resource holds an int count, an int largest key, then that many pairs of int key and UTF
     * string. The array grows to largest key + 1 and keeps earlier entries. On a read error, the
     * strings read so far remain.
     */
    final void loadStrings(DataInputStream pFile) {
        try {
            int count = pFile.readInt();
            int maxKey;
            if ((maxKey = pFile.readInt()) > listStrings.length - 1) {
                String[] temp = listStrings;
                listStrings = new String[maxKey + 1];
                System.arraycopy(temp, 0, listStrings, 0, temp.length);
            }
            for (int index = 0; index < count; index++) {
                int key = pFile.readInt();
                listStrings[key] = pFile.readUTF();
                System.gc();
            }
            pFile.close();
        } catch (Exception e) {
        }
        // Replaces "$VER$" (5 characters) in listStrings[21] with the MIDlet-Version property; for
        // example "v$VER$ ok" with version 1.0 becomes "v1.0 ok".
        int versionAt = listStrings[21].indexOf("$VER$");
        listStrings[21] = new StringBuffer().append(listStrings[21].substring(0, versionAt)).append(midlet.getAppProperty("MIDlet-Version")).append(listStrings[21].substring(versionAt + 5)).toString();
    }

    /**
     * Synchronized with update, so a frame is never drawn in the middle of a state change.
     */
    public final synchronized void paint(Graphics g) {
        if (state == STATE_LOGO) {
            g.setClip(0, 0, 176, 220);
            g.setColor(65793);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(logoImage, 88, 110, 3);
            // The first logo paint unpauses, so initMenus runs only after the logo is on screen.
            paused = false;
            return;
        }
        if (state != STATE_GAME) {
            g.setClip(0, 0, 176, 220);
            g.setColor(65793);
            g.fillRect(0, 0, 176, 220);
        }
        switch (state) {
        case STATE_TITLE:
            g.setClip(0, 0, 176, 220);
            // For the first 5 s the text listStrings[29] is shown (alignment 6 is VCENTER plus
            // LEFT); after that the title image flashes, and update leaves for the menu after 9 s.
            if (System.currentTimeMillis() - flashStart < 5000L) {
                g.setColor(65793);
                g.fillRect(0, 0, 176, 220);
                drawWrappedText(g, listStrings[29], 0, 6, false, false);
                return;
            }
            // Flash the title image a few times before it stays on screen.
            if (flashCounter >= 0 && flashCounter % 2 == 0) {
                g.setColor(267382782);
                g.fillRect(0, 0, 176, 220);
            } else {
                g.drawImage(titleImage, 88, 110, 3);
            }
            flashCounter--;
            return;
        case STATE_MENU:
            // If the menu images did not load, the logo is drawn instead.
            if (topBg != null && lifeImage != null) {
                g.setClip(0, 0, 176, 220);
                g.drawImage(topBg, 88, 0, 17);
                g.drawImage(lifeImage, 88, 220, 33);
                mainMenu.draw(g);
                // The right soft key appears only in submenus, where back is possible.
                if (mainMenu.current.parent.parent != null) {
                    drawSoftKeys(g, listStrings[19], listStrings[13]);
                    return;
                }
                drawSoftKeys(g, listStrings[19], " ");
                return;
            }
            g.setClip(0, 0, 176, 220);
            g.setColor(65793);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(logoImage, 88, 110, 3);
            return;
        case STATE_GAME:
            switch (subState) {
            case SUBSTATE_LOAD:
                g.setClip(0, 0, 176, 220);
                g.setColor(65793);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(logoImage, 88, 110, 3);
                break;
            case SUBSTATE_PLAYING:
                drawBackground(g, 0, 0);
                drawSoftKeys(g, listStrings[12], " ");
                break;
            case 3:
                drawBackground(g, 0, 0);
                g.setClip(0, 0, 176, 220);
                drawMessageBox(g, listStrings[12]);
                drawFontText(g, listStrings[12], 88, 110, 3);
                drawSoftKeys(g, listStrings[25], listStrings[26]);
                break;
            case 5:
                drawBackground(g, 0, 0);
                drawMessageBox(g, listStrings[24]);
                drawFontText(g, listStrings[24], 88, 110, 3);
                drawSoftKeys(g, listStrings[19], " ");
                break;
            case 6:
                drawBackground(g, 0, 0);
                g.setClip(0, 0, 176, 220);
                drawMessageBox(g, listStrings[27]);
                drawFontText(g, listStrings[27], 88, 110, 3);
                drawSoftKeys(g, listStrings[19], " ");
                break;
            default:
                break;
            }
            return;
        // Clip height 112 is the clipHeight that update's scrolling uses for this text; anchor 17
        // is TOP | HCENTER.
        case 5:
            g.setClip(0, 0, 176, 220);
            g.drawImage(topBg, 88, 0, 17);
            g.drawImage(lifeImage, 88, 220, 33);
            drawFontTextUpper(g, listStrings[4], 88, 40, 17);
            g.setClip(5, 65, 166, 112);
            drawWrappedText(g, listStrings[20], scrollY, 17, false, true);
            drawSoftKeys(g, " ", listStrings[13]);
            return;
        case 6:
            g.setClip(0, 0, 176, 220);
            g.drawImage(topBg, 88, 0, 17);
            g.drawImage(lifeImage, 88, 220, 33);
            drawFontTextUpper(g, listStrings[5], 88, 40, 17);
            g.setClip(5, 65, 166, 112);
            drawWrappedText(g, listStrings[21], scrollY, 17, false, true);
            drawSoftKeys(g, " ", listStrings[13]);
            return;
        // State 7 shows the listStrings[18] prompt above the multi-tap text.
        case 7:
            g.setClip(0, 0, 176, 220);
            g.drawImage(topBg, 88, 0, 17);
            g.drawImage(lifeImage, 88, 220, 33);
            drawFontText(g, listStrings[18], 88, 105, 33);
            multiTapInput.render(g, 88, 115);
            drawSoftKeys(g, listStrings[19], listStrings[22]);
            break;
        case 8:
            g.setClip(0, 0, 176, 220);
            g.drawImage(topBg, 88, 0, 17);
            g.drawImage(lifeImage, 88, 220, 33);
            drawSoftKeys(g, " ", listStrings[13]);
            return;
        default:
            break;
        }
    }

    /**
     * Only g is used; pUnused and pY are ignored.
     */
    final void drawBackground(Graphics g, int pUnused, int pY) {
        g.setClip(0, 0, 176, 220);
        // The level's tileSetIndex must lie within levelColors, which has three entries.
        g.setColor(levelColors[level.tileSetIndex]);
        g.fillRect(0, 0, 176, 220);
        level.render(g);
        if (showingMessage) {
            paintMessage(g);
        }
    }

    /**
     * Mode 0 silences everything; mode 1 or 2 plays any index. Index 1 plays slot 2 and index 2
     * plays slot 1, and the other indices play the slot of the same number. Music (index 0) loops
     * with -1, and effects play once.
     */
    public final void playSound(byte pIndex) {
        if (audioTile.mask == 0) {
            return;
        }
        switch (pIndex) {
        case 0:
            audioTile.play((byte)0, -1);
            return;
        case 1:
            audioTile.play((byte)2, 1);
            return;
        case 2:
            audioTile.play((byte)1, 1);
            return;
        case 3:
            audioTile.play((byte)3, 1);
            return;
        case 4:
            audioTile.play((byte)4, 1);
            return;
        case 5:
            audioTile.play((byte)5, 1);
            return;
        case 6:
            audioTile.play((byte)6, 1);
            return;
        case 7:
            audioTile.play((byte)7, 1);
            return;
        case 8:
            audioTile.play((byte)8, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Each pass drains the queue in order: 16 paints at once, 32 updates, 48 and 64 pass key codes
     * on, and 80 stops audio, shuts the MIDlet down and leaves the loop.
     */
    public final void run() {
        while (midlet.running) {
            lastFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            // Key callbacks may add to the queue at any time, so each event is taken off it as it
            // is read; one added after the loop waits for the next pass.
            while (!events.isEmpty()) {
                currentEvent = (Event)events.firstElement();
                events.removeElementAt(0);
                switch (currentEvent.code) {
                case 16:
                    repaint();
                    serviceRepaints();
                    break;
                case 32:
                    update(6553);
                    break;
                case 48:
                    handleKeyPress(((Integer)currentEvent.data).intValue());
                    break;
                case 64:
                    handleKeyRelease(((Integer)currentEvent.data).intValue());
                    break;
                case 80:
                    audioTile.stopAll();
                    midlet.shutdown();
                    return;
                default:
                    break;
                }
            }
            // After each pass the queue gets one update and one repaint, so every frame ticks
            // once and draws once.
            events.addElement(new Event(32, null));
            events.addElement(new Event(16, null));
            try {
                // Keep a frame at about 100 ms.
                lastFrameTime = System.currentTimeMillis() - frameTime;
                if (lastFrameTime >= 0L && lastFrameTime < 100L) {
                    Thread.sleep(100L - lastFrameTime);
                }
            } catch (Exception e) {
            }
        }
        // Reached only when midlet.running turns false, not after event 80.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    /**
     * Writes the marker and mode in the same order that loadSettings reads them.
     */
    final void saveSettings() {
        recordStore.openForWrite();
        recordStore.writeByte((byte)13);
        recordStore.writeByte(audioTile.mask);
        recordStore.commit();
    }

    /**
     * run always passes 6553, which is also added to lifeTimer. If initMenus throws, the state
     * stays STATE_LOGO and the next update tries again.
     */
    public final synchronized void update(int pDelta) {
        if (paused) {
            return;
        }
        lifeTimer += (long)pDelta;
        try {
            if (state == STATE_LOGO) {
                initMenus();
                setState(STATE_TITLE);
                flashStart = System.currentTimeMillis();
            }
        } catch (Exception ex) {
        }
        switch (state) {
        case STATE_TITLE:
            // Moves to the menu 9 s after the title started, even with no key pressed.
            if (System.currentTimeMillis() - flashStart > 9000L) {
                setState(STATE_MENU);
                titleImage = null;
                return;
            }
            break;
        case STATE_MENU:
            return;
        case STATE_GAME:
            switch (subState) {
            case SUBSTATE_LOAD:
                loadResources(3);
                level = new Game(this);
                // Example: levelIndex 2 loads the map "/lvl2".
                level.loadMap("/lvl" + levelIndex);
                messageTimer = 0;
                // From the second level on, lives, health and two hero flags carry over from the
                // saved fields. Level 0 keeps the values Game.loadMap gives.
                if (levelIndex > 0) {
                    level.player.lives = savedLives;
                    level.player.mover.health = savedHealth;
                    level.player.hasKey = savedHasKey;
                    level.player.canUsePower = savedCanUsePower;
                }
                setSubState(SUBSTATE_PLAYING);
                break;
            case SUBSTATE_PLAYING:
                updateGame(pDelta);
                break;
            default:
                break;
            }
            return;
        case 5:
        case 6:
            // Scroll the text only when it is taller than its box.
            if (clipHeight < lineBuffer[0] * 16) {
                if (scrollUp) {
                    if (scrollY < 0) {
                        scrollY += 8;
                    }
                    if (scrollY > 0) {
                        scrollY = 0;
                    }
                }
                if (scrollDown) {
                    int bottom = clipHeight - lineBuffer[0] * 16;
                    if (scrollY > bottom) {
                        scrollY -= 8;
                    }
                    if (scrollY < bottom) {
                        scrollY = bottom;
                    }
                }
            }
            break;
        case 8:
            return;
        default:
            break;
        }
    }

    /**
     * The level updates every time; the message countdown runs after it and then clears the
     * message flag when the count reaches zero.
     */
    final void updateGame(int pDelta) {
        level.update(pDelta);
        stateTime += (long)pDelta;
        if (messageTimer > 0) {
            messageTimer -= 100;
            return;
        }
        showingMessage = false;
        messageTimer = 0;
    }
}
