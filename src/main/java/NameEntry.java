/*
 * Collects a name of up to 7 characters from a phone keypad by multi-tap. Repeated presses of one
 * digit key cycle through that key's row in keyLetters, and a different key or a pause moves the
 * cursor on. Mode 0 in update clears the buffer and switches to mode 1. In mode 1, update counts
 * frames since the last letter and paint draws the title, the characters and the blinking cursor.
 * All entry state is static, so every instance edits the same chars buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NameEntry implements Screen {
    
    private final Rooter host;
    protected static int mode = 0;
    /**
     * The name being typed, one slot per character; its length of 7 sets the cursor range and the
     * column width.
     */
    protected static char[] chars = {' ', ' ', ' ', ' ', ' ', ' ', ' '};
    private static int cursor = 0;
    /**
     * Position in the current key's letter row, or -1 when no letter is pending, in which case the
     * next digit starts at the top of its row.
     */
    private static int letterIndex = 0;
    private static int prevKey = 0;
    /**
     * Number of update calls since the last digit press while a letter is pending.
     */
    private static int repeatCount = 0;
    /**
     * When set, update overwrites the first character with '#' on every call.
     */
    public static boolean showHash = false;
    /**
     * Row n belongs to digit key n and is found as keyCode - Canvas.KEY_NUM0; each row ends with
     * the digit itself.
     */
    public static final char[][] keyLetters = {{
        '_', '-', '|', '0'}, {
        ' ', '1'}, {
        'A', 'B', 'C', '2'}, {
        'D', 'E', 'F', '3'}, {
        'G', 'H', 'I', '4'}, {
        'J', 'K', 'L', '5'}, {
        'M', 'N', 'O', '6'}, {
        'P', 'Q', 'R', 'S', '7'}, {
        'T', 'U', 'V', '8'}, {
        'W', 'X', 'Y', 'Z', '9'}};
    private static int blinkCounter = 0;
    /**
     * 124 / 7 = 17 pixels per character; startX centres the first one at 10, so the last sits at
     * 10 + 6 * 17 = 112.
     */
    private static final int charWidth = 124 / chars.length;
    private static final int startX = 2 + charWidth / 2;
    
    public NameEntry(Rooter host) {
        this.host = host;
    }
    
    public final void reset() {
    }
    
    public final void setState(int mode) {
        NameEntry.mode = mode;
    }
    
    /**
     * Returns the key code for the two cursor moves and -9999 for every other key, handled or not.
     */
    public final int handleKey(int keyCode) {
        switch (keyCode) {
            
            case -8:
            case -7:
                // A slot that is already blank with no letter pending first steps the cursor back,
                // stopping at 0, so repeated presses erase leftwards; the slot under the cursor is
                // then blanked.
                if (chars[cursor] == ' ') {
                    if (letterIndex == -1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 0;
                        }
                    }
                    chars[cursor] = ' ';
                    letterIndex = -1;
                    repeatCount = 0;
                }
                chars[cursor] = ' ';
                letterIndex = -1;
                repeatCount = 0;
                return -9999;
                
            case -6:
            case -5:
                // Both keys leave the screen with the same state request and do not change the
                // buffer.
                Rooter.requestState(1, 38);
                return -9999;
            case -4:
                // Left and right moves wrap around the 7 slots and drop any pending letter.
                cursor++;
                if (cursor > chars.length - 1) {
                    cursor = 0;
                }
                letterIndex = -1;
                repeatCount = 0;
                return keyCode;
            case -3:
                cursor--;
                if (cursor < 0) {
                    cursor = chars.length - 1;
                }
                letterIndex = -1;
                repeatCount = 0;
                return keyCode;
            default:
                // A different key while a letter is pending commits that letter and moves on; at
                // the last slot the cursor stays, so the next letter replaces it instead of
                // wrapping.
                if (prevKey != keyCode && letterIndex > -1) {
                    cursor++;
                    if (cursor > chars.length - 1) {
                        cursor = chars.length - 1;
                    }
                    letterIndex = -1;
                    repeatCount = 0;
                }
                prevKey = keyCode;
                // Non-digit keys only update prevKey. Pressing KEY_NUM2 five times gives
                // letterIndex 0, 1, 2, 3 for A, B, C, 2, then wraps to 0 for A.
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    letterIndex++;
                    if (letterIndex > keyLetters[keyCode - Canvas.KEY_NUM0].length - 1) {
                        letterIndex = 0;
                    }
                    chars[cursor] = keyLetters[keyCode - Canvas.KEY_NUM0][letterIndex];
                    repeatCount = 0;
                }
                return -9999;
        }
    }
    
    public final void update() {
        switch (mode) {
            // Mode 0 runs for a single update: it empties the buffer, resets the cursor and
            // counters, and moves to mode 1.
            case 0:
                int i;
                for (i = 0; i < chars.length; i++) {
                    chars[i] = ' ';
                }
                cursor = 0;
                blinkCounter = 0;
                letterIndex = -1;
                repeatCount = 0;
                Rooter.setIcons(1, 9);
                setState(1);
                break;
            case 1:
                if (letterIndex > -1) {
                    repeatCount++;
                    // After 11 updates with no further press, the pending letter is committed and
                    // the cursor advances, clamped at the last slot as on a key change.
                    if (repeatCount > 10) {
                        cursor++;
                        if (cursor > chars.length - 1) {
                            cursor = chars.length - 1;
                        }
                        letterIndex = -1;
                        repeatCount = 0;
                    }
                }
        }
        if (showHash) {
            chars[0] = '#';
        }
    }
    
    public final void paint(Graphics g) {
        // Mode 0 paints only the background; the characters appear once update has moved to mode
        // 1.
        switch (mode) {
            case 0:
                paintBackground(g);
                return;
                
            case 1:
                paintBackground(g);
                paintText(g);
            default:
                return;
        }
    }
    
    private void paintBackground(Graphics g) {
        // Each of the two blocks swallows its own exceptions, so a missing image does not stop the
        // title from drawing.
        g.setClip(0, 0, 128, 128);
        try {
            if (MenuScreen.menuImage != null)
                g.drawImage(MenuScreen.menuImage, 64, 16, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(MenuScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if(MenuScreen.backDownImage != null)
                g.drawImage(MenuScreen.backDownImage, 0, 128, Graphics.BOTTOM | Graphics.LEFT);
        }
        catch (Exception ex) { }
        try {
            String title = Localizer.getText(119);
       
            // The bar is 10 pixels wider than the title text.
            TextRenderer.drawTitleBar(g, 14, 0, ((TextRenderer.fontMedium.stringWidth(title)) + 10), 20);
            g.setFont(TextRenderer.fontMedium);
            g.setColor(16712445);
            TextRenderer.drawOutlinedString(g, title, 8, 8, Graphics.TOP | Graphics.LEFT, 16777215);
        }
        catch (Exception ex) { }
        
    }
    
    private void paintText(Graphics g) {
        g.setFont(TextRenderer.fontLarge);
        for (int i = 0; i < chars.length; i++) {
            if (i == cursor) {
                // The post-increment runs on every call. The cursor slot is drawn while the
                // counter was 0 to 2 and hidden while it was 3 to 6, after which it resets, so the
                // slot shows for 3 paints and hides for 4.
                if (blinkCounter++ < 3) {
                    g.setColor(16712445);
                    TextRenderer.drawOutlinedString(g, "" + chars[i], startX + i * charWidth, 64, Graphics.HCENTER | Graphics.TOP, 16777215);
                    g.setColor(16712445);
                    TextRenderer.drawOutlinedString(g, "_", startX + i * charWidth, 74, Graphics.HCENTER | Graphics.TOP, 16777215);
                } else if (blinkCounter > 6) {
                    blinkCounter = 0;
                }
            } else {
                g.setColor(16712445);
                TextRenderer.drawOutlinedString(g, "" + chars[i], startX + i * charWidth, 64, Graphics.HCENTER | Graphics.TOP, 16777215);
                g.setColor(16712445);
                TextRenderer.drawOutlinedString(g, "_", startX + i * charWidth, 74, Graphics.HCENTER | Graphics.TOP, 16777215);
            }
        }
    }
    
    public final void pause() {
    }
    
    public final void resume() {
    }
}
