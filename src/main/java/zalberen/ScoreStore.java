/*
 * Persists game progress, and one score per progress value, in the ZalbeRenScores record store.
 * Two fixed layouts share the store and are told apart by size and first byte. A 5-byte progress
 * record holds type 1 and then a big-endian int. A 13-byte score record holds type 2 and then ints
 * at offsets 1, 5 and 9: the progress key, the score and a zeroed slot. open must succeed first
 * and locates the progress record. saveProgress writes that record, then findProgress loads or
 * resets the matching score record in memory, and saveScore writes that buffer back.
 */
package zalberen;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class ScoreStore {
    private RecordStore store;
    /**
     * 0 means no record yet; record store IDs start at 1, so 0 never names a real record.
     */
    private int progressId = 0;
    private byte[] progressRecord;
    private int scoreId;
    private byte[] scoreRecord;

    public ScoreStore() {
        this.progressRecord = new byte[5];
        this.progressRecord[0] = 1;
        ScoreStore.writeInt(this.progressRecord, 1, 0);
        this.scoreId = 0;
        this.scoreRecord = new byte[13];
        this.scoreRecord[0] = 2;
        ScoreStore.writeInt(this.scoreRecord, 1, 0);
    }

    final boolean open() {
        try {
            this.store = RecordStore.openRecordStore("ZalbeRenScores", true);
        }
        catch (RecordStoreException re) {
            // empty catch block
        }
        if (this.store == null) {
            return false;
        }
        try {
            this.progressId = 0;
            RecordEnumeration re = this.store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                // Checking the size before getRecord keeps a larger record from overflowing the
                // 5-byte buffer.
                if (this.store.getRecordSize(id) == 5) {
                    if (this.store.getRecord(id, this.progressRecord, 0) != 5) continue;
                    if (this.progressRecord[0] != 1) continue;
                    this.progressId = id;
                    break;
                }
            }
            re.destroy();
            return true;
        }
        catch (RecordStoreException e) {
            return false;
        }
    }

    final boolean saveProgress(int last) {
        // Both buffers are updated before the store check, so in-memory state changes even when
        // saving fails.
        ScoreStore.writeInt(this.progressRecord, 1, last);
        ScoreStore.writeInt(this.scoreRecord, 1, last);
        if (this.store == null) {
            return false;
        }
        try {
            if (this.progressId == 0) {
                this.progressId = this.store.addRecord(this.progressRecord, 0, this.progressRecord.length);
            } else {
                this.store.setRecord(this.progressId, this.progressRecord, 0, this.progressRecord.length);
            }
        }
        catch (RecordStoreException re) {
            System.out.println("RecordStoreException");
            return false;
        }
        this.findProgress(last);
        return true;
    }

    final boolean findProgress(int n) {
        boolean found = false;
        try {
            // The buffer doubles as the read area, so after a miss it holds the last record read
            // until the reset below.
            this.scoreId = 0;
            RecordEnumeration re = this.store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                if (this.store.getRecordSize(id) == 13) {
                    if (this.store.getRecord(id, this.scoreRecord, 0) != 13) continue;
                    if (this.scoreRecord[0] != 2) continue;
                    if (ScoreStore.readInt(this.scoreRecord, 1) != n) continue;
                    found = true;
                    this.scoreId = id;
                    break;
                }
            }
            re.destroy();
            // With no match the buffer is rebuilt as a fresh record for key n with score 0, and
            // scoreId 0 makes saveScore add it as a new record.
            if (!found) {
                this.scoreRecord[0] = 2;
                ScoreStore.writeInt(this.scoreRecord, 1, n);
                ScoreStore.writeInt(this.scoreRecord, 5, 0);
                ScoreStore.writeInt(this.scoreRecord, 9, 0);
            }
            return found;
        }
        catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Big-endian decode; masking each byte with 255 undoes sign extension, so a byte of -1
     * contributes 255.
     */
    private static int readInt(byte[] buf, int o) {
        return (buf[o] & 255) << 24 | (buf[o + 1] & 255) << 16 | (buf[o + 2] & 255) << 8 | buf[o + 3] & 255;
    }

    /**
     * Example: 300 is stored as the bytes 0, 0, 1, 44.
     */
    private static void writeInt(byte[] buf, int o, int n) {
        buf[o] = (byte)(n >>> 24);
        buf[o + 1] = (byte)(n >> 16);
        buf[o + 2] = (byte)(n >> 8);
        buf[o + 3] = (byte)n;
    }

    final boolean saveScore(int score, int time) {
        ScoreStore.writeInt(this.scoreRecord, 5, score);
        ScoreStore.writeInt(this.scoreRecord, 9, 0);
        try {
            if (this.scoreId == 0) {
                this.scoreId = this.store.addRecord(this.scoreRecord, 0, this.scoreRecord.length);
            } else {
                this.store.setRecord(this.scoreId, this.scoreRecord, 0, this.scoreRecord.length);
            }
        }
        catch (RecordStoreException re) {
            return false;
        }
        return true;
    }

    final int getScore() {
        return ScoreStore.readInt(this.scoreRecord, 5);
    }
}
