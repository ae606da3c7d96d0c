/*
 * Keeps one ranked table of names and scores, highest first, and copies it to and from the shared
 * RecordStorage.saveData buffer at an offset set by its slot. insertScore finds the new rank,
 * shifts the lower rows down and drops the last row. It records the new row in a highlight index
 * that is static, so every table shares it, and drawTable paints that row in the highlight colour.
 * save and load use the same 9-byte layout per entry: 7 name bytes, then a 2-byte score with the
 * low byte first.
 */
import javax.microedition.lcdui.Graphics;

public final class HiScoreTable {
    
    public static final int[] defaultScores = {
        1320, 1280, 950, 884, 400, 350, 300, 260, 220, 200, 180, 170, 160,
        155, 140, 135};
    public static final String[] defaultNames = {
        "ALPHA  ", "BRAVO  ", "CHARLIE", "DELTA  ", "ECHO   ", "FOXTROT",
        "GOLF   ", "HOTEL  ", "INDIA  ", "JULIET ", "KILO   ", "LIMA   ",
        "MIKE   ", "OSCAR  ", "PAPA   ", "ROMEO  "};
    /**
     * Bytes reserved per table in the save buffer: (16 + 1) * 9 = 153, of which the 16 entries use
     * 144.
     */
    public static final int recordSize = (defaultScores.length + 1) * 9;
    private int[] scores;
    private String[] names;
    private final int slot;
    /**
     * Row of the latest insert, or -1 for none; it is static, so a new table or clearHighlight
     * removes it for every table.
     */
    private static int highlightIndex = -1;
    
    public static final void clearHighlight() {
        highlightIndex = -1;
    }
    
    /**
     * A count of -1 builds a table the length of the default lists and fills it from them; any
     * other count gives that many empty rows with score 0.
     */
    public HiScoreTable(int count, int slot) {
        this.slot = slot;
        highlightIndex = -1;
        int i;
        if (count == -1) {
            count = defaultScores.length;
            scores = new int[count];
            names = new String[count];
            resetToDefaults();
        } else {
            scores = new int[count];
            names = new String[count];
            for (i = 0; i < count; i++) {
                scores[i] = 0;
                names[i] = "";
            }
        }
    }
    
    /**
     * Requires the table to be no longer than the 16 default entries, because both default arrays
     * are indexed by the table length.
     */
    public final void resetToDefaults() {
        for (int i = 0; i < scores.length; i++) {
            scores[i] = defaultScores[i];
            names[i] = defaultNames[i];
        }
    }
    
    /**
     * The score must be strictly greater than the last row, so a score equal to the lowest entry
     * does not get in; with the defaults, 135 fails and 136 qualifies.
     */
    public final boolean qualifies(int newScore) {
        if (newScore > scores[scores.length - 1]) {
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean insertScore(String name, int score) {
        int insertPos;
        if (!qualifies(score)) {
            return false;
        }
        try {
            // Walks up from the bottom while the stored score is lower. For 300 in the default
            // table it stops at index 6, whose 300 is not lower, and the increment below gives 7,
            // so ties go below the older entry. A score above the top reaches index 0, which is
            // set to -1 here so the increment gives 0.
            for (insertPos = scores.length; scores[--insertPos] < score;) {
                if (insertPos == 0) {
                    insertPos--;
                    break;
                }
            }
            insertPos++;
            // Shifts rows down from the bottom, overwriting the last row, which is the one that
            // drops out.
            for (int i = scores.length - 1; i > insertPos; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }
            scores[insertPos] = score;
            names[insertPos] = name;
            highlightIndex = insertPos;
            return true;
        } catch (Exception ex) {
            System.out.println(" Can not write to hi score Tab E:" + ex);
            return false;
        }
    }
    
    public final int size() {
        return scores.length;
    }
    
    public final void drawTable(Graphics g, int topRow) {
        try {
            int lastIndex = scores.length - 1;
            // A start row out of range draws nothing.
            if (topRow < 0 || topRow > lastIndex) {
                return;
            }
            int y = 32;
            int i = topRow;
            g.getFont().getHeight();
            g.setColor(16777215);
            g.setFont(TextRenderer.fontMedium);
            int rowH = TextRenderer.fontMediumHeight;
            // Each row is drawn first in black, one pixel down and right, as a shadow, then in
            // white or the highlight colour. Rows stop when the next one would reach y 114, or
            // after the last entry, where y is forced to 999 to end the loop.
            do {
                g.setColor(0);
                g.drawString(names[i], 3, y + 1, Graphics.LEFT | Graphics.TOP);
                g.drawString("" + scores[i], 116, y + 1, Graphics.RIGHT | Graphics.TOP);
                if (highlightIndex == i) {
                    g.setColor(16712445);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(names[i], 2, y, Graphics.LEFT | Graphics.TOP);
                g.drawString("" + scores[i], 115, y, Graphics.RIGHT | Graphics.TOP);
                y += rowH;
                if (++i > lastIndex) {
                    y = 999;
                }
            } while (y + rowH < 114);
            // After the loop i is one past the last drawn row, so the scroll bar appears only when
            // rows are hidden above or below.
            if (topRow > 0 || i <= lastIndex) {
                TextRenderer.drawScrollBar(g, scores.length, topRow, i, 32, 81, 16712445);
            }
        } catch (Exception ex) {
            System.out.println(" >>> DrawHiScore E:" + ex);
        }
    }
    
    public final void save(boolean flushNow) {
        int off = RecordStorage.headerSize + slot * recordSize;
        try {
            for (int i = 0; i < scores.length; i++) {
                // Names are cut or space-padded to exactly 7 bytes; getBytes uses the platform
                // default encoding.
                byte[] nameBytes = names[i].getBytes();
                for (int j = 0; j < 7; j++) {
                    RecordStorage.saveData[off++] = j < nameBytes.length ? nameBytes[j] : (byte) ' ';
                }
                // Only the low 16 bits are stored, low byte first; 1320 (0x0528) is written as
                // 0x28, 0x05.
                RecordStorage.saveData[off++] = (byte) (scores[i] & 0xFF);
                RecordStorage.saveData[off++] = (byte) (scores[i] >> 8 & 0xFF);
            }
            // Without flushNow the bytes change only in memory until RecordStorage.saveAll runs.
            if (flushNow) {
                RecordStorage.saveAll();
            }
        } catch (Exception ex) {
            System.out.println(" >>> can not creat HiScore SAVE. ID = " + slot + "; hard save = " + flushNow);
        }
    }
    
    public final void load() {
        try {
            int off = RecordStorage.headerSize + slot * recordSize;
            try {
                for (int i = 0; i < scores.length; i++) {
                    // Scores come back in the range 0 to 65535.
                    byte[] nameBytes = new byte[7];
                    for (int j = 0; j < 7; j++) {
                        nameBytes[j] = RecordStorage.saveData[off++];
                    }
                    // Names come back as 7 characters with their padding spaces kept, so an empty
                    // name reads as seven spaces.
                    names[i] = new String(nameBytes);
                    // The mask 0xFF00 clears the sign extension that the high byte picks up when
                    // it is shifted.
                    scores[i] = (RecordStorage.saveData[off++] & 0xFF) + (RecordStorage.saveData[off++] << 8 & 0xFF00);
                }
            } catch (Exception ex) { }
        } catch (Exception ex) {
            System.out.println(" >>> Load " + slot + " HiScore from RMS E:" + ex);
        }
    }
}
