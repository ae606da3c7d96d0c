/*
 * Holds the localized string table for the chosen language. detectLanguage picks a language index
 * from a forced application property or the device locale. loadLanguage reads that language's
 * strings from a resource into a shared static array and records the index in language. getText
 * then serves entries by id, returning a diagnostic string instead of throwing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Localizer {

    /**
     * Index into languageCodes; loadLanguage sets it only after every string has been read, so a
     * failed load keeps the previous value.
     */
    public static int language = 0;
    public static final String[] loadingTexts = new String[]{"Loading...", "Chargement...", "Caricando...", "Laden...", "Cargando...", "Nahr\u00e1v\u00e1m...", "Nahr\u00e1vam..."};
    public static final String[] languageCodes = new String[]{"en", "fr", "it", "de", "es", "cz", "sk"};
    /**
     * Each row lists the two-letter locale prefixes that map to the language at the same index in
     * languageCodes.
     */
    public static final String[][] localeAliases = new String[][]{{"en", "uk"}, {"fr"}, {"it"}, {"de", "ge"}, {"es"}, {"cz", "cs"}, {"sr", "sk"}};
    private static String[] texts;

    /**
     * An unloaded table or an out-of-range id yields an error message string rather than an
     * exception.
     */
    public static final String getText(int id) {

        if (texts == null) {
            return "TXT NOT LOADOD";
        }

        if (id < 0) {
            return "TXT.ADD E: ID = " + id + " < 0";
        }

        if (id > texts.length - 1) {
            return "TXT.ADD E: ID = " + id + " > data.lenght = " + (texts.length - 1);
        }
        
        try {
            return texts[id];
        } catch (Exception e) {            
            System.out.println(" >>> TXT.ADD E:" + e);  
            return "TXT.ADD E:" + id;
        }
    }
    
    /**
     * A Force-Locale value of at least two characters is matched only against languageCodes; if it
     * matches nothing, the first two letters of microedition.locale are checked against every
     * alias row. For example "cs-CZ" becomes "cs", found in row 5, so 5 is returned; -1 means no
     * match.
     */
    public static final int detectLanguage() {

        String forced;
        int index;
        if ((forced = Rooter.app.getAppProperty("Force-Locale")) != null && forced.length() >= 2) {
            forced = forced.substring(0, 2).toLowerCase();

            for (index = 0; index < languageCodes.length; ++index) {
                if (languageCodes[index].equals(forced)) {
                    return index;
                }
            }
        }

        String lang;
        if ((lang = System.getProperty("microedition.locale")) != null && lang.length() >= 2) {
            lang = lang.substring(0, 2).toLowerCase();

            for (int i = 0; i < localeAliases.length; ++i) {
                for (int j = 0; j < localeAliases[i].length; ++j) {
                    if (localeAliases[i][j].equals(lang)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }
    
    public static final int loadLanguage(int n) {

        try {
            // A bad index falls back to English.
            if (n < 0 || n >= languageCodes.length) {
                n = 0;
            }
        } catch (Exception e) {
        }

        InputStream stream = null;
        try {
            // Resources are named after the language code, so index 3 reads /Res/de.lng; if the
            // resource is absent nothing changes and the current language is returned.
            if ((stream = new Object().getClass().getResourceAsStream("/Res/" + languageCodes[n] + ".lng")) != null) {
                DataInputStream data = new DataInputStream(stream);
                // Dropping the old table before collecting garbage means both tables are not held
                // at once while the new one is built.
                texts = null;
                System.gc();
                // The file must hold at least 122 UTF strings; a shorter file throws, texts is set
                // to null, and getText then reports it as not loaded.
                texts = new String[122];

                for (int i = 0; i < 122; ++i) {
                    texts[i] = data.readUTF();

                    // Yielding and pausing 25 ms per string spreads the read over about 122 × 25 =
                    // 3050 ms, giving other threads time to run.
                    Thread.yield();
                    
                    try {
                        Thread.sleep(25L);
                    } catch (Exception e) {
                    }

                }

                language = n;
            }
        } catch (Exception e) {
            texts = null;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        return language;
    }
}
