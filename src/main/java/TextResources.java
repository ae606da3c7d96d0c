import java.io.DataInputStream;
import java.io.InputStream;

/**
 * TEXT HANDLER Loads the localized texts of a language pack and maps them to text IDs.
 */
public final class TextResources {

	// = = = C. VARIABLES = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** Actual language storage */
	public static int currentLanguage = 0;

	/** LOADING ANIMATION : Loading strings */
	public static final String[] loadingTexts = {
		"Loading...", 
		"Chargement...", 
		"Caricando...", 
		"Laden...", 
		"Cargando...", 
		"Nahr\u00e1v\u00e1m...", 
		"Nahr\u00e1vam..." 
	};

	/** Available language packs */
	public static final String[] languageCodes = {
		"en", 
		"fr", 
		"it", 
		"de", 
		"es", 
		"cz", 
		"sk"
	};

	/** Locale codes mapped to language pack indexes */
	public final static String[][] localeAliases = {
		new String[] {
			"en", "uk" 
		}, new String[] {
			"fr" 
		}, new String[] {
			"it" 
		}, new String[] {
			"de", "ge" 
		}, new String[] {
			"es" 
		}, new String[] {
			"cz", "cs" 
		}, new String[] {
			"sr", "sk" 
		}, 

	};

	// = = = D. TEXT DATABASE = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 

	/** Loaded texts of the current language */
	private static String[] texts;

	// = = = E. DATA = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
	
	/** Returns the text with the given ID, or an error text if it is not available. */
	public static final String getText(int id) {
		// This never throws. Missing texts or bad IDs return an error string instead.
		if (TextResources.texts == null) {
			return ("TXT NOT LOADOD");
		}//(texts == null)
		if (id < 0) {
			return ("TXT.ADD E: ID = " + id + " < 0");
		} else if (id > TextResources.texts.length - 1) {
			return ("TXT.ADD E: ID = " + id + " > data.lenght = " + (TextResources.texts.length - 1));
		} else {
			try {
				return (TextResources.texts[id]);
			} catch (Exception e) {
				System.out.println(" >>> TXT.ADD E:" + e);
				return ("TXT.ADD E:" + id);
			}//try
		}//if (id<0)
	}//public static final String getText(int id)

	/** detectLanguage
	 * Uses the Force-Locale application property, else the microedition.locale system property.
	 * @return index of the detected language, or -1 if none matches.
	 */
	public final static int detectLanguage() {
		String s = null;
		// Check our set resources language
		if ((s = Rooter.app.getAppProperty("Force-Locale")) != null && s.length() >= 2) {
			s = s.substring(0, 2).toLowerCase();
			for (int i = 0; i < TextResources.languageCodes.length; i++) {
				if (TextResources.languageCodes[i].equals(s)) {
					// Exact match
					return (i);
				}
			}// for (int i = 0; i < languageCodes.length; i++)
		}//if ((s = Rooter.app.getAppProperty("Force-Locale")) != null)
		/* Otherwise use microedition.locale, e.g. en_US */
		if ((s = System.getProperty("microedition.locale")) != null) {
			// For example, "cs_CZ" gives "cs", which is index 5, and "uk" maps to index 0.
			if (s.length() >= 2) {
				s = s.substring(0, 2).toLowerCase();
				for (int j = 0; j < TextResources.localeAliases.length; j++) {
					for (int pi = 0; pi < TextResources.localeAliases[j].length; pi++) {
						if (TextResources.localeAliases[j][pi].equals(s)) {
							//Alias is found, return ID
							return (j);
						}//if (localeAliases[j][pi].equals(s))
					}//for (int pi = 0; pi < localeAliases[j].length; pi++)
				}//for (int j = 0; j < localeAliases.length; j++)
				
			}//if (s.length() >= 2)
		}//if ((s = System.getProperty("microedition.locale")) != null)
		// -1 means no match. The caller chooses the fallback.
		return (-1);
	} //public final static int detectLanguage()

	/** Load language texts from resources
	 * @param language : Pack ID requested.
	 * @return the current language index
	 */
	public final static int loadLanguage(int language) {
		try {
			// A negative language falls back to 0.
			language = (language < 0 || language >= TextResources.languageCodes.length) ? 0 : language;
			
		} catch (Exception E/*__*/) {
			//Just use default pack id
			
		}//try
		InputStream src = null;
		try {
			// If the file is missing, texts and currentLanguage are left unchanged and the old
			// index is returned.
			if ((src = new Object().getClass().getResourceAsStream("/Res/" + TextResources.languageCodes[language] + ".lng")) != null) {
				
				DataInputStream dataStream = new DataInputStream(src);
				
				TextResources.texts = null;
				TextResources.texts = new String[122];
				
				// The file must hold at least 122 readUTF strings. Fewer strings throw, which
				// leaves texts null and currentLanguage unchanged.
				for (int i = 0; i < 122; i++) {
					TextResources.texts[i] = dataStream.readUTF();
					// The thread yields after each string so other threads can run during the
					// load.
					Thread.yield();
				}//for (int i = 0; i < 122; i++)
				
				TextResources.currentLanguage = language;
			}//if (src != null)
		} catch (Exception E/*__*/) {
			//No texts loaded
			TextResources.texts = null;
			
		} finally {
			try {
				src.close();
			} catch (Exception E/*__*/) {
			}
		}//try
		return (TextResources.currentLanguage);
	}//public final static int loadLanguage(int language)


}//END TextResources
// = = = = = = = = = = = = = = = =END Texts  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
