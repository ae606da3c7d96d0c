import javax.microedition.lcdui.Graphics;

/** One of Rooter's states: Rooter starts it, hands it keys, steps and paints it each frame. */
public interface Screen {

    void reset();

    void setState(int state);

    int handleKey(int key);

    void update();

    void paint(Graphics g);

    void pause();

    void resume();
}
