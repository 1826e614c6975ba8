package unnamed;

/**
 * Byte payload, storage self-test, timed probe, probe writer and wrapped text chunk (one class per constructor).
 */
public final class CacheLoader implements ByteEncodable, Task, Runnable {
    /**
     * Key of the self-test file. It is deleted after each run.
     */
    private static final String TEST_KEY = "mailtest:selftest";

    private byte[] data;
    private Storage storage;
    private int count;
    private TimedCache cache;
    private String key;
    private boolean done;
    private int result = -1;

    public String text;
    public int width;

    public CacheLoader(byte[] data) {
        this.data = data;
    }

    public CacheLoader(Storage storage, int count) {
        this.storage = storage;
        this.count = count;
    }

    public CacheLoader(TimedCache cache) {
        this.cache = cache;
    }

    public CacheLoader(TimedCache cache, String key, byte[] data) {
        this.cache = cache;
        this.key = key;
        this.data = data;
    }

    public CacheLoader(String text, int width) {
        this.text = text;
        this.width = width;
    }

    public byte[] toBytes() {
        return data;
    }

    public void execute() {
        TimedCache.runTimedProbes(cache);
    }

    public void run() {
        TimedCache.getStorage(cache).writeBytesTo(data, key);
    }

    /** Writes, reads back and deletes a test file of count bytes; 0 when the storage works. */
    public void runSelfTest() {
        int code = -1;
        try {
            byte[] sample = new byte[count];
            for (int i = 0; i < count; i++) {
                // Pattern i*31+7, so neighbouring bytes differ. For example, byte 2 is 69. Only
                // the length and the last byte are compared on read-back.
                sample[i] = (byte) (i * 31 + 7);
            }
            int size = storage.writeBytesTo(sample, TEST_KEY);
            if (size < 0) {
                // A negative size from writeBytesTo becomes the result, for example -2 when the
                // in-memory storage runs out of memory.
                code = size;
            } else {
                byte[] back = storage.readBytes(TEST_KEY);
                code = back != null && back.length == count && (count == 0 || back[count - 1] == sample[count - 1]) ? 0 : -1;
            }
            storage.delete(TEST_KEY);
        } catch (RuntimeException e) {
        }
        // Runs even after a RuntimeException, which leaves -1. This unblocks awaitResult.
        synchronized (this) {
            result = code;
            done = true;
            notifyAll();
        }
    }

    public synchronized int awaitResult() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Interruption gives -1 without waiting further.
                return -1;
            }
        }
        return result;
    }

    /** Tells whether a line may break between the two characters. */
    public static boolean isWordBreak(char prev, char cur) {
        // After whitespace, a hyphen, slash, comma or semicolon, a break is allowed unless the
        // next character is a space, comma or period.
        if (prev == ' ' || prev == '\n' || prev == '\t' || prev == '-' || prev == '/' || prev == ',' || prev == ';') {
            return cur != ' ' && cur != ',' && cur != '.';
        }
        if (cur == ' ' || cur == '\n') {
            return false;
        }
        // From U+2E80 up, where the CJK blocks begin, a break is allowed next to any character.
        return prev >= 0x2e80 || cur >= 0x2e80;
    }
}
