import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The shooting game (GameState) as Rooter runs it: from the menu to game over, save and continue, cheat, rules. */
public class GameTest {

    private Phone phone;

    @After
    public void stopPhone() {
        if (phone != null) phone.stop();
    }

    /** A game from the menu ends after three misses (sound 7, vibra) and files the typed name in the table of its mode. */
    @Test
    public void gameOverFilesTheNameInTheTableOfItsMode() throws Exception {
        startGame(Collections.emptyMap());
        phone.set("GameState", "level", 1);
        phone.set("GameState", "score", 200);
        for (int m = 1; m <= 3; m++) escape(m);
        phone.waitUntil("game over at the third miss", () -> phone.getInt("GameState", "phase") == 6, 2000);
        phone.waitUntil("name entry", () -> phone.getInt("Rooter", "rootIndex") == 3 && phone.getInt("NameEntry", "mode") == 1, 10000);
        assertTrue("game over plays sound 7", Phone.output().contains("Sound: play 122 bytes, 1 time(s)"));
        assertTrue("game over vibrates", Phone.output().stream().anyMatch(l -> l.startsWith("DeviceControl: vibra")));

        phone.press('2', '2', '3', '3', Phone.SOFT_LEFT);
        awaitTable();
        assertEquals("BE     ", names()[10]);
        assertEquals(200, ((int[]) Phone.field(table(), "scores"))[10]);
        int at = phone.getInt("RecordStorage", "headerSize") + 10 * 9;
        assertEquals("the store holds the line", "BE     ", new String(Phone.readRecord("rms", 1), at, 7, "ISO-8859-1"));
    }

    /** Quit from the pause menu saves the game; after a restart Continue brings back level and score; its end leaves no saved game. */
    @Test
    public void quitSavesAndContinueRestoresTheGame() throws Exception {
        startGame(Collections.emptyMap());
        phone.set("GameState", "level", 2);
        phone.set("GameState", "score", 300);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitUntil("the pause menu", () -> phone.getInt("MenuScreen", "currentState") == 34, 5000);
        phone.press(Phone.UP, Phone.FIRE); // the last row: quit
        phone.waitUntil("the quit question", () -> phone.getInt("MenuScreen", "currentState") == 36, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitUntil("the main menu after saving", () -> phone.getInt("MenuScreen", "currentState") == 0, 10000);
        assertEquals("Continue is enabled", 16, phone.call("MenuScreen", "getOptionFor", 8));
        assertEquals("the store holds a saved game", 1, Phone.readRecord("rms", 1)[37]);
        phone.stop();

        phone = Phone.start(Collections.emptyMap(), false);
        phone.waitUntil("the main menu", () -> phone.getInt("Rooter", "rootIndex") == 1 && phone.get("MenuScreen", "slots") != null
                && phone.getInt("MenuScreen", "currentState") == 0, 30000);
        phone.press(Phone.FIRE, Phone.FIRE); // New game, Continue
        awaitLevel(2);
        assertEquals(300, phone.getInt("GameState", "score"));

        phone.set("GameState", "score", 100); // not enough for the table
        for (int m = 1; m <= 3; m++) escape(m);
        phone.waitUntil("the game to end", () -> phone.getInt("Rooter", "rootIndex") != 2, 10000);
        assertEquals("no name entry", 1, phone.getInt("Rooter", "rootIndex"));
        phone.waitUntil("the main menu", () -> phone.getInt("MenuScreen", "currentState") == 0, 5000);
        assertEquals("Continue is disabled", 32, phone.call("MenuScreen", "getOptionFor", 8));
        assertEquals("the store holds no saved game", 0, Phone.readRecord("rms", 1)[37]);
    }

    /** With Cheats: true, # 1 2 3 ends the level at once and the name filed at the game's end starts with '#'. */
    @Test
    public void cheatEndsTheLevelAndMarksTheName() throws Exception {
        startGame(Collections.singletonMap("Cheats", "true"));
        phone.press(Phone.POUND, '1', '2', '3');
        awaitLevel(1);
        phone.set("GameState", "score", 200);
        phone.set("GameState", "misses", 2);
        escape(3);
        phone.waitUntil("name entry", () -> phone.getInt("Rooter", "rootIndex") == 3 && phone.getInt("NameEntry", "mode") == 1, 10000);
        phone.press(Phone.SOFT_LEFT);
        awaitTable();
        assertTrue("the filed name \"" + names()[10] + "\" starts with #", names()[10].startsWith("#"));
    }

    /** Rules: a miss counts (sound 4), a hit scores 10*(level+1) (sound 3), thresholds[level][0] ends the level, a filed score above thresholds[4][0] unlocks option 6. */
    @Test
    public void missHitLevelEndAndUnlock() throws Exception {
        startGame(Collections.emptyMap());
        escape(1);
        assertTrue("a miss plays sound 4", Phone.output().contains("Sound: play 14 bytes, 1 time(s)"));

        phone.set("GameState", "score", 90);
        hit();
        phone.waitUntil("the hit", () -> phone.getInt("GameState", "score") == 100, 5000);
        awaitLevel(1); // 100 = thresholds[0][0]
        int before = Phone.output().size();
        hit();
        phone.waitUntil("the hit on level 2", () -> phone.getInt("GameState", "score") == 120, 5000);
        List<String> out = Phone.output();
        assertTrue("a hit plays sound 3", out.subList(before, out.size()).contains("Sound: play 11 bytes, 1 time(s)"));
        assertEquals(1, phone.getInt("GameState", "level"));

        escape(2);
        assertEquals("two misses do not end the game", 1, phone.getInt("GameState", "phase"));
        phone.set("GameState", "level", 5);
        phone.set("GameState", "score", 1500);
        escape(3);
        phone.waitUntil("name entry", () -> phone.getInt("Rooter", "rootIndex") == 3 && phone.getInt("NameEntry", "mode") == 1, 10000);
        assertEquals("option 6 locked", 32, phone.call("MenuScreen", "getOptionFor", 6));
        phone.press(Phone.SOFT_LEFT);
        awaitTable();
        assertEquals("option 6 unlocked", 16, phone.call("MenuScreen", "getOptionFor", 6));
        assertEquals("option 7 still locked", 32, phone.call("MenuScreen", "getOptionFor", 7));
    }

    /** Fresh store, answers the first-start question, then New game, Patrol, Start: waits until level 1 plays. */
    private void startGame(Map<String, String> jad) throws Exception {
        phone = Phone.start(jad, true);
        phone.waitUntil("the first-start question", () -> phone.getInt("MenuScreen", "currentState") == 48, 30000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitUntil("the main menu", () -> phone.getInt("MenuScreen", "currentState") == 0, 5000);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        awaitLevel(0);
    }

    /** Waits for the intro of the given level (0-based), then for the game to play. */
    private void awaitLevel(int level) {
        phone.waitUntil("the intro of level " + (level + 1),
                () -> phone.getInt("Rooter", "rootIndex") == 0 && phone.getInt("SplashScreen", "stage") == 2, 10000);
        assertEquals(level, phone.getInt("GameState", "level"));
        phone.waitUntil("the game", () -> phone.getInt("Rooter", "rootIndex") == 2, 10000);
    }

    /** Sends UFO 0 off the screen in its direction and waits until the game counts the miss. */
    private void escape(int misses) {
        int[] ufo = ((int[][]) phone.get("GameState", "ufos"))[0];
        ufo[0] = ufo[2] > 0 ? 400 : -400;
        phone.waitUntil("miss " + misses, () -> phone.getInt("GameState", "misses") == misses, 20000);
    }

    /** Holds the sky, parks UFO 0 just above the gun and fires with 5. */
    private void hit() {
        phone.set("GameState", "paused", true);
        int[] ufo = ((int[][]) phone.get("GameState", "ufos"))[0];
        ufo[0] = phone.getInt("GameState", "gunX") - 12;
        ufo[1] = 170;
        phone.press('5');
        phone.set("GameState", "paused", false);
    }

    private void awaitTable() {
        phone.waitUntil("the table of mode 1", () -> phone.getInt("MenuScreen", "currentState") == 27, 10000);
    }

    private Object table() {
        return ((Object[]) phone.get("MenuScreen", "slots"))[0];
    }

    private String[] names() {
        return (String[]) Phone.field(table(), "names");
    }
}
