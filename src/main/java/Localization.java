/*
 * Serves interface strings by numeric id for one of seven languages, read from a resource of UTF
 * strings per language. Bad ids and an unloaded table return error text instead of throwing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Localization
{

    public static int       langInd             =0;
    /**
     * Indexed like langs and usable before any language file has loaded.
     */
    public static final String[]    loadingTxts ={"Loading...","Chargement...","Caricando...","Laden...","Cargando...","Nahr\u00e1v\u00e1m...","Nahr\u00e1vam..."};
    public static final String[]    langs       ={"en","fr","it","de","es","cz","sk"};
    private static String[] texts;

    public final static String getText(int ind)
      {
        if (texts==null)
            return "TXT NOT LOADOD";
        if (ind<0)
            return "TXT.ADD E: ID = "+ind+" < 0";
        if (ind>texts.length-1)
            return "TXT.ADD E: ID = "+ind+" > data.lenght = "+(texts.length-1);
        try
          {
            return texts[ind];
          }
        catch (Exception err)
          {
            return "TXT.ADD E:"+ind;
          }
      }

    public final static int loadLanguage(int ind)
    {
        try
          {
            // An out-of-range index falls back to 0, the first language.
            if (ind<0 || ind>=langs.length)
                ind =0;
          }
        catch (Exception err) {}
        DataInputStream inp =null;
        InputStream s   =null;
        try
          {
            if ((s=(new Object()).getClass().getResourceAsStream("/Res/"+langs[ind]+".lng"))!=null)
              {
                inp=new DataInputStream(s);
                // Drops the old table before allocating the new one, so both are not held at once.
                texts=null;
                System.gc();
                // A file with fewer than 122 strings throws, which leaves texts null.
                texts=new String[122];
                for (int i=0;i< texts.length ;i++)
                  {
                    texts[i]=inp.readUTF();
                    Thread.yield();
                    try {Thread.sleep(25);} catch (Exception err) {}
                  }
                // langInd changes only after every string is read; if the resource is missing,
                // both the old table and langInd stay.
                langInd =ind;
            }
          }
        catch (Exception err)
          {
            texts=null;
          }
        finally
          {
            try {s.close();} catch (Exception err) {}
          }
        // Returns the language now in effect, which may differ from the one asked for.
        return langInd;
    }
}
