import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * LoadingScreen - loading screens with the rotating arc spinner.
 */
public final class LoadingScreen implements Screen {

	private final Rooter rooter;

	// = = = = = = = = = = = = = Loading = = = = = = = = = = = =

	/** LOADING ARCS DATA : Current spinner palette */
	private static int[] palette;
	
	/** LOADING ARCS DATA : Spinner color palettes */
	public static final int[][] palettes = new int[][] { new int[] {
			16755200, 16744192, 15037184, 15037184, 11753728, 10046464, 8404992, 6697728, 5056000, 3348992, 1707264, 0 
		}, new int[] {
			8322816, 65280, 58624, 52224, 45824, 39168, 32768, 26112, 19712, 13056, 6656, 0 
		}, new int[] {
			11263, 255, 229, 204, 179, 153, 128, 102, 77, 51, 26, 0 
		}, new int[] {
			16733439, 16711935, 15007973, 13369548, 11665587, 10027161, 8388736, 6684774, 5046349, 3342387, 1703962, 0 
		}, new int[] {
			16777062, 16776960, 15066368, 13421568, 11710976, 10066176, 8421376, 6710784, 5065984, 3355392, 1710592, 0 
		}
	};

	/** LOADING ARCS DATA : CONSTANTS : Sine table [0..90 degrees], scaled by 10000 */
	public static final int[] sineTable = new int[] { 
			0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 
			2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 
			3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 
			5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 
			6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 
			7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 
			8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 
			9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 
			9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000 
		};

	/** LOADING ARCS DATA : Starting point Angle */
	private static int angle = -15;

	/** LOADING ARCS DATA : Arc Width */
	public static int arcSpan = 40;

	/** LOADING ARCS DATA : Time of the last spinner step */
	private static long lastSpinTime = 0;
	
	/** LOADING DATA : Time the current loading state started */
	private static long startTime;

	// = = = LOADING STATES + Finished LOADING = = = = = = = = = = = = = = = = = = = = 

	/** LOADING: set by pause() and resume(), cleared when a state is entered. */
	protected static boolean finished = false;

	/** LOADING:State of loading process 0..4 */
	private static int state;

	// = = = Loading specific = = = = = = = = = = = = = = = = = = = = = = = = 

	/** Loading control : Loading process substate */
	private static int step;

	// = = = Loading Transitions = = = = = = = = = = = = = = = = = = = 

	/** Loading transitions: requested next screen id, -1= none */
	private static int pendingScreen = -1;
	/** Loading transitions: requested next screen param */
	private static int pendingParam;
	/** Loading transitions: request to open next screen */
	private static boolean transitionPending = false;

	/** Loading semaphore: if true, the spinner is still in its first turn */
	private static boolean firstFrame = true;
	/** Loading semaphore: if true, the splash image needs repainting */
	public static  boolean needsRedraw = true;
	/** Loading semaphore: if true, the label needs repainting */
	private static boolean needsText = true;

	// = = = Consts = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** Spinner center and bottom image Y Pixel position */
	private static int imageY = 120;
	/** Outer radius of the spinner spokes */
	private static int ringRadius = 30;
	/** LOADING ARCS DATA : Angle ranges where spokes are longer when there is no bottom image */
	private static final int[] arcRanges = new int[] { 0, 30, 150, 210, 330, 360 };

	// = = = Images = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** Splash Image */
	private Image topImage;
	/** Image in the spinner center */
	private Image bottomImage;

	/** Loading Text in the title bar */
	private String label = " ";

	/** Splash image vertical offset */
	private static int offsetY = 0;



	/** Constructor - initializes the 0 loading state. */
	public LoadingScreen(Rooter rooter) {
		// Every spinner field is static and outlives any one instance, so the constructor resets
		// the shared state. With angle at -15, the first spinner step adds 15 and draws from 0
		// degrees.
		this.rooter = rooter;
		state = 0;
		LoadingScreen.selectPalette(0);
		LoadingScreen.firstFrame = true;
		LoadingScreen.angle = -15;
		LoadingScreen.needsRedraw = true;
		LoadingScreen.needsText = true;
		finished = false;
	}//public LoadingScreen(Rooter rooter)

	/** selectPalette(int ) Sets the given palette for the loading spinner. */
	public static final void selectPalette(int p) {
		// p indexes palettes directly, so it must be 0 to 4. Each palette has 12 entries, and
		// paintSpinner's colour clamp depends on that length.
		palette = palettes[p];
	}//public static final void selectPalette(int p)

	/** reset() Resets all loading vars. */
	public final void reset() {
		finished = false;
		transitionPending = false;
		needsRedraw = true;
		needsText = true;
		firstFrame = true;
		// firstFrame was set true just above, so angle is always reset to -15 here.
		if (firstFrame) {
			angle = -15;
		}//if (firstFrame)
		Rooter.setIcons(0, 0);
	}//public final void reset()

	// LOADING ENGINE : = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	
	/** Enters state (0 - 4) */
	public final void setState(int newState) {
		// startTime is restarted here, so update measures its minimum display time from entering
		// the state. Geometry returns to the defaults before the switch, and only state 4
		// overrides imageY.
		state = newState;
		LoadingScreen.offsetY = 0;
		finished = false;
		LoadingScreen.startTime = System.currentTimeMillis();
		imageY = 120;
		ringRadius = 30;
		arcSpan = 40;
		switch (state) {
			case 0 :
				step = 0;
				selectPalette(0);
				// If createImage throws, that field keeps its previous value or stays null.
				// paintSplash then keeps retrying, and paintSpinner treats a null bottomImage as
				// the "no image" layout.
				try {
					this.topImage = Image.createImage("/Res/splash0.png");
					this.bottomImage = Image.createImage("/Res/splash1.png");
				} catch (Exception e/*_*/) {
				}
				break;


			case 1 :
				selectPalette(4);
				try {
					this.topImage = Image.createImage("/Res/splash2.png");
					this.bottomImage = Image.createImage("/Res/splash3.png");
				} catch (Exception e/*_*/) {
				}
				break;


			case 2 :
				selectPalette(3);
				try {
					this.topImage = Image.createImage("/Res/splash2.png");
					this.bottomImage = Image.createImage("/Res/splash3.png");
				} catch (Exception e/*_*/) {
				}
				break;


			case 3 :
				selectPalette(3);
				LoadingScreen.offsetY = 0;
				try {
					this.topImage = Image.createImage("/Res/splash2.png");
					this.bottomImage = Image.createImage("/Res/splash3.png");
				} catch (Exception e/*_*/) {
				}
				break;


			case 4 : // = = = No images, label in the title bar = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
				selectPalette(3);
				// With no bottomImage, paintSpinner uses the arcRanges spoke lengths. imageY 85
				// moves the spinner centre up.
				this.topImage = null;
				this.bottomImage = null;
				imageY = 85;
				// loadingTexts has one entry per languageCodes index, so currentLanguage must stay
				// below 7.
				this.label = TextResources.loadingTexts[TextResources.currentLanguage];
				break;

			default :
				break;
		}//switch (state)

	}//public final void setState(int newState)

	// = = = Loading Transitions = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** Defines the next screen to open
	 * @param s Game state identificator - next screen that shall be open
	 * @param p When entering next screen a parameter can be set
	 */
	public static final void setPending(int s, int p) {
		// Setting the target alone opens nothing. requestTransition must also be called, because
		// update and handleKey check both.
		LoadingScreen.pendingScreen = s;
		LoadingScreen.pendingParam = p;
	}//public static final void setPending(int s, int p)

	/** Requests a transition to the next screen.
	 * It means,that opening the new screen takes place in the next engine ticks.
	 * Needs the next screen to be set with setPending().
	 */
	public static final void requestTransition() {
		LoadingScreen.transitionPending = true;
	}//public static final void requestTransition()

	/** isTransitionPending()
	 * @return <b>boolean true</b> if transition to the next screen has been requested.
	 */
	public static final boolean isTransitionPending() {
		return LoadingScreen.transitionPending;
	}//public static final boolean isTransitionPending()

	// = = = Loading Transitions = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** handleKey(int k): in states 2, 3 and 4 any key opens the pending next screen.
	 * @return -9999
	 */

	public final int handleKey(int k) {
		// In states 0 and 1 keys never end the screen. In 2 to 4 a key opens the pending screen
		// without waiting for the minimum time. The key is always reported as consumed (-9999).
		switch (this.state) {
			case 0 :
			case 1 :
				break;

			case 2 :
			case 3 :
			case 4 :
				if (transitionPending && LoadingScreen.pendingScreen != -1) {
					transition();
				}//if (transitionPending && pendingScreen != -1)
				break;

		}//switch (state)
		return(-9999);
	}//public final int handleKey(int k)

	/** update()
	 * Advances the loading state and opens the pending screen once the minimum display time has passed.
	 */
	public final void update() {
		boolean finish = false;
		switch (this.state) {
			case 0 :
			// Step 0 only advances, so MenuScreen.startBoot runs on the second update call
			// rather than the first. Loading time counts toward state 0's 1750 ms.
			switch (step) {
					case 0 : // wait one tick
						step++;
						return;
					case 1 :
						step = 2;
						MenuScreen.startBoot();
						return;
					default :
				}//switch (step)
				finish = (System.currentTimeMillis() - startTime) > 1750;
				break;

			case 1 :
				finish = (System.currentTimeMillis() - startTime) > 1750;
				break;

			case 2 :
				finish = (System.currentTimeMillis() - startTime) > 2000;
				break;

			case 4 :
				finish = (System.currentTimeMillis() - startTime) > 750;
				break;
			case 3 :
				finish = (System.currentTimeMillis() - startTime) > 2000;
				break;
		}
		// All three conditions are required. Without a requested transition, the loading screen
		// stays up however long it has been shown.
		if (finish && LoadingScreen.transitionPending && LoadingScreen.pendingScreen != -1) {
			transition();
		}//if (finish && transitionPending && pendingScreen != -1)
	}//public final void update()

	/** opens next state */
	public final void transition() {
		// The splash images are released before the next state is requested, so their memory can
		// be reclaimed.
		topImage = null;
		bottomImage = null;
		System.gc();
		// Open new screen
		Rooter.requestState(pendingScreen, pendingParam);
		// Resetting pendingScreen to -1 stops update and handleKey from opening the same screen
		// twice.
		pendingScreen = -1;
		pendingParam = -1;
		startTime = System.currentTimeMillis();
		transitionPending = false;
	}//public final void transition()

	/** Paints the loading screen depending on the state.
	 * 0, 1 = splash and spinner, 
	 * 2, 3 = splash, label and spinner, 
	 * 4 = menu header and spinner.
	 */
	public final void paint(Graphics g) {
		// Unknown states paint nothing.
		switch (state) {
			case 0 :

				this.paintSplash(g);
				this.paintSpinner(g);
				break;
			case 1 :
				this.paintSplash(g);
				this.paintSpinner(g);
				break;

			case 2 :
				this.paintSplash(g);
				this.paintLabel(g);
				this.paintSpinner(g);
				break;

			case 3 :
				this.paintSplash(g);
				this.paintLabel(g);
				this.paintSpinner(g);
				break;


			case 4 :
				this.paintMenu(g);
				this.paintSpinner(g);
				break;
		}
	}//public final void paint(Graphics g)

	/** paintSplash(Graphics g):
	 * clears the screen and paints the splash image when a redraw is needed.
	 */
	public final void paintSplash(Graphics g) {
		try {
			// The screen is cleared only while needsRedraw is set. On other frames the spinner
			// draws over what is already there.
			if (needsRedraw) {
				g.setClip(0, 0, 128, 160);
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 160);
				try {
					g.drawImage(topImage, 64, 40 + LoadingScreen.offsetY, Graphics.HCENTER | Graphics.VCENTER);
					needsRedraw = false;
				} catch (Exception e) {
					// If drawImage throws (for example, when topImage is null), the flag stays set
					// and the clear and draw are retried on every frame.
					needsRedraw = true;
				}
			}//if (needsRedraw)

		} catch (Exception e/*_*/) {
		}
	}//public final void paintSplash(Graphics g)

	/** paintLabel(Graphics g):
	 * paints text 116 with the level number once.
	 */
	public final void paintLabel(Graphics g) {
		try {
			// The label is drawn once after construction, pause or resume. The level number is
			// shown 1-based.
			if (LoadingScreen.needsText) {

				g.setFont(TextRenderer.fontMedium);
				g.setColor(LoadingScreen.palette[1]);
				g.drawString(TextResources.getText(116) + " " + (GameState.level + 1), 64, 64, Graphics.HCENTER | Graphics.TOP);
				LoadingScreen.needsText = false;
			}//if (needsText)
		} catch (Exception e/*_*/) {
		}
	}//public final void paintLabel(Graphics g)

	/** paintMenu(Graphics g):
	 * paints the menu images and the title bar with the label.
	 */
	public final void paintMenu(Graphics g) {
		g.setClip(0, 0, 128, 160);
		try {
			if (MenuScreen.menuImage != null) {
				g.drawImage(MenuScreen.menuImage, 64, 21, Graphics.HCENTER | Graphics.TOP);
			}
			g.drawImage(MenuScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(MenuScreen.backDownImage, 0, 160, Graphics.LEFT | Graphics.BOTTOM);
		} catch (Exception e/*_*/) {
		}
		try {
			// The title bar is the label width plus 10 px of padding.
			TextRenderer.drawTitleBar(g, 14, 0, TextRenderer.fontLarge.stringWidth(this.label) + 10, 20);
			g.setFont(TextRenderer.fontLarge);
			g.setColor(0xff02fd);
			TextRenderer.drawOutlinedString(g, this.label, 14, 5, Graphics.TOP | Graphics.LEFT, 0xffffff);
		} catch (Exception e/*_*/) {
		}
	}//public final void paintMenu(Graphics g)

	/** paintSpinner(Graphics g):
	 * paint the rotating loading arc.
	 */
	public final void paintSpinner(Graphics g) {
		try {
			long startRun = System.currentTimeMillis();
			// Only a clock that runs backwards skips a step, so the spinner advances on every
			// call.
			if ((startRun - lastSpinTime) < 0) {
				return;
			}//if ((startRun - lastSpinTime) < 0)
			lastSpinTime = startRun;
			// angle steps 0, 15, ... 345 and then wraps to 0.
			angle += 15;
			if (angle >= 360) {
				angle = 0;
			}//if (angle >= 360)
			int lineX1 = 0, lineY1 = 0, lineX2 = 0, lineY2 = 0, len = 0;
			int color = 0, lineIdx = 0, ang = 0, arcAngle = 0, quart = 0, beta = 0;
			// One spoke is drawn every 2 degrees, going back from angle over arcSpan * 2 degrees.
			// With arcSpan 40 that is an 80-degree tail of 40 spokes.
			for (ang = angle; ang > (angle - (arcSpan * 2)); ang -= 2) {
				// During the first turn, spokes below 0 are skipped, so the tail grows from 0.
				// This mode ends once angle exceeds arcSpan * 2, first at angle 90.
				if (firstFrame) {
					if (ang < 0) {
						break;
					}//if (ang < 0)
					if ((angle - (arcSpan * 2)) > 0) {
						firstFrame = false;
					}//if ((angle - (arcSpan * 2)) > 0)
				}//if (firstFrame)
				arcAngle = (ang < 0) ? ang + 360 : ang; //Wrap negative angles
				len = 5; //Default spoke length
				// Spokes run from radius len to ringRadius. The default is 5 to 30. Without
				// bottomImage, spokes within 0-30, 150-210 or 330-360 degrees run from 27 to 30.
				if (bottomImage == null) {
					for (int i = 0; i < arcRanges.length / 2; i++) {
						if (arcRanges[i * 2] <= arcAngle && arcAngle <= arcRanges[(i * 2) + 1]) {
							len = ringRadius - 3;
						}//if ((arcRanges[i * 2] <= arcAngle)&&(arcAngle <= arcRanges[(i * 2) + 1]))
					}//for (int i = 0; i < arcRanges.length / 2; i++)
				}//if (bottomImage == null)
				arcAngle = (arcAngle < 0) ? arcAngle + 360 : arcAngle; //Wrap negative angles
				// quart selects the quadrant and beta (0-89) the angle within it. For example, 135
				// degrees gives quart 1 and beta 45.
				quart = arcAngle / 90;
				//Range from 0 - 90
				beta = arcAngle - (90 * quart);
				try {
					// The table holds sin times 10000, and cos(beta) is read as sineTable[90 -
					// beta]. For beta 30 and radius 30: x = 5000*30/10000 = 15 and y =
					// 8660*30/10000 = 25.
					lineX1 = sineTable[beta] * (len) / 10000;
					//Compute based on table sinus
					lineY1 = sineTable[90 - beta] * (len) / 10000;
					lineX2 = sineTable[beta] * (ringRadius) / 10000;
					lineY2 = sineTable[90 - beta] * (ringRadius) / 10000;
				} catch (Exception ex) {
					System.out.println(" >>> SINUS(beta) beta = " + beta + "; quart = " + quart + "; E:" + ex);
					lineX1 = 0;
					lineY1 = 0;
					lineX2 = 0;
					lineY2 = 0;
				}
				// Angles run clockwise from straight up, with screen y growing downward. Quadrants
				// 1 and 3 swap the sin and cos offsets.
				switch (quart) {
					case 0 :
					case 4 :
						lineX1 = 64 + lineX1;
						lineX2 = 64 + lineX2;
						lineY1 = imageY - lineY1;
						lineY2 = imageY - lineY2;
						break;
					case 1 :
					case 5 :
						len = lineX1;
						lineX1 = 64 + lineY1;
						lineY1 = imageY + len;
						len = lineX2;
						lineX2 = 64 + lineY2;
						lineY2 = imageY + len;
						break;
					case 2 :
					case 6 :
						lineX1 = 64 - lineX1;
						lineX2 = 64 - lineX2;
						lineY1 = imageY + lineY1;
						lineY2 = imageY + lineY2;
						break;
					case 3 :
					case 7 :
						len = lineX1;
						lineX1 = 64 - lineY1;
						lineY1 = imageY - len;
						len = lineX2;
						lineX2 = 64 - lineY2;
						lineY2 = imageY - len;
						break;
				}//switch (quart)
				//Fade the color along the arc
				color = (color < 0) ? 0 : color;
				// The first spoke uses entry 0, because the index is computed after drawing. The
				// index is 12*lineIdx/26, so lineIdx 13 gives 6. Indexes above length-2 drop to
				// length-3.
				color = (color > palette.length - 2) ? palette.length - 3 : color;
				g.setColor(palette[color]);
				g.drawLine(lineX1, lineY1, lineX2, lineY2);
				lineIdx++;
				color = (palette.length * lineIdx) / ((arcSpan * 2) / 3);
			}//for (ang = angle; ang > (angle - (arcSpan*2)); ang-=2)
			// bottomImage is drawn last, so it covers the inner ends of the spokes.
			if (bottomImage != null) {
				g.drawImage(bottomImage, 64, imageY, Graphics.HCENTER | Graphics.VCENTER);
			}//if (bottomImage != null)
		} catch (Exception e) {
			System.out.println(" >>> Loading.Paint E:" + e);
		}
	}//public final void paintSpinner(Graphics g)

	// = = = Utils = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** pause() DESCRIPTION:Restarts the loading timer and forces a full repaint. */
	public final void pause() {
		// This forces both the splash and the label to repaint, and restarts the minimum display
		// time.
		startTime = System.currentTimeMillis();
		needsRedraw = true;
		needsText = true;
		finished = true;
	}//public final void pause()

	/** resume() DESCRIPTION:Restarts the loading timer and forces a full repaint. */
	public final void resume() {
		// This does the same as pause(). setState clears finished again.
		startTime = System.currentTimeMillis();
		needsRedraw = true;
		needsText = true;
		finished = true;
	}//public final void resume()


}//public final class LoadingScreen
// = = = = = = = = = = = = = = = = = = = = = = = =End Loading Screen  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
