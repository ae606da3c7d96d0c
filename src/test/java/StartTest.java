/*
 * Runs MainApp twice through Phone. The first start empties the record store, answers the
 * first-start question with the left soft key, and checks that sound is switched on and written to
 * record 1. The second start keeps that store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** First start on an empty record store asks about sound; the next start goes straight to the main menu. */
public class StartTest {

    private Phone phone;

    @After
    public void stopPhone() {
        // phone is null if Phone.start threw, so there is then nothing to stop.
        if (phone != null) phone.stop();
    }

    @Test
    public void firstStartAsksAboutSoundAndTheNextStartOpensTheMenu() throws Exception {
        phone = Phone.start(Collections.emptyMap(), true);
        assertEquals("Rooter starts on the splash", 0, phone.getInt("Rooter", "rootIndex"));

        phone.waitUntil("the first-start question (MenuScreen state 48)",
                () -> phone.getInt("Rooter", "rootIndex") == 1 && phone.getInt("MenuScreen", "currentState") == 48, 30000);
        // Sound is off until the question is answered, so the later check shows the answer
        // switched it on.
        assertEquals(false, phone.getBool("SoundPlayer", "soundEnabled"));

        // press returns only after Rooter's loop has handled and released the key.
        phone.press(Phone.SOFT_LEFT);
        phone.waitUntil("the main menu (MenuScreen state 0)", () -> phone.getInt("MenuScreen", "currentState") == 0, 5000);
        assertEquals("Rooter shows MenuScreen", 1, phone.getInt("Rooter", "rootIndex"));
        assertTrue("sound is on", phone.getBool("SoundPlayer", "soundEnabled"));
        assertEquals("option 9 (sound) is 1", 1, phone.call("MenuScreen", "getOptionFor", 9));
        byte[] record = Phone.readRecord("rms", 1);
        assertNotNull("the record store holds record 1", record);
        // saveOptions writes option 0 (id 9) at bytes 1-4: id, then value, little-endian 16-bit each
        assertEquals("stored option id", 9, record[1]);
        // record[3] is the low byte of the stored value, so sound on (1) reads as 1.
        assertEquals("stored sound option", 1, record[3]);
        // Stopping here gives the next start fresh statics but the same record store, which holds
        // the saved option.
        phone.stop();

        phone = Phone.start(Collections.emptyMap(), false);
        // A one-element array lets the lambda record whether any poll saw state 48.
        boolean[] asked = new boolean[1];
        // slots are set by the intro, so this waits past the intro's own MenuScreen state 41
        phone.waitUntil("the intro to hand over to the menu", () -> {
            // The |= keeps a true from an earlier poll, even if state 48 showed only briefly.
            asked[0] |= phone.getInt("MenuScreen", "currentState") == 48;
            return phone.getInt("Rooter", "rootIndex") == 1 && phone.get("MenuScreen", "slots") != null
                    && phone.getInt("MenuScreen", "currentState") != 41;
        }, 30000);
        assertEquals("the second start opens the main menu at once", 0, phone.getInt("MenuScreen", "currentState"));
        assertTrue("the second start never asks the first-start question", !asked[0]);
        assertTrue("sound stays on", phone.getBool("SoundPlayer", "soundEnabled"));
    }
}
