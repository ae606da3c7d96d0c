/*
 * Runs a UFO shooting game whose whole state is static: mode, difficulty, level, score, misses,
 * the gun, one shot and three UFO rows. startGame, or init from the saved bytes, marks a game
 * running, and setState(0) refills the sky, centres the gun and hands over to the splash intro
 * with SplashScreen set to go on to screen 2, state 1. While the phase is PLAY, each update calls
 * play: the shot rises, the mode+1 active UFOs move, and a hit or an escape relaunches that UFO.
 * Reaching the level's score leads to LEVEL_END, whose countdown raises the level and calls
 * setState(0); a third miss leads to GAME_OVER, whose countdown calls endGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen (Rooter state 2): UFOs cross the sky and the gun at the bottom shoots them down.
 * setState 0 shows the current level's intro, 1 plays, 2 goes on after the pause menu.
 */
public final class GameState implements Screen {

    private final Rooter host;

    /**
     * UFO pictures picked by ufos[i][3], so the array length sets how many pictures launchUfo
     * chooses from; a null entry is drawn as a 24x12 rectangle and sized the same by ufoWidth and
     * ufoHeight.
     */
    public static Image[] images = new Image[4];
    /** Per level: the score that ends it and the UFOs' speed in pixels per frame. */
    public static final int[][] thresholds = {
        {100, 2}, {250, 3}, {450, 4}, {700, 5}, {1000, 6}, {2000, 7}};
    /** Saved game after the 37-byte header: flag, mode, difficulty, level, misses, score. */
    public static final int saveSize = 9;
    /**
     * 0-based index into thresholds, shown on screen as level + 1 and saved as one byte; update
     * keeps it at most thresholds.length - 1, that is 5.
     */
    public static int level = 0;
    /**
     * When true, paint draws a 16-pixel grid behind the sprites.
     */
    public static boolean showGrid = false;

    // Phases of a running game, as changePhase sets them
    private static final int PLAY = 1;
    private static final int LEVEL_END = 5;
    private static final int GAME_OVER = 6;
    /**
     * Checked by update, handleKey, applyCheat and paint; setState puts it back to PLAY.
     */
    private static int phase = PLAY;
    /**
     * Countdown for LEVEL_END and GAME_OVER: update decrements it before testing, so 1 acts on the
     * next update and 15 on the fifteenth.
     */
    private static int phaseFrames = 0;

    /**
     * True from startGame or init until endGame; while false, update and changePhase do nothing
     * and applyCheat refuses every code.
     */
    private static boolean running = false;
    private static boolean paused = false;
    /**
     * Number of active UFOs minus one, and the index of the score table used by endGame; it must
     * stay at most 2, as ufos has three rows.
     */
    private static int mode = 0;
    private static int difficulty = 1;
    private static int score = 0;
    /**
     * Three misses end the game; paint draws one square for each of the 3 - misses left.
     */
    private static int misses = 0;

    /**
     * Centre of the gun; it is moved in steps of 8 and kept within 8 to 168, so the 16-pixel base
     * stays on the 176-pixel-wide screen.
     */
    private static int gunX = 88;
    private static final int gunY = 192;
    private static int shotX = 0;
    /**
     * A negative value means no shot is in flight, so only one shot exists at a time.
     */
    private static int shotY = -1;
    /** UFO i: x, y, direction (1 or -1) and picture. */
    private static int[][] ufos = new int[3][4];
    private static final Random random = new Random();

    public GameState(Rooter host) {
        this.host = host;
    }

    public static final void startGame(int gameMode, int gameDifficulty) {
        mode = gameMode;
        difficulty = gameDifficulty;
        level = 0;
        score = 0;
        misses = 0;
        running = true;
        // Clears the name-entry flag at each new game.
        NameEntry.showHash = false;
    }

    public static final int getStat(int id) {
        switch (id) {
            case 0:
                return mode;
            case 1:
                return difficulty;
            default:
                // Any id other than 0 or 1 returns the score.
                return score;
        }
    }

    /** Writes the game in progress, or its absence, into saveData and enables Continue. */
    public static final void saveGame(boolean flush) {
        // The saved game fills bytes 37 to 45, which is saveSize bytes; each one-byte field has to
        // fit in a signed byte to come back unchanged.
        int p = 37;
        RecordStorage.saveData[p++] = (byte) (running ? 1 : 0);
        RecordStorage.saveData[p++] = (byte) mode;
        RecordStorage.saveData[p++] = (byte) difficulty;
        RecordStorage.saveData[p++] = (byte) level;
        RecordStorage.saveData[p++] = (byte) misses;
        // Little-endian: a score of 300 (0x12C) is stored as 0x2C, 0x01, 0, 0.
        for (int i = 0; i < 4; i++) {
            RecordStorage.saveData[p++] = (byte) (score >> (8 * i) & 0xFF);
        }
        if (running) {
            // The flush argument is passed on to setOption; when no game runs and flush is false,
            // only the buffer changes.
            MenuScreen.setOption(8, 16, flush);
        } else if (flush) {
            RecordStorage.saveAll();
        }
    }

    public static final boolean hasSavedGame() {
        return RecordStorage.saveData[37] == 1;
    }

    /** Reads a saved game back at start-up. */
    public static final void init(boolean hasData) {
        if (!hasData || !hasSavedGame()) {
            return;
        }
        // Starts just after the running flag at byte 37.
        int p = 38;
        mode = RecordStorage.saveData[p++];
        difficulty = RecordStorage.saveData[p++];
        level = RecordStorage.saveData[p++];
        misses = RecordStorage.saveData[p++];
        score = 0;
        // The & 0xFF stops each byte from sign-extending: 0x2C, 0x01, 0, 0 gives 44 + 256 = 300.
        for (int i = 0; i < 4; i++) {
            score |= (RecordStorage.saveData[p++] & 0xFF) << (8 * i);
        }
        // The phase is left as it is; setState(0) puts it back to PLAY before play resumes.
        running = true;
    }

    public static final void release() {
        for (int i = 0; i < images.length; i++) {
            // With the pictures gone, paint and the size methods fall back to 24x12 rectangles.
            images[i] = null;
        }
        System.gc();
    }

    /** # 1 2 3 ends the level; Rooter then marks the name and calls changePhase(5, 1). */
    public static final boolean applyCheat(int code) {
        // Only the single code value 5451 is accepted; the level number is not checked, so the
        // last level can be ended this way too.
        return running && phase == PLAY && code == 5451;
    }

    /** Switches a running game to a phase that acts after the given number of frames. */
    public static final void changePhase(int newPhase, int frames) {
        if (!running) {
            return;
        }
        phase = newPhase;
        phaseFrames = frames;
    }

    public final void reset() {
        paused = false;
        Rooter.setIcons(0, 6);
    }

    /**
     * State 0 starts a level; any other state leaves the sky as it is and only goes back to PLAY.
     */
    public final void setState(int state) {
        switch (state) {
            case 0:
                // A new level starts with an empty sky, behind the level's intro
                for (int i = 0; i < ufos.length; i++) {
                    // Relaunches all three rows, active or not, so each one starts off screen.
                    launchUfo(i);
                }
                shotY = -1;
                gunX = 88;
                phase = PLAY;
                // The splash intro is shown now, and setNextScreen makes it go on to this screen
                // in state 1 afterwards.
                Rooter.requestState(0, 2);
                SplashScreen.setNextScreen(2, 1);
                // The splash clears its ready flag when it starts, so the flag is set once it runs.
                new Thread() {
                    public final void run() {
                        Thread.yield();
                        // An interrupted sleep is ignored, so markReady still runs.
                        try { Thread.sleep(300L); } catch (Exception e) { }
                        SplashScreen.markReady();
                    }
                }.start();
                return;
            default:
                phase = PLAY;
        }
    }

    private static void launchUfo(int i) {
        // Gives -1 or 1 with equal chance.
        int dir = random.nextInt(2) * 2 - 1;
        // A UFO starts off the side it enters from, 40 pixels further out for each row: row 2
        // moving right starts at x = -104.
        ufos[i][0] = dir > 0 ? -24 - 40 * i : 176 + 40 * i;
        // y ranges from 24 to 123.
        ufos[i][1] = 24 + random.nextInt(100);
        ufos[i][2] = dir;
        ufos[i][3] = random.nextInt(images.length);
    }

    private static int ufoWidth(int i) {
        Image img = images[ufos[i][3]];
        // The 24x12 fallback matches the rectangle paint draws in place of a missing picture.
        return img != null ? img.getWidth() : 24;
    }

    private static int ufoHeight(int i) {
        Image img = images[ufos[i][3]];
        return img != null ? img.getHeight() : 12;
    }

    /**
     * Returns the key itself only for gun moves; every other key, handled or not, gives -9999.
     */
    public final int handleKey(int key) {
        switch (key) {
            case -7:
                if (phase == PLAY) {
                    // The right soft key opens state 34 (the pause menu) only while playing, and
                    // it is consumed in every phase.
                    Rooter.requestState(1, 34);
                }
                return -9999;
            case -3:
            case Canvas.KEY_NUM4:
                // From gunX 12, one step left gives max(8, 4) = 8.
                gunX = Math.max(8, gunX - 8);
                return key;
            case -4:
            case Canvas.KEY_NUM6:
                gunX = Math.min(168, gunX + 8);
                return key;
            case -5:
            case Canvas.KEY_NUM5:
                if (shotY < 0 && phase == PLAY) {
                    shotX = gunX;
                    // The shot starts 8 pixels above the gun, at y 184.
                    shotY = gunY - 8;
                }
                return -9999;
            default:
                return -9999;
        }
    }

    public final void update() {
        if (paused || !running) {
            return;
        }
        switch (phase) {
            case PLAY:
                play();
                break;
            case LEVEL_END:
                // After the countdown: command 1, the next level if there is one, then the intro
                // through setState(0).
                if (--phaseFrames <= 0) {
                    Rooter.sendCommand(1);
                    // The cap keeps level a valid thresholds index, as the cheat can end even the
                    // last level.
                    if (level < thresholds.length - 1) {
                        level++;
                    }
                    setState(0);
                }
                break;
            case GAME_OVER:
                if (--phaseFrames <= 0) {
                    endGame();
                }
                break;
        }
    }

    private static void play() {
        if (shotY >= 0) {
            // The shot rises 12 pixels a frame; once shotY goes negative it counts as gone.
            shotY -= 12;
        }
        // Level 0 at difficulty 1 gives 2 pixels a frame; level 2 at difficulty 3 gives 4 + 2 = 6.
        int speed = thresholds[level][1] + difficulty - 1;
        for (int i = 0; i <= mode; i++) {
            ufos[i][0] += ufos[i][2] * speed;
            int w = ufoWidth(i);
            // Hit when shotX lies in [x, x + w) and the shot's 6-pixel height overlaps the UFO's
            // rows [y, y + height).
            if (shotY >= 0 && shotX >= ufos[i][0] && shotX < ufos[i][0] + w
                    && shotY < ufos[i][1] + ufoHeight(i) && shotY + 6 > ufos[i][1]) {
                // Hit: more points on later levels
                score += 10 * (level + 1);
                // Clearing the shot stops the same shot from hitting a later UFO in this loop.
                shotY = -1;
                Rooter.sendCommand(3);
                launchUfo(i);
            } else if ((ufos[i][2] > 0 && ufos[i][0] > 176 + 40 * i) || (ufos[i][2] < 0 && ufos[i][0] < -w - 40 * i)) {
                // The UFO got away
                misses++;
                launchUfo(i);
                // On the third miss the return skips the remaining UFOs and the level check below.
                if (misses >= 3) {
                    Rooter.sendCommand(7);
                    Rooter.vibrate(500);
                    changePhase(GAME_OVER, 15);
                    return;
                }
                Rooter.sendCommand(4);
            }
        }
        // The level only ends once no shot is in flight, and never by score on the last level: a
        // score of 100 on level 0 leads to LEVEL_END on the next update.
        if (shotY < 0 && level < thresholds.length - 1 && score >= thresholds[level][0]) {
            changePhase(LEVEL_END, 1);
        }
    }

    /** A score for the table goes to name entry, any other back to the main menu; no saved game is left. */
    private static void endGame() {
        // Cleared first so that saveGame writes a 0 flag, which leaves no saved game behind.
        running = false;
        saveGame(false);
        MenuScreen.setOption(8, 32, true);
        // The score table of the game's mode decides between name entry (state 3) and the menu
        // (state 1).
        if (MenuScreen.slots[mode].qualifies(score)) {
            Rooter.requestState(3, 0);
        } else {
            Rooter.requestState(1, 0);
        }
    }

    public final void paint(Graphics g) {
        // The screen is taken as 176x208, cleared to black every frame.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (showGrid) {
            g.setColor(0x303030);
            for (int i = 0; i < 208; i += 16) {
                g.drawLine(0, i, 175, i);
                // The loop runs up to 208 for both directions; vertical lines past x 175 fall
                // outside the clip.
                g.drawLine(i, 0, i, 207);
            }
        }
        // Only the mode+1 active UFOs are drawn, the same ones play moves.
        for (int i = 0; i <= mode; i++) {
            Image img = images[ufos[i][3]];
            if (img != null) {
                g.drawImage(img, ufos[i][0], ufos[i][1], Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(0xFF4040);
                g.fillRect(ufos[i][0], ufos[i][1], 24, 12);
            }
        }
        if (shotY >= 0) {
            g.setColor(0xFFFF00);
            // The shot is 2x6, centred on shotX.
            g.fillRect(shotX - 1, shotY, 2, 6);
        }
        // The gun turns red during GAME_OVER; it is a 16x6 base centred on gunX with a 4x5 barrel
        // on top.
        g.setColor(phase == GAME_OVER ? 0xFF0000 : 0x00C0FF);
        g.fillRect(gunX - 8, gunY, 16, 6);
        g.fillRect(gunX - 2, gunY - 5, 4, 5);
        g.setFont(TextRenderer.fontSmall);
        g.setColor(0xFFFFFF);
        g.drawString("" + score, 2, 2, Graphics.LEFT | Graphics.TOP);
        g.drawString(Localizer.getText(116) + " " + (level + 1), 174, 2, Graphics.RIGHT | Graphics.TOP);
        for (int i = 0; i < 3 - misses; i++) {
            // Squares at x 78, 86 and 94, one for each miss left.
            g.fillRect(88 - 10 + i * 8, 4, 5, 5);
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }
}
