import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen implements Screen {
	
	private final Rooter game;
	
	// NAME ENTRY : Varibles = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** NAME ENTRY: if true, the first name character is forced to '#' */
	public static boolean showHash = false;

	/** NAME ENTRY Mode: 0 = reset the name, 1 = name entry in progress */
	protected static int mode = 0;

	/** NAME ENTRY: Characters of the entered name */
	protected static char[] nameChars = new char[] {
				' ', ' ', ' ', ' ', ' ', ' ', ' ' 
			};

	/** NAME ENTRY:Cursor Position */
	private static int cursor = 0;

	/** NAME ENTRY: Index of the current character within the pressed key's letters, -1 = none */
	private static int charIndex;

	/** NAME ENTRY: Last key pressed */
	private static int lastKey;

	/** NAME ENTRY: Ticks since the last letter; the cursor advances after 10 */
	private static int repeatCount;


	// = = = Name Entry Matrix = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	/** NAME ENTRY: Characters cycled by each numeric key */
	public static final char[][] keypad = new char[][] {
				new char[] {
					'_', '-', '|', '0' 
				}, new char[] {
					' ', '1' 
				}, new char[] {
					'A', 'B', 'C', '2' 
				}, new char[] {
					'D', 'E', 'F', '3' 
				}, new char[] {
					'G', 'H', 'I', '4' 
				}, new char[] {
					'J', 'K', 'L', '5' 
				}, new char[] {
					'M', 'N', 'O', '6' 
				}, new char[] {
					'P', 'Q', 'R', 'S', '7' 
				}, new char[] {
					'T', 'U', 'V', '8' 
				}, new char[] {
					'W', 'X', 'Y', 'Z', '9' 
				}
			};

	/** NAME ENTRY Cursor: Caret blink counter */
	private static int blinkCounter;

	/** NAME ENTRY Cursor: Horizontal spacing of the name characters */
	private static final int charWidth = 124 / nameChars.length;

	/** NAME ENTRY Cursor: Draw indent */
	private static final int startX = 2 + (charWidth / 2);

	// NAME ENTRY : Varibles - END = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	// NAME ENTRY : = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	// NAME ENTRY : Constructor = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	
	/** Constructor = = = = = = = = = = = = = = = = = = = = = = = = =  */
	public NameEntryScreen(Rooter game) {
		this.game = game;
	}//public NameEntryScreen(Rooter game)

	public final void reset() {
	}//public final void reset()

	// NAME ENTRY : Mode = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	
	/** HANDLE CONTROL KEYS = = = = = = = = = = = = = = = = = = = = = = = = = = =
	 * @param k keyCode pressed
	 * @return -9999 if consumed, else the key code
	 */
	public final int handleKey(int k) {
		switch (k) {
			default :
				// Pressing a different key after a letter commits that letter. The cursor then
				// moves right, stopping at the last slot.
				if ((lastKey != k) && (charIndex > -1)) {
					// not the same key
					cursor++;
					if (cursor > nameChars.length - 1) {
						// cursor should remain under last character
						cursor = nameChars.length - 1;
					}
					charIndex = -1;
					repeatCount = 0;
				}//if (lastKey != k)
				lastKey = k;
				//Keys 0-9 cycle through the letters of the key
				if (((k > 47) && (k < 58))) // 0-9 - numbers
				{
					charIndex++;
					if (charIndex > keypad[k - 48].length - 1) {
						// Cycle
						charIndex = 0;
					}//if (charIndex > keypad[k - 48].length - 1)
					nameChars[cursor] = keypad[k - 48][charIndex];
					repeatCount = 0;
				}//if (( (k > 47)&&(k < 58)))
				return -9999;
			// Moving left or right wraps around the name. Both moves clear the letter in progress,
			// and the key is returned unconsumed.
			case -3 :
				cursor--;
				if (cursor < 0) {
					cursor = nameChars.length - 1;
				}//if (cursor < 0)
				charIndex = -1;
				//force state change
				repeatCount = 0;
				//
				return k;
			case -4 :
				cursor++;
				if (cursor > nameChars.length - 1) {
					cursor = 0;
				}//if (cursor > nameChars.length - 1)
				charIndex = -1;
				//force state change
				repeatCount = 0;
				return k;
			case -8 :
			case -7 :
				// Clear the current character, stepping back over an empty one
				if (nameChars[cursor] == ' ') {
					if (charIndex == -1) {
						cursor--;
						if (cursor < 0) {
							cursor = 0;
						}//if (cursor < 0)
					}//if (charIndex == -1)
					nameChars[cursor] = ' ';
					charIndex = -1;
					repeatCount = 0;
				}//if (nameChars[cursor] == ' ')
				nameChars[cursor] = ' ';
				charIndex = -1;
				repeatCount = 0;
				return -9999;
			case -6 :
			case -5 :
				// The name is left in nameChars for the next state to read.
				Rooter.requestState(1, 38);
				return -9999;
				
		}//switch(k)
	}//public final int handleKey(int k)

	public final void setState(int m) {
		// Mode 0 makes the next update clear the name and switch to mode 1.
		mode = m;
	}//public final void setState(int m)

	/** UPDATE = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	 * NAME ENTRY 
	 */
	public final void update() {
		switch (NameEntryScreen.mode) {
			case 0 :
				// RESET TO DEFAULT
				for (int i = 0; i < nameChars.length; i++) {
					nameChars[i] = ' ';
				}//for (int i = 0; i < nameChars.length; i++)
				cursor = 0;
				blinkCounter = 0;
				charIndex = -1;
				repeatCount = 0;
				Rooter.setIcons(1, 9);
				setState(1);
				break;
			case 1 :
				// Advance the cursor after a pause
				if ((charIndex > -1)) {
					repeatCount++;
					if (repeatCount > 10) {
						cursor++;
						if (cursor > nameChars.length - 1) {
							cursor = nameChars.length - 1;
						}//if (cursor > nameChars.length - 1)
						charIndex = -1;
						repeatCount = 0;
					}//if (repeatCount > 10)
				}//if ((charIndex > -1))
				break;
			default :
				break;
		
		}//switch (mode)
		// This overwrites slot 0 on every update for as long as showHash is set.
		if (NameEntryScreen.showHash) {
			nameChars[0] = '#';
		}//if (showHash)
	}//public final void update()


	/** Paint all NAME ENTRY elements according to mode.
	  */

	public final void paint(Graphics g) {
		switch (mode) {
			case 0 :
				this.paintHeader(g);
				break;

			case 1 :
				this.paintHeader(g);
				this.paintName(g);
				break;

			default :
				break;
				
		}//switch(mode)
		
	}//public final void paint(Graphics g)

	/** Paint Header */
	private void paintHeader(Graphics g) {
		g.setClip(0, 0, 128, 160);
		try {
			if (MenuScreen.menuImage != null) {
				g.drawImage(MenuScreen.menuImage, 64, 21, Graphics.HCENTER | Graphics.TOP);
			}//if (menuImage != null)
			g.drawImage(MenuScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (MenuScreen.backDownImage != null) {
				g.drawImage(MenuScreen.backDownImage, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
			}//if (backDownImage != null)
		} catch (Exception e) {
		}
		try {
			String title = TextResources.getText(119);
			TextRenderer.drawTitleBar(g, 14, 0, TextRenderer.fontLarge.stringWidth(title) + 10, 20);
			g.setFont(TextRenderer.fontLarge);
			g.setColor(0xff02fd);
			TextRenderer.drawOutlinedString(g, title, 14, 5, Graphics.TOP | Graphics.LEFT, 0xffffff);
		} catch (Exception E) {
		}
	}//private void paintHeader(Graphics g)


	// NAME ENTRY : Utils = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
	
	/** Paints the name characters with underlines; the character at the cursor blinks.
	 * @param g Graphics
	 */
	private void paintName(Graphics g) {
		char c;
		g.setFont(TextRenderer.fontLarge);
		// Slot x is startX + charWidth * i. charWidth is 124/7 = 17 and startX is 10, so slots sit
		// at 10, 27, ... 112.
		for (int i = 0; i < nameChars.length; i++) {
			c = nameChars[i];
			if (i == cursor) {
				// The cursor slot shows while the counter is 0-2 and hides while it is 3-6. It
				// resets after 6, giving a 7-paint cycle.
				if (blinkCounter++ < 3) {
					// Paint Current Character
					g.setColor(0xff02fd);
					TextRenderer.drawOutlinedString(g, "" + c, startX + (charWidth * i), 80, Graphics.HCENTER | Graphics.TOP, 0xffffff);
					g.setColor(0xff02fd);
					TextRenderer.drawOutlinedString(g, "_", startX + (charWidth * i), 90, Graphics.HCENTER | Graphics.TOP, 0xffffff);
					
				} else if (blinkCounter > 6) {
					blinkCounter = 0;
				}//if (blinkCounter++ < 3)
			} else {
				g.setColor(0xff02fd);
				TextRenderer.drawOutlinedString(g, "" + c, startX + (charWidth * i), 80, Graphics.HCENTER | Graphics.TOP, 0xffffff);
				g.setColor(0xff02fd);
				TextRenderer.drawOutlinedString(g, "_", startX + (charWidth * i), 90, Graphics.HCENTER | Graphics.TOP, 0xffffff);
				
			}//if (i == cursor)
		}//for (int i = 0; i < nameChars.length; i++)

	}//private void paintName(Graphics g)


	public final void pause() {
	}//public final void pause()

	public final void resume() {
	}//public final void resume()


}//public final class NameEntryScreen
// = = = = = = = = = = = = = = = = = = = = = = = = =End Name Entry  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
