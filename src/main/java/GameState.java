import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game screen (Rooter state 2). */
public final class GameState implements Screen {

    private final Rooter host;

    public static Image[] images = new Image[4];
    public static int level = 0;
    public static final int saveSize = 16;
    public static boolean showGrid = false;
    public static final int[][] thresholds = {{300, 2}, {800, 3}, {1500, 4}, {2500, 5}, {4000, 6}};

    public GameState(Rooter host) {
        this.host = host;
    }

    public static final void init(boolean hasData) { }

    public static final void startGame(int mode, int difficulty) { }

    public static final int getStat(int id) { return 0; }

    public static final void saveGame(boolean flush) { }

    public static final boolean hasSavedGame() { return false; }

    public static final void release() { }

    public static final boolean applyCheat(int code) { return false; }

    public static final void changeMode(int mode, int param) { }

    public final void reset() { }

    public final void setState(int state) { }

    public final int handleKey(int key) { return -9999; }

    public final void update() { }

    public final void paint(Graphics g) { }

    public final void pause() { }

    public final void resume() { }
}
