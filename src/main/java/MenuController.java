/*
 * Runs the menu front end as a table of numbered states: menus, text pages, option settings, timed
 * steps and score tables. handleKey moves between them, update advances timed steps one frame at a
 * time, and paint draws the current one. setState and enterState switch states and push menus onto
 * a four-entry back history that popHistory unwinds. buildMenu turns a menu state into menuRows,
 * filtering and flagging items from the settings table, which is packed into
 * RecordStorage.saveData. startBoot loads saved data and settings on one thread, then startIntro
 * loads images, game state, score slots and sound on another before handing the next screen to
 * SplashScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Screen with almost all state held in static fields, so every instance shares the
 * current state, history, settings and images; only the canvas reference and pendingState belong
 * to an instance.
 */
public final class MenuController implements Screen {

    /**
     * Receives every icon change, screen request, sound, vibration and exit call this class makes.
     */
    private final Rooter canvas;


    // Indexed by state id: {id, type, left image, right image, then menu items / text id, ...}
    protected static final int[][] stateTable = {
            {0, 0, 1, 3, 1, 26, 2, 3, 4, 44, 24},
            {1, 0, 1, 2, 8, 5, 6, 7},
            {2, 0, 1, 2, 9, 49, 10, 11},
            {3, 0, 1, 2, 19, 20, 21, 23, 22, 40},
            {4, 1, 0, 2, 74, 1},
            {5, 0, 1, 2, 32, 33},
            {7, 0, 1, 2, 32, 33},
            {6, 0, 1, 2, 32, 33},
            {8, 4},
            {9, 3, 62, 1, 2},
            {10, 3, 62, 1, 2},
            {11, 2, 4, 5, 83, 1, 31},
            {},
            {13, 0, 1, 2},
            {},
            {},
            {},
            {},
            {},
            {19, 1, 0, 2, 76, 4},
            {20, 1, 0, 2, 77, 4},
            {21, 1, 0, 2, 78, 4},
            {22, 1, 0, 2, 80, 4},
            {23, 1, 0, 2, 79, 4},
            {24, 2, 4, 5, 81, 1, 25},
            {25, 4, 0, 0, 82, 1},
            {26, 0, 1, 2, 27, 28, 29},
            {27, 6, 0, 2},
            {28, 6, 0, 2},
            {29, 6, 0, 2},
            {30, 7, 0, 0, 0},
            {31, 4, 0, 0, 84, 1},
            {32, 4},
            {33, 3, 64, 1, 2, 3, 4},
            {34, 0, 1, 0, 35, 9, 49, 10, 3, 26, 36},
            {35, 4, 0, 0},
            {36, 2, 4, 5, 85, 1, 37},
            {37, 4, 0, 0, 86, 1},
            {38, 4, 0, 0, 88, 1},
            {39, 2, 4, 5, 87, 1, 39},
            {40, 1, 0, 2, 89, 4},
            {41, 7, 0, 0},
            {42, 1, 0, 2, 90, 4},
            {},
            {44, 2, 4, 5, 91, 1, 44},
            {45, 2, 4, 5, 92, 1, 44},
            {46, 1, 0, 2, 93, 1},
            {47, 1, 0, 2, 94, 4},
            {48, 2, 4, 5, 95, 1, 0},
            {49, 3, 68, 1, 2, 3, 4, 5},
            {},
            {}
    };

    /**
     * In menus, this is the zero-based item, held in menuRows row selected+1. On text pages it is
     * the first visible line, and on slot pages it is passed to HiScoreTable.drawTable.
     */
    private static int selected = 0;
    /**
     * Upper bound for selected on text and slot pages, set from the wrapped line count or the slot
     * size minus the rows that fit; handleKey stops downward scrolling there.
     */
    private static int lastIndex = 0;
    // Row 0: {state id, item count}; following rows: {menu item id, value}
    private static int[][] menuRows = {
            {0, MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 6 : 7}, {1, 16}, {26, 16}, {2, 16}, {3, 16},
            {4, 16}, {MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 24 : 44, 16},
            {MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 240 : 24, MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 240 : 16},
            {240, 240}, {240, 240}, {240, 240}, {240, 240}, {240, 240}};
    /**
     * Row index into stateTable for the screen in use; getStateType reads its type column.
     */
    protected static int currentState = 0;
    /**
     * Frame counter for the timed steps in update; reset to 0 whenever one of them starts.
     */
    protected static int stepCount = 0;
    /**
     * Menu states to return to, most recent first, with -1 marking an empty slot. setState pushes
     * only when leaving a menu, and a fifth push drops the oldest entry.
     */
    protected static int[] history = {-1, -1, -1, -1};
    /**
     * Game-start state (5, 6 or 7) held while confirmation page 39 shows; runAction(39) resumes it
     * and popHistory clears it.
     */
    private int pendingState = -1;

    // {setting id, value}; high nibble flags: 0x20 disabled, 0x40 hidden, 0x80 highlighted; low nibble option
    protected static int[][] settings = {
            {9, 2}, // sound
            {10, 1}, // vibration
            {6, 32},
            {7, 32},
            {8, 32},
            {33, 2},
            {12, 0},
            {49, 69}
    };
    /**
     * Three score tables, one for each slot page 27, 28 and 29, created by loadSlots on the intro
     * thread.
     */
    public static HiScoreTable[] slots = null;
    /**
     * Table shown on slot pages, picked by enterPage as slots[state - 27].
     */
    private static HiScoreTable currentSlot;
    public static Image backgroundImage = null;
    public static Image backdownImage = null;
    public static Image menuImage = null;
    public static Image activeImage = null;
    /**
     * Set once by startBoot from RecordStorage.loadAll. startIntro reads it to choose between
     * loading and creating game state and slots, and to pick the first screen.
     */
    private static boolean saveFound = false;
    /**
     * Command queued from outside for the next update call; a value above 0 is acted on once, then
     * this returns to -1.
     */
    private static int pendingCommand = -1;
    /**
     * Start time of the current timed step; update waits 2000 or 3000 ms from here before moving
     * on.
     */
    public static long stateStartTime = 0L;
    /**
     * State that enterState is opening; the wrap thread for states 19 and 40 reads it when it
     * runs, not when it is started.
     */
    public static int targetState;
    /**
     * Set by input, state changes, pause and resume; paint draws only while it is true and clears
     * it after a full draw.
     */
    public static boolean dirty = true;
    /**
     * Private and never assigned in this class, so the cursor image stays at x 4.
     */
    private static int cursorX = 0;

    /**
     * Returns the type column of the current row, or -1 when the row is empty or the index is out
     * of range; handleKey and paint treat -1 as a state that does nothing.
     */
    public static final int getStateType() {
        try {
            return stateTable[currentState][1];
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Checks a few ids first, then takes the common path: leaving a menu pushes the old state onto
     * history, the new state becomes current, the selection resets, a menu state is built, and the
     * soft-key icons are set. Asking for the current state does nothing. Exceptions are swallowed
     * and leave whatever was already assigned.
     */
    public final void setState(int state) {
        if (state == currentState) {
            return;
        }
        dirty = true;
        try {
            switch (state) {
                case -1:
                    // -1 maps to the main menu and continues down the common path.
                    state = 0;
                    break;
                case 48:
                    // Page 48 has no menu before it, so history[0] is set to 0 and its back key
                    // returns to the main menu. enterState(48) wraps the page text, and its nested
                    // setState(48) returns at once because currentState is already 48.
                    history[0] = 0;
                    currentState = 48;
                    enterState(48);
                    break;
                case 5:
                case 6:
                case 7:
                    // When setting 8 is anything other than 32, confirmation page 39 comes first
                    // and the target waits in pendingState. Choosing page 39 runs runAction(39),
                    // which stores 32 and calls setState again, and that call now reaches the
                    // common path. A second call while pendingState is set clears it and proceeds.
                    if (findSetting(8) != 32) {
                        if (pendingState < 0) {
                            pendingState = state;
                            enterState(39);
                            return;
                        }
                        pendingState = -1;
                        break;
                    }
                    break;
                case 30:
                    // State 41 has type 7, so keys and paint are ignored while the intro thread
                    // runs; nothing is pushed onto history.
                    currentState = 41;
                    startIntro();
                    return;
                case 37:
                case 38:
                    // currentState is set before enterState so the nested setState sees no change
                    // and returns, which skips the history push and menu build. stateStartTime and
                    // stepCount then start the timed step in update.
                    currentState = state;
                    enterState(currentState);
                    stateStartTime = System.currentTimeMillis();
                    canvas.setIcons(stateTable[state][2], stateTable[state][3]);
                    stepCount = 0;
                    return;
            }
            // The type is read before currentState changes, so this checks the state being left.
            if (getStateType() == 0) {
                // Shifts right, dropping the oldest entry at the end.
                for (int idx = history.length - 1; idx > 0; idx--) {
                    history[idx] = history[idx - 1];
                }
                history[0] = currentState;
            }
            currentState = state;
            selected = 0;
            // Now reads the new state's type; buildMenu returns early when menuRows already holds
            // this menu.
            if (getStateType() == 0) {
                buildMenu(currentState);
            }
            canvas.setIcons(stateTable[currentState][2], stateTable[currentState][3]);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns to the most recent menu in history, shifts the rest left and fills the end with -1;
     * an empty history does nothing. Clearing pendingState cancels a parked game start when
     * backing out of page 39.
     */
    public final void popHistory() {
        if (history[0] == -1) {
            return;
        }
        currentState = history[0];
        selected = 0;
        for (int idx = 0; idx < history.length - 1; idx++) {
            history[idx] = history[idx + 1];
        }
        history[history.length - 1] = -1;
        pendingState = -1;
        buildMenu(currentState);
        canvas.setIcons(stateTable[currentState][2], stateTable[currentState][3]);
    }

    /**
     * Row 0 holds the state id and the other rows hold item ids; a bad index yields 0.
     */
    public static final int getMenuId(int index) {
        try {
            return menuRows[index][0];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Row 0 holds the item count and the other rows hold item values; a bad index yields 0, which
     * has no flag bits.
     */
    public static final int getMenuValue(int index) {
        try {
            return menuRows[index][1];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Fills menuRows from a menu state's item list. Settings keep both option and flags, other
     * items keep only flags, items with the 0x40 nibble are dropped, and items with no setting get
     * 16. For example, state 1 lists 8, 5, 6 and 7 under default settings: 8, 6 and 7 give 32, the
     * disabled bit, while 5 has no setting, so its 240 becomes 16. Rows past the count are reset
     * to 240.
     */
    private static void buildMenu(int stateId) {
        // menuRows is rebuilt only when a different menu is requested.
        if (stateId == getMenuId(0)) {
            return;
        }
        try {
            menuRows[0][0] = stateId;
            // Provisional count: the row length minus the four header columns. The loop then
            // counts only the items it keeps.
            menuRows[0][1] = stateTable[stateId].length - 4;
            int outputIndex = 0;
            for (int row = 1; row < getMenuValue(0) + 1; row++) {
                // Menu items start at column 4, so row r reads column r + 3.
                int menuItem = stateTable[stateId][row + 4 - 1];
                switch (menuItem) {
                    // Item 44 is skipped only when moreGamesScreen is 0; otherwise it falls through and is
                    // added like any other item.
                    case 44:
                        if (MainApp.moreGamesScreen == 0) {
                            break;
                        }
                    default:
                        outputIndex++;
                        menuRows[outputIndex][0] = menuItem;
                        // findSetting returns 240 when the item has no setting.
                        int settingVal = findSetting(menuItem);
                        if ((settingVal & 0xF0) != 0x40) {
                            // Only option settings (type 3) keep their low-nibble option, which
                            // drawMenu shows as text; other items keep just the flag bits.
                            if (stateTable[menuRows[outputIndex][0]][1] != 3) {
                                settingVal &= 0xF0;
                            }
                            // 240 is the not-found marker; it becomes 16, a plain selectable item
                            // whose low nibble is 0.
                            menuRows[outputIndex][1] = settingVal == 240 ? 16 : settingVal;
                        } else {
                            outputIndex--;
                        }
                        break;
                }
            }
            // Final count after hidden and skipped items are left out.
            menuRows[0][1] = outputIndex;
            // If the first kept item carries the 0x80, 0x40 or 0x20 flag, the selection starts on
            // the second item instead.
            if ((menuRows[1][1] & 0xF0) == 0x80 || (menuRows[1][1] & 0xF0) == 0x40 || (menuRows[1][1] & 0xF0) == 0x20) {
                selected = 1;
            }
            // Pads the remaining rows so no stale item id is left below the list.
            for (int row = getMenuValue(0) + 1; row < menuRows.length; row++) {
                menuRows[row][0] = 240;
                menuRows[row][1] = 240;
            }
        } catch (Exception ex) {
        }
    }

    public static final int getSettingId(int index) {
        try {
            return settings[index][0];
        } catch (Exception ex) {
            return 0;
        }
    }

    public static final int getSettingValue(int index) {
        try {
            return settings[index][1];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Searches settings one entry at a time by id and returns the value, or 240 when no entry has
     * that id. buildMenu maps 240 to 16, while callers comparing against 1 or 32 simply see no
     * match.
     */
    public static final int findSetting(int settingId) {
        int searchIdx = 0;
        do {
            if (getSettingId(searchIdx) == settingId) {
                return getSettingValue(searchIdx);
            }
            searchIdx++;
        } while (searchIdx < settings.length);
        return 240;
    }

    /**
     * Changes one setting by id: -99998 steps back, -99999 steps forward, and any other number is
     * stored as given, flags included. Options run from 1 to the row length minus 3 and wrap at
     * both ends. For setting 9, row {9, 3, 62, 1, 2} has length 5: forward from 2 gives 3, and 3 +
     * 2 > 4 wraps to 1; back from 1 gives 0, which wraps to 5 - 3 = 2. An unknown id changes
     * nothing.
     */
    public static final void setSetting(int stateId, int action, boolean saveNow) {
        try {
            int idx = 0;
            int menuRow = 1;
            do {
                if (getSettingId(idx) == stateId) {
                    if (action == -99998) {
                        if (--settings[idx][1] < 1) {
                            settings[idx][1] = stateTable[stateId].length - 2 - 1;
                        }
                    } else if (action == -99999) {
                        // Stepping works on the whole value, so for row 49 (length 8) the value
                        // 0x45 steps forward to 0x46, and 0x46 + 2 > 7 wraps it to 1, dropping the
                        // flags.
                        if (++settings[idx][1] + 2 > stateTable[stateId].length - 1) {
                            settings[idx][1] = 1;
                        }
                    } else {
                        settings[idx][1] = action;
                    }
                    do {
                        // Copies the new value, flags included, into the matching menu row so the
                        // open menu shows it without a rebuild; the do-while checks row 1 even
                        // when the menu is empty.
                        if (getMenuId(menuRow) == getSettingId(idx)) {
                            menuRows[menuRow][1] = settings[idx][1];
                        }
                        menuRow++;
                    } while (menuRow < getMenuValue(0) + 1);
                    saveSettings(saveNow);
                    return;
                }
                idx++;
            } while (idx < settings.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Packs each setting as four bytes into RecordStorage.saveData from index 1: id low byte, id
     * high byte, value low byte, value high byte. Eight settings fill bytes 1 to 32, and byte 0 is
     * not touched. Only the low 16 bits of each number survive. Storage is written only when
     * writeToDisk is true, and any failure is swallowed.
     */
    public static final void saveSettings(boolean writeToDisk) {
        try {
            int writeIdx = 1;
            for (int idx = 0; idx < settings.length; idx++) {
                RecordStorage.saveData[writeIdx++] = (byte) (settings[idx][0] & 0xFF);
                RecordStorage.saveData[writeIdx++] = (byte) ((settings[idx][0] >> 8) & 0xFF);
                RecordStorage.saveData[writeIdx++] = (byte) (settings[idx][1] & 0xFF);
                RecordStorage.saveData[writeIdx++] = (byte) ((settings[idx][1] >> 8) & 0xFF);
            }
            if (writeToDisk) {
                RecordStorage.saveAll();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reverses saveSettings, rebuilding each id and value from two little-endian bytes starting at
     * index 1. RecordStorage.loadAll must fill saveData first, as startBoot does. With no save, or
     * on any exception, the defaults are restored.
     */
    public static final void loadSettings(boolean saveExists) {
        if (!saveExists) {
            resetSettings();
            return;
        }
        int readIdx = 1;
        try {
            for (int idx = 0; idx < settings.length; idx++) {
                // Masking with 0xFF undoes the byte's sign extension, and the high byte is shifted
                // and masked to 0xFF00; bytes 0x31 and 0x00 give id 49.
                settings[idx][0] = (RecordStorage.saveData[readIdx++] & 0xFF) +
                        ((RecordStorage.saveData[readIdx++] << 8) & 0xFF00);
                settings[idx][1] = (RecordStorage.saveData[readIdx++] & 0xFF) +
                        ((RecordStorage.saveData[readIdx++] << 8) & 0xFF00);
            }
        } catch (Exception ex) {
            resetSettings();
        }
    }

    /**
     * Restores the pairs the settings field starts with and refreshes the byte buffer without
     * writing storage.
     */
    public static final void resetSettings() {
        settings[0][0] = 9;
        settings[0][1] = 2;
        settings[1][0] = 10;
        settings[1][1] = 1;
        settings[2][0] = 6;
        settings[2][1] = 32;
        settings[3][0] = 7;
        settings[3][1] = 32;
        settings[4][0] = 8;
        settings[4][1] = 32;
        settings[5][0] = 33;
        settings[5][1] = 2;
        settings[6][0] = 12;
        settings[6][1] = 0;
        settings[7][0] = 49;
        settings[7][1] = 0x45;
        saveSettings(false);
    }

    /**
     * Opens slot page 27, 28 or 29: setState switches to it, the matching table becomes
     * currentSlot, and lastIndex limits scrolling. With flag true the left icon is 10, so
     * selecting clears the highlight and returns to the main menu. Otherwise the page's own icons
     * are used and any highlight is cleared at once. Errors, such as slots not yet built, are
     * swallowed.
     */
    private void enterPage(int menuIndex, boolean flag) {
        try {
            setState(menuIndex);
            // setState resets selected only when the state changes; this line covers reopening the
            // page already shown.
            selected = 0;
            currentSlot = slots[menuIndex - 27];
            // Division runs before subtraction. With fontSmallHeight 12, 81/12=6, so length 20 gives
            // 14.
            lastIndex = Math.max(0, currentSlot.size() - 81 / TextRenderer.fontSmallHeight);
            if (flag) {
                canvas.setIcons(10, 0);
            } else {
                canvas.setIcons(stateTable[currentState][2], stateTable[currentState][3]);
                HiScoreTable.clearHighlight();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds three slots, using load() when saved data exists and save(false) otherwise. The
     * yields and sleeps give other threads a turn between steps.
     */
    protected final void loadSlots(boolean hasData) {

        Thread.yield();
        try {
            Thread.sleep(25L);
        } catch (Exception e) {
        }
        slots = new HiScoreTable[3];
        for (int i = 0; i < slots.length; i++) {
            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            slots[i] = new HiScoreTable(-1, i);

            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            // With saved data each table reads its stored scores; without it, each table is saved
            // with false instead.
            if (hasData) {
                slots[i].load();
            } else {
                slots[i].save(false);
            }
        }
    }

    /**
     * Keeps the canvas and resets the selection; settings come from startBoot and the images and
     * slots from startIntro.
     */
    public MenuController(Rooter gc) {
        canvas = gc;
        reset();
    }

    public final void reset() {
        selected = 0;
    }

    /**
     * Runs first-time loading on a new thread: reads all records, keeps whether a save exists,
     * decodes settings from the loaded buffer, loads the language chosen by CounterHolder.count,
     * and then lets SplashScreen move on. loadSettings must follow loadAll because it reads the
     * bytes that loadAll fills.
     */
    public static final void startBoot() {
        try {
            new Thread() {
                public final void run() {
                    Thread.yield();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    // saveFound holds whether a save exists, and later loads read it.
                    setSaveFound(RecordStorage.loadAll());
                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    loadSettings(isSaveFound());
                    Localization.loadLanguage(CounterHolder.count);
                    SplashScreen.markReady();
                }
            }.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads everything the menus need on a new thread while screen (0, 1) is requested. It then
     * waits until at least 3000 ms have passed since the start and tells SplashScreen to show
     * state 48 on a first run or the main menu otherwise. GameState.init and loadSlots receive
     * saveFound, so saved data is read only when startBoot found some.
     */
    protected final void startIntro() {
        try {
            new Thread() {
                public final void run() {
                    canvas.requestState(0, 1);

                    long currentTime = System.currentTimeMillis();

                    Thread.yield();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    loadImages();

                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    GameState.init(isSaveFound());
                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    loadSlots(isSaveFound());

                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    canvas.initSound();
                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    // Sound is on when setting 9's option is 1, ignoring its flag bits; vibration
                    // needs setting 10 to equal 1 exactly.
                    SoundPlayer.setSoundEnabled((findSetting(9) & 0xF) == 1);
                    SoundPlayer.setVibrationEnabled(findSetting(10) == 1);
                    canvas.sendCommand(7);

                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    // enterState later places this version string inside the text of state 4.
                    MainApp.version = Rooter.app.getAppProperty("MIDlet-Version");
                    if (MainApp.version == null) {
                        MainApp.version = "Alpha";
                    }

                    Thread.yield();
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }
                    canvas.readCheatFlag();

                    // The do-while sleeps at least once; 0xbb8 is 3000 ms.
                    do {
                        Thread.yield();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    } while (System.currentTimeMillis() - currentTime < 0xbb8L);
                    if (!isSaveFound()) {
                        SplashScreen.setNextScreen(1, 48);
                    } else {
                        SplashScreen.setNextScreen(1, 0);
                    }
                    SplashScreen.markReady();
                }
            }.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the canvas icons, the title background and four menu images, each only when it is
     * still null, so a call after releaseImages reloads only what was dropped. An exception among
     * the menu images skips the ones after it.
     */
    protected final void loadImages() {
        try {
            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            canvas.loadIcons();

            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            TextRenderer.loadTitleBackground();
            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            if (backgroundImage == null) {
                backgroundImage = Image.createImage("/Res/background.png");
            }
            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            if (backdownImage == null) {
                backdownImage = Image.createImage("/Res/backdown.png");
            }
            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            if (menuImage == null) {
                menuImage = Image.createImage("/Res/menu0.png");
            }
            Thread.yield();
            try {
                Thread.sleep(25L);
            } catch (Exception e) {
            }
            if (activeImage == null) {
                activeImage = Image.createImage("/Res/active.png");
            }

            try {
                // GameState.images is filled from /Res/ufo0.png upward only when its first entry
                // is null, and failures here are caught separately so the menu images already
                // loaded stay.
                if (GameState.images[0] == null) {

                    for (int idx = 0; idx < GameState.images.length; idx++) {
                        Thread.yield();
                        try {
                            Thread.sleep(25L);
                        } catch (Exception e) {
                        }
                        if (GameState.images[idx] == null) {
                            GameState.images[idx] = Image.createImage(new StringBuffer().
                                    append("/Res/ufo").append(idx).append(".png").toString());
                        }
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the four menu images and asks for garbage collection; loadImages or update's reload
     * steps bring them back. drawHeader skips menuImage and backdownImage when they are null.
     */
    public static final void releaseImages() {
        backgroundImage = null;
        backdownImage = null;
        menuImage = null;
        activeImage = null;
        System.gc();
    }

    /**
     * Handles a key for the current screen and returns -9999, except on text and slot pages, where
     * a scroll key returns its own key code. Menus move the selection, step option settings and
     * open the selected item according to its type. Text and slot pages scroll between 0 and
     * lastIndex and run their left icon's action. Timed steps ignore keys, except state 25, which
     * exits at once.
     */
    public final int handleKey(int keyCode) {
        try {
            dirty = true;
            switch (getStateType()) {
                case -1:
                case 7:
                    return -9999;
                case 0: {
                    boolean activate = false;
                    int id;
                    switch (keyCode) {
                        case -8:
                        case -7:
                            // The right icon decides: 2 or 5 goes back through history, and 3
                            // opens page 24, whose action is exit step 25.
                            switch (stateTable[currentState][3]) {
                                case 2:
                                case 5:
                                    popHistory();
                                    break;
                                case 3:
                                    enterState(24);
                                    break;
                            }
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            activate = true;
                            break;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // only settings react; activating one steps it forward
                            id = getMenuId(selected + 1);
                            // For example, with visibleItems 4, 7 items and selected 5: the marker is
                            // 5-2+1=4, and 4+4 is not above 8, so rows 4 to 7 show. With selected
                            // 6, 5+4=9 > 8 clamps to 8-4=4. GameConstants.visibleItems is the visible
                            // row count here, and itemHeight is the row spacing.
                            activate = stateTable[id][1] == 3;
                            break;
                        case -3:
                        case Canvas.KEY_NUM4:
                            id = getMenuId(selected + 1);
                            if (stateTable[id][1] == 3) {
                                // two steps back here, one forward on activation
                                setSetting(id, -99998, false);
                                setSetting(id, -99998, false);
                                activate = true;
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Moves down with wrap to the first item, then calls itself again
                            // while the new item carries the 0x40, 0x80 or 0x20 flag, so key
                            // movement skips flagged items.
                            selected++;
                            if (selected > getMenuValue(0) - 1) {
                                selected = 0;
                            }
                            if ((getMenuValue(selected + 1) & 0xF0) == 0x40 || (getMenuValue(selected + 1) & 0xF0) == 0x80 || (getMenuValue(selected + 1) & 0xF0) == 0x20) {
                                handleKey(-2);
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            // Same as moving down, but wraps to the last item.
                            selected--;
                            if (selected < 0) {
                                selected = getMenuValue(0) - 1;
                            }
                            if ((getMenuValue(selected + 1) & 0xF0) == 0x40 || (getMenuValue(selected + 1) & 0xF0) == 0x80 || (getMenuValue(selected + 1) & 0xF0) == 0x20) {
                                handleKey(-1);
                            }
                            break;
                        default:
                            break;
                    }
                    if (activate) {
                        // Activation uses the item under the selection; an item with the 0x20 bit
                        // does nothing.
                        id = getMenuId(selected + 1);
                        if (id == -1) {
                            return -9999;
                        }
                        if ((getMenuValue(selected + 1) & 0x20) == 32) {
                            return -9999;
                        }
                        // The item's own state type picks the action: 0 opens a submenu, 1 or 2 a
                        // text page, 3 steps the option forward and saves it to storage, 4 runs an
                        // action, and 6 opens a slot page.
                        switch (stateTable[id][1]) {
                            case 0:
                                setState(id);
                                break;
                            case 1:
                            case 2:
                                enterState(id);
                                break;
                            case 3:
                                setSetting(id, -99999, true);
                                switch (id) {
                                    case 9:
                                        // Turning sound on also sends command 7 to the canvas, as
                                        // startIntro does.
                                        if (findSetting(9) == 1) {
                                            SoundPlayer.setSoundEnabled(true);
                                            canvas.sendCommand(7);
                                            break;
                                        }
                                        SoundPlayer.setSoundEnabled(false);
                                        break;
                                    case 10:
                                        // Turning vibration on also calls canvas.vibrate(300) as
                                        // immediate feedback.
                                        if (findSetting(10) == 1) {
                                            SoundPlayer.setVibrationEnabled(true);
                                            canvas.vibrate(300);
                                            break;
                                        }
                                        SoundPlayer.setVibrationEnabled(false);
                                        break;
                                    case 49:
                                        // Setting 49 drives setting 9: option 1 stores 2 in
                                        // setting 9 and turns sound off, and any other option
                                        // stores 1 and turns sound on.
                                        if ((findSetting(49) & 0xF) == 1) {
                                            setSetting(9, 2, true);
                                            SoundPlayer.setSoundEnabled(false);
                                            break;
                                        }
                                        setSetting(9, 1, true);
                                        SoundPlayer.setSoundEnabled(true);
                                        canvas.sendCommand(7);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                runAction(id);
                                break;
                            case 6:
                                enterPage(id, false);
                                break;
                            default:
                                break;
                        }
                    }
                    id = getMenuId(selected + 1);
                    // When the selected item's own type is 5, its icons come from its row plus
                    // 0x60.
                    if (stateTable[id][1] == 5) {
                        canvas.setIcons(stateTable[id][2] + 0x60, stateTable[id][3] + 0x60);
                    }
                    return -9999;
                }
                case 1:
                case 2:
                case 6:
                    switch (keyCode) {
                        case -8:
                        case -7:
                            // Pages read the icon the canvas currently shows, not the table, so
                            // after enterPage's (10, 0) override the right key does nothing.
                            switch (canvas.getRightIcon()) {
                                case 2:
                                case 5:
                                    popHistory();
                                    return -9999;
                                case 3:
                                    enterState(24);
                                    return -9999;
                            }
                            return -9999;
                        case -2:
                        case Canvas.KEY_NUM8:
                            selected++;
                            // lastIndex is the last first-line index that still fills the view, so
                            // scrolling stops there.
                            if (selected > lastIndex) {
                                selected = lastIndex;
                            }
                            return keyCode;
                        case -1:
                        case Canvas.KEY_NUM2:
                            selected--;
                            if (selected < 0) {
                                selected = 0;
                            }
                            return keyCode;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Left icon 4 runs the page's action from column 6, such as 25 for
                            // page 24 or 31 for page 11; left icon 10 is set by enterPage after a
                            // new score.
                            switch (canvas.getLeftIcon()) {
                                case 4:
                                    runAction(stateTable[currentState][6]);
                                    break;
                                case 10:
                                    HiScoreTable.clearHighlight();
                                    setState(0);
                                    break;
                            }
                            return -9999;
                        default:
                            return -9999;
                    }
                case 4:
                    switch (currentState) {
                        // Any key during the exit step quits without waiting for the 3000 ms delay
                        // in update.
                        case 25:
                            canvas.exit();
                            break;
                    }
                    return -9999;
                default:
                    return -9999;
            }
        } catch (Exception ex) {
            return -9999;
        }
    }

    /**
     * Set by outside code; update acts on it before anything else.
     */
    public static final void setPendingCommand(int command) {
        pendingCommand = command;
    }

    /**
     * Opens a state that shows text: wraps the text whose id is in column 4 to width 124, sets
     * lastIndex to the lines beyond what fits, and switches with setState. State 4 puts
     * MainApp.version between texts 74 and 75, states 19 and 40 wrap on a separate thread, and
     * state 44 may switch to 46 instead. lastIndex never ends below 0.
     */
    public final void enterState(int stateId) {
        targetState = stateId;
        // Clearing first means paint shows no stale lines while the threaded cases are still
        // wrapping.
        TextRenderer.textLines = TextRenderer.emptyText;
        selected = 0;
        switch (stateId) {
            case 4:
                TextRenderer.textLines = TextRenderer.wrapText(new StringBuffer().append(Localization.getText(stateTable[targetState][4])).append(MainApp.version).append(Localization.getText(stateTable[targetState][4] + 1)).toString(), TextRenderer.fontSmall, 124);
                // Line count minus the rows fitting in the 84-pixel text area. With fontSmallHeight 12,
                // 84/12=7, so 20 lines give 13.
                lastIndex = TextRenderer.textLines.length - 84 / TextRenderer.fontSmallHeight;
                setState(targetState);
                break;
            case 19:
            case 40:
                // Wraps the text on its own thread while screen (0, 4) shows, then switches
                // through SplashScreen.
                new Thread() {
                    public final void run() {
                        canvas.setIcons(0x0, 0x0);
                        canvas.requestState(0, 4);
                        Thread.yield();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        String description = Localization.getText(stateTable[targetState][4]);
                        // State 19 also gets text 120, joined after a "||" separator.
                        if (targetState == 19) {
                            description = new StringBuffer().append(description).append("||").append(Localization.getText(120)).toString();
                        }
                        TextRenderer.textLines = TextRenderer.wrapText(description, TextRenderer.fontSmall, 124);
                        // setLastIndex clamps here because the clamp at the end of enterState ran
                        // when the thread was started.
                        setLastIndex(Math.max(0, TextRenderer.textLines.length - 84 / TextRenderer.fontSmallHeight));
                        setState(targetState);
                        SplashScreen.setNextScreen(1, targetState);
                        SplashScreen.markReady();
                    }
                }.start();
                break;
            case 44:
                // moreGamesScreen 1 shows state 46 instead, with MainApp.moreGamesUrl appended.
                if (MainApp.moreGamesScreen == 1) {
                    targetState = 46;
                    TextRenderer.textLines = TextRenderer.wrapText(new StringBuffer().append(Localization.getText(stateTable[targetState][4])).append(MainApp.moreGamesUrl).toString(), TextRenderer.fontSmall, 124);
                    lastIndex = TextRenderer.textLines.length - 84 / TextRenderer.fontSmallHeight;
                    setState(targetState);
                    break;
                }
                TextRenderer.textLines = TextRenderer.wrapText(Localization.getText(stateTable[targetState][4]), TextRenderer.fontSmall, 124);
                lastIndex = TextRenderer.textLines.length - 84 / TextRenderer.fontSmallHeight;
                setState(targetState);
                break;
            default:
                TextRenderer.textLines = TextRenderer.wrapText(Localization.getText(stateTable[targetState][4]), TextRenderer.fontSmall, 124);
                lastIndex = TextRenderer.textLines.length - 84 / TextRenderer.fontSmallHeight;
                setState(targetState);
                break;
        }
        // Covers texts shorter than the view; 5 lines with 7 visible rows give -2, which becomes
        // 0.
        if (lastIndex < 0) {
            lastIndex = 0;
        }
    }

    /**
     * Carries out the action ids used by type 4 menu items and by column 6 of confirmation pages;
     * unknown ids do nothing.
     */
    private void runAction(int actionId) {
        switch (actionId) {
            case 0:
                // Only from first-run page 48: turns sound on, sets setting 49 to 0x45 and saves
                // it, then opens the main menu.
                if (currentState == 48) {
                    setSetting(9, 1, false);
                    SoundPlayer.setSoundEnabled(true);
                    setSetting(49, 0x45, true);
                    canvas.sendCommand(7);
                    setState(0);
                }
                break;
            case 8:
                canvas.requestState(2, 0);
                break;
            case 25:
            case 31:
            case 37:
                // Same start sequence as setState's case for 37 and 38: currentState is set first
                // so enterState's setState returns early, then the timer and step counter restart
                // for update.
                currentState = actionId;
                enterState(currentState);
                stateStartTime = System.currentTimeMillis();
                canvas.setIcons(stateTable[currentState][2], stateTable[currentState][3]);
                stepCount = 0;
                break;
            case 32:
                // Reached from submenus 5, 6 and 7, so currentState - 5 gives 0, 1 or 2; setting
                // 33 is passed as its raw value.
                GameState.startGame(currentState - 5, findSetting(33));
                canvas.requestState(2, 0);
                break;
            case 35:
                setState(35);
                canvas.stopSound();
                canvas.requestState(2, 2);
                break;
            case 39:
                // Storing 32 in setting 8 and saving it lets the follow-up setState(pendingState)
                // pass the check in setState.
                setSetting(8, 32, true);
                setState(pendingState);
                pendingState = -1;
                break;
            case 44:
                Rooter.app.openMoreGames();
                break;
        }
    }

    /**
     * Advances one frame. A queued command is handled first and uses the whole frame; otherwise
     * timed states 25, 31, 37 and 38 step through stepCount. Their first two frames only count up,
     * so paint, which draws these states only while stepCount is below 2, shows the wait text
     * before the slow work runs.
     */
    public final void update() {
        // Only positive commands count; 5994 opens text page 42, and any other value is dropped.
        if (pendingCommand > 0) {
            switch (pendingCommand) {
                case 5994:
                    enterState(42);
                    break;
            }
            pendingCommand = -1;
            return;
        }
        switch (currentState) {
            case 25:
                switch (stepCount) {
                    case 0:
                        stepCount++;
                        return;
                    case 1:
                        stepCount++;
                        return;
                    case 2:
                        // Settings go to storage before images and game state are released; the
                        // app then exits 3000 ms after the step began.
                        saveSettings(true);
                        stepCount++;
                        return;
                    case 3:
                        // Clearing dirty stops drawing while the images are released.
                        dirty = false;
                        releaseImages();
                        GameState.release();
                        stepCount++;
                        return;
                    case 4:
                        if (System.currentTimeMillis() - stateStartTime > 0xbb8L) {
                            canvas.exit();
                        }
                        return;
                    default:
                        return;
                }
            case 31:
                switch (stepCount) {
                    case 0:
                        stepCount++;
                        return;
                    case 1:
                        stepCount++;
                        return;
                    case 2:
                        try {
                            // Resets and saves every slot, passing true only for the last one; the
                            // main menu returns 2000 ms after the step began.
                            for (int i = 0; i < slots.length; i++) {
                                slots[i].resetToDefaults();
                                slots[i].save((i == slots.length - 1));
                            }
                        } catch (Exception ex) {
                        }
                        stepCount++;
                        return;
                    case 3:
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            setState(0);
                        }
                        return;
                    default:
                        return;
                }

            case 37:
                switch (stepCount) {
                    case 0:
                        stepCount++;
                        return;
                    case 1:
                        stepCount++;
                        return;
                    case 2:
                        try {
                            GameState.saveGame(true);
                            // When GameState is not ready, setting 8 goes back to 32 and is
                            // committed.
                            if (!GameState.hasSavedGame()) {

                                Thread.yield();
                                try {
                                    Thread.sleep(25L);
                                } catch (Exception e) {
                                }
                                setSetting(8, 32, true);
                            }
                        } catch (Exception e) {
                        }
                        stepCount++;
                        return;
                    case 3:
                        // menuImage is dropped and collected before reloading, so the old image
                        // can be freed before the new one is created.
                        menuImage = null;
                        System.gc();
                        try {
                            menuImage = Image.createImage("/Res/menu0.png");
                        } catch (Exception ex) {
                        }
                        stepCount++;
                        return;
                    case 4:
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            setState(0);
                        }
                        return;
                    default:
                        return;
                }

            case 38:
                switch (stepCount) {
                    case 0:
                        stepCount++;
                        return;
                    case 1:
                        stepCount++;
                        return;
                    case 2:
                        try {
                            // The score goes into the slot given by stat 0, with the name from
                            // NameEntry.chars and the value from stat 2.
                            slots[GameState.getStat(0)].insertScore(new String(NameEntry.chars), GameState.getStat(2));
                            slots[GameState.getStat(0)].save(false);
                            // Compares against the fifth entry of thresholds. Value 16 clears the
                            // disabled flag, unlocking item 6 for slot 0 and item 7 for slot 1.
                            if (GameState.getStat(2) > GameState.thresholds[4][0]) {
                                switch (GameState.getStat(0)) {
                                    case 0:
                                        setSetting(6, 16, false);
                                        break;
                                    case 1:
                                        setSetting(7, 16, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Storing 32 in setting 8 with true writes all settings to storage,
                            // including any unlock made above.
                            setSetting(8, 32, true);
                        } catch (Exception ex) {
                        }
                        stepCount++;
                        return;
                    case 3:
                        menuImage = null;
                        System.gc();
                        try {
                            menuImage = Image.createImage("/Res/menu0.png");
                        } catch (Exception ex) {
                        }
                        stepCount++;
                        return;
                    case 4:
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            // Shows that slot's table; its select key leads back to the main menu.
                            enterPage(27 + GameState.getStat(0), true);
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Draws the current state when dirty and clears dirty afterwards: menus get the header and
     * item list, text pages the header and text, slot pages the header and table. Timed states
     * draw only while stepCount is below 2, so their wait text stays on screen through the later
     * steps. Types 3 and 5 draw nothing but still clear dirty. An exception leaves dirty set, so
     * the next call tries again.
     */
    public final void paint(Graphics g) {
        if (!dirty) {
            return;
        }
        try {
            switch (getStateType()) {
                case -1:
                case 7:
                    return;
                case 0:
                    drawHeader(g);
                    drawMenu(g);
                    break;
                case 1:
                case 2:
                    drawHeader(g);
                    drawText(g);
                    break;
                case 4:
                    switch (currentState) {
                        case 25:
                        case 31:
                        case 37:
                        case 38:
                            if (stepCount < 2) {
                                drawHeader(g);
                                drawText(g);
                            }
                            dirty = false;
                            return;
                    }
                    dirty = false;
                    return;
                case 6:
                    drawHeader(g);
                    currentSlot.drawTable(g, selected);
                    break;
            }
            dirty = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the header images and the current state's title, whose text id is the state id plus
     * 11, over a title bar 10 pixels wider than the text.
     */
    public static final void drawHeader(Graphics g) {
        g.setClip(0, 0, 128, 128);
        try {
            if (menuImage != null) {
                // Anchor 17 is Graphics.HCENTER | TOP, centring the image on x 64; anchor 36 below
                // is BOTTOM | LEFT, placing backdown against y 128.
                g.drawImage(menuImage, 0x40, 0x10, 17);
            }
            g.drawImage(backgroundImage, 0, 0, 20);
            if (backdownImage != null) {
                g.drawImage(backdownImage, 0, 0x80, 36);
            }
        } catch (Exception e) {
        }
        try {
            String titleText = Localization.getText(currentState + 11);
            TextRenderer.drawTitleBar(g, 14, 0, TextRenderer.fontLarge.stringWidth(titleText) + 10, 20);
            g.setFont(TextRenderer.fontLarge);
            g.setColor(16712445);
            TextRenderer.drawOutlinedString(g, titleText, 14, 8, 20, 0xffffff);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the visible menu rows from y 29, each itemHeight apart, with the cursor image beside
     * the selected row and a scroll bar when the item count exceeds GameConstants.visibleItems.
     */
    public static final void drawMenu(Graphics g) {
        int yPos = 29;
        g.setFont(TextRenderer.fontSmall);
        try {
            int renderIdx = 1;
            // topIdx starts one past the last item row and, once scrolling applies, becomes one
            // past the last visible row.
            int topIdx = getMenuValue(0) + 1;
            int itemCount = topIdx - 1;
            if (itemCount > GameConstants.visibleItems) {
                // scroll so the selection stays near the middle of the visible rows
                int selMarker = selected - GameConstants.visibleItems / 2 + 1;
                // For example, with visibleItems 4, 7 items and selected 5: the marker is 5-2+1=4, and
                // 4+4 is not above 8, so rows 4 to 7 show. With selected 6, 5+4=9 > 8 clamps to
                // 8-4=4. GameConstants.visibleItems is the visible row count here, and itemHeight is
                // the row spacing.
                renderIdx = selMarker < 1 ? 1 : selMarker + GameConstants.visibleItems > topIdx ? topIdx - GameConstants.visibleItems : selMarker;
                topIdx = renderIdx + GameConstants.visibleItems;
                TextRenderer.drawScrollBar(g, itemCount, renderIdx - 1, topIdx - 1, 29, 84, 16712445);
            }
            for (int idx = renderIdx; idx < topIdx; idx++) {
                int itemVal = getMenuValue(idx);
                // Later checks win: the selection colour is replaced by the disabled colour for
                // the 0x20 bit, and both are replaced by the highlight colour for the 0x80 bit.
                int color = 0xffffff;
                if (idx - 1 == selected) {
                    color = 16712445;
                }
                if ((itemVal & 0x20) == 32) {
                    color = 10066329;
                }
                if ((itemVal & 0x80) == 128) {
                    color = 16744192;
                }
                int setVal = itemVal & 0xF;
                String itemText = null;
                // Settings show a label and an option, and the option's text id is column (option
                // + 2) plus the base id in column 2. For setting 9 with option 2 this gives 2 + 62
                // = 64; option 1 gives 63.
                if (setVal != 0) {
                    itemText = new StringBuffer().append(Localization.getText(getMenuId(idx) + 11)).append(" ").append(Localization.getText(stateTable[getMenuId(idx)][setVal + 2] + stateTable[getMenuId(idx)][2])).toString();
                } else {
                    // Plain items show only their label, whose text id is the item id plus 11, the
                    // same rule as titles.
                    itemText = Localization.getText(getMenuId(idx) + 11);
                }
                if (idx - 1 == selected) {
                    // Anchor 6 is Graphics.VCENTER | LEFT, centring the cursor on a point 3 pixels
                    // above the middle of the text row.
                    g.drawImage(activeImage, 4 + cursorX, yPos + TextRenderer.fontSmallHeight / 2 - 3, 6);
                }
                g.setColor(0);
                TextRenderer.drawOutlinedString(g, itemText, 22, yPos, 20, color);
                yPos += GameConstants.itemHeight;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the wrapped lines starting at line selected inside the 124 by 84 area at (2, 29),
     * passing column 5 of the current row; page 40 uses the bonus variant.
     */
    public static final void drawText(Graphics g) {
        g.setFont(TextRenderer.fontSmall);
        if (currentState == 40) {
            TextRenderer.drawLongTextWithBonus(g, TextRenderer.textLines, selected, 2, 29, 124, 84, stateTable[currentState][5]);
            return;
        }
        TextRenderer.drawLongText(g, TextRenderer.textLines, selected, 2, 29, 124, 84, stateTable[currentState][5]);
    }

    /**
     * pause and resume both only force a full redraw on the next paint.
     */
    public final void pause() {
        dirty = true;
    }

    public final void resume() {
        dirty = true;
    }

    /**
     * Used by the boot and intro threads; the setter returns the value it stores.
     */
    static final boolean setSaveFound(boolean value) {
        return saveFound = value;
    }

    static final boolean isSaveFound() {
        return saveFound;
    }

    /**
     * Used by the wrap thread in enterState; returns the value it stores.
     */
    static final int setLastIndex(int index) {
        return lastIndex = index;
    }

}
