package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Record extends Hashtable {
    private static final Class[] TYPES = new Class[]{
        new Integer(0).getClass(),
        new Long(0L).getClass(),
        new Boolean(false).getClass(),
        new Byte((byte) 0).getClass(),
        new Short((short) 0).getClass(),
        new Character('\u0000').getClass(),
        "".getClass(),
        new byte[0].getClass()
    };
    // type tag written before each value, at the same index as its class in TYPES
    private static final byte[] TYPE_CODES = new byte[]{
        (byte) 105,
        (byte) 108,
        (byte) 122,
        (byte) 98,
        (byte) 115,
        (byte) 99,
        (byte) 36,
        (byte) 66
    };

    public String key;
    public CacheStore store;
    public String name;
    private byte[] data;
    private byte[] cached;
    public Record parent;
    public ByteEncodable encoder;
    public int version;
    public int size;
    public Record first;
    public Record last;

    public final synchronized void clearData() {
        data = null;
        encoder = null;
        size = -1;
        this.version = -1;
    }

    public final synchronized boolean reset() {
        data = null;
        encoder = null;
        size = -1;
        return version >= 0;
    }

    public final synchronized byte[] getData() {
        if (data == null && encoder != null) {
            data = encoder.toBytes();
            size = data.length;
            encoder = null;
        }
        return data;
    }

    public void save() {
        TimedCache storage = store.tier;
        if (version != -1) {
            storage.deleteStored(this);
        } else {
            storage.writeData(this);
        }
    }

    public synchronized boolean setVersion(int version) {
        boolean valid = size >= 0;
        if (valid) {
            data = null;
            this.version = version;
        }
        return valid;
    }

    public final boolean getBoolean(String name, boolean fallback) {
        Object value = get(name);
        if (value == null) {
            return fallback;
        }
        return ((Boolean) value).booleanValue();
    }

    public final int getInt(String name, int fallback) {
        Object value = get(name);
        if (value == null) {
            return fallback;
        }
        return ((Integer) value).intValue();
    }

    public final long getLong(String name, long fallback) {
        Object value = get(name);
        if (value == null) {
            return fallback;
        }
        return ((Long) value).longValue();
    }

    public final String getString(String name, String fallback) {
        if (get(name) != null) {
            return (String) get(name);
        }
        return fallback;
    }

    public final int getSize() {
        if (size == -1) {
            getData();
        }
        return size;
    }

    public int takeVersion() {
        int version = this.version;
        this.version = -1;
        return version;
    }

    public Record(String name, CacheStore storage) {
        this();
        version = -1;
        data = null;
        size = -1;
        cached = null;
        first = null;
        last = null;
        store = storage;
        this.name = name;
        key = TimedCache.stripPrefix(name);
    }

    public Record(CacheStore storage) {
        this(":", storage);
        first = this;
        last = this;
    }

    public synchronized Object put(Object key, Object value) {
        cached = null;
        if (version >= 0 && store != null) {
            store.scheduleMetadataSave();
        }
        return super.put(key, value);
    }

    public final void putString(String name, String value) {
        put(name, value);
    }

    public final void putLong(String name, long value) {
        put(name, new Long(value));
    }

    public final void putBoolean(String name, boolean value) {
        put(name, new Boolean(value));
    }

    public final void putInt(String name, int value) {
        put(name, new Integer(value));
    }

    public final void load(DataInput input) throws IOException {
        size = input.readInt();
        while (true) {
            byte type = input.readByte();
            if (type == 0) {
                return;
            }
            String key = input.readUTF();
            switch (type) {
                case 36:
                    putString(key, input.readUTF());
                    break;
                case 66:
                    byte[] bytes = new byte[input.readInt()];
                    input.readFully(bytes);
                    put(key, bytes);
                    break;
                case 98:
                    byte value = input.readByte();
                    put(key, new Byte(value));
                    break;
                case 99:
                    char chr = input.readChar();
                    put(key, new Character(chr));
                    break;
                case 105:
                    int value2 = input.readInt();
                    putInt(key, value2);
                    break;
                case 108:
                    long lng = input.readLong();
                    putLong(key, lng);
                    break;
                case 115:
                    short shrt = input.readShort();
                    put(key, new Short(shrt));
                    break;
                case 122:
                    boolean bln = input.readBoolean();
                    putBoolean(key, bln);
                    break;
                default:
                    throw new IOException(new StringBuffer().append("Unsupported type '").append((char) type).append("'").toString());
            }
        }
    }

    public final byte[] toBytes() throws IOException {
        if (cached == null) {
            ByteArrayOutputStream base = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(base);
            stream.writeInt(getSize());
            Enumeration keys = keys();
            while (keys.hasMoreElements()) {
                Object name = keys.nextElement();
                Object value = get(name);
                Class type = value.getClass();
                // values of unsupported types are skipped
                int i = TYPES.length;
                while (--i >= 0 && TYPES[i] != type) {
                }
                if (i >= 0) {
                    byte typeCode = TYPE_CODES[i];
                    stream.writeByte(typeCode);
                    stream.writeUTF(name.toString());
                    switch (typeCode) {
                        case 36:
                            stream.writeUTF((String) value);
                            break;
                        case 66:
                            byte[] bytes = (byte[]) value;
                            stream.writeInt(bytes.length);
                            stream.write(bytes);
                            break;
                        case 98:
                            stream.writeByte(((Byte) value).byteValue());
                            break;
                        case 99:
                            stream.writeChar(((Character) value).charValue());
                            break;
                        case 105:
                            stream.writeInt(((Integer) value).intValue());
                            break;
                        case 108:
                            stream.writeLong(((Long) value).longValue());
                            break;
                        case 115:
                            stream.writeShort(((Short) value).shortValue());
                            break;
                        case 122:
                            stream.writeBoolean(((Boolean) value).booleanValue());
                            break;
                    }
                }
            }
            stream.writeByte(0);
            cached = base.toByteArray();
        }
        return cached;
    }

    public Record() {
    }
}
