/*
 * Runs the game's screen flow on a full-screen canvas. Key events either set static input flags on
 * GameWorld during play (mode 0) or move a 1-based menu selection and switch the screen id. paint
 * draws the game frame in mode 0 and the current menu screen otherwise. Menu text and keys are
 * held back until scrollX passes screenWidth/2 - 5. Every screen change sets scrollSpeed to 1 and
 * pulls scrollX below that threshold. Settings and progress go through ScoreStore slots: 1 to 3
 * hold best scores per difficulty, 5 to 7 hold options and 8 holds level progress. Strings come by
 * index from /text.txt.
 */
package zalberen;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas takes the whole display without soft-key command labels, so the soft keys arrive in
 * keyPressed as raw codes, with -6 read as the left soft key.
 */
final class GameCanvas extends FullCanvas {
    /**
     * Refreshed from getWidth and getHeight on every paint, so all layout follows the current
     * display size.
     */
    public  int                   screenWidth;
    public  int                   screenHeight;
    /**
     * Menu row under the cursor, counted from 1. It wraps within 1..4 on the in-game and options
     * menus and 1..6 on the main menu, and it also sets the cursor's y position.
     */
    private int                   selection      = 1;
    /**
     * Screen id for the menu path. It starts at 12, the credits screen. Ids handled here are 0, 1,
     * 2, 3, 4, 5, 8, 9, 11, 12 to 16.
     */
    public  int                   screen         = 12;
    /**
     * Key handlers set scrollSpeed to 1 whenever they change screen, together with lowering
     * scrollX.
     */
    int                           scrollSpeed;
    /**
     * X position of the heading image. Menu text is painted and keys are handled only while it is
     * above screenWidth/2 - 5. For example, on a 176-pixel-wide display that means above 83.
     */
    int                           scrollX;
    int                           scrollState;
    /**
     * 1 = on, 0 = off. It is stored in slot 6 by saveOptions and read back in the constructor.
     */
    public static int             musicEnabled   = 1;
    /**
     * Kept in 1..3. It also picks the best-score slot, so each difficulty has its own high score
     * in slots 1 to 3.
     */
    private static int            difficulty     = 1;
    public static int             introTicks;
    /**
     * 1 = on, 0 = off, stored in slot 7. In this class it only decides whether creature and
     * projectile trails are drawn during play.
     */
    private static int            sfxEnabled     = 1;
    /**
     * Set to 1 by the main menu's continue entry and cleared once the level intro screen starts
     * the level.
     */
    private int                   continueGame   = 0;
    /**
     * Values above 1 run the credits countdown in paint. Pressing a key on screen 12 sets it to 2,
     * and paint finishes the countdown and sets it back to 0.
     */
    int                           creditsTimer   = 0;
    /**
     * Play time in units of 8 per gameplay frame. The results screen reads 600 units as a minute
     * and 10 units as a second.
     */
    int                           elapsedTicks;
    /**
     * Scratch for the line being drawn. Every text block in paint overwrites it, so it holds
     * nothing between calls.
     */
    private String                text;
    private Image                 headingImage;
    private int                   textWidth;
    /**
     * Pixel offset of the intro text scrolling up at level start. It goes up by 2 per paint and
     * resets to 0 when the intro ends.
     */
    private int                   introCounter   = 0;
    /**
     * 0 while the level intro text is still showing and 1 afterwards. The world only advances when
     * it is 1. Starting or resuming a level from screen 3 or 5 sets it back to 0.
     */
    private int                   introDone      = 0;
    private int                   pendingFlag    = 0;
    /**
     * Selected menu rows and most body text use highlightColor. Titles and unselected rows use
     * textColor.
     */
    private int                   highlightColor = 0xDDDDDD;
    private int                   textColor      = 0xFFFFFF;
    /**
     * The constructor replaces this with the font height, so the starting 12 only applies until
     * then.
     */
    public  int                   lineHeight     = 12;
    /**
     * 0 sends keys to the gameplay flags and paint to the game renderer. Any other value uses the
     * menu path. gotoScreen sets it to ww_Main.startScreen.
     */
    public  int                   mode;
    private int[][]               rankTable;
    /**
     * Lines of /text.txt, with empty lines skipped, so each index is the position among non-empty
     * lines. paint and paintHelpText reach them by fixed index.
     */
    private String[]              texts;
    public  Font                  font;                  // current font
    private ww_Main               midlet;                // main game class
    private ScoreStore            store;                 // score store
    private Timer                 timer;                 // timer
    private TimerTask             timerTask;             // timer task
    public  GameWorld             game;                  // game world instance
    public  SoundPlayer           sound;                 // sound player instance
    /**
     * Scratch value whose meaning depends on the caller. It is the finished level index on screen
     * 11, the difficulty on screen 16 and the score on screen 2.
     */
    private int                   tmpLevel;

    // constructor
    public GameCanvas(ww_Main midlet) {
        // set class variables
        this.midlet = midlet;

        // create subsystems
        this.game = new GameWorld(this);
        // The world is created before the sound player and the store, and both take this canvas,
        // so they can reach the canvas from their own constructors.
        this.sound = new SoundPlayer(this);
        // The store is opened before any slot is read below. Every findProgress and getScore call
        // assumes it is open.
        this.store = new ScoreStore();

        // no elapsed ticks yet
        elapsedTicks = 0;

        // open score store
        store.open();

        // load difficulty
        if (store.findProgress(5)) {
            // findProgress selects slot 5 and getScore reads its value. When the slot is not
            // found, difficulty keeps its static default of 1.
            difficulty = store.getScore();
        }

        // if difficulty has not been saved then set to normal
        if ((difficulty == 0) || (difficulty > 3) || (difficulty < 0)) {
            difficulty = 1;
        }

        // load music on and off
        if (store.findProgress(6)) {
            // musicEnabled and sfxEnabled are only replaced when their slot is found; otherwise
            // they stay at their static default of 1.
            musicEnabled = store.getScore();
        }
        // load sfx on and off
        if (store.findProgress(7)) {
            sfxEnabled = store.getScore();
        }
        // load highest level unlocked
        store.findProgress(8);
        if ((GameWorld.unlockedLevel = store.getScore()) > 5) {
            GameWorld.unlockedLevel = 0;
        }

        // create rank table
        rankTable = new int[40][4];

        // A failed load is swallowed and bgImage stays as it was. The credits and logo screens
        // shown first do not draw bgImage through the menu background path.
        try {
            // load background image
            this.game.bgImage = Image.createImage("/legal.png");
        } catch (Exception e) {}

        // Only the small bold system font is used, and lineHeight follows its height so all menu
        // spacing scales with it.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.lineHeight = font.getHeight();

        // initialize rank table
        for (int i = 0; i < 40; i++) {
            rankTable[i][1] = 0;
        }

        // load text strings
        this.texts = loadTexts("/text.txt", 100);
    }

    /**
     * Cancels the repeating tick and clears the reference, so the next paint creates and schedules
     * a new Timer instead of staying stopped.
     */
    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    // load specified String array from resource
    public final String[] loadTexts(String pathName, int total) {

        // create String array and temporary buffer
        final String[] texts = new String[110];
        // The result has 110 slots, but at most total lines are filled and the rest stay null.
        // Each raw line must fit in the 80-byte buffer with room for its terminator. A longer line
        // makes text[pos] throw, and the catch below ends loading with the lines read so far.
        final byte[]   text  = new byte[80];

        // declare required variables
        int index = 0;
        // pos is the next free byte in the line buffer. index is the next slot in the result, and
        // it only advances for non-empty lines.
        int pos   = 0;

        // initialise text buffer
        for (int i = 0; i < 80; ++i) {
            text[i] = 0;
        }

        // Any failure ends loading without an error. This includes a missing resource, because
        // getResourceAsStream then returns null and read throws. The array is returned with
        // whatever lines were stored.
        try {

            // open resource
            final InputStream in = this.getClass().getResourceAsStream(pathName);

            // load text lines one by one
            int r;
            // The loop stops at end of stream or once total lines are stored. Only a terminator
            // stores a line, so text after the last newline, with none following it, is dropped.
            while (((r = in.read()) != -1) && (index < total)) {
                // Bytes are copied raw. Multi-byte UTF-8 sequences are put together only when a
                // whole line is decoded below.
                char ch = (char) r;

                // '\n', '\r' and 0 all end a line. In a CRLF file the '\n' after '\r' gives an
                // empty line, which the length check below discards.
                if ((ch != '\n') && (ch != 0) && (ch != '\r')) {

                    // copy next character
                    text[pos] = (byte) ch;

                    // on to next character
                    ++pos;
                    continue;
                }

                // terminate the line
                text[pos] = 0;

                // create character array
                final int    length = text.length;
                // The decoded line can never have more chars than the buffer has bytes, so 80
                // chars always suffice.
                final char[] chars  = new char[length];
                int          size   = 0;

                // decode the UTF-8 bytes of the line
                for (int i = 0; i < length; ++i) {
                    int b;
                    // A byte of 0x80 or more starts a multi-byte character. Below 0xE0 it is a
                    // two-byte form, otherwise a three-byte one. For example, bytes 0xC3 0xA9 give
                    // ((0x03) << 6) | 0x29 = 0xE9.
                    if ((b = text[i] & 0xFF) >= 0x80) {
                        if (b < 0xE0) {

                            // two-byte character
                            b = ((b & 0x1F) << 6) | (text[++i] & 0x3F);
                        } else {

                            // three-byte character
                            b = ((b & 0x0F) << 12) | ((text[++i] & 0x3F) << 6) | (text[++i] & 0x3F);
                        }
                    }

                    // skip byte order mark and padding
                    if ((b != 65279) && (b != 0)) {
                        chars[size++] = (char) b;
                    }
                }

                // store the string
                texts[index] = new String(chars, 0, size);

                // empty line buffer
                for (int i = 0; i < 80; ++i) {
                    // This reset is required because the decoder scans all 80 bytes, not just up
                    // to the terminator. Without it, bytes left over from a longer earlier line
                    // would be appended to a shorter later one.
                    text[i] = 0;
                }

                // empty lines are overwritten by the next one
                if (texts[index].length() > 0) {
                    // For example, the input "A\n\nB\n" stores texts[0] = "A" and texts[1] = "B".
                    ++index;
                }

                // erase buffer index
                pos = 0;
            }
            // Only reached when reading succeeds. On an exception the stream is left to the catch,
            // which does nothing.
            in.close();

        } catch (Exception e) {
        }

        // return String array
        return texts;
    }

    // switch to menu mode and show the given screen
    static void gotoScreen(int value) {
        // Static, so it changes the shared ww_Main.gameCanvas instance rather than this. Setting
        // mode is what makes later key presses and paints use the menu path.
        ww_Main.gameCanvas.mode = ww_Main.startScreen;
        ww_Main.gameCanvas.screen = value;
    }

    /**
     * Runs in every mode. Held flags are cleared for arrows, star and digits 1 to 9. Pound and 0
     * instead set a pending flag on release, so each press-and-release gives one such action. A
     * FIRE game action clears actionPressed.
     */
    protected final void keyReleased(int keyCode) {
        // get game action
        int gameAction = getGameAction(keyCode);

        // handle key
        switch (keyCode) {

        // handle arrow keys
        case -4:
            // Raw codes -1 to -4 are handled as up, down, left and right, matching the flags they
            // clear here and set in keyPressed.
            GameWorld.inputRightDown = false;
            break;

        case -3:
            GameWorld.inputLeftDown = false;
            break;

        case -2:
            GameWorld.inputDownDown = false;
            break;

        case -1:
            GameWorld.inputUpDown = false;
            break;

        case Canvas.KEY_POUND:
            // keyPressed does not handle pound during play, so this release is the only place the
            // pound action is raised.
            GameWorld.pendingBoarding = true;
            break;

        case Canvas.KEY_STAR:
            GameWorld.inputStarDown = false;
            break;

        // handle number pad
        case Canvas.KEY_NUM0:
            // Like pound, key 0 only acts on release and does not set a held flag.
            GameWorld.pendingTakeOver = true;
            break;

        case Canvas.KEY_NUM1:
            GameWorld.inputNum1Down = false;
            break;

        case Canvas.KEY_NUM2:
            GameWorld.inputNum2Down = false;
            break;

        case Canvas.KEY_NUM3:
            GameWorld.inputNum3Down = false;
            break;

        case Canvas.KEY_NUM4:
            GameWorld.inputNum4Down = false;
            break;

        case Canvas.KEY_NUM5:
            GameWorld.inputNum5Down = false;
            break;

        case Canvas.KEY_NUM6:
            GameWorld.inputNum6Down = false;
            break;

        case Canvas.KEY_NUM7:
            GameWorld.inputNum7Down = false;
            break;

        case Canvas.KEY_NUM8:
            GameWorld.inputNum8Down = false;
            break;

        case Canvas.KEY_NUM9:
            GameWorld.inputNum9Down = false;
            break;

        default:
            break;
        }

        // handle game keys
        switch (gameAction) {
        case Canvas.UP:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.DOWN:
            // Arrow game actions need no more handling because the raw-code switch above already
            // cleared their flags.
            return;

        case Canvas.FIRE:
            GameWorld.actionPressed = false;
            break;

        default:
            break;
        }
    }

    /**
     * A repeat is handled exactly like a new press. Holding an arrow keeps moving the menu cursor
     * and keeps setting the gameplay one-shot keyPressed flags.
     */
    protected final void keyRepeated(int keyCode) {

        // delegate to key pressed
        keyPressed(keyCode);
    }

    /**
     * In mode 0 each key sets a held flag, which keyReleased clears, and a one-shot keyPressed
     * flag. The left soft key opens the in-game menu. In any other mode, keys are handled per
     * screen only once scrollX has passed the threshold, and each screen change lowers scrollX
     * again.
     */
    protected final void keyPressed(int keyCode) {
        // get game action
        int gameAction = getGameAction(keyCode);

        // handle game
        if (mode == 0) {

            switch (keyCode) {

            // left soft key opens the in-game menu
            case -6:
                // After gotoScreen changes mode, later presses use the menu path. The selection
                // goes back to the first row.
                gotoScreen(1);
                selection = 1;
                break;

            case -4:
                // inputRightDown tracks whether the key is held. keyPressedRight marks a new press
                // and is only ever set here, never cleared in this class.
                GameWorld.inputRightDown = true;
                GameWorld.keyPressedRight = true;
                break;

            case -3:
                GameWorld.inputLeftDown = true;
                GameWorld.keyPressedLeft = true;
                break;

            case -2:
                GameWorld.inputDownDown = true;
                GameWorld.keyPressedDown = true;
                break;

            case -1:
                GameWorld.inputUpDown = true;
                GameWorld.keyPressedUp = true;
                break;

            case Canvas.KEY_STAR:
                GameWorld.inputStarDown = true;
                GameWorld.keyPressedStar = true;
                break;

            case Canvas.KEY_NUM1:
                GameWorld.inputNum1Down = true;
                GameWorld.keyPressedNum1 = true;
                break;

            case Canvas.KEY_NUM2:
                GameWorld.inputNum2Down = true;
                GameWorld.keyPressedNum2 = true;
                break;

            case Canvas.KEY_NUM3:
                GameWorld.inputNum3Down = true;
                GameWorld.keyPressedNum3 = true;
                break;

            case Canvas.KEY_NUM4:
                GameWorld.inputNum4Down = true;
                GameWorld.keyPressedNum4 = true;
                break;

            case Canvas.KEY_NUM5:
                GameWorld.inputNum5Down = true;
                GameWorld.keyPressedNum5 = true;
                break;

            case Canvas.KEY_NUM6:
                GameWorld.inputNum6Down = true;
                GameWorld.keyPressedNum6 = true;
                break;

            case Canvas.KEY_NUM7:
                GameWorld.inputNum7Down = true;
                GameWorld.keyPressedNum7 = true;
                break;

            case Canvas.KEY_NUM8:
                GameWorld.inputNum8Down = true;
                GameWorld.keyPressedNum8 = true;
                break;

            case Canvas.KEY_NUM9:
                GameWorld.inputNum9Down = true;
                GameWorld.keyPressedNum9 = true;
                break;

            default:
                break;
            }

            switch (gameAction) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                return;

            case Canvas.FIRE:
                // actionPressed stays true until keyReleased sees the FIRE game action.
                GameWorld.actionPressed = true;
                break;

            default:
                break;
            }
            // Returning here keeps gameplay keys from reaching the menu switch below.
            return;
        }

        // menus only react once the heading has scrolled in
        if (scrollX > (screenWidth / 2) - 5) {

            // Each branch that changes screen sets scrollSpeed to 1 and subtracts from scrollX, by
            // 2, 4, 5 or 120. That hides the new screen's text and blocks its keys until scrollX
            // is again above screenWidth/2 - 5.
            switch (screen) {

            case 0:
                screen = 4;
                scrollSpeed = 1;
                // Screen 0 reacts to any key by opening the main menu.
                scrollX -= 5;
                return;

            // in-game menu
            case 1:
                // Star, pound and -6, the left soft key, all count as select alongside FIRE.
                if ((keyCode == Canvas.KEY_STAR) || (keyCode == Canvas.KEY_POUND) || (keyCode == -6)) {
                    // After this remap, the menu switch only needs to handle UP, DOWN and FIRE.
                    gameAction = Canvas.FIRE;
                }

                switch (gameAction) {

                case Canvas.UP:
                    // Track 9 plays on every cursor move and track 10 on every confirm, across all
                    // three menus.
                    sound.playTrack(9);

                    selection--;
                    if (selection < 1) {
                        // The cursor wraps. UP from row 1 goes to row 4, and DOWN from row 4 goes
                        // to row 1.
                        selection = 4;
                    }
                    break;

                case Canvas.DOWN:
                    sound.playTrack(9);

                    selection++;
                    if (selection > 4) {
                        selection = 1;
                    }
                    break;

                case Canvas.FIRE:
                    sound.playTrack(10);

                    switch (selection) {

                    case 1:
                        // resume game
                        scrollSpeed = 1;
                        scrollX -= 2;
                        // Options are saved before leaving, so a music or trail toggle made in
                        // this menu survives a restart.
                        this.saveOptions();
                        screen = ww_Main.finalScreen;
                        break;

                    case 2:
                        // Turning music on starts track 6 at once. Turning it off stops the sound
                        // player.
                        if (musicEnabled == 0) {

                            // turn music on
                            musicEnabled = 1;
                            sound.playTrack(6);
                        } else {

                            // turn music off
                            musicEnabled = 0;
                            sound.stop();
                        }
                        break;

                    case 3:
                        if (sfxEnabled == 0) {
                            // updateTrails runs before sfxEnabled goes back to 1, so trail data is
                            // refreshed before paint starts drawing trails again.
                            this.game.updateTrails();
                            sfxEnabled = 1;
                        } else {
                            sfxEnabled = 0;
                        }
                        break;

                    case 4:
                        // back to main menu
                        screen = 4;
                        this.saveOptions();
                        scrollSpeed = 1;
                        scrollX -= 5;
                        selection = 1;
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                return;

            case 2:
                // Any key on screen 2 records the score for the current difficulty and returns to
                // the main menu.
                saveBestScore();
                scrollSpeed = 1;
                scrollX -= 2;
                screen = 4;
                return;

            case 3:
                // Each key press on screen 3 flips tileStep between 1 and -1.
                if (game.tileStep == 1) {
                    game.tileStep = -1;
                } else {
                    game.tileStep = 1;
                }
                // levelStep counts stages within a level and starts at 1. For example, pressing
                // with 1 resumes play and makes it 2, pressing with 2 makes it 3, and pressing
                // with 3 opens the results screen instead.
                if (game.levelStep == 3) {
                    scrollSpeed = 1;
                    scrollX -= 4;
                    screen = 11;
                    return;
                }
                scrollSpeed = 1;
                scrollX -= 5;
                screen = ww_Main.finalScreen;
                // Resuming plays track 1 and clears introDone, so the intro text scrolls again
                // before the world advances.
                sound.playTrack(1);
                introDone = 0;
                game.levelStep++;
                return;

            // main menu
            case 4:
                // Same select remap as the in-game menu.
                if ((keyCode == Canvas.KEY_STAR) || (keyCode == Canvas.KEY_POUND) || (keyCode == -6)) {
                    gameAction = Canvas.FIRE;
                }

                switch (gameAction) {

                case Canvas.UP:
                    sound.playTrack(9);

                    selection--;
                    if (selection < 1) {
                        // This menu has six rows, so it wraps between 1 and 6.
                        selection = 6;
                    }
                    break;

                case Canvas.DOWN:
                    sound.playTrack(9);

                    selection++;
                    if (selection > 6) {
                        selection = 1;
                    }
                    break;

                case Canvas.FIRE:
                    switch (selection) {

                    case 1:
                        // new game
                        sound.playTrack(10);
                        // A new game starts at level 0 with cleared counters and play time, and
                        // goes through the level intro screen 5.
                        screen = 5;
                        continueGame = 0;
                        GameWorld.levelIndex = 0;
                        GameWorld.resetLevelCounters();
                        scrollSpeed = 1;
                        scrollX -= 5;
                        elapsedTicks = 0;
                        break;

                    case 2:
                        // continue game
                        sound.playTrack(10);
                        screen = 5;
                        continueGame = 1;
                        // Continue starts from unlockedLevel, loaded from slot 8 at startup and
                        // updated after each finished level.
                        GameWorld.levelIndex = GameWorld.unlockedLevel;
                        GameWorld.resetLevelCounters();
                        scrollSpeed = 1;
                        scrollX -= 5;
                        elapsedTicks = 0;
                        break;

                    case 3:
                        sound.playTrack(10);
                        // Screen 8 is the help page drawn by paintHelpText. Screen 9 lists the
                        // three stored best scores.
                        screen = 8;
                        scrollSpeed = 1;
                        scrollX -= 5;
                        break;

                    case 4:
                        sound.playTrack(10);
                        screen = 9;
                        scrollSpeed = 1;
                        scrollX -= 5;
                        break;

                    case 5:
                        sound.playTrack(10);
                        // Unlike rows 3 and 4, this one resets the selection, because the options
                        // menu has fewer rows than the main menu.
                        screen = 16;
                        selection = 1;
                        scrollSpeed = 1;
                        scrollX -= 5;
                        break;

                    case 6:
                        // Exit is left to the MIDlet. Nothing is saved here first.
                        midlet.destroyApp(false);
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                return;

            // level intro
            case 5:
                // Any key on the intro screen starts the level. The best score is saved first so a
                // score from the previous level is kept.
                scrollSpeed = 1;
                scrollX -= 5;
                saveBestScore();

                // reset scratch buffers
                for (int i = 0; i < 4; i++) {
                    // The four scratch arrays have their first four entries zeroed before every
                    // level.
                    game.creatureScratch0[i] = 0;
                    game.creatureScratch1[i] = 0;
                    game.creatureScratch2[i] = 0;
                    game.creatureScratch3[i] = 0;
                }

                // A levelIndex above 5 means all six levels are done, so the finished screen 2 is
                // shown instead of loading a level.
                if (GameWorld.levelIndex > 5) {
                    this.saveBestScore();
                    System.out.println("UpdatedScore");
                    screen = 2;
                    return;
                }

                screen = ww_Main.finalScreen;
                sound.playTrack(1);

                // When continuing, unlockedLevel is read again from slot 8 before loadLevel runs.
                if (continueGame == 1) {
                    store.findProgress(8);
                    GameWorld.unlockedLevel = store.getScore();
                }

                // The level is loaded and the camera set with argument 1. paint then calls
                // updateCamera with 0 on every gameplay frame.
                game.loadLevel();
                game.updateCamera(1);

                if (continueGame == 1) {
                    System.out.println("hello");
                    store.findProgress(8);

                    // After loading, a stored progress of 1 to 5 also becomes levelIndex. A stored
                    // 0 leaves levelIndex as the main menu set it.
                    if ((store.getScore() > 0) && (store.getScore() < 6)) {
                        store.findProgress(8);
                        GameWorld.levelIndex = store.getScore();
                    }
                }

                // Clearing the flag means later intros, reached from the results screen, use the
                // levelIndex that screen advanced.
                continueGame = 0;
                introDone = 0;
                return;

            case 8:
            // Help and high scores both go back to the main menu on any key.
            case 9:
                scrollSpeed = 1;
                scrollX -= 5;
                screen = 4;
                return;

            // level results
            case 11:
                scrollSpeed = 1;
                scrollX -= 4;

                // tmpLevel keeps the level just finished. Levels 0 to 4 lead to the next intro,
                // and level 5 leads to the finished screen 2.
                tmpLevel = GameWorld.levelIndex;
                if (tmpLevel < 5) {
                    screen = 5;
                } else {
                    screen = 2;
                }

                // Progress is moved on before saving. For example, finishing level 2 stores 3 in
                // slot 8, and the main menu then shows 4 on its continue row.
                GameWorld.levelIndex++;

                // save progress
                saveProgress();
                GameWorld.unlockedLevel = GameWorld.levelIndex;
                // Resets the stage count that screen 3 compares with 3, so the next level starts
                // again from its first stage.
                game.levelStep = 1;

                if (tmpLevel > 5) {
                    this.saveBestScore();
                    System.out.println("UpdatedScore");
                    screen = 2;
                    return;
                }
                break;

            case 12:
                // Setting creditsTimer to 2 starts the closing countdown in paint. Lowering
                // scrollX by 120 keeps the credits text hidden in the meantime.
                creditsTimer = 2;
                scrollSpeed = 1;
                scrollX -= 120;
                return;

            case 13:
                try {
                    // Screens 13, 14 and 15 move forward one per key. Each loads the image that
                    // paintLogo draws next, and a failed load keeps the previous image.
                    this.game.bgImage = Image.createImage("/logo-176x208-2.png");
                } catch (Exception e) {}
                screen = 14;
                return;

            case 14:
                try {
                    this.game.bgImage = Image.createImage("/legal.png");
                } catch (Exception e) {}
                screen = 15;
                return;

            case 15:
                // The logo sequence ends back on the credits screen, with its text hidden again.
                screen = 12;
                scrollSpeed = 1;
                scrollX -= 120;
                return;

            // options
            case 16:
                // Same select remap as the other menus.
                if ((keyCode == Canvas.KEY_STAR) || (keyCode == Canvas.KEY_POUND) || (keyCode == -6)) {
                    gameAction = Canvas.FIRE;
                }

                switch (gameAction) {

                case Canvas.UP:
                    sound.playTrack(9);

                    selection--;
                    if (selection < 1) {
                        selection = 4;
                    }
                    break;

                case Canvas.DOWN:
                    sound.playTrack(9);

                    selection++;
                    if (selection > 4) {
                        selection = 1;
                    }
                    break;

                case Canvas.FIRE:
                    sound.playTrack(10);

                    switch (selection) {

                    case 1:
                        // if we reach maximum we go back to the first setting
                        if (++difficulty > 3) {
                            difficulty = 1;
                        }
                        // changing the setting resets progress
                        GameWorld.levelIndex = 0;
                        // Changing difficulty stores level 0 in slot 8. Reading slot 8 back right
                        // away makes unlockedLevel 0 as well, so continue restarts from level 1.
                        this.saveProgress();

                        store.findProgress(8);
                        GameWorld.unlockedLevel = store.getScore();
                        break;

                    case 2:
                        if (musicEnabled == 0) {

                            // turn music on
                            musicEnabled = 1;
                            // Same music toggle as the in-game menu, with track 6 as the music.
                            sound.playTrack(6);
                        } else {

                            // turn music off
                            musicEnabled = 0;
                            sound.stop();
                        }
                        break;

                    case 3:
                        if (sfxEnabled == 0) {
                            sfxEnabled = 1;
                            this.game.updateTrails();
                        } else {
                            sfxEnabled = 0;
                        }
                        break;

                    case 4:
                        // save options
                        this.saveOptions();
                        screen = 4;
                        scrollSpeed = 1;
                        scrollX -= 5;
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                return;

            default:
                break;
            }
        }
    }

    protected final void paint(Graphics g) {

        // start timer function if not started before
        if (this.timer == null) {

            // create timer and timer task
            this.timer     = new Timer();
            this.timerTask = new GameTickTask(this);

            // schedule task for execution every 1000 / 10 = 100 ms
            this.timer.schedule(timerTask, 100, 1000 / 10);
        }

        // GameWorld gets the current view size before any drawing, so its drawing and camera code
        // use the same size as this paint.
        GameWorld.viewWidth  = getWidth();
        GameWorld.viewHeight = getHeight();

        this.screenHeight = getHeight();
        this.screenWidth  = getWidth();

        g.setFont(this.font);

        // The gameplay frame is drawn back to front: lower map layer, optional trails, projectiles
        // behind creatures, sorted creatures, projectiles in front, upper map layer,
        // drawCreatures, and last the HUD.
        if (mode == 0) {

            // update counter
            this.game.frameCounter++;

            // advance the game once the intro text is gone
            if (introDone == 1) {
                // Input, projectiles and the play clock only advance once the intro text is gone.
                // Before that, the frame is drawn without these updates.
                this.elapsedTicks += 8;
                this.game.updatePlayerInput();
                this.game.updateProjectiles();
            }

            // update camera object
            this.game.updateCamera(0);

            // draw map layer 0
            this.game.drawMap(g, 0);

            // draw trails
            if (sfxEnabled == 1) {
                // Trails depend on the sfx option, so turning that option off removes trails from
                // the frame.
                this.game.drawCreatureTrails(g);
                this.game.drawProjectileTrails(g);
            }

            // draw projectiles behind creatures
            this.game.drawProjectiles(g, 0);

            // sort and draw creatures
            this.game.drawSortedCreatures(g);

            // draw projectiles in front of creatures
            this.game.drawProjectiles(g, 1);

            // draw map layer 1
            this.game.drawMap(g, 1);

            this.game.drawCreatures(g);

            // draw hud layer
            this.game.drawHud(g);

            // scroll the intro text upwards
            if (this.introDone != 1) {
                // The intro text rises 2 pixels per paint. After 16 paints the counter reaches 32,
                // which is above 30, so the intro ends.
                introCounter++;
                introCounter++;

                String introText = this.texts[0];
                int introWidth = this.font.stringWidth(introText);
                // The right edge is placed at the centre plus half the text width, which centres
                // the text. For example, on a 176-pixel display a 60-pixel string spans 58 to 118.
                // Most centred text below uses the same x.
                drawShadowText(g, introText, screenWidth / 2 + introWidth / 2, screenHeight / 2 - introCounter + 1, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.textColor);

                if (this.introCounter > 30) {
                    this.introDone = 1;
                    this.introCounter = 0;
                }
                return;
            }
        } else {

            // Menu screens start from a black fill that reaches 16 pixels past the bottom of the
            // screen.
            g.setColor(0x000000);

            // clear background
            g.fillRect(0, 0, screenWidth, screenHeight + 16);

            // draw background image except on logo and credit screens
            if ((screen != 12) && (screen != 13) && (screen != 14) && (screen != 15)) {
                // The logo and credits screens, 12 to 15, skip the shared background image.
                // paintLogo draws bgImage itself on 13 to 15.
                g.drawImage(this.game.bgImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // choose heading image while it is off screen
            if ((screen == 5) && (scrollX < -(screenWidth / 2) + 3)) {
                // The heading only changes while scrollX is below -(screenWidth/2) + 3, for
                // example below -85 on a 176-pixel display. Screen 5 uses bubbleImage and every
                // other screen uses bgImage2.
                this.headingImage = this.game.bubbleImage;
            }
            if ((screen != 5) && (scrollX < -(screenWidth / 2) + 3)) {
                this.headingImage = this.game.bgImage2;
            }

            // draw heading
            if ((screen != 12) && (screen != 13) && (screen != 14) && (screen != 15)) {
                // The heading is centred on x = scrollX, with its top edge 10 pixels from the top.
                g.drawImage(this.headingImage, scrollX, (this.headingImage.getHeight() >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (screen == 0) {
                g.setColor(0xEEEEEE);
            }

            // if heading is in place then display info
            if (scrollX > (screenWidth / 2) - 5) {

                // check screen id
                switch (screen) {

                // in-game menu
                case 1: {
                    // The title sits two lines above the middle. The four rows follow at -1, 0, +1
                    // and +2 lines.
                    this.text = texts[70];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);

                    this.text = texts[71];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 1) {
                        // The selected row is drawn one pixel lower and in highlightColor, so it
                        // stands out without a box.
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 - lineHeight + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    String offOn;
                    if (musicEnabled == 1) {
                        // texts[25] and texts[26] are the on and off labels. The music and trail
                        // rows share them.
                        offOn = texts[25];
                    } else {
                        offOn = texts[26];
                    }

                    this.text = texts[27] + " " + offOn;
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 2) {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    String sfxOnOff;
                    if (sfxEnabled == 1) {
                        sfxOnOff = texts[25];
                    } else {
                        sfxOnOff = texts[26];
                    }

                    this.text = texts[96] + " " + sfxOnOff;
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 3) {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 + lineHeight + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    this.text = texts[72];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 4) {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 + (lineHeight << 1) + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 50, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    // draw cursor
                    g.drawImage(this.game.bubbleImage2, screenWidth / 2 - 60, screenHeight / 2 - (lineHeight << 1) + selection * lineHeight + 7, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }

                // game finished or over
                case 2: {
                    // With all levels done, painting itself sets unlockedLevel to 0 in memory, so
                    // continue shows level 1. Slot 8 is not written here.
                    if (GameWorld.levelIndex > 5) {
                        GameWorld.unlockedLevel = 0;

                        this.text = texts[73];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);

                        this.text = texts[74];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);

                        this.text = texts[75];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;
                    }

                    // Below the sixth level, screen 2 shows the game-over lines texts[76] to
                    // texts[78] instead of the completion lines.
                    this.text = texts[76];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);

                    this.text = texts[77];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);

                    this.tmpLevel = GameWorld.score;

                    this.text = texts[78];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                    break;
                }

                // main menu
                case 4: {
                    // The six main menu rows sit from two lines above the middle to three lines
                    // below it. Rows use x = middle - 70 and the cursor uses x = middle - 80.
                    this.text = texts[18];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 1) {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 - (lineHeight << 1) + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    // Levels are shown counting from 1, so unlockedLevel 0 appears as 1.
                    this.text = texts[19] + " " + (GameWorld.unlockedLevel + 1);
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 2) {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 - lineHeight + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    this.text = texts[20];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 3) {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    this.text = texts[28];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 4) {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + lineHeight + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    this.text = texts[95];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 5) {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + (lineHeight << 1) + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    this.text = texts[29];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 6) {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + lineHeight * 3 + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 70, screenHeight / 2 + lineHeight * 3, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    // draw cursor
                    g.drawImage(this.game.bubbleImage2, screenWidth / 2 - 80, screenHeight / 2 - lineHeight * 3 + selection * lineHeight + 7, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }

                // level intro
                case 5: {
                    this.text = texts[30];
                    this.textWidth = this.font.stringWidth(this.text);
                    // The intro title is five lines above the middle. Each level's lines follow
                    // from three lines above to two below. Level 0 uses texts[31] to texts[35],
                    // and levels 1 to 5 use six lines each, from texts[36] to texts[65]. Any other
                    // levelIndex shows only the title.
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 5, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);

                    switch (GameWorld.levelIndex) {

                    case 0:
                        text = texts[31];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[32];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[33];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[34];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[35];
                        this.textWidth = this.font.stringWidth(this.text);
                        // Subtracting -lineHeight here, and lineHeight * -2 further down, places
                        // these lines one and two lines below the middle.
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (-lineHeight), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;

                    case 1:
                        text = texts[36];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[37];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[38];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[39];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[40];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (-lineHeight), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[41];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * -2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;

                    case 2:
                        text = texts[42];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[43];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[44];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[45];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[46];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (-lineHeight), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[47];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * -2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;

                    case 3:
                        text = texts[48];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[49];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[50];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[51];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[52];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (-lineHeight), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[53];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * -2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;

                    case 4:
                        text = texts[54];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[55];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[56];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[57];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[58];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (-lineHeight), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[59];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * -2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;

                    case 5:
                        text = texts[60];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[61];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[62];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[63];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[64];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (-lineHeight), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        text = texts[65];
                        this.textWidth = this.font.stringWidth(this.text);
                        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * -2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                        break;

                    default:
                        break;
                    }
                    break;
                }

                case 8:
                    // The help page is drawn by paintHelpText.
                    paintHelpText(g);
                    break;

                // high scores
                case 9: {
                    this.text = texts[66];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);

                    // The three best scores are read from slots 1 to 3 on every paint. These are
                    // the slots saveBestScore writes, one per difficulty.
                    store.findProgress(1);
                    int tempData = store.getScore();
                    this.text = texts[67] + " " + tempData;
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);

                    store.findProgress(2);
                    tempData = store.getScore();
                    this.text = texts[68] + " " + tempData;
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);

                    store.findProgress(3);
                    tempData = store.getScore();
                    this.text = texts[69] + " " + tempData;
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                    break;
                }

                // level results
                case 11: {
                    g.setColor(this.highlightColor);
                    // levelIndex is only moved on when a key is pressed on this screen. The label
                    // adds 1 twice, so it shows the next level counting from 1. For example, after
                    // finishing levelIndex 0 it reads 2.
                    this.tmpLevel = GameWorld.levelIndex + 1;

                    this.text = texts[79];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);

                    this.text = texts[80] + " " + GameWorld.hitCount;
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 - 75, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);

                    this.text = texts[81] + " " + GameWorld.killCount;
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 - 75, screenHeight / 2, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);

                    int ty, tx;
                    // Play time is shown as minutes and zero-padded seconds. For example, 1234
                    // units give tx = 2 and ty = (1234 - 1200) / 10 = 3, shown as "2:03".
                    tx = this.elapsedTicks / 600;
                    ty = (this.elapsedTicks - tx * 600) / 10;

                    if (ty < 10) {
                        this.text = texts[82] + " " + tx + ":0" + ty;
                    } else {
                        this.text = texts[82] + " " + tx + ":" + ty;
                    }
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 - 75, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);

                    // Integer arithmetic is evaluated left to right. For example, 12 kills and 9
                    // hits give 120 / (2 + 1) = 40, then times 100 = 4000. For any non-negative
                    // hit count the divisor is at least 1. This value is only displayed and is not
                    // added to GameWorld.score.
                    int tmpscor = GameWorld.killCount * 10 / (GameWorld.hitCount / 4 + 1) * 100;
                    this.text = texts[83] + " " + tmpscor;
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 - 75, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);

                    this.text = texts[84] + " " + (this.tmpLevel + 1);
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + (lineHeight << 2), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, highlightColor);
                    break;
                }

                // credits
                case 12: {
                    this.text = texts[85];
                    this.textWidth = this.font.stringWidth(this.text);
                    // Credits lines are centred at fixed line offsets from -6 to +3, with blank
                    // gaps between the groups.
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 6, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    this.text = texts[86];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 5, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    this.text = texts[87];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    this.text = texts[88];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    this.text = texts[89];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    this.text = texts[90];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    this.text = texts[91];
                    this.textWidth = this.font.stringWidth(this.text);
                    drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 + lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, textColor);
                    break;
                }

                case 13:
                case 14:
                case 15:
                    // Screens 13 to 15 only show the image loaded by the last key press. Screen 15
                    // adds a caption.
                    paintLogo(g);
                    break;

                // options
                case 16: {
                    // Difficulty 1 and 2 pick texts[21] and texts[22], and any other value shows
                    // texts[23].
                    this.tmpLevel = difficulty;

                    String spelling;
                    if (this.tmpLevel == 1) {
                        spelling = texts[21];
                    } else if (this.tmpLevel == 2) {
                        spelling = texts[22];
                    } else {
                        spelling = texts[23];
                    }

                    this.text = texts[24] + " " + spelling;
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 1) {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 - lineHeight + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    String offOn;
                    if (musicEnabled == 1) {
                        offOn = texts[25];
                    } else {
                        offOn = texts[26];
                    }

                    this.text = texts[27] + " " + offOn;
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 2) {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    String sfxOnOff;
                    if (sfxEnabled == 1) {
                        sfxOnOff = texts[25];
                    } else {
                        sfxOnOff = texts[26];
                    }

                    this.text = texts[96] + " " + sfxOnOff;
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 3) {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 + lineHeight + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    this.text = texts[97];
                    this.textWidth = this.font.stringWidth(this.text);
                    if (selection == 4) {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 + (lineHeight << 1) + 1, Graphics.TOP | Graphics.LEFT, 1, 0x000000, highlightColor);
                    } else {
                        drawShadowText(g, this.text, screenWidth / 2 - 60, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, textColor);
                    }

                    // draw cursor
                    g.drawImage(this.game.bubbleImage2, screenWidth / 2 - 70, screenHeight / 2 - (lineHeight << 1) + selection * lineHeight + 7, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }

                default:
                    break;
                }
            }

            // credits closing: show message, then load the title screen
            if (creditsTimer > 1) {
                this.creditsTimer++;
                this.text = texts[94];
                this.textWidth = this.font.stringWidth(this.text);
                drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, 4 + screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.textColor);

                if (creditsTimer > 10) {
                    try {
                        // load title images
                        this.game.bgImage = Image.createImage("/titlechar2.png");
                        // A failed load is swallowed and the earlier images stay in place.
                        this.game.bgImage2 = Image.createImage("/titleheading.png");
                    } catch (Exception e) {}
                    // Setting the heading here means the main menu draws the title heading at
                    // once, without waiting for the off-screen swap above.
                    this.headingImage = this.game.bgImage2;

                    screen = 4;
                    // The level index, HUD and sprite images are loaded here, so they are ready
                    // before the main menu can start a game. Track 6 is the same one the music
                    // toggle starts.
                    this.game.loadPakIndex();
                    this.game.loadHudImages();
                    this.game.loadSpriteImages();
                    this.sound.playTrack(6);
                    // Resetting to 0 stops the countdown, because it only runs while the value is
                    // above 1.
                    creditsTimer = 0;
                }
            }
        }
    }

    /**
     * Reads the slot matching the current difficulty. It writes GameWorld.score when that is
     * higher or when the stored value is 0. For example, stored 500 and score 300 writes nothing,
     * while stored 0 and score 0 still writes.
     */
    private void saveBestScore() {

        // keep the best score for the current difficulty
        store.findProgress(difficulty);
        int oldScore;
        if (((oldScore = store.getScore()) < GameWorld.score) || (oldScore == 0)) {

            // update score
            store.saveProgress(difficulty);
            store.saveScore(GameWorld.score, 0);
        }
    }

    private void saveOptions() {
        // Each setting goes to its own slot, 5 for difficulty, 6 for music and 7 for trails. These
        // are the slots the constructor reads back.
        store.saveProgress(5);
        store.saveScore(difficulty, 0);
        store.saveProgress(6);
        store.saveScore(musicEnabled, 0);
        store.saveProgress(7);
        store.saveScore(sfxEnabled, 0);
    }

    private void saveProgress() {
        // Slot 8 holds the next level index to play. The constructor, the continue path and the
        // difficulty change all read it back.
        store.saveProgress(8);
        store.saveScore(GameWorld.levelIndex, 0);
    }

    private void paintHelpText(Graphics g) {
        // The title is centred three lines above the middle. Below it come eight rows that pair a
        // left-aligned string at x = 5 with a right-aligned one ending at screenWidth - 5, from
        // texts[2] and texts[3] down to texts[16] and texts[17].
        this.text = texts[1];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight / 2 - lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.textColor);

        this.text = texts[2];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[3];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 - (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[4];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[5];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[6];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 + 0, Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[7];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 + 0, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[8];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[9];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 + lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[10];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[11];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 + (lineHeight << 1), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[12];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 + lineHeight * 3, Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[13];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 + lineHeight * 3, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[14];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 + (lineHeight << 2), Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[15];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 + (lineHeight << 2), Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);

        this.text = texts[16];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, 5, screenHeight / 2 + lineHeight * 5, Graphics.TOP | Graphics.LEFT, 1, 0x000000, this.highlightColor);
        this.text = texts[17];
        this.textWidth = this.font.stringWidth(this.text);
        drawShadowText(g, this.text, screenWidth - 5, screenHeight / 2 + lineHeight * 5, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);
    }

    private void paintLogo(Graphics g) {

        // bgImage holds whatever the last key press on screens 13 or 14 loaded.
        g.drawImage(this.game.bgImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        if (screen == 15) {
            // A fixed text line, centred one lineHeight above the bottom edge, and shown only on
            // screen 15.
            this.text = "www.game-studio.example";
            this.textWidth = this.font.stringWidth(this.text);
            drawShadowText(g, this.text, screenWidth / 2 + textWidth / 2, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT, 1, 0x000000, this.highlightColor);
        }
    }

    /**
     * Draw specified text string with a shadow one pixel below and to the right.
     *
     * @param g - Graphics object
     * @param text - String that must be drawn
     * @param x - x position
     * @param y - y position
     * @param anchor - anchor parameter
     * @param spread - not used, the shadow is always one pixel off
     * @param shadowColor - colour of the shadow
     * @param textColor - colour of the text
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int spread, int shadowColor, int textColor) {

        // draw shadow
        g.setColor(shadowColor);
        // The shadow is drawn first so the text covers it. The Graphics colour is left set to
        // textColor afterwards.
        g.drawString(text, x + 1, y + 1, anchor);

        // draw text
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
