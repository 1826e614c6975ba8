/*
 * Serves three uses, chosen by the constructor. As TextMetrics it hands text work to a backend
 * font and shifts y by offsets measured from rendered ink, which it saves as two bytes under a
 * config key. As a quota-bound store over Storage it writes record data and frees room by evicting
 * from CacheStore items in proportion to what each can free. As a probe host it times writes,
 * reads and a CPU loop on keys starting "mailtest:" and logs the results in base 36. The fields
 * hits and slack hold font values in the metrics role; writeData adds to them as counts of fast
 * and slow small writes, which writesFastEnough reads.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class TimedCache implements TextMetrics {
    /**
     * The getters return these arrays themselves, not copies, so a caller can change them.
     */
    private static final int[] sizeThresholds = {100, 1000, 50000};
    private static final int[] delayThresholds = {5000, 10000, 25000};

    private static String suffix = "";

    /** Chance, per thousand calls of probeRandomly, that a probe is run. */
    private static int probeChance = 10;

    private Vector probes;

    public static int[] colors = {26652, 7931417, 5968020, 13142272, 13369440, 33681,
                                  38022, 12124216, 8676864, 3342489};
    private TextMetrics backend;
    private int extra;
    /**
     * Rows from the draw y to the first inked row, as measured by initMeasure.
     */
    private int padding;
    private int hits;
    /**
     * In the metrics role this is the inked height; writeData also adds one to it for each slow
     * small write.
     */
    private int slack;

    private Vector log;
    private Random random;

    public Storage storage;
    /**
     * Held at 256 or more by setQuota and by the storage constructor.
     */
    private long quota;
    public CacheStore[] items;
    public long usedBytes;
    public RequestQueue scheduler;

    public static Storage getStorage(TimedCache cache) {
        return cache.storage;
    }

    public static void setProbeChance(int value) {
        probeChance = value;
    }

    public static int[] getSizeThresholds() {
        return sizeThresholds;
    }

    public static int[] getDelayThresholds() {
        return delayThresholds;
    }

    /**
     * Returns the text after the first ':', for example "img:a" gives "a". With no colon indexOf
     * returns -1, so the whole string comes back.
     */
    public static String stripPrefix(String input) {
        return input.substring(input.indexOf(':') + 1);
    }

    public void scheduleMetadataSave() {
    }

    public void onStop() {
    }

    public final void dispatch(Record record) {
        scheduler.enqueue(record, true);
    }

    public final long addUsedBytes(long delta) {
        usedBytes += delta;
        return usedBytes;
    }

    /**
     * probeKey(3) gives "mailtest:f:3"; all probe keys share the "mailtest:" prefix that
     * probeRandomly passes to deleteAll.
     */
    private static String probeKey(int index) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mailtest:f:");
        buffer.append(String.valueOf(index));
        return buffer.toString();
    }

    private static String keyFor(int threshold) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("mailtest:");
        buffer.append(String.valueOf(threshold));
        return buffer.toString();
    }

    /**
     * wideKey("fw") gives "fw10x100", matching the ten 100-byte blocks in runFixedProbe.
     */
    private static String wideKey(String input) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(input);
        buffer.append(String.valueOf(10));
        buffer.append('x');
        buffer.append(String.valueOf(100));
        return buffer.toString();
    }

    private static String concatKey(String prefix, int value) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix);
        buffer.append(String.valueOf(value));
        return buffer.toString();
    }

    /**
     * Keeps the low 8 bits of each nextInt. random is set only by the no-argument constructor.
     */
    private byte[] randomBytes(int count) {
        byte[] data = new byte[count];
        int i = 0;
        while (i < count) {
            data[i] = (byte) random.nextInt();
            i++;
        }
        return data;
    }

    /**
     * Wall-clock milliseconds for 100000 nextInt calls; it runs slower when other threads compete
     * for the CPU.
     */
    private static long measureSpeed() {
        long start = System.currentTimeMillis();
        Random generator = new Random();
        for (int i = 0; i < 100000; i++) {
            generator.nextInt();
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * Adds entries such as "w100:23" for 75 ms (2*36+3). Negative codes keep their sign, for
     * example "-1".
     */
    private void logTiming(String key, long duration) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(key);
        buffer.append(':');
        buffer.append(Long.toString(duration, 36));
        log.addElement(buffer.toString());
    }

    /**
     * Example: a store named "img" with key "a" gives "img:a"; a null store leaves nothing before
     * the colon.
     */
    public static String prefixFor(String key, CacheStore store) {
        StringBuffer buffer = new StringBuffer();
        String prefix = "";
        if (store != null) {
            prefix = store.name;
        }
        buffer.append(prefix);
        buffer.append(':');
        buffer.append(key);
        return buffer.toString();
    }

    /**
     * Each store gets this object as its tier, and weightBuffer is sized to match. This must run
     * before fitsQuota, which indexes both arrays.
     */
    public void setItems(Vector list) {
        items = new CacheStore[list.size()];
        list.copyInto((Object[]) items);
        for (int i = 0; i < items.length; i++) items[i].tier = this;
        weightBuffer = new long[items.length];
    }

    /**
     * deleteStored runs only when reset returns true.
     */
    public final boolean discard(Record record) {
        if (record.reset() && deleteStored(record)) {
            return true;
        }
        return false;
    }

    public final void dispatchDelete(Record record) {
        if (record.reset()) {
            scheduler.enqueue(record, false);
        }
    }

    /**
     * Gives false only once at least 10 writes are counted and fast ones do not outnumber slow
     * ones. Example: hits 4 and slack 6 give false; any total under 10 gives true.
     */
    public final boolean writesFastEnough() {
        if (slack + hits >= 10 && hits <= slack) {
            return false;
        }
        return true;
    }

    private int adjustOffset(int offset) {
        return offset - padding + extra;
    }

    /**
     * Raises values below 256 to 256, then calls fitsQuota with length 0 to evict down to the new
     * quota if usage is already over it.
     */
    public final void setQuota(long value) {
        if (value < 256) {
            value = 256;
        }
        quota = value;
        fitsQuota(0L, 3);
    }

    /**
     * Throws rather than let the quota fall below 256.
     */
    private void adjustQuota(int length, boolean required) {
        long newQuota = computeQuota(quota, length, required);
        if (newQuota < 256) {
            throw new IllegalStateException("quota too small");
        }
        quota = newQuota;
    }

    /**
     * Per-item freeable bytes summed over the priority levels tried, kept parallel to items.
     */
    private long[] weightBuffer;

    /**
     * Makes room for the given length, evicting from the items in proportion
     * to the space each of them can free up to the given priority.
     */
    public final synchronized boolean fitsQuota(long length, int priority) {
        // excess is how far the request goes past the free space; zero or less returns true at
        // once, and a priority below 1 tries no level, so any excess then gives false.
        long excess = length - (quota - usedBytes);
        if (excess > 0) {
            long sum = 0;
            int i;
            // Levels are added from 1 upward until their sum covers the excess; i ends one past
            // the last level added, so i - 1 is the level given to evict.
            for (i = 1; i <= priority; i++) {
                if (sum >= excess) {
                    break;
                }
                for (int j = 0; j < items.length; j++) {
                    long weight = items[j].freeableBytes(i);
                    sum += weight;
                    weightBuffer[j] = (i == 1 ? 0 : weightBuffer[j]) + weight;
                }
            }
            if (sum >= excess) {
                long refund = 0;
                int j = 0;
                while (j < items.length) {
                    // Each item's share is rounded up. Example: excess 100 and weights 30 and 90
                    // (sum 120) give costs 25 and 75.
                    int cost = (int) ((excess * weightBuffer[j] + sum - 1) / sum);
                    if (cost > 0) {
                        refund += items[j].evict(cost, i - 1);
                    }
                    j++;
                }
                // Success depends on what evict actually freed, not on the estimate.
                if (refund >= excess) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public long computeQuota(long quota, int newSize, boolean mode) {
        return 0L;
    }

    public void probeRandomly() {
        // With probeChance 10, about 10 calls in 1000 run one of the probes, picked uniformly;
        // afterwards the keys starting "mailtest:" are deleted.
        if (Math.abs(random.nextInt()) % 1000 < probeChance) {
            int index = Math.abs(random.nextInt()) % probes.size();
            Task task = (Task) probes.elementAt(index);
            task.execute();
            this.storage.deleteAll("mailtest:");
        }
    }

    /**
     * Only the quota role; random, log, probes and items stay null.
     */
    public TimedCache(Storage storage, long quota) {
        this.storage = storage;
        this.quota = Math.max(quota, 256);
    }

    /**
     * Each probe task is built with this object, so its timings land in this log.
     */
    public TimedCache() {
        random = new Random();
        log = new Vector();
        probes = new Vector();
        storage = Config.getInstance().getStorage();
        probes.addElement(new ScrollBar(this));
        probes.addElement(new ControllerAction(this));
        probes.addElement(new TaskRunner(this));
        probes.addElement(new CacheLoader(this));
    }

    /**
     * Reads padding and then slack as two bytes from configKey; if there is no input or the read
     * fails, they are measured again and saved.
     */
    public TimedCache(TextMetrics metrics, String configKey, int extra, int hits) {
        this.backend = metrics;
        this.extra = extra;
        this.hits = hits;

        DataInput in = WebUtil.openInput(configKey);
        if (in == null) {
            initMeasure(configKey);
        } else {
            try {
                this.padding = in.readByte();
                this.slack = in.readByte();
            } catch (IOException ex) {
                initMeasure(configKey);
            }
        }
    }

    public final boolean deleteStored(Record record) {
        // A negative value means there is no stored copy, so nothing is deleted. On success
        // usedBytes falls by the stored size; an OutOfMemoryError gives false.
        int size = record.takeVersion();
        if (size >= 0) {
            try {
                this.storage.delete(record.name);
                addUsedBytes(-size);
                return true;
            } catch (OutOfMemoryError err) {
            }
        }
        return false;
    }

    /**
     * Draws a sample string chosen by language onto an image with a 10 px margin on each side,
     * finds the rows that hold ink, and saves the offsets under configKey.
     */
    private void initMeasure(String configKey) {
        StringBuffer buffer = new StringBuffer();
        String language = Config.getLanguage();
        String sample;
        if (language != null && (language.startsWith("zh") || language.equals("ja"))) {
            buffer.append("\u5bb5\u6e05\u8511Ag$");
            buffer.append(suffix);
            sample = buffer.toString();
        } else if (language != null && language.equals("ko")) {
            buffer.append("\u5bb5\u6e05\u8511Ag$");
            buffer.append(suffix);
            sample = buffer.toString();
        } else {
            buffer.append("ATbdqyg$");
            buffer.append(suffix);
            sample = buffer.toString();
        }
        int width = backend.stringWidth(sample) + 10 * 2;
        int height = backend.getFontHeight() + 10 * 2;
        DrawSurface image = Config.getInstance().getImageFactory().createImage(width, height);
        DrawSurface surface = image.getImageGraphics();
        surface.setRenderer(backend);
        // The background is the inverse of the text color, so inked pixels differ from it.
        surface.setColor(backend.getTextColor() ^ 0xffffff);
        surface.fillRect(0, 0, width, height);
        final int x = 3;
        final int y = 10;

        int[] pixels = new int[width + 1];
        // Row 0 is sampled before the text is drawn, to get the background color.
        image.getRGB(pixels, 0, width, 0, 0, width, 1);
        int bottom = 0;
        int background = pixels[0];
        int row = 0;
        // top starts at 127 and stays there if no row is inked. Rows run downward, so the first
        // inked row sets top and later ones move bottom.
        int top = 127;

        surface.setColor(backend.getTextColor());
        surface.drawText(sample, x, y);

        // Finds the first and last pixel rows that differ from the background.
        for (; row < height; row++) {
            image.getRGB(pixels, 0, width, 0, row, width, 1);
            for (int col = 0; col < width; col++) {
                if (pixels[col] != background) {
                    if (row >= top) {
                        bottom = row;
                    } else {
                        top = row;
                        bottom = row;
                    }
                }
            }
        }

        // Example: ink in rows 12 to 25 gives padding 2 and slack 14. Both are saved as bytes, so
        // values outside -128..127 wrap.
        this.padding = top - y;
        this.slack = bottom - top + 1;
        byte[] data = {(byte) padding, (byte) slack};
        Config.getInstance().getStorage().write(configKey, data);
    }

    public int getFontHeight() {
        // The inked height plus the two values given to the metrics constructor.
        return slack + hits + extra;
    }

    public int getTextColor() {
        return backend.getTextColor();
    }

    public int getFontBaseline() {
        return adjustOffset(backend.getFontBaseline());
    }

    public int charWidth(char ch) {
        return backend.charWidth(ch);
    }

    public int stringWidth(String text) {
        return backend.stringWidth(text);
    }

    public void drawText(DrawSurface surface, String text, int x, int y) {
        // y is shifted by extra minus padding, the same shift getFontBaseline applies.
        backend.drawText(surface, text, x, adjustOffset(y));
    }

    /**
     * Times a write and a read of random data for each given size.
     */
    public static void runSizeProbes(TimedCache cache, int[] testPoint) {
        int startHits = cache.hits;
        int i = 0;
        while (i < testPoint.length) {
            // Logs "w" plus the size with the write time, or with the negative result code, then
            // "r" plus the size with the read time, or -1 when the read gives null.
            int threshold = testPoint[i];

            String writeTag = concatKey("w", threshold);
            String writeKey = keyFor(threshold);
            byte[] data = cache.randomBytes(threshold);

            long startTime = System.currentTimeMillis();
            int result = cache.storage.writeBytesTo(data, writeKey);
            long endTime = System.currentTimeMillis();
            long duration;
            if (result < 0) {
                duration = result;
            } else {
                duration = endTime - startTime;
            }
            cache.logTiming(writeTag, duration);

            String readTag = concatKey("r", threshold);
            String readKey = keyFor(threshold);

            long beginRead = System.currentTimeMillis();
            byte[] readData = cache.storage.readBytes(readKey);
            long finishRead = System.currentTimeMillis();
            long readDuration;
            if (readData != null) {
                readDuration = finishRead - beginRead;
            } else {
                readDuration = -1;
            }
            cache.logTiming(readTag, readDuration);
            i++;
        }
    }

    /**
     * Returns the record's data, reading it from storage when it is not held.
     */
    public final byte[] loadData(Record record) {
        // Data already held by the record is used as is; otherwise it is read from storage, and
        // the read time and size are logged as "rr" when EventLog allows. The result can be null.
        byte[] data = record.getData();
        if (data == null) {
            long startTime = System.currentTimeMillis();
            data = this.storage.readBytes(record.name);
            if (data != null && EventLog.canLog()) {
                EventLog.logEventWithInt("rr", System.currentTimeMillis() - startTime, "sz", data.length);
            }
        }
        return data;
    }

    /**
     * Writes the record's data to storage, evicting cached items while the quota is exceeded.
     */
    public boolean writeData(Record record) {
        byte[] data = record.getData();
        if (data != null) {
            final int length = data.length;
            // Each attempt first needs fitsQuota to make room at the record's priority. A result
            // of -2 raises the quota in required mode and tries again; any other negative result
            // stops.
            adjustQuota(length, false);
            int cost = CacheStore.getPriority(record);
            while (fitsQuota(length, cost)) {
                long startTime = System.currentTimeMillis();
                final int commonSize = this.storage.writeBytesTo(data, record.name);
                if (commonSize >= 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Only writes of 1000 bytes or less are counted: over 500 ms adds to slack,
                    // otherwise to hits; writesFastEnough reads these counts.
                    if (length <= 1000) {
                        if (elapsed > 500) {
                            slack++;
                        } else {
                            hits++;
                        }
                    }
                    if (!(this.storage instanceof Config) && EventLog.canLog()) {
                        EventLog.logEventWithInts("rw", elapsed, "sz", data.length, "tt", 0);
                    }
                    final int idealSize = commonSize;
                    if (record.setVersion(idealSize)) {
                        addUsedBytes(idealSize);
                        return true;
                    }
                    // If setVersion refuses the size, the copy just written is deleted, so
                    // usedBytes counts only accepted copies.
                    this.storage.delete(record.name);
                    break;
                }
                if (commonSize == -2) {
                    adjustQuota(length, true);
                } else {
                    break;
                }
            }
            // On every failure the record's held data is dropped.
            record.clearData();
            return false;
        }

        return false;
    }

    public static void runFixedProbe(TimedCache cache) {
        final int hits = cache.hits;
        final String writeTag = wideKey("fw");
        final String readTag = wideKey("fr");

        long writeDuration;
        try {
            long startTime = System.currentTimeMillis();

            // Ten 100-byte appends to "mailtest:f:0" through "mailtest:f:9". A StorageException's
            // errorCode is logged in place of the write time.
            for (int i = 0; i < 10; i++) {
                byte[] data = cache.randomBytes(100);
                String key = probeKey(i);
                cache.storage.appendBytes(data, key);
            }

            writeDuration = System.currentTimeMillis() - startTime;
        } catch (StorageException ex) {
            writeDuration = ex.errorCode;
        }

        long readDuration;
        if (writeDuration >= 0) {
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < 10; i++) {
                String key = probeKey(i);
                byte[] data = cache.storage.readBytes(key);
                // A missing block logs the write time with a read time of -1 and returns early.
                if (data == null) {
                    readDuration = -1;
                    cache.logTiming(writeTag, writeDuration);
                    cache.logTiming(readTag, readDuration);
                    return;
                }
            }
            readDuration = System.currentTimeMillis() - startTime;
        } else {
            readDuration = -1;
        }

        cache.logTiming(writeTag, writeDuration);
        cache.logTiming(readTag, readDuration);
    }

    /**
     * Times the speed benchmark alone, then while a write and a read run in the background.
     */
    public static void runTimedProbes(TimedCache cache) {
        final int hits = cache.hits;
        final int threshold = 5000;

        final String probeKey = keyFor(threshold);
        byte[] data = cache.randomBytes(threshold);

        // "ub" is the benchmark alone. "uw5000" and "ur5000" are the same benchmark while a
        // background thread works on a 5000-byte probe key.
        long speedTag = measureSpeed();
        cache.logTiming("ub", speedTag);

        Runnable writer = new CacheLoader(cache, probeKey, data);
        Thread writeThread = new Thread(writer);
        writeThread.start();

        long writeDuration = measureSpeed();
        String writeTag = concatKey("uw", threshold);

        cache.logTiming(writeTag, writeDuration);

        try {
            // Each thread is joined before the next phase so the timings do not overlap; an
            // interrupt only ends the wait.
            writeThread.join();
        } catch (InterruptedException ex) {
        }

        Runnable reader = new ScrollBar(cache, probeKey);
        Thread readThread = new Thread(reader);
        readThread.start();

        long readDuration = measureSpeed();
        String readTag = concatKey("ur", threshold);

        cache.logTiming(readTag, readDuration);

        try {
            readThread.join();
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Joins the entries with '-', for example "ub:1k-uw5000:2a"; an empty log gives an empty
     * string.
     */
    public String describeLog() {
        StringBuffer result = new StringBuffer();
        int index = 0;

        for (int i = 0, count = log.size(); i < count; ) {
            String message = (String) log.elementAt(index);
            if (index > 0) {
                result.append('-');
            }
            i++;
            index = i;
            result.append(message);
        }

        return result.toString();
    }
}
