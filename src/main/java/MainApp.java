/*
 * Starts the game as a MIDlet: the first start reads the optional MoreGamesUrl and MoreGamesScreen
 * application properties into static fields, then runs a Rooter on its own thread. openMoreGames
 * hands the stored URL to the platform, and destroyApp drops the game, ends the MIDlet and calls
 * GameState.release.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public MainApp() {
        System.out.println(" --- Feferonia SonyEricssonK500i V " + version + " ---");
        game = null;
    }

    public final void startApp() {
        // Only the first startApp creates the thread; a later call finds game set and does
        // nothing.
        if (game == null) {

            try {
                String url = getAppProperty("MoreGamesUrl");
                if (url == null) {
                    url = "";
                }
                moreGamesUrl = url;
        
        
                String screenNumber = getAppProperty("MoreGamesScreen");
                if (screenNumber == null) {
                    moreGamesScreen = 0;
                } else {
                    // A non-numeric value throws here; the catch logs it and game stays null, so
                    // no thread starts until the next startApp.
                    moreGamesScreen = Integer.valueOf( screenNumber).intValue();
                } 
                
                game = new Rooter(this);
                gameThread = new Thread(game);
                gameThread.start();
                
                
            } catch (Exception ex) {
                System.out.println(" >>> E!!! : " + ex);
            }
        }
    }

    public final void pauseApp() { }

 
     public final boolean openMoreGames() {
        boolean success = false;
        try {
            platformRequest(moreGamesUrl);
            success = true;
        } catch (Exception ex) {
            
        }
        return success;
    }  
    
    public final void destroyApp(boolean forceDestroy) {
        
        if (game != null) {
            game = null;
        }

        this.notifyDestroyed();
        Display.getDisplay(this).setCurrent(null);
        GameState.release();
    }

    public static String version = "GAMMA";
    public Rooter game;
    private Thread gameThread;
    public static String moreGamesUrl = "";
    public static int moreGamesScreen = 0;
}
