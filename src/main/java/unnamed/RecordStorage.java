package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Persistent Storage over RMS: one record store per file key, preferences in the store PREFS. */
public final class RecordStorage implements Storage {
    public static final String PREFS = "Prefs";

    private Hashtable prefs;

    /**
     * Loaded once from PREFS: an int count, then for each entry a UTF key, an int length and the
     * bytes. On short or corrupt data the entries read before the error are kept.
     */
    private Hashtable prefs() {
        if (prefs == null) {
            prefs = new Hashtable();
            byte[] data = readBytes(PREFS);
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    for (int n = in.readInt(); n > 0; n--) {
                        String key = in.readUTF();
                        byte[] value = new byte[in.readInt()];
                        in.readFully(value);
                        prefs.put(key, value);
                    }
                } catch (IOException e) {
                }
            }
        }
        return prefs;
    }

    /**
     * Rewrites the whole map into PREFS. IO errors and a failed store write are dropped silently.
     */
    public synchronized void flush() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            Hashtable map = prefs();
            out.writeInt(map.size());
            for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                byte[] value = (byte[]) map.get(key);
                out.writeUTF(key);
                out.writeInt(value.length);
                out.write(value);
            }
            writeBytesTo(buffer.toByteArray(), PREFS);
        } catch (IOException e) {
        }
    }

    /**
     * Changes only memory until flush. null removes the key. Always returns true.
     */
    public synchronized boolean write(String key, byte[] data) {
        if (data == null) {
            prefs().remove(key);
        } else {
            prefs().put(key, data);
        }
        return true;
    }

    public synchronized byte[] readAll(String key) {
        return (byte[]) prefs().get(key);
    }

    /** Deletes the file; tells whether it existed. */
    public synchronized boolean delete(String key) {
        try {
            RecordStore.deleteRecordStore(key);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Size of record 1: 0 for a store without records, -1 when the store does not exist.
     */
    public synchronized int getLength(String key) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, false);
            return rs.getNumRecords() == 0 ? 0 : rs.getRecordSize(1);
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            close(rs);
        }
    }

    public synchronized void deleteAll(String prefix) {
        String[] keys = listKeys(prefix);
        for (int i = 0; i < keys.length; i++) {
            delete(keys[i]);
        }
    }

    /**
     * Reads, joins and rewrites the whole record, so each append costs the full file size. A
     * failed write throws StorageException with -1 or -2.
     */
    public synchronized int appendBytes(byte[] data, String key) {
        int size = writeBytesTo(join(readBytes(key), data), key);
        if (size < 0) {
            throw new StorageException(size);
        }
        return size;
    }

    /** The old content (if any) followed by the new data. */
    static byte[] join(byte[] old, byte[] data) {
        // With no old content, data itself is returned, not a copy.
        if (old == null || old.length == 0) {
            return data;
        }
        byte[] joined = new byte[old.length + data.length];
        System.arraycopy(old, 0, joined, 0, old.length);
        System.arraycopy(data, 0, joined, old.length, data.length);
        return joined;
    }

    /**
     * Each file is one store holding a single record with id 1. Returns the bytes written, -2 when
     * the store is full, -1 on other errors.
     */
    public synchronized int writeBytesTo(byte[] data, String key) {
        RecordStore rs = null;
        boolean created = false;
        try {
            try {
                rs = RecordStore.openRecordStore(key, false);
            } catch (RecordStoreNotFoundException e) {
                rs = RecordStore.openRecordStore(key, true);
                created = true;
            }
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return data.length;
        } catch (RecordStoreFullException e) {
            return fail(rs, key, created, -2);
        } catch (RecordStoreException e) {
            return fail(rs, key, created, -1);
        } finally {
            close(rs);
        }
    }

    private int fail(RecordStore rs, String key, boolean created, int code) {
        // A store created by this call is removed, so a failed write leaves no empty file. It is
        // closed first because RMS will not delete an open store; the later close in finally finds
        // it closed and its error is swallowed.
        if (created) {
            close(rs);
            delete(key);
        }
        return code;
    }

    public synchronized byte[] readBytes(String key) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            // RMS gives null for a zero-length record. It is returned as an empty array, so only a
            // missing file gives null.
            byte[] data = rs.getRecord(1);
            return data == null ? new byte[0] : data;
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(rs);
        }
    }

    public synchronized String[] listKeys(String prefix) {
        String[] names = RecordStore.listRecordStores();
        Vector keys = new Vector();
        for (int i = 0; names != null && i < names.length; i++) {
            // PREFS is never listed, so deleteAll("") leaves the preferences in place.
            if (names[i].startsWith(prefix) && !PREFS.equals(names[i])) {
                keys.addElement(names[i]);
            }
        }
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
