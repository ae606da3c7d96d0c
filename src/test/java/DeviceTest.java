/*
 * Drives the whole MIDlet inside an emulated phone: each test starts it through Phone, presses
 * keys or calls Canvas methods, and then reads or sets static fields of the game classes by class
 * and field name. Most tests begin with menu, which starts on an empty store and waits through the
 * intro and the first-start question until the main menu (MenuScreen state 0) is shown. waitState
 * and the other helpers poll those fields with time limits, and stopPhone stops whichever phone is
 * left after each test. Some tests stop and start the phone again to see what the first run left
 * in the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** The MIDlet as the phone drives it: exit, more games, cheat keys, pause and name entry. */
public class DeviceTest {

    /**
     * The phone of the running test; null when none was started or when the test has stopped its
     * own phones.
     */
    private Phone phone;

    @After
    public void stopPhone() {
        if (phone == null) return;
        if (phone.getBool("Rooter", "paused")) { // a failed pause test: the idling loop never sees finished
            phone.set("Rooter", "paused", false);
            // The pause gives the run loop time to leave its idling state before stop waits for
            // it.
            Phone.sleep(300);
        }
        phone.stop();
    }

    /** Exit: right soft key asks (24), yes says goodbye (25), stores the options and ends the MIDlet; a key ends it at once. */
    @Test
    public void exitStoresOptionsAndEndsTheMidlet() throws Exception {
        menu(Collections.emptyMap());
        phone.call("MenuScreen", "setOption", 10, 2, false); // vibration off, not stored yet
        phone.press(Phone.SOFT_RIGHT);
        waitState(24);
        phone.press(Phone.SOFT_LEFT);
        waitState(25);
        // The limit leaves room for the goodbye page's 3 seconds.
        waitDestroyed(10000);
        // goodbyeMs is read after the end, so it covers the whole time spent in state 25.
        assertTrue("the goodbye page stays 3 s", goodbyeMs() >= 3000);
        phone.stop(); // waits for Rooter's run loop to end

        // false keeps the store written by the first run, so the stored options can be checked.
        phone = Phone.start(Collections.emptyMap(), false);
        waitMenu();
        // The 2 set before the exit must come back from the store.
        assertEquals("the options stored at exit come back", 2, phone.call("MenuScreen", "getOptionFor", 10));
        phone.press(Phone.SOFT_RIGHT);
        waitState(24);
        phone.press(Phone.SOFT_LEFT);
        waitState(25);
        phone.press(Phone.FIRE);
        // Ending at once from a key must come well within 3 seconds.
        waitDestroyed(3000);
        assertTrue("a key ends the goodbye page before its 3 s", goodbyeMs() < 3000);
    }

    /** More games: 0 hides the item, 1 shows MoreGamesUrl as text (46), 2 asks (44) and opens the URL. */
    @Test
    public void moreGamesFollowsMoreGamesScreen() throws Exception {
        String url = "http://localhost:8080/more";
        Map<String, String> jad = new HashMap<>();
        jad.put("MoreGamesUrl", url);
        // With 0 the item is hidden, both in the first menu and after the table is built again.
        jad.put("MoreGamesScreen", "0");
        menu(jad);
        assertFalse("no item 44 at start", menuItems().contains(44));
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT); // New game and back: the table is built again
        waitState(0);
        // Exit (item 24) being listed shows that the table was built again.
        assertTrue(menuItems().contains(24));
        assertFalse("no item 44 after going back", menuItems().contains(44));
        phone.stop();

        jad.put("MoreGamesScreen", "1");
        menu(jad);
        phone.press(Phone.UP, Phone.UP, Phone.SOFT_LEFT); // up wraps to Exit, then More games
        waitState(46);
        // The URL appears in the text lines of state 46.
        assertTrue(String.join("", (String[]) phone.get("TextRenderer", "textLines")).contains(url));
        phone.stop();

        // Synchronised, since the emulator can log from threads other than the test's.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        LoggerAppender appender = event -> log.add(event.getMessage());
        Logger.addAppender(appender);
        try {
            jad.put("MoreGamesScreen", "2");
            menu(jad);
            phone.press(Phone.UP, Phone.UP, Phone.SOFT_LEFT);
            waitState(44);
            phone.press(Phone.SOFT_LEFT);
            // The open request is seen only through the emulator's log line for the URL.
            phone.waitUntil("platformRequest of " + url, () -> log.stream()
                    .anyMatch(m -> m.contains("handle the following URL: " + url)), 5000);
        } finally {
            // Removed in finally, so the appender cannot outlive this test even when it fails.
            Logger.removeAppender(appender);
        }
    }

    /** Cheats: true: * grid, # 3 2 4 key log, # 7 7 3 frame counter, # 6 6 6 cheat page; otherwise # and * reach the screen. */
    @Test
    public void cheatKeysOnlyWithCheatsTrue() throws Exception {
        // Only the exact value "true" turns cheats on.
        menu(Collections.singletonMap("Cheats", "true"));
        phone.press(Phone.STAR);
        assertTrue("grid", phone.getBool("GameState", "showGrid"));
        phone.press(Phone.POUND, '3', '2', '4');
        assertTrue("key log", phone.getBool("Rooter", "keyDisplayMode"));
        phone.press(Phone.POUND, '7', '7', '3');
        assertTrue("frame counter", phone.getBool("Rooter", "fpsDisplayMode"));
        phone.press(Phone.POUND, '6', '6', '6');
        waitState(42);
        phone.stop();

        // null leaves the attribute out; "TRUE" differs only in case, and both leave cheats off.
        for (String value : new String[] {null, "TRUE"}) {
            menu(Collections.singletonMap("Cheats", value));
            phone.press(Phone.STAR);
            assertFalse("no grid with Cheats " + value, phone.getBool("GameState", "showGrid"));
            phone.press(Phone.POUND);
            // keyProcessed shows that # went to the menu instead of starting a cheat sequence.
            assertTrue("# reaches the menu with Cheats " + value, phone.getBool("Rooter", "keyProcessed"));
            phone.press('3', '2', '4', '6', '6', '6');
            assertFalse(phone.getBool("Rooter", "keyDisplayMode"));
            // None of the sequences acted, so the main menu stays.
            assertEquals(0, phone.getInt("MenuScreen", "currentState"));
            phone.stop();
        }
        // Every phone here has already been stopped, so stopPhone has nothing to do.
        phone = null;
    }

    /** Pause: hideNotify stops the game and drops a held key; showNotify lets the UFOs move again. */
    @Test
    public void hiddenCanvasPausesTheGame() throws Exception {
        menu(Collections.emptyMap());
        phone.press(Phone.SOFT_LEFT); // New game
        waitState(1);
        phone.press(Phone.SOFT_LEFT); // Patrol
        waitState(5);
        phone.press(Phone.SOFT_LEFT); // Start
        // The level intro (Rooter state 0) comes first, then the game (state 2).
        phone.waitUntil("the level intro", () -> phone.getInt("Rooter", "rootIndex") == 0, 10000);
        phone.waitUntil("the game", () -> phone.getInt("Rooter", "rootIndex") == 2, 10000);
        int gunX = phone.getInt("GameState", "gunX");
        // keyPressed with no keyReleased leaves the key held.
        phone.invoke(phone.rooter(), "keyPressed", Phone.LEFT); // held
        phone.waitUntil("the gun to move", () -> phone.getInt("GameState", "gunX") < gunX, 5000);

        phone.invoke(phone.rooter(), "hideNotify");
        Phone.sleep(300); // a frame under way ends
        assertTrue(phone.getBool("GameState", "paused") && phone.getBool("Rooter", "paused"));
        // -9999 is the value for no key, the same one handleKey returns.
        assertEquals("held key dropped", -9999, phone.getInt("Rooter", "rawKey"));
        assertEquals(-9999, phone.getInt("Rooter", "rawHeldKey"));
        String before = state();
        Phone.sleep(1000);
        // UFO, gun and score stay the same for a whole second while hidden.
        assertEquals("nothing moves while hidden", before, state());

        phone.invoke(phone.rooter(), "showNotify");
        // Only UFO 0's x is compared, as the UFOs keep moving once shown again.
        phone.waitUntil("the UFOs to move again", () -> !state().split(" ")[0].equals(before.split(" ")[0]), 5000);
        assertFalse(phone.getBool("GameState", "paused"));
        // An unchanged gun x shows that the held key was not replayed after showNotify.
        assertEquals("the dropped key does not come back", before.split(" ")[1], state().split(" ")[1]);
    }

    /** Name entry: multi-tap letters, a letter taken after its pause, clear erasing backwards, the cursor wrapping. */
    @Test
    public void nameEntryTakesMultiTapLetters() throws Exception {
        menu(Collections.emptyMap());
        // Goes straight to name entry (Rooter state 3) without playing a game.
        phone.call("Rooter", "requestState", 3, 0);
        phone.waitUntil("name entry", () -> phone.getInt("Rooter", "rootIndex") == 3 && phone.getInt("NameEntry", "mode") == 1, 5000);
        // Two taps on key 2 give its second letter; the name has 7 places.
        phone.press('2', '2');
        assertEquals("B      ", name());
        // The cursor moves on once the tap pause has passed.
        phone.waitUntil("the letter to be taken", () -> phone.getInt("NameEntry", "cursor") == 1, 5000);
        phone.press('2');
        assertEquals("BA     ", name());
        // CLEAR, then the right soft key, erases backwards until the name is blank and the cursor
        // is back at 0.
        phone.press(Phone.CLEAR, Phone.SOFT_RIGHT);
        assertEquals("       ", name());
        assertEquals(0, phone.getInt("NameEntry", "cursor"));
        phone.press(Phone.LEFT);
        assertEquals("left at 0 wraps to 6", 6, phone.getInt("NameEntry", "cursor"));
        phone.press(Phone.RIGHT);
        assertEquals("right at 6 wraps to 0", 0, phone.getInt("NameEntry", "cursor"));
    }

    /** Starts on an empty store and answers the first-start question: main menu. */
    private void menu(Map<String, String> jad) throws Exception {
        // true starts on an empty store, which is why the first-start question comes up.
        phone = Phone.start(jad, true);
        waitMenu();
    }

    private void waitMenu() {
        // State 41 is the loading screen, so the menu counts only after it and once the score
        // tables exist.
        phone.waitUntil("the menu after the intro", () -> phone.getInt("Rooter", "rootIndex") == 1
                && phone.get("MenuScreen", "slots") != null && phone.getInt("MenuScreen", "currentState") != 41, 30000);
        // State 48, the first-start question, is answered with the left soft key.
        if (phone.getInt("MenuScreen", "currentState") == 48) phone.press(Phone.SOFT_LEFT);
        waitState(0);
    }

    private void waitDestroyed(long ms) {
        // Both Rooter's run loop and the MIDlet itself must have ended.
        phone.waitUntil("the MIDlet to end", () -> phone.getBool("Rooter", "finished")
                && (Boolean) Phone.field(phone.midlet(), "destroyed"), ms);
    }

    private long goodbyeMs() {
        // Time since MenuScreen's current state began, in milliseconds.
        return System.currentTimeMillis() - (Long) phone.get("MenuScreen", "stateStartTime");
    }

    private void waitState(int state) {
        phone.waitUntil("MenuScreen state " + state, () -> phone.getInt("MenuScreen", "currentState") == state, 10000);
    }

    private List<Integer> menuItems() {
        int[][] table = (int[][]) phone.get("MenuScreen", "drawTable");
        List<Integer> items = new ArrayList<>();
        // Row 0, column 1 holds the item count, and rows 1 to count hold the item ids in column 0:
        // a count of 3 reads rows 1, 2 and 3.
        for (int i = 1; i <= table[0][1]; i++) items.add(table[i][0]);
        return items;
    }

    private String name() {
        return new String((char[]) phone.get("NameEntry", "chars"));
    }

    /** UFO 0's x, the gun's x, score. */
    private String state() {
        // Space-separated, so split(" ") gives UFO x at index 0, gun x at 1 and score at 2.
        return ((int[][]) phone.get("GameState", "ufos"))[0][0] + " " + phone.get("GameState", "gunX") + " "
                + phone.get("GameState", "score");
    }
}
