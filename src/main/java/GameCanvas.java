/*
 * Runs the game as a full-screen canvas: a loop thread passes key presses to the active screen,
 * updates it, repaints, and paces frames to about 100 ms. Four screen objects are built once and
 * chosen by index. Other code asks for a switch through requestScreen, and the loop applies it
 * between update and repaint. Key state, the current screen, pause and cheat flags are static, so
 * static helpers such as pauseGame, addLogLine and setSideImages work on shared state. While
 * cheats are enabled, keys go through a three-key code parser and paint adds an FPS and log
 * overlay.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Gives the screens array below this canvas; field initializers run in text order, so this
     * must stay above screens.
     */
    private final GameCanvas canvas = this;
    public static MainApp app;
    private static long lastFrameTime;
    /**
     * Milliseconds left of the 100 ms frame budget after the last frame's work; set in run and
     * shown by the overlay.
     */
    public static int frameTime;
    static private boolean exitRequested;
    /**
     * -9999 is the no-key value shared by pendingKey, heldKey and keys swallowed by the cheat
     * handler.
     */
    static private int pendingKey = -9999;
    static private boolean keyHandled = false;
    static private long keyTime;
    static private int heldKey = -9999;
    /**
     * How long, in ms after the press, a held key waits before it is sent to the screen again on
     * every frame.
     */
    private static int keyRepeatDelay = 400;  
    public static boolean paused = false;
    private final Screen screens[] =
        {
            new Flow(canvas),
            new MenuController(canvas),
            new MenuScreen(canvas),
            new ResultScreen(canvas)
        };
    private static Screen currentScreen = null;
    private static int currentIndex = -1;
    private static int requestedIndex = -1;
    private static int requestedParam = -1;
    

    // 5 keeps cheat input closed until '#' resets it to 0
    private static int cheatPos = 5;
    private static int cheatBuffer[] = new int[]{0,0,0};
    public static boolean cheatsEnabled = true;
    private static boolean showFps = false;
    private static boolean showLog = false;
    private static String logLines[] = new String[]{"","","","","","","",""};
    /**
     * Last ten frameTime samples, used for the overlay's average and minimum.
     */
    private static int fpsHistory[] = new int[10];

    
    public static Image[]    digitImages = null;

    /**
     * Side slot ids: 0 means empty, n means digitImages[n-1], or else localized text n.
     */
    private static int       imgId1, imgId2;
    private static Image     img1, img2;

    public GameCanvas(MainApp midlet)
    {
        resetKeys();
        app = midlet;
        Display.getDisplay(app).setCurrent(this);
        // Making screen 0 current here releases the wait loop at the start of run.
        switchScreen(0,0);
    }

    /**
     * Only records the request; the loop thread switches after the current screen's update. A
     * param of -1 means setParam is not called.
     */
    public final static void requestScreen(int number, int param)
    {
        requestedIndex  = number;
        requestedParam  = param;
    }

    private void switchScreen(int index, int param)
    {
        try
          {
            // Both indices are set before the array lookup, so a failing switch is not retried on
            // later frames.
            currentIndex    = index;
            requestedIndex  = index;
            currentScreen   = screens[currentIndex];
            currentScreen.activate();
            if(param != -1)
                currentScreen.setParam(param);
          }
        catch(Exception err)
          {
          }
    }

    public final void run()
    {
        Flow.setup(1,30);
        lastFrameTime=System.currentTimeMillis();
        exitRequested = false;
        

        // currentScreen is set by the constructor's switchScreen; until then there is nothing to
        // drive.
        while (currentScreen==null)
          {
            Thread.yield();
            try {Thread.sleep(25);} catch (Exception err) {}
          }
        Flow.started    = true; 
        while (exitRequested==false)
          {
           
            // Set by hideNotify and polled every 100 ms until showNotify clears it.
            while (paused == true)
              {
                Thread.yield();
                try {Thread.sleep(100);} catch (Exception err) {}
              }
        
            try
              {
                if(pendingKey != -9999)
                  {
                    // The first pass after a press sends the key at once; while it stays held, it
                    // is sent again on each frame once 400 ms have passed since the press.
                    if (!keyHandled || System.currentTimeMillis() - keyTime > keyRepeatDelay)
                      {
                        // The screen's return value replaces the pending key, so returning -9999
                        // stops further repeats of this press.
                        pendingKey  = currentScreen.handleKey(pendingKey);
                        keyHandled  = true;
                      }
                    // A key released before this frame is still handled once and then cleared
                    // here.
                    if(heldKey == -9999)
                        pendingKey  = -9999;
                  }
              }
            catch (Exception err) {}

            try 
              {
                currentScreen.update();
              }
            catch (Exception err) {}

            
            // Switching after update lets the new screen be drawn in this same pass.
            if (requestedIndex != currentIndex)
                switchScreen(requestedIndex, requestedParam);

           
            try
              {
                repaint();
                serviceRepaints();
              }
            catch (Exception err) {}

           
            Thread.yield();

            try
              {
                // Pads each frame to about 100 ms with a 20 ms floor: 30 ms of work gives
                // frameTime 70 and a 70 ms sleep; 95 ms of work gives 5, so it sleeps 20.
                frameTime   =100-(int)(System.currentTimeMillis()-lastFrameTime);
                if (frameTime   > 20)
                    Thread.sleep(frameTime);
                else
                    Thread.sleep(20);                
              }
            catch (Exception err) {}   
            // Reset after the sleep, so the next frameTime measures only that frame's work.
            lastFrameTime=System.currentTimeMillis();
          }
    }
    
    protected final void paint(Graphics g)
    {
        try
          {
            if(currentScreen != null)
                currentScreen.draw(g);
          }
        catch (Exception err) {}

        // Drawn after the screen so the side images and the overlay sit on top.
        drawSideImages(g);
        if(cheatsEnabled)
            drawDebug(g);
    }

    /**
     * paused halts the run loop, and pauseGame also tells the screen.
     */
    protected final void hideNotify () {paused = true; pauseGame();}
    protected final void showNotify () {paused = false; resumeGame();}

    public final static void pauseGame()
    {
        resetKeys();
        stopSound();
        try
            {
                if(currentScreen != null)
                    currentScreen.pause();
            }
        catch (Exception err) {}
    }
    
    public final static void resumeGame()
    {
        // Both pause and resume clear keys and stop sound, so no key or clip carries across the
        // interruption.
        resetKeys();
        stopSound();
        try
            {
                if(currentScreen != null)
                    currentScreen.resume();
            }
        catch (Exception err) {}
    }
    
    /**
     * Cheats stay on only if the Cheats property is exactly "true"; a missing or other value turns
     * them off. Until this runs, cheatsEnabled keeps its initial true.
     */
    public final static void loadCheatSetting(){
        cheatsEnabled =false;
        String val;
        if ((val=app.getAppProperty("Cheats"))!=null)
          {
            cheatsEnabled =val.equals("true");
          }
    }

    /**
     * Moves every line down one slot, dropping the oldest at index 7, and puts s at index 0; null
     * is ignored.
     */
    public static final void addLogLine(String s)
    {
        try
          {
            if(s == null)
                return;
            int i = logLines.length - 1;
            for(;i > 0;i--)
                logLines[i] = logLines[i-1];
                
            logLines[0] = s;
          }
        catch(Exception ex) {}
    }
    
    /**
     * Returns -9999 when the cheat logic consumed the key; otherwise returns the key code
     * unchanged for normal handling.
     */
    public final static int handleCheatKey(int keyCode){
        if(!cheatsEnabled)
            return keyCode;
        
        try
        {
            addLogLine(new StringBuffer(" key: ").append(keyCode).toString());
            
            // Star toggles the menu debug display and pound opens a fresh three-key entry; both
            // keys are swallowed.
            if(keyCode == KEY_STAR)
            {
                MenuScreen.showDebug = !MenuScreen.showDebug;
                return -9999;
            }
            else
                if(keyCode == KEY_POUND)
                {
                    cheatPos = 0;
                    for(int i = 0;i < cheatBuffer.length;i++)
                        cheatBuffer[i] = 0;
                    return -9999;
                }
            
            // While input is open, the first two keys are recorded and still passed on; the third
            // completes the code and is swallowed.
            if(cheatPos < cheatBuffer.length)
                cheatBuffer[cheatPos++] = keyCode;
            
            if(cheatPos != cheatBuffer.length)
                return keyCode;
                
            // Weighted sum of the three codes: codes 10, 20, 30 give 1000 + 200 + 30 = 1230.
            int key = cheatBuffer[0] * 100 + cheatBuffer[1] * 10 + cheatBuffer[2];
            boolean applied = false;
            switch(key)
            {
                case 5652:
                    showLog = !showLog;
                break;
                case 5994:
                    // This code only takes effect while screen 1 is current.
                    if(currentIndex == 1)
                    {
                        applied = true;
                        MenuController.applyCheat(key);
                    }
                break;
                case 6101:
                    showFps = !showFps;
                break;
                // Any other code goes to MenuScreen while screen 2 is current, and MenuScreen
                // reports whether it was applied.
                default:
                    if(currentIndex == 2)
                    {
                        applied = MenuScreen.applyCheat(key);
                    }
                break;

            }
            // Only an applied code flags ResultScreen.cheatUsed; the log and FPS toggles do not.
            if(applied)
            {
                ResultScreen.cheatUsed = true;
                MenuScreen.showMessage(5, 1);
            }
            // Closes input again, so another code needs a new pound first.
            cheatPos = 5;
            return -9999;
        }
        catch(Exception ex)
        {
            return keyCode;
        }
        
    }

    

    public final void drawDebug(Graphics g)
    {
        if(showFps)
          {
            g.setClip(0,0,128,128);
            g.setColor(0);
            g.fillRect(0,0,128,GraphicsUtil.fontHeight + 2);
            g.setFont(GraphicsUtil.font);
            g.setColor(0x00FF00);
            g.drawString(new StringBuffer().append("SPF:").append(frameTime).toString(),1,1,Graphics.TOP | Graphics.LEFT);

            // min starts at 100, the value frameTime has when a frame's work takes no time.
            int avg = 0;
            int min = 100;
            int i = fpsHistory.length - 1;
            // Moves the history down one slot and sums the nine older samples kept; the new sample
            // then completes a ten-value integer average, e.g. nine 60s and one 70 give 610 / 10 =
            // 61.
            for(;i > 0;i--)
              {
                fpsHistory[i] = fpsHistory[i-1];
                avg += fpsHistory[i];
                min = fpsHistory[i] < min ? fpsHistory[i] : min;
              }
            // The history only advances on frames painted with the FPS overlay on.
            fpsHistory[0] = frameTime;
            
            avg += frameTime;
            avg /= fpsHistory.length;

           min = frameTime < min ? frameTime : min;
            g.drawString(new StringBuffer().append("AVG:").append(avg).toString(),64,1,Graphics.TOP | Graphics.HCENTER);
            g.drawString(new StringBuffer().append("MIN:").append(min).toString(),127,1,Graphics.TOP | Graphics.RIGHT);
          }
        if(showLog)
          {
            g.setClip(0,0,128,128);
            g.setColor(0);
            int lines   = logLines.length;
            int lineH   = GraphicsUtil.fontHeight;
            int y   = 1;
            // Black panel tall enough for all eight log lines plus margins.
            g.fillRect(0,0,128,1 + lines * lineH + 4);
            g.setFont(GraphicsUtil.font);
            g.setColor(0x00FF00);
            for(int i = 0;i < lines;i++)
              {
                g.drawString(logLines[i],1,y,Graphics.TOP | Graphics.LEFT);
                y += lineH;
              }
          }
    }

    

    protected final void keyPressed(int keyCode)
    {
        if(cheatsEnabled)
            keyCode  = handleCheatKey(keyCode);
        
        // -10 is passed on as -5, so screens see both codes as one key.
        if(keyCode == -10)
            keyCode = -5;
        
        // Only the latest press is kept; a new press replaces one the loop has not yet handled.
        pendingKey  = keyCode;
        heldKey     = keyCode;
        keyHandled  = false;
        keyTime     = System.currentTimeMillis();
    }
    /**
     * Release only clears heldKey; a pending key is still handled once by the loop.
     */
    protected final void keyReleased(int keyID)
    {
        heldKey = -9999;
    }

   
    public static final void resetKeys()
    {
        pendingKey  = -9999;
        heldKey = -9999;
        keyHandled  = false;
    }       
 

    /**
     * Slot i holds resource number i + 1, so id n from setSideImages finds slot n - 1. A failed
     * load leaves the slot null, and the side text is drawn instead; the 25 ms sleeps spread the
     * loading out.
     */
    public static final void loadDigitImages()
    {
        digitImages =new Image[10];
        for (int i=0;i<10;i++)
          {
            Thread.yield();
            try {Thread.sleep(25);} catch (Exception err) {}
            try {digitImages[i] = Image.createImage("/Res/SC"+(i+1)+"EN.png");}
            catch (Exception err) {digitImages[i]=null;}
          }
    }

    public final static int getLeftImageId(){return imgId1;}
    public final static int getRightImageId(){return imgId2;}

    /**
     * Ids are stored even before digitImages is loaded; in that case the images stay as they were.
     */
    public final static void setSideImages(int id1,int id2)
    {
        imgId1  = id1;
        imgId2  = id2;
        try
          {
            if (digitImages==null)
                return;

            if (id1!=0)
                img1=digitImages[id1-1];
            else
                img1=null;

            if (id2!=0)
                img2=digitImages[id2-1];
            else
                img2=null;
          }
        catch (Exception err)
          {
          }
    }

    /**
     * Without an image, ids 0, 7 and 8 draw nothing and other ids draw their localized text,
     * centred at x 21 or 107 with the bottom edge on y 128.
     */
    private void drawSideImages(Graphics g)
    {
        if (img1!=null)
            g.drawImage(img1,21,128,Graphics.BOTTOM|Graphics.HCENTER);
        else
            if (imgId1!=0 && imgId1!=7 && imgId1!=8)
                GraphicsUtil.drawText(g,Localization.getText(imgId1),21,128,Graphics.BOTTOM|Graphics.HCENTER);

        if (img2!=null)
            g.drawImage(img2,107,128,Graphics.BOTTOM|Graphics.HCENTER);
        else
            if (imgId2!=0 && imgId2!=7 && imgId2!=8)
                GraphicsUtil.drawText(g,Localization.getText(imgId2),107,128,Graphics.BOTTOM|Graphics.HCENTER);
    }


    public final static void initSound()
    {
        SoundPlayer.setMidlet(app);
    }
    public final static void playSound(int id)
    {
        SoundPlayer.playClip(id);
    }

    public final static void stopSound()
    {
        SoundPlayer.stopPlayback();
    }

    public final static void vibrate(int dur)
    {
        SoundPlayer.vibrate(dur);
    }


    public final void requestExit()
    {
        quit();
    }
    public final void quit()
    {
        // The run loop ends at its next check of exitRequested; destroyApp(false) is called right
        // away on the calling thread.
        exitRequested   = true;
        app.destroyApp(false);
    }
}
