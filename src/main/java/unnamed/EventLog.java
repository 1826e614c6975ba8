/*
 * Buffers up to four compact event strings in static state and drains them into a URL query
 * string. addEntry encodes and stores events, while buildQuery takes and clears both the buffer
 * and a one-shot tag. canLog samples whether to log at all. The pending array is the lock for the
 * buffer, its count and the tag. Timers map names to start times for measuring durations.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

public final class EventLog {
    private static final Random random = new Random();
    private static final int EVENT_BUFFER = 4;
    private static final Hashtable timers = new Hashtable();

    private static int activeCount;
    private static String[] pending = new String[EVENT_BUFFER];
    private static String tag;
    /**
     * Chance out of 1000 that canLog allows logging; setLogChance clamps it to 0..1000.
     */
    private static int logChance = 10;

    public static void logEvent(String name, long timestamp) {
        addEntry(name, timestamp, null);
    }

    public static void addEntry(String name, long timestamp, String[] pairs) {
        StringBuffer entry = new StringBuffer();
        // The timestamp is written in base 36, so 1000 becomes "rs".
        entry.append(name).append(':').append(Long.toString(timestamp, 36));
        if (pairs != null) {
            // Pairs are taken two at a time as -key:value, and a trailing odd element is ignored.
            for (int i = 0; i < pairs.length - 1; i += 2) {
                entry.append('-').append(pairs[i]).append(':').append(pairs[i + 1]);
            }
        }
        String encoded = entry.toString();
        synchronized (pending) {
            // Once four entries are waiting, later ones are dropped until buildQuery drains the
            // buffer.
            if (activeCount < EVENT_BUFFER) {
                pending[activeCount++] = encoded;
            }
        }
    }

    public static void logEventWithInt(String name, long timestamp, String key, int value) {
        addEntry(name, timestamp, new String[]{key, String.valueOf(value)});
    }

    public static void logEventWithInts(String name, long timestamp, String key1, int value1, String key2, int value2) {
        addEntry(name, timestamp, new String[]{key1, String.valueOf(value1), key2, String.valueOf(value2)});
    }

    public static void setLogChance(int count) {
        if (count < 0) {
            count = 0;
        }
        if (count > 1000) {
            count = 1000;
        }
        logChance = count;
    }

    public static void startTimer(String name) {
        Long value = new Long(System.currentTimeMillis());
        timers.put(name, value);
    }

    public static void setTag(String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        synchronized (pending) {
            tag = value;
        }
    }

    public static String buildQuery(String key) {
        StringBuffer query = new StringBuffer();
        String[] snapshot = new String[EVENT_BUFFER];
        String tagSnapshot;
        synchronized (pending) {
            // Copying and clearing under the lock means events added during encoding go to the
            // next query.
            System.arraycopy(pending, 0, snapshot, 0, EVENT_BUFFER);
            for (int i = 0; i < EVENT_BUFFER; i++) {
                pending[i] = null;
            }
            activeCount = 0;
            tagSnapshot = tag;
            tag = null;
        }
        for (int i = 0; i < EVENT_BUFFER && snapshot[i] != null; i++) {
            String entry = snapshot[i];
            entry = WebUtil.urlEncode(entry);
            int size = key.length() + 1 + entry.length();
            // Caps the query at 100 characters, counting one separator per entry; entries that
            // don't fit are lost, since the buffer is already cleared.
            if (size + 1 + query.length() > 100) {
                break;
            }
            if (i > 0) {
                query.append("&");
            }
            query.append(key).append('=').append(entry);
        }
        // The tag is added even when it takes the query past the limit.
        if (tagSnapshot != null) {
            String encoded = WebUtil.urlEncode(tagSnapshot);
            if (query.length() > 0) {
                query.append('&');
            }
            query.append("mcl").append('=').append(encoded);
        }
        return query.toString();
    }

    public static boolean canLog() {
        return activeCount < 4 && Math.abs(random.nextInt()) % 1000 < logChance;
    }

    public static long stopTimer(String name) {
        // Returns -1 when no timer was started under that name; the removal also makes a second
        // stop return -1.
        long result = -1;
        Long value = (Long) timers.remove(name);
        if (value != null) {
            result = System.currentTimeMillis() - value.longValue();
        }
        return result;
    }
}
