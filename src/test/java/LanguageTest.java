import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** The seven language files as the MIDlet loads them: Options > Language, Force-Locale, the phone's locale. */
public class LanguageTest {

    private Phone phone;
    private final Locale host = Locale.getDefault();

    @After
    public void stopPhone() {
        Locale.setDefault(host);
        if (phone != null) phone.stop();
    }

    /** Choosing Deutsch in Options > Language shows the loading screen, then the main menu in German, stored for the next start. */
    @Test
    public void choosingALanguageLoadsItAndKeepsIt() throws Exception {
        phone = Phone.start(Collections.singletonMap("Force-Locale", "en"), true);
        await(48);
        phone.press(Phone.SOFT_LEFT);
        await(0);
        openLanguageMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the loading screen (Rooter 0, MenuScreen 41)",
                () -> phone.getInt("Rooter", "rootIndex") == 0 && phone.getInt("MenuScreen", "currentState") == 41, 5000);
        phone.waitUntil("the main menu", () -> phone.getInt("Rooter", "rootIndex") == 1
                && phone.getInt("MenuScreen", "currentState") == 0, 15000);
        assertGerman();
        assertEquals("option 12 holds the language", 3, phone.call("MenuScreen", "getOptionFor", 12));
        byte[] record = Phone.readRecord("rms", 1);
        // option 12 is the 7th option: id at byte 25, value at byte 27
        assertEquals(12, record[25]);
        assertEquals("stored language", 3, record[27]);
        phone.stop();

        phone = Phone.start(Collections.emptyMap(), false);
        await(0);
        assertGerman();
    }

    /** On a first start Force-Locale picks the language over the phone's locale; without it, or with one letter, microedition.locale ("cs": Czech) does. */
    @Test
    public void firstStartTakesForceLocaleThenThePhonesLocale() throws Exception {
        Locale.setDefault(new Locale("cs"));
        phone = Phone.start(Collections.singletonMap("Force-Locale", "de"), true);
        await(48);
        assertGerman();
        assertEquals("the detected language is stored", 3, phone.call("MenuScreen", "getOptionFor", 12));
        phone.stop();

        phone = Phone.start(Collections.emptyMap(), true);
        await(48);
        assertEquals(5, phone.get("Localizer", "language"));
        assertEquals(text("cz", 13), phone.call("Localizer", "getText", 13));
        phone.stop();

        // A Force-Locale too short to name a language is passed over, as if unset.
        phone = Phone.start(Collections.singletonMap("Force-Locale", "c"), true);
        await(48);
        assertEquals(5, phone.get("Localizer", "language"));
    }

    /** Choosing the language already in use does nothing: no loading screen, the language menu stays. */
    @Test
    public void choosingTheCurrentLanguageDoesNothing() throws Exception {
        phone = Phone.start(Collections.singletonMap("Force-Locale", "de"), true);
        await(48);
        phone.press(Phone.SOFT_LEFT);
        await(0);
        assertEquals("Force-Locale de gives German", 3, phone.get("Localizer", "language"));
        openLanguageMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.sleep(500);
        assertEquals("Rooter stays on the menu", 1, phone.getInt("Rooter", "rootIndex"));
        assertEquals("the language menu stays", 12, phone.getInt("MenuScreen", "currentState"));
        assertEquals("the cursor stays on Deutsch", 3, phone.getInt("MenuScreen", "cursor"));
    }

    private void openLanguageMenu() {
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        await(2);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        await(12);
    }

    private void await(int state) {
        phone.waitUntil("MenuScreen state " + state, () -> phone.getInt("Rooter", "rootIndex") == 1
                && phone.getInt("MenuScreen", "currentState") == state, 30000);
    }

    private void assertGerman() throws Exception {
        assertEquals("Localizer.language", 3, phone.get("Localizer", "language"));
        assertEquals(text("de", 11), phone.call("Localizer", "getText", 11));
        assertEquals(text("de", 13), phone.call("Localizer", "getText", 13));
    }

    /** Text id of lang/code.txt: line id + 1. */
    private static String text(String code, int id) throws Exception {
        return Files.readAllLines(Paths.get("lang", code + ".txt"), StandardCharsets.UTF_8).get(id);
    }
}
