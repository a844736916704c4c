package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The signed-in user's record: the service's login reply, one field per line, name first, kept in
 * a record store so it outlives the MIDlet.
 */
final class UserInfo {
    /**
     * One store for getFields and save; it only ever holds record 1.
     */
    private static final String STORE_NAME = "UserInfo";

    /**
     * The stored record's fields, or null while there is none.
     */
    static String[] getFields() {
        try {
            // false: a missing store is not created but throws, and getFields then returns null.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            try {
                String text = new String(store.getRecord(1), "UTF-8");
                Vector fields = new Vector();
                int start = 0;
                // Lines end with LF; a CR before it and an empty last line are dropped.
                while (start < text.length()) {
                    int end = text.indexOf('\n', start);
                    if (end == -1) {
                        end = text.length();
                    }
                    String line = text.substring(start, end);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    fields.addElement(line);
                    start = end + 1;
                }
                String[] result = new String[fields.size()];
                fields.copyInto(result);
                return result;
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
            // Any failure gives null, a missing store or an unreadable record alike.
            return null;
        }
    }

    static void save(byte[] record) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            // The first save adds record 1 and later saves overwrite it, so there is never more
            // than one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        }
        finally {
            store.closeRecordStore();
        }
    }
}
