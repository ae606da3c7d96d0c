/*
 * Runs the menu system as a state machine driven by tables: stateTable describes the menus, text
 * pages, options, commands and score screens, and setState, goBack and openScreen move between its
 * rows while keeping a back stack four deep. For a menu state, setDrawTable copies the visible
 * entries into drawTable with flags for each entry taken from optionTable, and handleKey,
 * drawMenuItems and setOption all read or patch those flags. saveOptions packs the option values
 * into RecordStorage.saveData and loadOptions reads them back. startBoot and startIntro load
 * storage, language, images and score tables on worker threads and hand over through SplashScreen,
 * while update runs the save, reset, score and exit sequences one step per call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Navigation state is static and shared; an instance adds only the display handle and the pending
 * confirmed state.
 */
public final class MenuScreen
  implements Screen
{
  /**
   * Display handle used to force a repaint after a sound toggle and to quit the application.
   */
  private final Rooter display;
  // Row layout: state id, state type, left and right soft key labels, then the entries or parameters of the state
  protected static final int[][] stateTable = {
    { 0, 0, 1, 3, 1, 26, 2, 3, 4, 44, 24 }, 
    { 1, 0, 1, 2, 8, 5, 6, 7 }, 
    { 2, 0, 1, 2, 9, 49, 10, 11, 12 }, 
    { 3, 0, 1, 2, 19, 20, 21, 23, 22, 40 }, 
    { 4, 1, 0, 2, 74, 1 }, 
    { 5, 0, 1, 2, 32, 33 }, 
    { 7, 0, 1, 2, 32, 33 }, 
    { 6, 0, 1, 2, 32, 33 }, 
    { 8, 4 }, 
    { 9, 3, 62, 1, 2 }, 
    { 10, 3, 62, 1, 2 }, 
    { 11, 2, 4, 5, 83, 1, 31 }, 
    { 12, 0, 1, 2, 14, 16, 18, 15, 17, 43, 50 }, 
    { 13, 0, 1, 2 }, 
    { 14, 5, 0, 5 }, 
    { 15, 5, 1, 6 }, 
    { 16, 5, 2, 7 }, 
    { 17, 5, 3, 8 }, 
    { 18, 5, 4, 9 }, 
    { 19, 1, 0, 2, 76, 4 }, 
    { 20, 1, 0, 2, 77, 4 }, 
    { 21, 1, 0, 2, 78, 4 }, 
    { 22, 1, 0, 2, 80, 4 }, 
    { 23, 1, 0, 2, 79, 4 }, 
    { 24, 2, 4, 5, 81, 1, 25 }, 
    { 25, 4, 0, 0, 82, 1 }, 
    { 26, 0, 1, 2, 27, 28, 29 }, 
    { 27, 6, 0, 2 }, 
    { 28, 6, 0, 2 }, 
    { 29, 6, 0, 2 }, 
    { 30, 7, 0, 0, 0 }, 
    { 31, 4, 0, 0, 84, 1 }, 
    { 32, 4 }, 
    { 33, 3, 64, 1, 2, 3, 4 }, 
    { 34, 0, 1, 0, 35, 9, 49, 10, 3, 26, 36 }, 
    { 35, 4, 0, 0 }, 
    { 36, 2, 4, 5, 85, 1, 37 }, 
    { 37, 4, 0, 0, 86, 1 }, 
    { 38, 4, 0, 0, 88, 1 }, 
    { 39, 2, 4, 5, 87, 1, 39 }, 
    { 40, 1, 0, 2, 89, 4 }, 
    { 41, 7, 0, 0 }, 
    { 42, 1, 0, 2, 90, 4 }, 
    { 43, 5, 10, 11 }, 
    { 44, 2, 4, 5, 91, 1, 44 }, 
    { 45, 2, 4, 5, 92, 1, 44 }, 
    { 46, 1, 0, 2, 93, 1 }, 
    { 47, 1, 0, 2, 94, 4 }, 
    { 48, 2, 4, 5, 95, 1, 0 }, 
    { 49, 3, 68, 1, 2, 3, 4, 5 }, 
    { 50, 5, 12, 13 }, 
    { 51, 5, 14, 15 } };
  /**
   * In menu states, the 0-based index of the highlighted entry, which is drawTable row cursor + 1;
   * in text and score screens, the first line shown, kept between 0 and maxScroll.
   */
  private static int cursor = 0;
  /**
   * Largest scroll offset for the current text or score screen, computed by openScreen or openSlot
   * and clamped at 0 by both.
   */
  private static int maxScroll = 0;
  /**
   * Row of stateTable now shown; during loading it is set directly to 41, whose type 7 makes
   * handleKey and paint do nothing.
   */
  protected static int currentState = 0;
  /**
   * Step counter for the staged sequences in update; set to 0 whenever state 25, 31, 37 or 38
   * begins.
   */
  protected static int frameCounter = 0;
  /**
   * Back stack of menu states, newest first; -1 marks an empty slot, and a fifth push drops the
   * oldest entry.
   */
  protected static int[] stateHistory = { -1, -1, -1, -1 };
  /**
   * State 5, 6 or 7 held back while confirmation screen 39 is shown; -1 when none is pending.
   */
  private int savedState = -1;
  // Row 0 holds the shown state and the entry count; the other rows hold entry id and its display flags
  private static int[][] drawTable = { { 0, MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 6 : 7 }, { 1, 16 }, { 26, 16 }, { 2, 16 }, { 3, 16 }, { 4, 16 }, { MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 24 : 44, 16 }, { MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 240 : 24, MainApp.moreGamesScreen != 1 && MainApp.moreGamesScreen != 2 ? 240 : 16 }, { 240, 240 }, { 240, 240 }, { 240, 240 }, { 240, 240 }, { 240, 240 } };
  /**
   * Rows of option id and value. The low nibble of a value is the chosen entry in that option's
   * stateTable row, and the high nibble holds the flags that setDrawTable copies (0x20 disabled,
   * 0x40 hidden); resetOptions restores these same defaults.
   */
  protected static int[][] optionTable = { { 9, 2 }, { 10, 1 }, { 6, 32 }, { 7, 32 }, { 8, 32 }, { 33, 2 }, { 12, 0 }, { 49, 69 } };
  /**
   * Three high-score tables created by initSlots; score screens 27 to 29 show slots 0 to 2.
   */
  public static HiScoreTable[] slots = null;
  /**
   * Table shown by a type 6 screen, chosen by openSlot.
   */
  private static HiScoreTable currentSlot;
  /**
   * Shared menu artwork loaded by loadImages and dropped by releaseImages; the exit sequence swaps
   * backgroundImage for a splash picture.
   */
  public static Image backgroundImage = null;
  public static Image backDownImage = null;
  public static Image menuImage = null;
  public static Image activeImage = null;
  /**
   * True when RecordStorage.loadAll succeeded at boot; decides whether options, game state and
   * slots are loaded or written fresh, and whether startIntro leads to screen 48.
   */
  public static boolean rmsOk = false;
  /**
   * Event posted from outside and consumed by the next update call; only 5994 has an effect.
   */
  private static int pendingEvent = -1;

  /**
   * Time a staged sequence began; update uses it to hold the last step for two or three seconds.
   */
  public static long stateStartTime = 0L;
  /**
   * Target of the latest openScreen call; the worker thread in openScreen reads it when it runs.
   */
  public static int requestedState;
  /**
   * Horizontal offset of the cursor arrow; after its first climb from 0 it swings between 3 and 5.
   */
  private static int blinkOffset = 0;
  private static boolean blinkUp = true;

  /**
   * Reads the type column of the current row. Rows are found by position, so a state id doubles as
   * its row index. An id past the table returns -1, which handleKey and paint treat like the inert
   * type 7.
   */
  public static final int currentType()
  {
    try
    {
      return stateTable[currentState][1];
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> currentType E:").append(e).toString());

      return -1;
    }
  }

  /**
   * Switches to state id. The previous state is pushed onto stateHistory only when it was a menu
   * (type 0); then the cursor is reset, drawTable is rebuilt when the target is a menu, and both
   * soft-key icons are set from columns 2 and 3. Some ids are handled first in the switch below.
   * Exceptions are printed and leave any change already made in place.
   */
  public final void setState(int id)
  {
    // Re-entering the current state is ignored; openScreen relies on this when its caller has
    // already set currentState.
    if (id == currentState) return;

    try
    {
      switch (id) {
      // -1 is treated as the main menu.
      case -1:
        id = 0;
        break;
      case 5:
      case 6:
      case 7:
        // While option 8 is not 32, entering state 5, 6 or 7 first shows confirmation screen 39
        // and remembers the target. handleCommand(39) later calls back here with option 8 already
        // at 32, so the second pass goes straight through.
        if (getOptionFor(8) != 32)
        {
          if (savedState < 0)
          {
            savedState = id;
            openScreen(39);
            return;
          }
          // Reached only when a target is already held; it is cleared and the switch proceeds.
          savedState = -1;
        }
        break;
      case 30:
        // State 41 (type 7) blocks keys and painting while the thread in startIntro loads
        // resources.
        currentState = 41;
        startIntro();

        return;
      case 37:
      case 38:
        // Because currentState is set first, the setState call inside openScreen returns at once,
        // so no history is pushed and the icons are set here instead; frameCounter 0 starts the
        // matching sequence in update.
        currentState = id;
        openScreen(id);
        stateStartTime = System.currentTimeMillis();
        Rooter.setIcons(stateTable[id][2], stateTable[id][3]);
        frameCounter = 0;
        return;
      case 48:
        // Going back from screen 48 leads to the main menu. After openScreen returns, the code
        // below still runs, but the type 2 of state 48 keeps it off the history.
        stateHistory[0] = 0;
        currentState = 48;
        openScreen(48);
        break;
      default:
        break;
      }

      // currentType still reports the state being left at this point.
      if (currentType() == 0)
      {
        // Shift the stack down one place; the entry in the last slot is lost.
        for (int i = stateHistory.length - 1; i > 0; i--)
        {
          stateHistory[i] = stateHistory[(i - 1)];
        }

        stateHistory[0] = currentState;
      }

      currentState = id;
      reset();

      // Only menu states own a drawTable layout; text and score screens keep the rows of the last
      // menu.
      if (currentType() == 0)
      {
        setDrawTable(currentState);
      }
      Rooter.setIcons(stateTable[currentState][2], stateTable[currentState][3]);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> Menu.SetState E:").append(e).toString());
    }
  }

  /**
   * Pops the newest menu from stateHistory and shows it again, refilling the freed last slot with
   * -1; does nothing when the stack is empty. Any held target is cleared, so the next entry to
   * state 5, 6 or 7 asks for confirmation again.
   */
  public final void goBack()
  {
    if (stateHistory[0] == -1) return;

    // The popped state is a menu, because only menu states, and the 0 written for screen 48, are
    // ever stored.
    currentState = stateHistory[0];

    reset();

    for (int i = 0; i < stateHistory.length - 1; i++)
    {
      stateHistory[i] = stateHistory[(i + 1)];
    }
    stateHistory[(stateHistory.length - 1)] = -1;

    savedState = -1;

    setDrawTable(currentState);
    Rooter.setIcons(stateTable[currentState][2], stateTable[currentState][3]);
  }

  /**
   * Column 0 of a drawTable row: the state shown for row 0, an entry id for the other rows; 0 on a
   * bad index.
   */
  public static final int getDrawHead(int id)
  {
    try
    {
      return drawTable[id][0];
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> getDrawHead ID = ").append(id).append("; E:").append(e).toString());

      return 0;
    }
  }

  /**
   * Column 1 of a drawTable row: the entry count for row 0, the flags and option value for the
   * other rows; 0 on a bad index.
   */
  public static final int getDrawValue(int id)
  {
    try
    {
      return drawTable[id][1];
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> getDrawValue ID = ").append(id).append("; E:").append(e).toString());

      return 0;
    }
  }

  /**
   * Rebuilds drawTable from the entry list of menu state id. It leaves out entry 44 when
   * MainApp.moreGamesScreen is 0, and any entry whose option carries flag 0x40. Entries that are
   * not options keep only the high flag nibble, and entries with no option row (240) get a plain
   * 16. The static drawTable starts out already laid out for state 0, so the early return on a
   * matching head is enough for the first main menu.
   */
  private static void setDrawTable(int id)
  {
    if (id == getDrawHead(0)) return;
    try
    {
      drawTable[0][0] = id;
      // Temporary count of listed entries: row length minus the id, type and two icon columns,
      // which for state 0 is 11 - 4 = 7. It bounds the loop and is replaced by the visible count p
      // afterwards.
      drawTable[0][1] = (stateTable[id].length - 4);

      int p = 0;
      for (int i = 1; i < getDrawValue(0) + 1; i++)
      {
        int iDraw = stateTable[id][i + 3];

        if (iDraw == 44)
        {
          if (MainApp.moreGamesScreen == 0)
          {
            continue;
          }
        }

        // p is the next free row; it lags i by the number of entries dropped so far.
        p++;

        drawTable[p][0] = iDraw;

        int iDVal = getOptionFor(iDraw);

        // entries flagged 0x40 are hidden
        if ((iDVal & 0xF0) == 64)
        {
          p--;
          continue;
        }

        // Only option entries keep their low nibble, the chosen value index that drawMenuItems
        // turns into text.
        if (stateTable[drawTable[p][0]][1] != 3)
        {
          iDVal &= 240;
        }

        // 240 means no option row exists, so the entry is treated as a normal enabled one.
        if (iDVal == 240)
        {
          iDVal = 16;
        }

        drawTable[p][1] = iDVal;
      }

      drawTable[0][1] = p;

      // If the first entry cannot take the cursor, the cursor starts on the second one.
      if (((drawTable[1][1] & 0xF0) == 128) || ((drawTable[1][1] & 0xF0) == 64) || ((drawTable[1][1] & 0xF0) == 32))
      {
        cursor = 1;
      }

      // Leftover rows from a longer earlier menu are cleared with the 240 sentinel.
      for (int i = getDrawValue(0) + 1; i < drawTable.length; i++)
      {
        drawTable[i][0] = 240;
        drawTable[i][1] = 240;
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> Set Draw Table E:").append(e).toString());
    }
  }

  /**
   * Option id at a row of optionTable, or 0 on a bad index.
   */
  public static final int getOptionHead(int iIndex)
  {
    try
    {
      return optionTable[iIndex][0];
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> getOptionHead ID = ").append(iIndex).append("; E:").append(e).toString());

      return 0;
    }
  }

  /**
   * Option value at a row of optionTable, or 0 on a bad index.
   */
  public static final int getOptionValue(int iIndex)
  {
    try
    {
      return optionTable[iIndex][1];
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> getOptionValue ID = ").append(iIndex).append("; E:").append(e).toString());

      return 0;
    }
  }

  /**
   * Linear search by option id; returns 240 when the id has no row, which setDrawTable treats as
   * no option.
   */
  public static final int getOptionFor(int iOptIndex)
  {
    for (int i = 0; i < optionTable.length; i++)
    {
      if (getOptionHead(i) == iOptIndex)
      {
        return getOptionValue(i);
      }
    }

    return 240;
  }

  // -99998 steps the option back, -99999 steps it forward, any other value is stored as is
  public static final void setOption(int iOptIndex, int iOptValue, boolean bDirect)
  {
    // Values run from 1 to the number of entries in the option's stateTable row (row length minus
    // 3) and wrap at both ends. For option 33, whose row has 7 columns, stepping forward from 4
    // gives 1 and stepping back from 1 gives 4. The option id must also be a valid stateTable row,
    // and an id with no optionTable row changes nothing.
    try
    {
      int iRow = 0;
      int i = 1;
      do
      {
        if (getOptionHead(iRow) == iOptIndex)
        {
          if (iOptValue == -99998)
          {
            optionTable[iRow][1] -= 1;

            if (optionTable[iRow][1] < 1)
            {
              optionTable[iRow][1] = (stateTable[iOptIndex].length - 2 - 1);
            }
          }
          else if (iOptValue == -99999)
          {
            optionTable[iRow][1] += 1;

            if (optionTable[iRow][1] + 2 > stateTable[iOptIndex].length - 1)
            {
              optionTable[iRow][1] = 1;
            }

          }
          else
          {
            // Direct values are stored unchecked, flag bits included, as with 32 or 69.
            optionTable[iRow][1] = iOptValue;
          }

          // The visible menu row showing this option is patched so the new value appears without a
          // rebuild; the loop runs at least once even when the menu is empty.
          do
          {
            if (getDrawHead(i) == getOptionHead(iRow))
            {
              drawTable[i][1] = optionTable[iRow][1];
            }
            i++;
          }
          while (i < getDrawValue(0) + 1);

          // Options are always copied into the save buffer; only bDirect commits the buffer to
          // storage.
          saveOptions(bDirect);
          return;
        }
        iRow++;
      }
      while (iRow < optionTable.length);
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> setOption E:").append(e).toString());
    }
  }

  /**
   * Packs each optionTable row into RecordStorage.saveData from index 1 as four bytes: id low, id
   * high, value low, value high. Eight rows fill bytes 1 to 32, and index 0 is left untouched.
   * Only the low 16 bits of each number survive, so value 69 becomes bytes 0x45 and 0x00. The
   * buffer is committed through RecordStorage.saveAll only when save is true.
   */
  public static final void saveOptions(boolean save)
  {
    try
    {
      int p = 1;

      for (int i = 0; i < optionTable.length; i++)
      {
        RecordStorage.saveData[(p++)] = (byte)(optionTable[i][0] & 0xFF);

        RecordStorage.saveData[(p++)] = (byte)(optionTable[i][0] >> 8 & 0xFF);

        RecordStorage.saveData[(p++)] = (byte)(optionTable[i][1] & 0xFF);

        RecordStorage.saveData[(p++)] = (byte)(optionTable[i][1] >> 8 & 0xFF);
      }

      if (save)
      {
        RecordStorage.saveAll();
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> saveOptions E: ").append(e).toString());
    }
  }

  /**
   * Reads the layout written by saveOptions back into optionTable, rebuilding each 16-bit number
   * as the low byte plus the high byte times 256. When storage did not load, or the buffer is too
   * short and throws, the defaults from resetOptions are used.
   */
  public static final void loadOptions(boolean loaded)
  {
    if (!loaded)
    {
      resetOptions();

      return;
    }

    int p = 1;
    try
    {
      for (int i = 0; i < optionTable.length; i++)
      {
        // The 0xFF and 0xFF00 masks undo the sign extension of Java bytes, so byte 0x80 reads as
        // 128 and not -128.
        optionTable[i][0] = ((RecordStorage.saveData[(p++)] & 0xFF) + (RecordStorage.saveData[(p++)] << 8 & 0xFF00));

        optionTable[i][1] = ((RecordStorage.saveData[(p++)] & 0xFF) + (RecordStorage.saveData[(p++)] << 8 & 0xFF00));
      }
    }
    catch (Exception e)
    {
      resetOptions();
    }
  }

  /**
   * Restores the default option rows, which match the initializer of optionTable, and copies them
   * into the save buffer without committing.
   */
  public static final void resetOptions()
  {
    optionTable[0][0] = 9;
    optionTable[0][1] = 2;

    optionTable[1][0] = 10;
    optionTable[1][1] = 1;

    optionTable[2][0] = 6;
    optionTable[2][1] = 32;

    optionTable[3][0] = 7;
    optionTable[3][1] = 32;

    optionTable[4][0] = 8;
    optionTable[4][1] = 32;

    optionTable[5][0] = 33;
    optionTable[5][1] = 2;

    optionTable[6][0] = 12;
    optionTable[6][1] = 0;

    optionTable[7][0] = 49;
    optionTable[7][1] = 69;

    saveOptions(false);
  }

  /**
   * Shows score screen id (27, 28 or 29 for slots 0, 1 and 2) and sets its scroll range. A fresh
   * visit after a score entry shows only left icon 10, which handleKey answers by clearing the
   * highlight and returning to the main menu. A visit from the menu uses the icons of the row and
   * clears any old highlight.
   */
  private void openSlot(int id, boolean bFresh)
  {
    try
    {
      setState(id);
      reset();

      // The slot index comes from the state id, so only ids 27 to 29 reach a table here.
      currentSlot = slots[(id - 27)];
      // Scroll range is entry count minus the table rows drawn from y 32 to 114, and at least 0.
      maxScroll = Math.max(0, currentSlot.size() - 81 / TextRenderer.fontMediumHeight);

      if (bFresh)
      {
        Rooter.setIcons(10, 0);
      }
      else
      {
        Rooter.setIcons(stateTable[currentState][2], stateTable[currentState][3]);

        HiScoreTable.clearHighlight();
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> Menu.SetState E:").append(e).toString());
    }
  }

  /**
   * Creates the three score tables in order, loading each from storage when bLoad is true and
   * calling save(false) on it otherwise. Yields and short sleeps between the steps hand the CPU to
   * other threads during startup.
   */
  public static final void initSlots(boolean bLoad)
  {
    Thread.yield();
    try { Thread.sleep(25L); } catch (Exception e) {
    }
    slots = new HiScoreTable[3];

    for (int i = 0; i < 3; i++)
    {
      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      slots[i] = new HiScoreTable(-1, i);

      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      if (bLoad)
      {
        slots[i].load();

        continue;
      }

      slots[i].save(false);
    }
  }

  /**
   * Keeps the display handle; all menu state is static, so a new instance starts from whatever
   * state earlier code left.
   */
  public MenuScreen(Rooter rooter)
  {
    display = rooter;

    reset();
  }

  /**
   * Puts the cursor back to the first entry or the top of the text; every state change calls it.
   */
  public final void reset()
  {
    cursor = 0;
  }

  /**
   * Starts the first loading thread: storage, then options, then language, after which
   * SplashScreen.markReady lets the splash move on. A failure to start the thread is ignored.
   */
  public static final void startBoot()
  {
    try
    {
      new Thread()
      {
        public final void run()
        {
          Thread.yield();
          try {
            Thread.sleep(100L);
          }
          catch (Exception e) {
          }
          MenuScreen.rmsOk = RecordStorage.loadAll();

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          MenuScreen.loadOptions(MenuScreen.rmsOk);

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          int iLang;
          if (MenuScreen.rmsOk)
          {
            // The stored language wins when storage loaded.
            iLang = MenuScreen.getOptionFor(12);
          } else {
            // Without storage, the detected language is used and saved at once; -1 from detection
            // falls back to the default option value 0.
            if ((iLang = Localizer.detectLanguage()) == -1)
            {
              iLang = MenuScreen.getOptionFor(12);
            }
            else
            {
              MenuScreen.setOption(12, iLang, true);
            }
          }

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          Localizer.loadLanguage(iLang);

          SplashScreen.markReady();
        }
      }
      .start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Runs the second loading stage on its own thread: images, game state, score slots and sound,
   * then the sound and vibration flags from options 9 and 10, the application version and the flag
   * read by Rooter.readCheatFlag. It waits until at least three seconds have passed since it
   * started, then points SplashScreen at screen 48 when storage failed and at the main menu
   * otherwise.
   */
  protected final void startIntro()
  {
    try
    {
      new Thread()
      {
        public final void run()
        {
          Rooter.requestState(0, 1);

          long startTime = System.currentTimeMillis();

          Thread.yield();
          try {
            Thread.sleep(100L);
          }
          catch (Exception e) {
          }
          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          MenuScreen.this.loadImages();

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          GameState.init(MenuScreen.rmsOk);

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          MenuScreen.initSlots(MenuScreen.rmsOk);

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          Rooter.initSound();
          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          MenuScreen.getOptionFor(49);

          // Sound is on only when the low nibble of option 9 is 1; any other value leaves it off.
          SoundPlayer.setSoundEnabled((MenuScreen.getOptionFor(9) & 0xF) == 1);

          SoundPlayer.setVibrationEnabled(MenuScreen.getOptionFor(10) == 1);

          Rooter.sendCommand(0);

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          // The version text comes from the MIDlet-Version application property and is shown on
          // page 4; Alpha is used when the property is absent.
          MainApp.version = Rooter.app.getAppProperty("MIDlet-Version");

          if (MainApp.version == null)
          {
            MainApp.version = "Alpha";
          }

          Thread.yield();
          try { Thread.sleep(25L); } catch (Exception e) {
          }
          Rooter.readCheatFlag();

          // keep the intro on screen for at least three seconds
          do
          {
            Thread.yield();
            try {
              Thread.sleep(100L);
            }
            catch (Exception e) {
            }
          }
          while (System.currentTimeMillis() - startTime < 3000L);

          if (!MenuScreen.rmsOk)
            SplashScreen.setNextScreen(1, 48);
          else {
            SplashScreen.setNextScreen(1, 0);
          }
          SplashScreen.markReady();
        }
      }
      .start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Loads the icons, the title bar background and the four menu images, skipping any image already
   * present, so repeat calls only fill gaps. The game images load only while the first one is
   * still missing, inside their own try block, so a failure there keeps the menu images. A failure
   * on a menu image stops the remaining loads and is printed.
   */
  protected final void loadImages()
  {
    try
    {
      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      Rooter.loadIcons();
      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      TextRenderer.loadTitleBackground();

      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      if (backgroundImage == null)
      {
        backgroundImage = Image.createImage("/Res/background.png");
      }

      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      if (backDownImage == null)
      {
        backDownImage = Image.createImage("/Res/backdown.png");
      }

      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      if (menuImage == null)
      {
        menuImage = Image.createImage("/Res/menu0.png");
      }

      Thread.yield();
      try { Thread.sleep(25L); } catch (Exception e) {
      }
      if (activeImage == null)
      {
        activeImage = Image.createImage("/Res/active.png");
      }
      try
      {
        if (GameState.images[0] == null)
        {
          for (int i = 0; i < GameState.images.length; i++)
          {
            Thread.yield();
            try { Thread.sleep(25L); } catch (Exception e) {
            }
            if (GameState.images[i] == null)
            {
              // One file per array slot, numbered from ufo0 upward.
              GameState.images[i] = Image.createImage(new StringBuffer().append("/Res/ufo").append(i).append(".png").toString());
            }
          }
        }
      }
      catch (Exception e) {
      }
    }
    catch (Exception e) {
      System.out.println(new StringBuffer().append(" Menu loadImages E:").append(e).toString());
    }
  }

  /**
   * Drops the four menu images and asks for garbage collection; drawFrame skips the missing menu
   * and lower images, and its first try block catches any error from the background call.
   */
  public static final void releaseImages()
  {
    backgroundImage = null;
    backDownImage = null;
    menuImage = null;
    activeImage = null;

    System.gc();
  }

  /**
   * Handles one key press for the current state type and returns -9999, except that a scroll step
   * on a text or score screen returns the key code. Type 0 moves the cursor, steps options or
   * activates the entry under the cursor. Types 1, 2 and 6 scroll and act on the soft keys
   * according to the icons shown. In type 4 only state 25 reacts, by quitting at once. Any
   * exception is swallowed.
   */
  public final int handleKey(int iKey)
  {
    try
    {
      switch (currentType())
      {
      case -1:
      case 7:
        return -9999;
      case 0:
      {
        int iDraw;
        boolean bSelect = false;

        switch (iKey)
        {
        case -7:
          // Right soft key in a menu: icons 2 and 5 go back, and icon 3 opens confirmation screen
          // 24, whose command leads to exit state 25.
          switch (stateTable[currentState][3])
          {
          case 2:
          case 5:
            goBack();
            break;
          case 3:
            openScreen(24);
            break;
          default:
            break;
          }
          break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
          bSelect = true;
          break;
        case -4:
        case Canvas.KEY_NUM6:
          // on an option row, right works like fire and steps the option forward
          bSelect = stateTable[getDrawHead(cursor + 1)][1] == 3;
          break;
        case -3:
        case Canvas.KEY_NUM4:
          iDraw = getDrawHead(cursor + 1);
          if (stateTable[iDraw][1] == 3)
          {
            // two steps back here and one step forward on select move the option back by one
            setOption(iDraw, -99998, false);
            setOption(iDraw, -99998, false);
            bSelect = true;
          }
          break;
        case -2:
        case Canvas.KEY_NUM8:
          // Moving down wraps from the last entry to the first, and the method calls itself again
          // to skip entries flagged 0x20, 0x40 or 0x80.
          cursor += 1;

          if (cursor > getDrawValue(0) - 1)
          {
            cursor = 0;
          }

          if (((getDrawValue(cursor + 1) & 0xF0) == 64) || ((getDrawValue(cursor + 1) & 0xF0) == 128) || ((getDrawValue(cursor + 1) & 0xF0) == 32))
          {
            handleKey(-2);
          }
          break;
        case -1:
        case Canvas.KEY_NUM2:
          // Moving up wraps from the first entry to the last and skips flagged entries the same
          // way.
          cursor -= 1;

          if (cursor < 0)
          {
            cursor = (getDrawValue(0) - 1);
          }

          if (((getDrawValue(cursor + 1) & 0xF0) == 64) || ((getDrawValue(cursor + 1) & 0xF0) == 128) || ((getDrawValue(cursor + 1) & 0xF0) == 32))
          {
            handleKey(-1);
          }
          break;
        default:
          break;
        }

        if (bSelect)
        {
          // Row 0 of drawTable is the header, so entry rows are cursor + 1.
          if ((iDraw = getDrawHead(cursor + 1)) == -1)
          {
            return -9999;
          }

          // disabled entries cannot be selected
          if ((getDrawValue(cursor + 1) & 0x20) == 32)
          {
            return -9999;
          }

          // The type of the selected entry decides the action: 0 enters a menu, 1 and 2 open a
          // text page, 3 steps the option forward and commits it, 4 runs a command, 5 switches
          // language and 6 opens a score table.
          switch (stateTable[iDraw][1])
          {
          case 0:
            setState(iDraw);
            break;
          case 1:
          case 2:
            openScreen(iDraw);
            break;
          case 3:
            setOption(iDraw, -99999, true);
            switch (iDraw)
            {
            // Value 1 of option 9 turns sound on; the forced repaint shows the changed label at
            // once.
            case 9:
              if (getOptionFor(9) == 1)
              {
                SoundPlayer.setSoundEnabled(true);
                Rooter.sendCommand(0);

                display.repaint();
                display.serviceRepaints();
              }
              else
              {
                SoundPlayer.setSoundEnabled(false);

                display.repaint();
                display.serviceRepaints();
              }
              break;
            case 10:
              if (getOptionFor(10) == 1)
              {
                SoundPlayer.setVibrationEnabled(true);
                Rooter.vibrate(300);
              }
              else {
                SoundPlayer.setVibrationEnabled(false);
              }
              break;
            case 49:
              // Option 49 keeps option 9 and the sound flag in step: value 1 switches sound off,
              // and any other value switches it on.
              if ((getOptionFor(49) & 0xF) == 1)
              {
                setOption(9, 2, true);
                SoundPlayer.setSoundEnabled(false);
              }
              else
              {
                setOption(9, 1, true);
                SoundPlayer.setSoundEnabled(true);
                Rooter.sendCommand(0);
              }
              break;
            default:
              break;
            }
            break;
          case 4:
            handleCommand(iDraw);
            break;
          case 5:
            // The cursor position is passed as the language number, so in state 12 it is the
            // position of the entry in the list.
            startAction(cursor);
            break;
          case 6:
            openSlot(iDraw, false);
            break;
          default:
            break;
          }
        }

        iDraw = getDrawHead(cursor + 1);
        if (stateTable[iDraw][1] == 5)
        {
          // Language entries show soft-key icons offset by 96 from columns 2 and 3 of their row;
          // the check runs after every key, so the icons follow the cursor.
          Rooter.setIcons(stateTable[iDraw][2] + 96, stateTable[iDraw][3] + 96);
        }
        return -9999;
      }
      case 1:
      case 2:
      case 6:
        switch (iKey)
        {
        // On text and score screens the right soft key (or -8) acts on the icon shown, because
        // openSlot can replace the icons of the row.
        case -8:
        case -7:
          switch (Rooter.getRightIcon())
          {
          case 2:
          case 5:
            goBack();
            return -9999;
          case 3:
            openScreen(24);
            return -9999;
          default:
            return -9999;
          }
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
          // Icon 4 runs the command in column 6 of the current row, such as 25 for confirmation
          // screen 24; only a fresh openSlot sets icon 10.
          switch (Rooter.getLeftIcon())
          {
          case 4:
            handleCommand(stateTable[currentState][6]);
            return -9999;
          case 10:
            HiScoreTable.clearHighlight();

            setState(0);
            return -9999;
          default:
            return -9999;
          }
        case -2:
        case Canvas.KEY_NUM8:
          // Text and score screens scroll by one line between 0 and maxScroll, and the key code is
          // returned instead of -9999.
          cursor += 1;

          if (cursor > maxScroll)
          {
            cursor = maxScroll;
          }

          return iKey;
        case -1:
        case Canvas.KEY_NUM2:
          cursor -= 1;

          if (cursor < 0)
          {
            cursor = 0;
          }

          return iKey;
        default:
          return -9999;
        }
      case 4:
        switch (currentState)
        {
        case 25:
          display.exit();
          return -9999;
        default:
          return -9999;
        }
      default:
        return -9999;
      }
    }
    catch (Exception e)
    {
    }

    return -9999;
  }

  /**
   * Posts an event for the next update call; a later post before then replaces it.
   */
  public static final void setPendingEvent(int iEvent)
  {
    pendingEvent = iEvent;
  }

  /**
   * Prepares the wrapped text of a text state, 156 pixels wide, and its scroll range, then
   * switches to the state through setState. maxScroll is the line count minus the lines that fit
   * in 148 pixels, clamped at 0 at the end; with 20 lines and a font 12 pixels high, that is 20 -
   * 12 = 8. States 19 and 40 do the wrapping on a worker thread behind a loading state and hand
   * over through SplashScreen.
   */
  public final void openScreen(int id)
  {
    requestedState = id;

    TextRenderer.textLines = TextRenderer.emptyText;

    reset();

    switch (requestedState)
    {
    case 4:
      // Page 4 places the version string between two texts: the id in column 4 and the id after
      // it.
      TextRenderer.textLines = TextRenderer.wrapText(Localizer.getText(stateTable[requestedState][4]) + MainApp.version + Localizer.getText(stateTable[requestedState][4] + 1), TextRenderer.fontSmall, 156);

      maxScroll = (TextRenderer.textLines.length - 148 / TextRenderer.fontSmallHeight);

      setState(requestedState);
      break;
    case 19:
    case 40:
      // The thread sets maxScroll itself through setMaxScroll, with its own clamp at 0.
      new Thread()
      {
        public final void run()
        {
          Rooter.setIcons(0, 0);

          Rooter.requestState(0, 4);
          Thread.yield();
          try {
            Thread.sleep(100L);
          }
          catch (Exception e) {
          }
          // State 19 appends text 120 after the string "||".
          TextRenderer.textLines = TextRenderer.wrapText(Localizer.getText(MenuScreen.stateTable[MenuScreen.requestedState][4]) + (MenuScreen.requestedState == 19 ? "||" + Localizer.getText(120) : ""), TextRenderer.fontSmall, 156);

          MenuScreen.setMaxScroll(Math.max(0, TextRenderer.textLines.length - 148 / TextRenderer.fontSmallHeight));

          MenuScreen.this.setState(MenuScreen.requestedState);

          SplashScreen.setNextScreen(1, MenuScreen.requestedState);
          SplashScreen.markReady();
        }
      }
      .start();
      break;
    case 44:
      // With moreGamesScreen 1 the page becomes state 46 with the URL appended; any other value
      // falls through to the default case and shows the text of state 44.
      if (MainApp.moreGamesScreen == 1)
      {
        requestedState = 46;
        TextRenderer.textLines = TextRenderer.wrapText(Localizer.getText(stateTable[requestedState][4]) + MainApp.moreGamesUrl, TextRenderer.fontSmall, 156);

        maxScroll = (TextRenderer.textLines.length - 148 / TextRenderer.fontSmallHeight);

        setState(requestedState);
        break;
      }

    default:
      TextRenderer.textLines = TextRenderer.wrapText(Localizer.getText(stateTable[requestedState][4]), TextRenderer.fontSmall, 156);

      maxScroll = (TextRenderer.textLines.length - 148 / TextRenderer.fontSmallHeight);

      setState(requestedState);
    }

    if (maxScroll < 0)
    {
      maxScroll = 0;
    }
  }

  /**
   * Switches the interface language to cmd unless that language is already active. A worker thread
   * sets state 41 so keys and painting stop, loads the language, stores the number that
   * loadLanguage returns as option 12 with a commit, and points SplashScreen at state 0; no
   * history is pushed.
   */
  public final void startAction(int cmd)
  {
    final int iLang = cmd;

    if (iLang == Localizer.language) return;

    new Thread()
    {
      public final void run()
      {
        MenuScreen.currentState = 41;

        Rooter.requestState(0, 4);
        Rooter.setIcons(0, 0);

        Thread.yield();
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        int lang = Localizer.loadLanguage(iLang);

        Thread.yield();
        try { Thread.sleep(25L); } catch (Exception e) {
        }
        MenuScreen.setOption(12, lang, true);

        Thread.yield();
        try { Thread.sleep(25L); } catch (Exception e) {
        }
        SplashScreen.setNextScreen(1, 0);
        SplashScreen.markReady();
      }
    }
    .start();
  }

  /**
   * Runs the command id taken from a type 4 entry or from column 6 of a confirmation screen;
   * unknown ids do nothing.
   */
  private void handleCommand(int command)
  {
    switch (command)
    {
    case 0:
      // Command 0 acts only on first-run screen 48: sound on, and option 49 reset to 69, which
      // commits both options because saveOptions writes every row; then the main menu.
      if (currentState == 48)
      {
        setOption(9, 1, false);
        SoundPlayer.setSoundEnabled(true);
        setOption(49, 69, true);

        Rooter.sendCommand(0);

        setState(0);
      }
      break;
    case 8:
      Rooter.requestState(2, 0);
      break;
    // These ids start staged sequences in update. currentState is set first, so the setState call
    // inside openScreen returns at once and no history is pushed.
    case 25: case 31: case 37:
      currentState = command;
      openScreen(command);
      stateStartTime = System.currentTimeMillis();
      Rooter.setIcons(stateTable[command][2], stateTable[command][3]);
      frameCounter = 0;
      break;
    case 32:
      // Play states 5, 6 and 7 start modes 0, 1 and 2, with option 33 as the second argument.
      GameState.startGame(currentState - 5, getOptionFor(33));
      Rooter.requestState(2, 0);
      break;
    case 35:
      setState(35);
      Rooter.stopSound();
      Rooter.requestState(2, 2);
      break;
    case 39:
      // Confirming screen 39 sets option 8 to 32 and then re-enters the held state, which setState
      // now lets through.
      setOption(8, 32, true);
      setState(savedState);
      savedState = -1;
      break;
    case 44:
      Rooter.app.openMoreGames();
      break;
    default:
      break;
    }
  }

  /**
   * Called repeatedly: it runs a posted event first and then, for states 25, 31, 37 and 38, one
   * step of a staged sequence per call. Steps 0 and 1 only count, so paint, which draws these
   * states only while frameCounter is below 2, can show their message before the slow work of step
   * 2. The last step waits until two seconds (three for state 25) have passed since
   * stateStartTime.
   */
  public final void update() { if (pendingEvent > 0)
    {
      switch (pendingEvent)
      {
      case 5994:
        openScreen(42);
        break;
      default:
        break;
      }

      // The event is consumed, and this call skips the staged step.
      pendingEvent = -1;

      return;
    }
    switch (currentState)
    {
    case 25:
      switch (frameCounter)
      {
      case 0:
        try
        {
          // Exit sequence: the background becomes a splash picture and the lower frame image is
          // dropped.
          backgroundImage = Image.createImage("/Res/splash9.png");
          backDownImage = null;
        }
        catch (Exception e)
        {
        }
        frameCounter += 1;
        break;
      case 1:
        frameCounter += 1;
        break;
      case 2:
        saveOptions(true);
        frameCounter += 1;
        break;
      case 3:
        releaseImages();
        GameState.release();
        frameCounter += 1;
        break;
      case 4:
        // Exit happens here unless a key press in state 25 already quit through handleKey.
        if (System.currentTimeMillis() - stateStartTime > 3000L)
        {
          display.exit();
        }
        break;
      default:
        break;
      }
      return;
    case 31:
      switch (frameCounter)
      {
      case 0:
        frameCounter += 1;
        break;
      case 1:
        frameCounter += 1;
        break;
      case 2:
        try
        {
          for (int i = 0; i < slots.length; i++)
          {
            // Each slot is reset and saved, with true passed only for the last one.
            slots[i].resetToDefaults();

            slots[i].save(i == slots.length - 1);
          }
        }
        catch (Exception e)
        {
        }
        frameCounter += 1;
        break;
      case 3:
        if (System.currentTimeMillis() - stateStartTime > 2000L)
        {
          setState(0);
        }
        break;
      default:
        break;
      }
      return;
    case 37:
      switch (frameCounter)
      {
      case 0:
        frameCounter += 1;
        break;
      case 1:
        frameCounter += 1;
        break;
      case 2:
        try
        {
          // After the save, option 8 is set to 32 only when GameState.hasSavedGame reports false.
          GameState.saveGame(true);

          if (!GameState.hasSavedGame())
          {
            Thread.yield();
            try { Thread.sleep(25L); } catch (Exception e) {
            }
            setOption(8, 32, true);
          }
        }
        catch (Exception e)
        {
        }
        frameCounter += 1;
        break;
      case 3:
        // Dropping the reference and collecting before the reload lets the old picture be freed
        // first.
        menuImage = null;
        System.gc();
        try
        {
          menuImage = Image.createImage("/Res/menu0.png");
        }
        catch (Exception e)
        {
        }
        frameCounter += 1;
        break;
      case 4:
        if (System.currentTimeMillis() - stateStartTime > 2000L)
        {
          setState(0);
        }
        break;
      default:
        break;
      }
      return;
    case 38:
      switch (frameCounter)
      {
      case 0:
        frameCounter += 1;
        return;
      case 1:
        frameCounter += 1;
        return;
      case 2:
        try
        {
          // Score entry: NameEntry.chars and stat 2 go into the slot picked by stat 0, and the
          // slot is saved.
          slots[GameState.getStat(0)].insertScore(new String(NameEntry.chars), GameState.getStat(2));

          slots[GameState.getStat(0)].save(false);

          // Beating threshold row 4 in slot 0 or 1 sets option 6 or 7 to 16, which clears the 0x20
          // disabled flag of that entry in the list of state 1.
          if (GameState.getStat(2) > GameState.thresholds[4][0])
          {
            switch (GameState.getStat(0))
            {
            case 0:
              setOption(6, 16, false);
              break;
            case 1:
              setOption(7, 16, false);
              break;
            default:
              break;
            }

          }

          setOption(8, 32, true);
        }
        catch (Exception e)
        {
        }
        frameCounter += 1;
        return;
      case 3:
        menuImage = null;
        System.gc();
        try
        {
          menuImage = Image.createImage("/Res/menu0.png");
        }
        catch (Exception e)
        {
        }
        frameCounter += 1;
        return;
      case 4:
        if (System.currentTimeMillis() - stateStartTime > 2000L)
        {
          // Shows the slot just written with the single icon that returns to the main menu.
          openSlot(27 + GameState.getStat(0), true);
        }
        return;
      default:
        return;
      }
    default:
      break;
    } }

  /**
   * Draws according to the current type: menus get the frame and their entries, text pages the
   * frame and the wrapped text, and score screens the frame and the current table scrolled by
   * cursor. Staged states draw only while frameCounter is 0 or 1, and types 7 and -1 draw nothing.
   */
  public final void paint(Graphics g)
  {
    try
    {
      switch (currentType())
      {
      case -1:
      case 7:
        return;
      case 0:
        drawFrame(g);
        drawMenuItems(g);
        break;
      case 1:
      case 2:
        drawFrame(g);
        drawText(g);
        break;
      case 4:
        switch (currentState)
        {
        case 25:
        case 31:
        case 37:
        case 38:
          if (frameCounter < 2)
          {
            drawFrame(g);

            drawText(g);
          }
          return;
        default:
          return;
        }
      case 6:
        drawFrame(g);
        currentSlot.drawTable(g, cursor);
        break;
      default:
        break;
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> Menu.Paint E:").append(e).toString());
    }
  }

  /**
   * Draws the shared frame inside a 176 by 208 clip: the menu image centred at x 88, then the
   * background from the top and the lower strip anchored to the bottom edge. The title is the text
   * with id currentState + 11, on a title bar 10 pixels wider than the string. The two try blocks
   * are separate, so a failed image draw still leaves the title.
   */
  public static final void drawFrame(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    try
    {
      if (menuImage != null)
      {
        g.drawImage(menuImage, 88, 30, Graphics.HCENTER | Graphics.TOP);
      }

      g.drawImage(backgroundImage, 0, 1, Graphics.TOP | Graphics.LEFT);

      if (backDownImage != null)
      {
        g.drawImage(backDownImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
      }

    }
    catch (Exception e)
    {
    }

    try
    {
      String sHead = Localizer.getText(currentState + 11);
      TextRenderer.drawTitleBar(g, 22, 0, TextRenderer.fontLarge.stringWidth(sHead) + 10, 20);

      g.setFont(TextRenderer.fontLarge);
      g.setColor(16712445);
      TextRenderer.drawOutlinedString(g, sHead, 22, 10, Graphics.TOP | Graphics.LEFT, 16777215);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the visible menu entries from y 44, one every GameConstants.itemHeight. Each label is
   * the text with id entry + 11, with the option's value text appended when the low nibble is set.
   * The highlighted row gets its own color and the blinking arrow; flag 0x20 greys a row and 0x80
   * gives it another color, and both override the highlight color.
   */
  public static final void drawMenuItems(Graphics g)
  {
    int y = 44;

    g.setFont(TextRenderer.fontSmall);

    try
    {
      int first = 1;
      int end = getDrawValue(0) + 1;
      int count = end - 1;

      // scroll the visible window so that the cursor stays near its middle
      if (count > GameConstants.visibleItems)
      {
        // With visibleItems of 5 and 7 entries, cursor 4 gives first = 4 - 2 + 1 = 3, showing rows
        // 3 to 7; the two checks keep the window inside rows 1 to count.
        first = cursor - GameConstants.visibleItems / 2 + 1;

        if (first < 1)
        {
          first = 1;
        }

        if (first + GameConstants.visibleItems > end)
        {
          first = end - GameConstants.visibleItems;
        }

        end = first + GameConstants.visibleItems;

        // The scroll bar takes 0-based positions, hence the minus one.
        TextRenderer.drawScrollBar(g, count, first - 1, end - 1, 44, 143, 16712445);
      }

      for (int i = first; i < end; i++)
      {
        int drawVal = getDrawValue(i);
        int mCol = 16777215;

        if (i - 1 == cursor)
        {
          mCol = 16712445;
        }

        if ((drawVal & 0x20) == 32)
        {
          mCol = 10066329;
        }

        if ((drawVal & 0x80) == 128)
        {
          mCol = 16744192;
        }

        String mItem;
        int valueIndex;
        if ((valueIndex = drawVal & 0xF) != 0)
        {
          // The value text id is column 2 of the option row plus the number at column 2 + value;
          // option 9 with value 2 gives 62 + 2 = 64.
          mItem = Localizer.getText(getDrawHead(i) + 11) + " " + Localizer.getText(stateTable[getDrawHead(i)][(2 + valueIndex)] + stateTable[getDrawHead(i)][2]);
        }
        else
        {
          mItem = Localizer.getText(getDrawHead(i) + 11);
        }

        if (i - 1 == cursor)
        {
          // The arrow offset rises to 5, falls back to 3 and rises again, one step for each paint
          // of the highlighted row.
          if (blinkUp)
          {
            blinkOffset += 1;

            if (blinkOffset > 4)
            {
              blinkUp = false;
            }
          }
          else
          {
            blinkOffset -= 1;

            if (blinkOffset < 4)
            {
              blinkUp = true;
            }
          }

          g.drawImage(activeImage, 11 + blinkOffset, y + TextRenderer.fontSmallHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        g.setColor(0);

        TextRenderer.drawOutlinedString(g, mItem, 34, y, Graphics.TOP | Graphics.LEFT, mCol);

        y += GameConstants.itemHeight;
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append(" >>> DRAW MENU ITEMS E:").append(e).toString());
    }
  }

  /**
   * Draws the wrapped text from line cursor in a box 156 wide and 148 high at (10, 39), passing
   * column 5 of the current row; state 40 uses the bonus variant.
   */
  public static final void drawText(Graphics g)
  {
    g.setFont(TextRenderer.fontSmall);

    if (currentState == 40)
    {
      TextRenderer.drawLongTextWithBonus(g, TextRenderer.textLines, cursor, 10, 39, 156, 148, stateTable[currentState][5]);
    }
    else
    {
      TextRenderer.drawLongText(g, TextRenderer.textLines, cursor, 10, 39, 156, 148, stateTable[currentState][5]);
    }
  }

  public final void pause()
  {
  }

  public final void resume()
  {
  }

  /**
   * Assigns maxScroll and returns the new value; the worker thread in openScreen uses it.
   */
  static final int setMaxScroll(int i)
  {
    return maxScroll = i;
  }
}
