/*
 * Holds the whole save as one byte array and stores it as record 1 of the RMS store named "rms".
 * The array holds a header of 37 + GameState.saveSize bytes, then three hi-score tables of
 * HiScoreTable.recordSize bytes each, then 8 more bytes. openStore must run before writeRecord or
 * saveAll, while readRecord opens and closes its own handle.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    
    private static RecordStore rs = null;
    public static final int headerSize = 37 + GameState.saveSize;
    public static final int dataSize = headerSize + (HiScoreTable.recordSize * 3) + 8;
    public static byte[] saveData = new byte[dataSize];
    
    public  static final boolean saveAll() {
        return writeRecord(saveData);
    }
    
    public static final void openStore() {
        try {
            rs = RecordStore.openRecordStore("rms", true);
        } catch (Exception ex) {
        }
    }
    
    public static final boolean writeRecord(byte[] data) {
        boolean ok = false;
        try {
            // The first write adds the record, which gets ID 1 in a new store; later writes
            // replace record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            ok = true;
        } catch (Exception ex) {
            // On any failure, including a store that was never opened, false is returned and the
            // store is closed if that is possible.
            try {
                ok = false;
                rs.closeRecordStore();
            } catch (Exception ex2) { }
        }
        return ok;
    }
    
    public static final boolean loadAll() {
        // The array read back replaces saveData as it is, so its length is the stored record's
        // length; on failure a fresh zeroed buffer of dataSize takes its place.
        saveData = readRecord("rms", saveData);
        if (saveData != null) {
            return true;
        }
        saveData = new byte[dataSize];
        return false;
    }
    
    public static final byte[] readRecord(String storeName, byte[] data) {
        boolean ok = false;
        try {
            // Opening with create set to false makes a missing store throw, which leads to a null
            // result.
            RecordStore r = RecordStore.openRecordStore(storeName, false);
            if (r.getNumRecords() != 0) {
                data = r.getRecord(1);
                ok = true;
            }
            r.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(" >>> Can not load data E:" + ex);
            ok = false;
        }
        if (ok) {
            return data;
        } else {
            return null;
        }
    }
    
}
