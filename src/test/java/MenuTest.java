import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Collections;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** The menus (MenuScreen) as MainApp runs them: cursor, history, options, text pages, score tables, saved game. */
public class MenuTest {

    private static final int SEL = Phone.SOFT_LEFT, BACK = Phone.SOFT_RIGHT, DOWN = Phone.DOWN, UP = Phone.UP;
    private Phone phone;

    @After
    public void stopPhone() {
        if (phone != null) phone.stop();
    }

    /** Main menu: up/down wrap and skip disabled rows; the right soft key walks the history back to the main menu. */
    @Test
    public void cursorWrapsSkipsDisabledRowsAndBackWalksHistory() throws Exception {
        startAtMainMenu(true);
        phone.press(UP);
        assertEquals("up from the first row wraps to the last (7 rows)", 6, cursor());
        phone.press(DOWN);
        assertEquals("down from the last row wraps to the first", 0, cursor());

        phone.press(SEL); // New game: Continue (8), Patrol (5), Attack (6), Invasion (7); only Patrol is enabled
        waitMenu(1);
        assertEquals("the cursor starts past the disabled Continue", 1, cursor());
        phone.press(DOWN);
        assertEquals("down skips 6, 7 and 8 and comes back to Patrol", 1, cursor());
        phone.press(UP);
        assertEquals("up skips them too", 1, cursor());

        phone.press(SEL);
        waitMenu(5);
        phone.press(BACK);
        waitMenu(1);
        phone.press(BACK);
        waitMenu(0);
    }

    /** Options: sound and vibration switch on and off, reach the Sound/DeviceControl stand-ins and survive a restart. */
    @Test
    public void soundAndVibrationSwitchAndAreStored() throws Exception {
        startAtMainMenu(true); // the first-start answer switched sound on
        phone.press(DOWN, DOWN, SEL);
        waitMenu(2);
        phone.press(SEL);
        assertEquals("sound off", 2, phone.call("MenuScreen", "getOptionFor", 9));
        assertFalse(phone.getBool("SoundPlayer", "soundEnabled"));
        assertEquals("no clip plays while sound is off", 0, linesAfter("Sound: play", () -> phone.call("Rooter", "sendCommand", 3)));
        phone.press(SEL);
        assertEquals("sound on", 1, phone.call("MenuScreen", "getOptionFor", 9));
        assertEquals("a clip plays while sound is on", 1, linesAfter("Sound: play", () -> phone.call("Rooter", "sendCommand", 3)));
        phone.press(SEL);

        phone.press(DOWN);
        assertEquals("switching vibration off does not vibrate", 0, linesAfter("DeviceControl: vibra", () -> phone.press(SEL)));
        assertEquals(2, phone.call("MenuScreen", "getOptionFor", 10));
        assertEquals("switching vibration on vibrates", 1, linesAfter("DeviceControl: vibra", () -> phone.press(SEL)));
        assertEquals(1, phone.call("MenuScreen", "getOptionFor", 10));
        phone.press(SEL);
        phone.stop();

        startAtMainMenu(false);
        assertEquals("sound stays off", 2, phone.call("MenuScreen", "getOptionFor", 9));
        assertEquals("vibration stays off", 2, phone.call("MenuScreen", "getOptionFor", 10));
        assertFalse(phone.getBool("SoundPlayer", "soundEnabled"));
        assertFalse(phone.getBool("SoundPlayer", "vibrationEnabled"));
    }

    /** Help pages 19 and 40 open behind the loading screen, scroll to their last line and no further, go back; a word too long for a line is cut; About shows the JAD version. */
    @Test
    public void helpPagesScrollToTheirEndAndAboutShowsTheVersion() throws Exception {
        startAtMainMenu(true);
        phone.press(DOWN, DOWN, DOWN, SEL);
        waitMenu(3);
        String[] page19 = openPageAndScrollToEnd();
        String last = page19[page19.length - 1];
        assertTrue("help 19 ends with text 120, not " + last, !last.isEmpty() && ((String) phone.call("Localizer", "getText", 120)).endsWith(last));
        phone.press(BACK);
        waitMenu(3);
        phone.press(UP); // wraps to the last row: page 40
        openPageAndScrollToEnd();
        phone.press(BACK);
        waitMenu(3);

        // A text whose last word reaches the page width only with its final letter is cut, losing no letter.
        Font font = (Font) phone.get("TextRenderer", "fontSmall");
        String word = new String(new char[(148 + font.charWidth('a') - 1) / font.charWidth('a')]).replace('\0', 'a');
        String[] wrapped = (String[]) phone.call("TextRenderer", "wrapText", word, font, 156);
        assertEquals(word, String.join("", wrapped));

        phone.press(BACK);
        waitMenu(0);
        phone.press(DOWN, DOWN, DOWN, DOWN, SEL);
        waitMenu(4);
        assertEquals("1.0.0", phone.get("MainApp", "version"));
        assertTrue("the about page shows MIDlet-Version",
                String.join(" ", (String[]) phone.get("TextRenderer", "textLines")).contains("1.0.0"));
    }

    /** High scores: the three tables show their defaults and scroll to the last row; reset asks, "no" keeps, "yes" restores and stores the defaults; short names are stored padded. */
    @Test
    public void scoreTablesShowDefaultsScrollToTheEndAndReset() throws Exception {
        startAtMainMenu(true);
        Object[] slots = (Object[]) phone.get("MenuScreen", "slots");
        String[] names = (String[]) phone.get("HiScoreTable", "defaultNames");
        int[] scores = (int[]) phone.get("HiScoreTable", "defaultScores");
        int rows = 81 / phone.getInt("TextRenderer", "fontMediumHeight");
        phone.press(DOWN, SEL);
        waitMenu(26);
        for (int i = 0; i < 3; i++) {
            for (int d = 0; d < i; d++) phone.press(DOWN);
            phone.press(SEL);
            waitMenu(27 + i);
            Object table = phone.get("MenuScreen", "currentSlot");
            assertSame("table " + i + " is slot " + i, slots[i], table);
            assertArrayEquals(names, (String[]) Phone.field(table, "names"));
            assertArrayEquals(scores, (int[]) Phone.field(table, "scores"));
            if (i == 0) {
                for (int n = 0, before = -1; n < 20 && cursor() != before; n++) {
                    before = cursor();
                    phone.press(DOWN);
                }
                assertEquals("scrolled so that the last row is drawn, and no further", scores.length - rows, cursor());
            }
            phone.press(BACK);
            waitMenu(26);
        }
        phone.press(BACK);
        waitMenu(0);

        phone.invoke(slots[0], "insertScore", "ZULU   ", 9999);
        phone.invoke(slots[0], "save", true);
        byte[] changed = Phone.readRecord("rms", 1);
        phone.press(DOWN, DOWN, SEL);
        waitMenu(2);
        phone.press(DOWN, DOWN, SEL); // reset scores (11), behind sound and vibration
        waitMenu(11);
        phone.press(BACK);
        waitMenu(2);
        assertEquals("\"no\" keeps the table", 9999, ((int[]) Phone.field(slots[0], "scores"))[0]);
        assertArrayEquals("\"no\" stores nothing", changed, Phone.readRecord("rms", 1));

        phone.press(DOWN, DOWN, SEL);
        waitMenu(11);
        phone.press(SEL);
        phone.waitUntil("the reset (31) to return to the main menu", () -> menuState() == 0, 10000);
        assertArrayEquals(scores, (int[]) Phone.field(slots[0], "scores"));
        assertArrayEquals(names, (String[]) Phone.field(slots[0], "names"));
        byte[] record = Phone.readRecord("rms", 1);
        for (int t = 0; t < 3; t++)
            for (int i = 0, off = phone.getInt("RecordStorage", "headerSize") + t * phone.getInt("HiScoreTable", "recordSize");
                    i < scores.length; i++, off += 9) {
                assertEquals("stored name " + t + "/" + i, names[i], new String(record, off, 7));
                assertEquals("stored score " + t + "/" + i, scores[i], (record[off + 7] & 0xFF) + ((record[off + 8] & 0xFF) << 8));
            }

        // A table of another length, whose names are empty or short, saves and loads them padded to 7 letters.
        Constructor<?> table = phone.cls("HiScoreTable").getConstructor(int.class, int.class);
        Object shortNames = table.newInstance(3, 2), loaded = table.newInstance(3, 2);
        phone.invoke(shortNames, "insertScore", "AB", 500);
        phone.invoke(shortNames, "save", false);
        phone.invoke(loaded, "load");
        assertArrayEquals(new String[] {"AB     ", "       ", "       "}, (String[]) Phone.field(loaded, "names"));
        assertArrayEquals(new int[] {500, 0, 0}, (int[]) Phone.field(loaded, "scores"));
    }

    /** New game with a saved game asks first (39): "no" keeps the saved game, "yes" goes on to the mode's menu. */
    @Test
    public void newGameOverASavedGameAsksFirst() throws Exception {
        startAtMainMenu(true);
        phone.press(SEL, SEL); // New game, Patrol
        waitMenu(5);
        phone.press(SEL); // Start
        phone.waitUntil("the game", () -> phone.getInt("Rooter", "rootIndex") == 2, 10000);
        phone.press(BACK);
        waitMenu(34);
        phone.press(UP, SEL); // wraps to the last row: quit the game (36)
        waitMenu(36);
        phone.press(SEL);
        phone.waitUntil("saving (37) to return to the main menu", () -> menuState() == 0, 10000);
        assertEquals("Continue is enabled", 16, phone.call("MenuScreen", "getOptionFor", 8));
        assertEquals("the game is saved", 1, Phone.readRecord("rms", 1)[37]);

        phone.press(SEL);
        waitMenu(1);
        assertEquals("the cursor starts on Continue", 0, cursor());
        phone.press(DOWN, SEL);
        waitMenu(39);
        phone.press(BACK);
        waitMenu(1);
        assertEquals("\"no\" keeps Continue", 16, phone.call("MenuScreen", "getOptionFor", 8));
        assertEquals("\"no\" keeps the saved game", 1, ((byte[]) phone.get("RecordStorage", "saveData"))[37]);
        assertEquals(1, Phone.readRecord("rms", 1)[37]);

        phone.press(DOWN, SEL);
        waitMenu(39);
        phone.press(SEL);
        waitMenu(5);
        assertEquals("\"yes\" gives up Continue", 32, phone.call("MenuScreen", "getOptionFor", 8));
    }

    /** Opens the help row under the cursor, which shows the loading screen first, and scrolls down past the end. */
    private String[] openPageAndScrollToEnd() {
        int page = ((int[][]) phone.get("MenuScreen", "drawTable"))[cursor() + 1][0];
        phone.set("SplashScreen", "stage", -1);
        phone.press(SEL);
        waitMenu(page);
        assertEquals("Rooter showed the loading screen (SplashScreen stage 4) first", 4, phone.getInt("SplashScreen", "stage"));
        String[] lines = (String[]) phone.get("TextRenderer", "textLines");
        int end = Math.max(0, lines.length - 148 / phone.getInt("TextRenderer", "fontSmallHeight"));
        for (int i = 0; i <= end; i++) phone.press(DOWN);
        assertEquals("page " + page + " (" + lines.length + " lines) stops with its last line at the bottom", end, cursor());
        return lines;
    }

    private void startAtMainMenu(boolean fresh) throws Exception {
        phone = Phone.start(Collections.emptyMap(), fresh);
        if (fresh) {
            waitMenu(48);
            phone.press(SEL);
        }
        phone.waitUntil("the main menu", () -> phone.getInt("Rooter", "rootIndex") == 1 && menuState() == 0
                && phone.get("MenuScreen", "slots") != null, 30000);
    }

    private void waitMenu(int state) {
        phone.waitUntil("MenuScreen state " + state, () -> phone.getInt("Rooter", "rootIndex") == 1 && menuState() == state, 10000);
    }

    private int menuState() { return phone.getInt("MenuScreen", "currentState"); }

    private int cursor() { return phone.getInt("MenuScreen", "cursor"); }

    /** How many output lines containing text the action adds. */
    private int linesAfter(String text, Runnable action) {
        long before = Phone.output().stream().filter(l -> l.contains(text)).count();
        action.run();
        Phone.sleep(300);
        return (int) (Phone.output().stream().filter(l -> l.contains(text)).count() - before);
    }
}
