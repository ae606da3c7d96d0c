/*
 * Runs a seven-cell name entry screen driven by multi-tap keypad input. handleKey edits the shared
 * static buffer and cursor. update runs per frame: in mode 0 it resets state, and in mode 1 it
 * commits a pending character after a timeout. paint draws the header and the cells with a
 * blinking cursor. State is static, so it is shared across instances, and mode 0 must pass through
 * update once before cells are drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class NameInputScreen implements Screen {

    private final Rooter owner;
    protected static int mode = 0;
    /**
     * Its length of seven sets the cell count and the cell width computed in the static
     * initializer.
     */
    protected static char[] buffer = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' '};
    private static int cursor = 0;
    /**
     * Position within the current key's character row; -1 means no character is pending on the
     * cursor cell.
     */
    private static int charIndex;
    /**
     * Key code of the previous press, used to tell a repeat tap from a different key.
     */
    private static int lastDigit;
    /**
     * Counts updates since the last edit; past 10, the pending character is committed.
     */
    private static int blinkTimer;
    public static boolean hashMode = false;
    /**
     * Row k holds the characters cycled by digit key k, ending with the digit itself.
     */
    public static final char[][] keyChars = new char[][]{
        {'_', '-', '|', '0'},
        {' ', '1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'}
    };
    /**
     * Frame counter driving the cursor cell's blink in paintCells.
     */
    private static int blinkCount;
    private static final int cellWidth;
    private static final int cellX;

    public NameInputScreen(Rooter owner) {
        this.owner = owner;        
    }
    
    public final void reset() {
    }

    public final void setState(int newMode) {
        mode = newMode;
    }

    public final int handleKey(int key) {        
        switch (key) {

            case -8:
            case -7:
                // Clearing a blank cell with nothing pending steps back first, so repeated presses
                // erase leftwards. With cursor 2 blank, the cursor moves to 1 and that cell is
                // blanked. At cell 0, the cursor stays put.
                if (this.buffer[cursor] == 32) {
                    if (charIndex == -1) {
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                    }

                    this.buffer[cursor] = 32;
                    charIndex = -1;
                    blinkTimer = 0;
                }
                this.buffer[cursor] = 32;
                charIndex = -1;
                blinkTimer = 0;

                return -9999;

            case -6:
            case -5:
                Rooter.requestState(1, 38);

                return -9999;

            case -4:
                // Cursor movement wraps at either end and drops the pending index, leaving any
                // typed character where it is.
                ++cursor;
                if (cursor > this.buffer.length - 1) {
                    cursor = 0;
                }
                charIndex = -1;
                blinkTimer = 0;

                // Cursor keys return the key code, while the other handled keys and all digit
                // presses return -9999.
                return key;

            case -3:
                --cursor;
                if (cursor < 0) {
                    cursor = this.buffer.length - 1;
                }
                charIndex = -1;
                blinkTimer = 0;

                return key;
        }

        // A different key while a character is pending commits it and moves right, stopping at the
        // last cell instead of wrapping. This also happens for keys outside the digit range.
        if (lastDigit != key && charIndex > -1) {
            ++cursor;
            if (cursor > this.buffer.length - 1) {
                cursor = this.buffer.length - 1;
            }
            charIndex = -1;
            blinkTimer = 0;
        }
        lastDigit = key;               
        
        // Keys 48 to 57 are the digits '0' to '9' and cycle through their row. Pressing '2' gives
        // A, B, C, 2, then A again as the index wraps from 4 to 0.
        if ((key > 47) && (key < 58)) {            
            ++charIndex;
            
            if (charIndex > keyChars[key - 48].length - 1) {
                charIndex = 0;                
            }
            this.buffer[cursor] = keyChars[key - 48][charIndex];
            blinkTimer = 0;
            } 
            return -9999;
    }

    public final void update() {
        int i;
        switch (mode) {
            case 0:
                // Mode 0 blanks every cell and resets the cursor and blink state, then switches to
                // mode 1 so this runs only once.
                for (i = 0; i < this.buffer.length; ++i) {
                    this.buffer[i] = 32;
                }
                cursor = 0;
                blinkCount = 0;

                charIndex = -1;
                blinkTimer = 0;

                Rooter.setIcons(1, 9);                
                setState( 1);
                break;
                
            case 1:    
                if(charIndex > -1) {
                    // A pending character commits on the 11th update without another tap,
                    // advancing the cursor but not past the last cell.
                    if (++blinkTimer > 10) {
                        ++cursor;
                        if (cursor > this.buffer.length - 1) {
                            cursor = this.buffer.length - 1;
                        }
                        charIndex = -1;
                        blinkTimer = 0;             
                    }
                }
                    break;
            default:
        }

        // With hashMode set, the first cell is forced to '#' on every update, overriding any edit
        // to it.
        if (hashMode) {
            this.buffer[0] = 35;
        }
     
    }

    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0:
                paintHeader(graphics);
                break;

            case 1:
                paintHeader(graphics);                
                paintCells(graphics);
                break;

            default:
        }

    }
    
    private void paintHeader(Graphics graphics) {
        // The clip is reset to the full 176 by 208 area before the header images and title are
        // drawn.
        graphics.setClip(0, 0, 176, 208);
        
        // Exceptions while drawing images are ignored so the title is still attempted.
        try {            
            if (MenuScreen.menuImage != null) {
                graphics.drawImage(MenuScreen.menuImage, 88, 30, Graphics.HCENTER | Graphics.TOP);
            }            
            graphics.drawImage(MenuScreen.backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (MenuScreen.backDownImage != null) {
                graphics.drawImage(MenuScreen.backDownImage, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
            }
        } catch (Exception e) { }
        
        try {
            String title = Localizer.getText(119);
            
            // The title bar is sized to the title text plus 10 pixels, starting at x = 22 where
            // the text is drawn.
            TextRenderer.drawTitleBar(graphics, 0 + 22, 0, 10 + TextRenderer.fontLarge.stringWidth(title), 20);
            
            graphics.setFont(TextRenderer.fontLarge);
            graphics.setColor(16712445);            
            TextRenderer.drawOutlinedString(graphics, title, 22, 10, Graphics.LEFT | Graphics.TOP, 0xffffff);
        } catch (Exception e) {             
        }
    }

    private void paintCells(Graphics graphics) {
        graphics.setFont(TextRenderer.fontLarge);

        // the cell under the cursor blinks
        for(int i = 0; i < buffer.length; ++i) {        
            if (i == cursor) {
                // The cursor cell is drawn while blinkCount is 0, 1 or 2 and hidden for 3 to 6.
                // When the counter reaches 7 it resets to 0, giving a seven-frame cycle of three
                // frames on and four off.
                if (blinkCount++ < 3){
                      // draw text
                      graphics.setColor(16712445);
                      TextRenderer.drawOutlinedString(graphics, "" + this.buffer[i], cellX + i * cellWidth, 104, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);      
                      
                      // draw underline
                      graphics.setColor(16712445);
                      TextRenderer.drawOutlinedString(graphics, "_", cellX + i * cellWidth, 114, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);                      
                      
                 } else if( blinkCount > 6 ) {
                     blinkCount = 0;
                 }
              } else {              
                      graphics.setColor(16712445);
                      TextRenderer.drawOutlinedString(graphics, "" + this.buffer[i], cellX + i * cellWidth, 104, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);                
                      graphics.setColor(16712445);
                      TextRenderer.drawOutlinedString(graphics, "_", cellX + i * cellWidth, 114, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);                      
               } 
       }      
    }

    public final void pause() { }

    public final void resume() { }

    static {
        // With seven cells, the width is 168 / 7 = 24 and the first centre is 4 + 12 = 16, so cell
        // centres run from 16 to 160.
        cellWidth = 168 / NameInputScreen.buffer.length;
        cellX = 4 + NameInputScreen.cellWidth / 2;
    }
}
