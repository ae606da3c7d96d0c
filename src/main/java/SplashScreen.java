/*
 * The timers, the ring's head angle, the dirty flags and the pending next screen are static, so
 * every instance shares them. Other code names the target with setNextScreen and calls markReady.
 * update then calls switchScreen only once the stage's minimum time has run out, while a key press
 * in stages 2 to 4 switches at once. switchScreen drops the stage images, asks Rooter for the
 * target state and clears the target so the switch happens once. The image and text are drawn only
 * while their dirty flags are set, but paintRing draws on every paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading and level-intro screen that spins a fading ring of lines around a centre point. setState
 * picks stages 0 to 4, and each stage has its own images, palette and minimum display time.
 */
public final class SplashScreen implements Screen {
    
    private final Rooter host;
    /**
     * The palette used by paintRing and paintText; it is one of the rows of colorPalettes.
     */
    private static int[] currentPalette;
    
    /**
     * Five rows of 12 colours each; index 0 colours the ring's head and the higher indexes colour
     * its fading tail.
     */
    public static final int[][] colorPalettes = {{
        16755200, 16744192, 15037184, 15037184, 11753728, 10046464, 8404992,
        6697728, 5056000, 3348992, 1707264, 0},{
        8322816, 65280, 58624, 52224, 45824, 39168, 32768, 26112, 19712, 13056,
        6656, 0},{
        11263, 255, 229, 204, 179, 153, 128, 102, 77, 51, 26, 0},{
        16733439, 16711935, 15007973, 13369548, 11665587, 10027161, 8388736,
        6684774, 5046349, 3342387, 1703962, 0},{
        16777062, 16776960, 15066368, 13421568, 11710976, 10066176, 8421376,
        6710784, 5065984, 3355392, 1710592, 0}};
    
    // sin(0..90 degrees) scaled by 10000
    public static final int[] sineTable = {0, 175, 349, 523, 698, 872, 1045,
        1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090,
        3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000,
        5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691,
        6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090,
        8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135,
        9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781,
        9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 
        10000};
    
    /**
     * Ring head angle in degrees, clockwise from straight up; starting at -15 makes the first
     * paintRing call draw at 0.
     */
    private static int spinAngle = -15;
    /**
     * Number of lines in the ring, drawn 2 degrees apart, so 40 lines span 80 degrees.
     */
    public static int ringLength = 40;
    private static long lastSpinTime = 0;
    private static long stageStartTime;
    protected static boolean paused = false;
    private static int stage;
    private static int stepCounter;
    /**
     * Target state for switchScreen, or -1 when none is set; nextParam is passed along with it.
     */
    private static int nextScreen = -1;
    private static int nextParam;
    /**
     * Set by markReady, cleared by switchScreen and reset.
     */
    private static boolean transitionPending = false;
    /**
     * While true, paintRing skips negative angles, so the ring grows out from 0 on its first turn.
     */
    private static boolean firstSpin = true;
    public static boolean imageDirty = true;
    private static boolean textDirty = true;
    private static int imageY = 96;
    private static int ringRadius = 30;
    /**
     * Three inclusive angle ranges stored as pairs: 0-30, 150-210 and 330-360.
     */
    private static final int[] hiddenAngles = {0, 30, 150, 210, 330, 360};
    private Image splashTop;
    private Image splashBottom;
    private String caption = " ";
    private static int imageOffset = 0;
    
    /**
     * The images stay null until setState loads them; until then paintBackground fails quietly and
     * keeps its dirty flag.
     */
    public SplashScreen(Rooter host) {
        this.host = host;
        stage = 0;
        setPalette(0);
        firstSpin = true;
        spinAngle = -15;
        imageDirty = true;
        textDirty = true;
        paused = false;
    }
    
    public static final void setPalette(int paletteIndex) {
        currentPalette = colorPalettes[paletteIndex];
    }
    
    public final void reset() {
        paused = false;
        transitionPending = false;
        imageDirty = true;
        textDirty = true;
        // With firstSpin true and the head at -15, the next paintRing starts a fresh, growing ring
        // from 0.
        firstSpin = true;
        if (firstSpin) {
            spinAngle = -15;
        }
        Rooter.setIcons(0, 0);
    }
    
    /**
     * Restarts the stage timer and restores the ring's default centre, radius and length before
     * the per-stage setup. A failed image load is swallowed and leaves that field as it was.
     */
    public final void setState(int stageIndex) {
        SplashScreen.stage = stageIndex;
        imageOffset = 0;
        paused = false;
        stageStartTime = System.currentTimeMillis();
        imageY = 96;
        ringRadius = 30;
        ringLength = 40;
        switch (stage) {
            case 0:
                // Only stage 0 restarts the boot step counter that update uses.
                stepCounter = 0;
                setPalette(0);
                try {
                    splashTop = Image.createImage("/Res/splash0.png");
                    splashBottom = Image.createImage("/Res/splash1.png");
                } catch (Exception ex) {
                }
                return;
                
            case 1:
                setPalette(4);
                try {
                    splashTop = Image.createImage("/Res/splash2.png");
                    splashBottom = Image.createImage("/Res/splash3.png");
                } catch (Exception ex) {
                }
                return;
                
            case 2:
                imageOffset = -3;
                setPalette(3);
                try {
                    splashTop = Image.createImage("/Res/splash2.png");
                    splashBottom = Image.createImage("/Res/splash3.png");
                } catch (Exception ex) {
                }
                return;
                
            case 3:
                setPalette(3);
                imageOffset = -3;
                try {
                    splashTop = Image.createImage("/Res/splash2.png");
                    splashBottom = Image.createImage("/Res/splash3.png");
                } catch (Exception ex) {
                }
                return;
                
            case 4:
                setPalette(3);
                splashTop = null;
                splashBottom = null;
                // Moves the ring centre up to y 69; with no splashBottom, paintRing applies the
                // hidden angle ranges.
                imageY = 69;
                // The caption is read from Localizer.loadingTexts at index Localizer.language.
                caption = Localizer.loadingTexts[Localizer.language];
                break;
        }
    }
    
    public static final void setNextScreen(int screenIndex, int param) {
        nextScreen = screenIndex;
        nextParam = param;
    }
    
    public static final void markReady() {
        transitionPending = true;
    }
    
    public static final boolean isReady() {
        return transitionPending;
    }
    
    public final int handleKey(int key) {
        switch (stage) {
            
            case 2:
            case 3:
            case 4:
                // A key press ends stages 2 to 4 early, but only once a target is set and
                // markReady has been called; stages 0 and 1 ignore keys.
                if (transitionPending && nextScreen != -1) {
                    switchScreen();
                }
        }
        return -9999;
    }
    
    public final void update() {
        boolean expired = false;
        switch (stage) {
            
            case 0:
                switch (stepCounter) {
                    // The first call only advances the counter, so one update passes before
                    // MenuScreen.startBoot runs on the second call. After that stepCounter stays 2.
                    case 0:
                        stepCounter++;
                        return;
                    case 1:
                        stepCounter = 2;
                        MenuScreen.startBoot();
                        return;
                }
                // once loading is done, stage 0 times out like stage 1
            case 1:
                // Minimum display time per stage: 1750 ms for stages 0 and 1, 2000 ms for stages 2
                // and 3, and 750 ms for stage 4.
                if (System.currentTimeMillis() - stageStartTime > 1750) {
                    expired = true;
                }
                break;
            case 2:
            case 3:
                if (System.currentTimeMillis() - stageStartTime > 2000) {
                    expired = true;
                }
                break;
            case 4:
                if (System.currentTimeMillis() - stageStartTime > 750) {
                    expired = true;
                }
                break;
        } 
        // All three conditions are needed, so if loading finishes late the switch happens on the
        // first update after markReady.
        if (expired && transitionPending && nextScreen != -1) {
            switchScreen();
        }
    }
    
    public final void switchScreen() {
        // The images are released before System.gc so their memory can be reclaimed before the
        // next screen loads its own.
        splashTop = null;
        splashBottom = null;
        System.gc();
        Rooter.requestState(nextScreen, nextParam);
        // Clearing the target stops later updates from repeating the request, and the timer
        // restarts for whatever stage comes next.
        nextScreen = -1;
        nextParam = -1;
        stageStartTime = System.currentTimeMillis();
        transitionPending = false;
    }
    
    public final void paint(Graphics g) {
        switch (stage) {

            case 0:
                paintBackground(g);
                paintRing(g);
                return;

            case 1:
                paintBackground(g);
                paintRing(g);
                return;

            case 2:
                paintBackground(g);
                paintText(g);
                paintRing(g);
                return;

            case 3:
                paintBackground(g);
                paintText(g);
                paintRing(g);
                return;

            case 4:
                // Stage 4 draws the menu background and the caption on every paint instead of a
                // splash image.
                paintTitle(g);
                paintRing(g);
                break;
        }
    }
    
    public final void paintBackground(Graphics g) {
        try {
            // The black fill and splashTop are drawn once per dirty flag, and later paints leave
            // that picture in place.
            if (imageDirty) {
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                try {
                    // Centres the image on (64, 32 + imageOffset). Stages 2 and 3 lift it by 3
                    // pixels.
                    g.drawImage(splashTop, 64, 32 + imageOffset, Graphics.HCENTER | Graphics.VCENTER);
                    imageDirty = false;
                } catch (Exception ex) {
                    // A failed draw, such as one with a null splashTop, leaves the flag set so the
                    // next paint tries again.
                    imageDirty = true;
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Drawn once per dirty flag, centred at the top. The level number is shown
     * 1-based, so GameState.level 0 shows "1".
     */
    public final void paintText(Graphics g) {
        try {
            if (textDirty) {
                g.setFont(TextRenderer.fontMedium);
                g.setColor(currentPalette[1]);
                // The text uses entry 1 of the current palette, the same palette as the ring.
                g.drawString(Localizer.getText(116) + " " + ((GameState.level + 1)), 64, 51, Graphics.HCENTER | Graphics.TOP);
                textDirty = false;
            }
        }
        catch (Exception ex) {
        }
    }
    
    public final void paintTitle(Graphics g) {
        g.setClip(0, 0, 128, 128);
        try {
            if (MenuScreen.menuImage != null)
                g.drawImage(MenuScreen.menuImage, 64, 16, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(MenuScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MenuScreen.backDownImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        }
        catch (Exception ex) {
        }
        try {
            // Same title bar layout as the name entry screen, here with the caption that stage 4
            // sets.
            TextRenderer.drawTitleBar(g, 14, 0, ((TextRenderer.fontMedium.stringWidth(caption)) + 10), 20);
            g.setFont(TextRenderer.fontMedium);
            g.setColor(16712445);
            TextRenderer.drawOutlinedString(g, caption, 14, 8, Graphics.TOP | Graphics.LEFT, 16777215);
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Each call advances the head by 15 degrees and wraps at 360. Lines are drawn every 2 degrees
     * going backwards from the head, from radius innerRadius out to radius ringRadius, around (64,
     * imageY).
     */
    public final void paintRing(Graphics g) {
        try {
            long now;
            // If the clock has gone back since the last call, this paint is skipped.
            if ((now = System.currentTimeMillis()) - lastSpinTime < 0) {
                return;
            }
            lastSpinTime = now;
            spinAngle += 15;
            if (spinAngle >= 360) {
                spinAngle = 0;
            }
            int segment = 0;
            int colorIdx = 0;
            // Walks back from the head in 2-degree steps for ringLength lines; with ringLength 40
            // and the head at 90, that is 90 down to 12.
            for (int angle = spinAngle; angle > spinAngle - ringLength * 2; angle -= 2) {

                // During the first turn the tail stops at 0. Once the head is more than ringLength
                // * 2 degrees past 0 (from 90 on with the defaults), a full tail fits and the flag
                // stays cleared until reset.
                if (firstSpin) {
                    if (angle < 0)
                        break;
                    if (spinAngle - ringLength * 2 > 0)
                        firstSpin = false;
                }
                int normAngle = angle;
                int innerRadius = 4;
                // Angles behind 0 wrap into the range from 270 to 359, so the tail continues
                // across the top.
                if (normAngle < 0) {
                    normAngle += 360;
                }
                // Inside hiddenAngles, innerRadius becomes ringRadius-3. With radius 30 that
                // leaves a 3-pixel stub at the rim instead of a line from radius 4.
                if (splashBottom == null) {
                    for (int j = 0; j < hiddenAngles.length / 2; j++) {
                        if (hiddenAngles[j * 2] <= normAngle && normAngle <= hiddenAngles[j * 2 + 1]) {
                            innerRadius = ringRadius - 3;
                        }
                    }

                }
                if (normAngle < 0) {
                    normAngle += 360;
                }
                // quarter picks the 90-degree sector and beta the angle within it, from 0 to 89,
                // so the table only needs sin values; sineTable[90 - beta] gives cos(beta).
                int quarter = normAngle / 90;
                int beta = normAngle - 90 * quarter;
                
                int lineTx2,lineTy1,lineTx1,lineTy2;
                try {
                    // These are pixel offsets of the inner and outer ends, rounded toward zero.
                    // For 120 degrees, beta is 30, and radius 30 gives 5000 * 30 / 10000 = 15 and
                    // 8660 * 30 / 10000 = 25.
                    lineTx2 = sineTable[beta] * innerRadius / 10000;
                    lineTy2 = sineTable[90 - beta] * innerRadius / 10000;
                    lineTx1 = sineTable[beta] * ringRadius / 10000;
                    lineTy1 = sineTable[90 - beta] * ringRadius / 10000;
                }
                catch (Exception ex) {

                    System.out.println(" >>> SINUS(beta) beta = " + beta + "; quart = " + quarter + "; E:" + ex);
                    lineTx2 = 0;
                    lineTx1 = 0;
                    lineTy2 = 0;
                    lineTy1 = 0;
                }
                // Turns the sector offsets into screen points around (64, imageY), with y growing
                // downwards. For 120 degrees, sector 1 swaps the pair, so with imageY 96 the outer
                // end is (64 + 25, 96 + 15) = (89, 111).
                switch (quarter) {
                    case 0:
                    case 4:
                        lineTx2 = 64 + lineTx2;
                        lineTx1 = 64 + lineTx1;
                        lineTy2 = imageY - lineTy2;
                        lineTy1 = imageY - lineTy1;
                        break;
                    case 1:
                    case 5:
                        {
                            int oldTx2 = lineTx2;
                            lineTx2 = 64 + lineTy2;
                            lineTy2 = imageY + oldTx2;
                            int oldTx1 = lineTx1;
                            lineTx1 = 64 + lineTy1;
                            lineTy1 = imageY + oldTx1;
                            break;
                        }
                    case 2:
                    case 6:
                        lineTx2 = 64 - lineTx2;
                        lineTx1 = 64 - lineTx1;
                        lineTy2 = imageY + lineTy2;
                        lineTy1 = imageY + lineTy1;
                        break;
                    case 3:
                    case 7:
                        {
                            int oldTx2 = lineTx2;
                            lineTx2 = 64 - lineTy2;
                            lineTy2 = imageY - oldTx2;
                            int oldTx1 = lineTx1;
                            lineTx1 = 64 - lineTy1;
                            lineTy1 = imageY - oldTx1;
                            break;
                        }
                }
                // An index above length - 2 is replaced by length - 3, so the last palette entry
                // is never drawn.
                if (colorIdx < 0) {
                    colorIdx = 0;
                }
                if (colorIdx > currentPalette.length - 2) {
                    colorIdx = currentPalette.length - 3;
                }
                g.setColor(currentPalette[colorIdx]);
                g.drawLine(lineTx2,lineTy2,lineTx1,lineTy1);
                // The next line's colour index is length * segment / (ringLength * 2 / 3). With 12
                // colours and ringLength 40 the divisor is 26, so segment 3 gives 1 and segment 23
                // gives 10, and later segments clamp to 9.
                colorIdx = currentPalette.length * ++segment / (ringLength * 2 / 3);
                
            }
            // Drawn on top of the lines, centred on the ring.
            if (splashBottom != null) {
                g.drawImage(splashBottom, 64, imageY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        catch (Exception ex) {
            System.out.println(" >>> Loading.Paint E:" + ex);
        }
    }
    
    /**
     * Restarting the timer keeps paused time from counting toward the stage's minimum, and the
     * dirty flags force a full redraw.
     */
    public final void pause() {
        stageStartTime = System.currentTimeMillis();
        imageDirty = true;
        textDirty = true;
        paused = true;
    }
    
    /**
     * Makes the same resets as pause, so the stage's minimum time counts again from the resume.
     */
    public final void resume() {
        stageStartTime = System.currentTimeMillis();
        imageDirty = true;
        textDirty = true;
        paused = true;
    }
}
