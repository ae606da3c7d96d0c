import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The ROOTER application class initializes the screens, changes between them and runs the main loop. */

final public class Rooter extends Canvas implements Runnable
{
    // Main application
    public static MainApp app;
    // Timing
    private static long frameStart;                         // Frame start time
    public static int frameTime;                            // Previous frame time
    private static boolean finished = false;                // Main loop termination

    // Keypad
    private static int rawKey = -9999;                      // Key to be translated (call to Screen's handleKey)
    private static boolean keyProcessed = false;            // Flag so this screen knows if this key was already translated and used
    private static long keyTime;                            // Used to check for delays to process a key
    private static int rawHeldKey = -9999;                  // Key currently held
    private static int keyDelay = 400;                      // Key repeat delay in milliseconds
    public static boolean paused = false;                   // Set while the canvas is hidden

    // States
    private final Rooter self = this;
    /**
     * Array order fixes the state indices used by setState and requestState; handleCheatKey relies
     * on 1 being MenuScreen and 2 being GameState. self is already assigned here because field
     * initializers run in textual order.
     */
    private final Screen[] states =
    {
        new SplashScreen(self),
        new MenuScreen(self),
        new GameState(self),
        new NameEntry(self)
    };
    private static Screen currentState = null;
    private static int rootIndex = -1, requestedIndex = -1, requestedParam = -1;

    // Cheats
    private static int cheatPos = 5;
    /**
     * cheatPos starts at 5, past the buffer length, so no key is collected until # resets it to 0.
     * It goes back to 5 after each complete sequence, so every code needs its own # first.
     */
    private static int[] cheatBuffer = {0, 0, 0};
    public static boolean cheatsEnabled = true;

    // FPS display
    private static boolean fpsDisplayMode = false;
    private static int[] fpsAverage = new int[10];

    // Key press display
    private static boolean keyDisplayMode = false;
    private static String[] keyBuffer = 
    {
        "", "", "", "", "", "", "", ""
    };

    // Screen Zero
    public static Image[] scIcon = null;
    private static int leftIconId;          // Left Screen Icon index
    private static int rightIconId;         // Right Screen Icon index
    private static Image leftIconImage;             // Zero Screen Left  (if null, text is drawn normal)
    private static Image rightIconImage;            // Zero Screen Right (if null, text is drawn normal)

/** Constructor: prepares, sets current displayable and starts the first state. */
    public Rooter(MainApp app)
    {
        System.out.println("ROOTER START");
        resetKeys();

        // Set the application object and set this canvas as the current displayable
        this.app = app;                 // Main application object
        Display.getDisplay(app).setCurrent(self);
        setFullScreenMode(true);        // Sets fullscreen

        // Open record storage
        RecordStorage.openStore();

        // Start first screen object
        setState(0, 0);
    }

/** Requests a given state/screen index for the next 'root' loop. */
    public static final void requestState(int state, int param)
    {
        requestedIndex = state;
        requestedParam = param;
    }

/** Loads, initializes and sets the requested state. */
    private void setState(int newState, int param)
    {
        try
        {
            rootIndex = newState;
            // Keeps the request equal to rootIndex so the loop's change check does not call
            // setState again every frame.
            requestedIndex = newState;

            currentState = states[rootIndex];
            currentState.reset();
            // -1 means no parameter, and setParam always runs after start. The constructor passes
            // 0, so setParam(0) is called for the first state.
            if(param != -1 )  currentState.setState(param);
        }
        catch(Exception E) { System.out.println(" >>> Set State E:" + E); }
    }

/** Root loop: manages current state, passes command to lower classes. */
    public final void run()
    {
        SplashScreen.setNextScreen(1, 30);

        // Timing
        // Note: in this case: 1/10 = frame duration in milisec (10FPS)
        frameStart = System.currentTimeMillis();
        finished = false;

        // Wait until a state is set
        while(currentState == null)
        {
            // Yields processor + small wait
            Thread.yield();
            // run waits here until the constructor's setState has set currentState.
            try { Thread.sleep(25); } catch(Exception E){}
        }

        // Cycle again while not finished
        SplashScreen.imageDirty = true;
        while(!finished)
        {
            // Wait while paused
            while(paused)
            {
                // Yields processor + small wait
                Thread.yield();
                try { Thread.sleep(100); } catch(Exception E){}
            }

            // Process key
            try
            {
                // A key is handled once on the first frame after the press. It is handled again
                // every frame once keyDelay has passed since the press, because keyTime is only
                // set in keyPressed. The result of handleKey replaces the key, so a screen
                // returning -9999 consumes it. A key released before this frame is still handled
                // once, since the release check comes after.
                if(rawKey != -9999)
                {
                    // Processes first and then checks for delay or change of key
                    if(!keyProcessed || (System.currentTimeMillis() - keyTime > keyDelay))
                    {
                        // Translate pressed key by current state
                        rawKey = currentState.handleKey(rawKey);
                        keyProcessed = true;
                    }

                    // Clears key if now we know it wasn't held
                    if(rawHeldKey == -9999) rawKey = -9999;
                }
            }
            catch(Exception E){ System.out.println(" >>> RUN.KEYS E:" + E); }

            // State Exe
            try { currentState.update(); } catch(Exception E){ System.out.println(" >>> RUN.EXE E:" + E); }

            // Checks for state change
            if(requestedIndex != rootIndex)
                setState(requestedIndex, requestedParam);

            // Repaint call to trigger screen.paint function
            try
            {
                repaint();
                serviceRepaints();
            }
            catch(Exception E){ System.out.println("RUN.REPAINT E:" + E); }

            Thread.yield();
            try
            {
                // Pads each frame to 100 ms, counting key handling, execute and the paint that
                // serviceRepaints waits for. For example, 70 ms of work leaves frameTime at 30 and
                // sleeps 30 ms. A value of 5 or less skips the sleep, and an overrun makes it
                // negative.
                frameTime = 100 - (int)(System.currentTimeMillis() - frameStart);
                if(frameTime > 5) Thread.sleep(frameTime);      // 1/10 = frame duration in milisec (10FPS)
            }
            catch(Exception E){ System.out.println(" >>> RUN.SLEEP E:" + E); }
            // Taken after the sleep so the next measure starts with the next frame's work.
            frameStart = System.currentTimeMillis();
        }
    }

/** Executes current state sub-paint. If necessary cheat info and screen zero icons are painted. */
    protected final void paint(Graphics g)
    {
        try
        {
            // State paint
            if(currentState!=null) currentState.paint(g);
        }
        catch(Exception E) { System.out.println(" >>> Rooter.Paint E:" + E + "; SCP = " + currentState); }

        // Icons are drawn after the state so they sit on top, and the cheat overlay comes last
        // over both. Icons stand on y 208, centred at x 21 and
        // 155.
        paintIcons(g);

        // Cheats
        if(cheatsEnabled) paintOverlay(g);
    }

/** Triggers pause. */
    protected final void hideNotify()
    {
        // Set before pause() so the run loop idles from its next check.
        paused = true;
        pause();
    }
/** Triggers resume. */
    protected final void showNotify()
    {
        paused = false;
        resume();
    }

/** Passes pause command. */
    public static final void pause()
    {
        // Clears key state so a key held when the canvas was hidden does not keep repeating after
        // it returns.
        resetKeys();
        stopSound();

        try
        {
            if(currentState!=null) currentState.pause();
        }
        catch(Exception E) { System.out.println(" >>> Rooter.Pause E:" + E); }
    }
/** Passes resume command. */
    public static final void resume()
    {
        resetKeys();
        stopSound();

        try
        {
            if(currentState!=null) currentState.resume();
        }
        catch(Exception E) { System.out.println(" >>> Rooter.Resume E:" + E); }
    }

/** Finds out if cheats are activated from JAD file. */
    public static final void readCheatFlag()
    {
        // Check cheats option in jad file
        cheatsEnabled = false;
        String jadData = app.getAppProperty("Cheats");
        // Only the exact, case-sensitive value "true" enables cheats, and a missing property
        // leaves them off. Until this runs, the field default of true applies.
        if(jadData!=null) cheatsEnabled = jadData.equals("true");
    }


/** Adds new string to the key display log. */
    public static final void addLog(String txt)
    {
        if(txt == null)  return;
        try
        {
            // Shifts each slot in array and assigns new in index 0
            for(int i=keyBuffer.length-1; i>0; i--) keyBuffer[i] = keyBuffer[i-1];
            // The newest entry sits at index 0 and the oldest of the eight is dropped, so the
            // array length never changes.
            keyBuffer[0] = txt;
        }
        catch(Exception E){}

    }

/** Handle cheat input: returns the key unchanged if it isn't used by the cheat input. */
    public static final int handleCheatKey(int key)
    {
        if(!cheatsEnabled) return key;

        try
        {
            addLog(" key: " + key);

            // * Key
            if(key == KEY_STAR)
            {
                GameState.showGrid = !GameState.showGrid;
                // -9999 means consumed: keyPressed stores it, so the run loop skips handleKey for
                // this press.
                return -9999;
            }
            // # Key
            else if(key == KEY_POUND)
            {
                // Clear
                cheatPos = 0;
                for(int i=0; i<cheatBuffer.length; i++) cheatBuffer[i] = 0;
                return -9999;
            }
            else if(cheatPos < cheatBuffer.length) cheatBuffer[cheatPos++] = key;

            // Still waiting for digits to complete
            if(cheatPos != cheatBuffer.length) return key;

            // The buffer holds raw key codes, not digit values, so the weights overlap: codes 49,
            // 50, 51 give 4900 + 500 + 51 = 5451. This is reached only once all three slots are
            // filled; while cheatPos is 5, every key passes through unchanged.
            int cheatCode = cheatBuffer[0]*100 + cheatBuffer[1]*10 + cheatBuffer[2];
            System.out.println(" CHEAT - " + cheatCode);

            // Handle screen/cheat specific commands
            boolean cheatApplied = false;
            switch(cheatCode)
            {
                // Key display toggle
                case 5652: keyDisplayMode = !keyDisplayMode; break;
                // Menu cheat page
                case 5994:
                    if(rootIndex == 1)
                    {
                        MenuScreen.setPendingEvent(cheatCode);
                        cheatApplied = true;
                    }
                    break;
                // FPS display toggle
                case 6101: fpsDisplayMode = !fpsDisplayMode; break;
                // Screen specific command
                default:
                {
                    // Game State
                    if(rootIndex == 2)
                        cheatApplied = GameState.applyCheat(cheatCode);
                }
            }

            if(cheatApplied)
            {
                NameEntry.showHash = true;
                GameState.changePhase(5, 1);
            }

            // Clear
            cheatPos = 5;
            return -9999;
        }
        catch(Exception E) { System.out.println(" >>> CHEAT E:" + E); }
        // meaning should be interpreted normally
        return key;
    }

/** Cheat display. */
    public final void paintOverlay(Graphics g)
    {
        // FPS
        if(fpsDisplayMode)
        {
            // Start clipping on necessary area
            int clipWidth = 128;
            int clipHeight = TextRenderer.fontSmallHeight;
            g.setClip(0, 0, clipWidth, 128);

            // Clear
            g.setColor(0);              // emergency color black
            g.fillRect(0,0, clipWidth,clipHeight+2);

            // Dump Data
            g.setFont(TextRenderer.fontSmall);
            g.setColor(0x00FF00);
            g.drawString("SPF:" + frameTime, 1,1, Graphics.LEFT | Graphics.TOP);

            // Obtain min frame time and average
            int frameTimeMin = 100;
            int avg = 0;
            // Shifts a ten-sample window and sums the nine older samples; the new one is added
            // below. Slots start at 0, so AVG and MIN read low until ten paints have passed.
            // Samples are taken per paint, not per loop iteration.
            for(int i=fpsAverage.length-1; i>0; i--)
            {
                fpsAverage[i] = fpsAverage[i-1];
                avg += fpsAverage[i];
                if(fpsAverage[i] < frameTimeMin) frameTimeMin = fpsAverage[i];
            }
            fpsAverage[0] = frameTime;
            avg += frameTime;
            // Integer division, so samples summing to 305 show AVG 30.
            avg /= fpsAverage.length;
            if(frameTime < frameTimeMin) frameTimeMin = frameTime;

            // Dump average and min to display
            g.drawString("AVG:" + avg, 64,1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("MIN:" + frameTimeMin, 127,1, Graphics.RIGHT | Graphics.TOP);
        }

        // Key press (character) display
        if(keyDisplayMode)
        {
            // Start clipping on necessary area
            int clipWidth = 128;
            int clipHeight = keyBuffer.length * TextRenderer.fontSmallHeight;
            g.setClip(0, 0, clipWidth, 128);

            // Clear
            g.setColor(0);              // emergency color black
            g.fillRect(0,0, clipWidth,clipHeight+5);

            // Dump Data
            g.setFont(TextRenderer.fontSmall);
            g.setColor(0x00FF00);
            int lineY = 1;
            for(int i=0; i<keyBuffer.length; i++)
            {
                g.drawString(keyBuffer[i], 1, lineY, Graphics.LEFT | Graphics.TOP);
                lineY += TextRenderer.fontSmallHeight;
            }
        }
    }


/** Stores current pressed key and key status and sets delay for repeat, so key is used at next cycle. */
    protected final void keyPressed(int key)
    {
        if(cheatsEnabled) key = handleCheatKey(key);

        // Key press storage
        rawKey = key;
        rawHeldKey = key;
        keyProcessed = false;
        keyTime = System.currentTimeMillis();
    }
    
/** Clears key held status. */
    protected final void keyReleased(int key)
    {
        // Key held clean up
        rawHeldKey = -9999;
    }

/** Clears current key and status. */
    public static final void resetKeys()
    {
        rawKey = -9999;
        rawHeldKey = -9999;
        keyProcessed = false;
    }


/** Loads icons. */
    public static final void loadIcons()
    {
        scIcon = new Image[10];
        for(int i=0; i<scIcon.length; i++)
        {
            // Yields processor + small wait
            Thread.yield();
            try { Thread.sleep(25); } catch(Exception E){}

            try
            {
                // Files SC1EN.png to SC10EN.png fill slots 0 to 9. A failed load leaves null, so
                // paintIcons falls back to text. The yield and sleep between loads give other
                // threads time.
                scIcon[i] = Image.createImage("/Res/SC" + (i+1) + "EN.png");
            }
            catch(Exception E)
            {
                scIcon[i] = null;
            }
        }
    }

/** Returns left icon index. */
    public static final int getLeftIcon()
    {
        return leftIconId;
    }
/** Returns right icon index. */
    public static final int getRightIcon()
    {
        return rightIconId;
    }
/** Sets left and right icon values. */
    public static final void setIcons(int left, int right)
    {
        leftIconId = left;
        rightIconId = right;
        // Icon values are 1-based and 0 means none. A value over 10 throws and is swallowed,
        // leaving that side's image unchanged. If the icons are not loaded yet, only the values
        // are stored, and the images are not refreshed until setIcons runs again.
        try
        {
            // Icons not loaded
            if(scIcon==null) return;

            // Just gets loaded scIcon
            if(left != 0) leftIconImage = scIcon[left-1];
            else leftIconImage = null;
            if(right != 0) rightIconImage = scIcon[right-1];
            else rightIconImage = null;
        }
        catch(Exception E) {  }
    }

/** Paints icons if active. */
    private void paintIcons(Graphics g)
    {
        // Draw Icons - Left
        if(leftIconImage != null)
            g.drawImage(leftIconImage, 21, 208, Graphics.BOTTOM | Graphics.HCENTER);
        else if(leftIconId != 0)
            TextRenderer.drawText(g, Localizer.getText(leftIconId), 21, 208, Graphics.BOTTOM | Graphics.HCENTER);

        // Draw Icons - Right
        if(rightIconImage != null)
            g.drawImage(rightIconImage, 155, 208, Graphics.BOTTOM | Graphics.HCENTER);
        else if(rightIconId != 0)
            TextRenderer.drawText(g, Localizer.getText(rightIconId), 155, 208, Graphics.BOTTOM | Graphics.HCENTER);
    }


/** SoundPlayer interface for starting/initializing. */
    public static final void initSound()
    {
        SoundPlayer.setMidlet(app);
    }
/** SoundPlayer interface for a command. */
    public static final void sendCommand(int command)
    {
        SoundPlayer.playClip(command);
    }
/** SoundPlayer interface for stopping. */
    public static final void stopSound()
    {
        SoundPlayer.stopPlayback();
    }
/** SoundPlayer interface for vibrating for a given duration. */
    public static final void vibrate(int duration)
    {
        SoundPlayer.vibrate(duration);
    }

/** Exits and destroys the MIDlet. */
    public final void exit()
    {
        shutdown();
    }

/** Ends and flags the main thread to exit; destroys MIDlet with no conditions. */
    public final void shutdown()
    {
        System.out.println("  --- THE END --- ");
        // The run loop stops after the current frame completes.
        finished = true;
        app.destroyApp(false);
    }
}
