/*
 * Keeps one named cache's records in a circular doubly linked list with a sentinel, ordered by
 * descending priority, and sends loads, writes, deletes and evictions for them to a shared
 * TimedCache tier. A single static RequestQueue is built lazily by getManager and owns a disk tier
 * and a memory tier. Each store must be constructed before start, and isEnabled and isPersistent
 * throw until start has run. Walking with getPrevious from null visits records from highest to
 * lowest priority, while getNext from null begins at the lowest, which is where eviction and
 * free-space scans start.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public abstract class CacheStore {

    // head of the circular list of records
    private final Record sentinel = new Record(this);
    /**
     * Number of linked records, not counting the sentinel; entries sizes its array from it, so
     * every link and unlink must adjust it.
     */
    private int size = 0;
    public final String name;
    public final int kind;
    // record at which the last priority scan stopped
    private Record cursor = null;
    public TimedCache tier;
    private static int selfTestSize = 300;

    private static RequestQueue manager;

    public final Record createRecord(String name, byte[] binData) {
        return createRecord(name, new CacheLoader(binData));
    }

    /**
     * The record key comes from TimedCache.prefixFor for this store; this method links nothing
     * itself, so callers pass the record to put or addEntry.
     */
    public final Record createRecord(String path, ByteEncodable secondary) {
        Record rec = newEntry(TimedCache.prefixFor(path, this));
        rec.encoder = secondary;
        return rec;
    }

    /**
     * Any failure from the manager is swallowed, so callers never see an exception from here;
     * nothing happens before a manager exists.
     */
    public static synchronized void halveMemoryQuota() {
        if (manager != null) {
            try {
                manager.halveMemoryQuota();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Clearing the field lets the next getManager call build a fresh manager with new tiers.
     */
    public static synchronized void shutdown() {
        if (manager != null) {
            manager.stopAndWait();
            manager = null;
        }
    }

    public final void scheduleMetadataSave() {
        tier.scheduleMetadataSave();
    }

    public final int hashCode() {
        return name.hashCode();
    }

    public static int getPriority(Record rec) {
        return rec.getInt("pri", 2);
    }

    /**
     * Builds the manager once: the disk tier limit comes from MaxFlashSize, defaulting to 204800,
     * and the memory tier gets its own Config. Being synchronized, concurrent first callers share
     * one instance.
     */
    public static synchronized RequestQueue getManager() {
        if (manager == null) {
            Config cfg = Config.getInstance();
            long diskLimit = cfg.getLong("MaxFlashSize", 204800);
            DelayedSaveStore diskTier = new DelayedSaveStore(cfg.getStorage(), diskLimit);
            Config memTierConfig = new Config(false, false, false);
            AdaptiveMemoryCache memTier = new AdaptiveMemoryCache(memTierConfig, -1);
            manager = new RequestQueue(diskTier, memTier);
        }
        return manager;
    }

    public static synchronized void start() {
        // A second call throws, and stores constructed after this point are rejected by the
        // constructor.
        if (getManager().ready) {
            throw new IllegalStateException("Cache already started");
        }
        getManager().startQueue(selfTestSize);
    }

    public static boolean isEnabled() {
        if (manager == null || !manager.ready) {
            throw new IllegalStateException("Cache not started");
        }
        return getManager().cachingEnabled;
    }

    public final boolean isPersistent() {
        if (manager == null || !manager.ready) {
            throw new IllegalStateException("Cache not started");
        }
        // Kind 2 is always persistent, kind 1 only while caching is enabled, and any other kind
        // never.
        return kind == 2 || (kind == 1 && isEnabled());
    }

    /**
     * Registers with the shared manager, so construction must come before start; once the manager
     * is ready it throws IllegalStateException.
     */
    public CacheStore(String name, int kind) {
        RequestQueue rq = getManager();
        if (rq.ready) {
            throw new IllegalStateException("Cache already started");
        }
        this.name = name;
        this.kind = kind;
        rq.registerHandler(this);
    }

    public static void setPriority(Record rec, int pri) {
        rec.putInt("pri", pri);
    }

    /**
     * Callers hold the lock; clearing both links marks the record as detached, which removeLinked
     * tests through first == null.
     */
    private void unlink(Record rec) {
        rec.last.first = rec.first;
        rec.first.last = rec.last;
        rec.first = null;
        rec.last = null;
        size--;
    }

    public final synchronized boolean removeLinked(Record rec) {
        if (rec == null || rec.first == null) {
            return false;
        }
        unlink(rec);
        return true;
    }

    public final boolean equals(Object other) {
        CacheStore o = (CacheStore) other;
        return name.equals(o.name);
    }

    /**
     * Puts rec directly ahead of before in getPrevious order; null means the sentinel, so the
     * record goes to the end. For example, linking A and then B before null makes getPrevious walk
     * A, B.
     */
    public final void linkBefore(Record before, Record rec) {
        if (before == null) {
            before = sentinel;
        }
        Record prev = before.last;
        rec.first = before;
        rec.last = prev;
        prev.first = rec;
        before.last = rec;
        size++;
    }

    public static CacheStore open(String name) {
        return getManager().getHandler(name);
    }

    public final int getSize(String name) {
        Record rec = find(name);
        if (rec != null) {
            return rec.getSize();
        }
        return -1;
    }

    public final synchronized void removeAll() {
        // Copies the records first, since removeEntry clears their links and would break a live
        // walk.
        Record[] recs = entries();
        for (int i = 0; i < recs.length; i++) {
            removeEntry(recs[i]);
        }
    }

    public final synchronized Record[] entries() {
        Record[] recs = new Record[size];
        int idx = 0;
        Record rec = getPrevious(null);
        while (rec != null) {
            recs[idx] = rec;
            rec = getPrevious(rec);
            idx++;
        }
        return recs;
    }

    /**
     * Walks from the highest priority and stops at the first record whose priority is not greater,
     * so the new record lands ahead of equal priorities. For example, inserting priority 2 into 3,
     * 2, 1 gives 3, new 2, old 2, 1.
     */
    public synchronized void addSorted(Record rec) {
        int priority = getPriority(rec);
        Record before = getPrevious(null);
        while (before != null && getPriority(before) > priority) {
            before = getPrevious(before);
        }
        linkBefore(before, rec);
    }

    public final synchronized Record find(String name) {
        Record rec = getPrevious(null);
        while (rec != null) {
            if (rec.key.equals(name)) {
                return rec;
            }
            rec = getPrevious(rec);
        }
        return null;
    }

    public final Record remove(String name) {
        return removeEntry(find(name));
    }

    public Record newEntry(String key) {
        return new Record(key, this);
    }

    public final byte[] getData(Record rec) {
        if (rec == null) {
            return null;
        }
        byte[] data = tier.loadData(rec);
        // A failed load of a record with a non-negative size detaches and resets it; because
        // removeLinked runs under the lock, only one caller does the reset when several see the
        // same failure.
        if (data == null && rec.size >= 0) {
            synchronized (this) {
                if (removeLinked(rec)) {
                    rec.reset();
                    rec.takeVersion();
                }
            }
        }
        return data;
    }

    public final byte[] getDataFor(String name) {
        return getData(find(name));
    }

    public final void addEntry(Record rec) {
        addSorted(rec);
    }

    /**
     * Dropping the old record with the same key, linking the new one and dispatching it all happen
     * under one lock, so other synchronized methods see either the old state or the new one.
     */
    public synchronized Record put(Record rec) {
        remove(rec.key);
        addSorted(rec);
        tier.dispatch(rec);
        return rec;
    }

    /**
     * Sums the version values, used as sizes and skipping -1, over the run of records with exactly
     * this priority. Priority 1 starts at the lowest-priority end, and any other priority resumes
     * at the cursor left by the previous call, so calls with rising priorities walk the list once.
     * A null cursor, or one on a record of another priority, gives 0.
     */
    public synchronized long freeableBytes(int priority) {
        Record rec;
        if (priority != 1) {
            rec = cursor;
        } else {
            rec = getNext(null);
        }
        int freed = 0;
        while (rec != null && priority == getPriority(rec)) {
            int sz = rec.version;
            if (sz != -1) {
                freed += sz;
            }
            rec = getNext(rec);
        }
        cursor = rec;
        return freed;
    }

    public final synchronized Record removeEntry(Record rec) {
        if (removeLinked(rec)) {
            tier.dispatchDelete(rec);
        }
        return rec;
    }

    /**
     * Frees from the lowest-priority end until count bytes are reached or a record's priority
     * exceeds threshold; records with version -1 are passed over. Each candidate is unlinked even
     * if tier.discard declines it, but only discarded sizes count. For example, count 100 with
     * sizes 60 and 50 at priority 1 frees both and returns 110.
     */
    public synchronized long evict(int count, int threshold) {
        int freed = 0;
        Record rec = getNext(null);
        while (freed < count && rec != null) {
            if (threshold < getPriority(rec)) {
                break;
            }
            // Taken before unlink, which nulls the record's links.
            Record next = getNext(rec);
            int sz = rec.version;
            if (sz != -1) {
                unlink(rec);
                if (tier.discard(rec)) {
                    freed += sz;
                }
            }
            rec = next;
        }
        return freed;
    }

    /**
     * Writes each record whose version is not -1, highest priority first, as a UTF name, an int
     * length and the bytes, holding the record's lock meanwhile; an exception for one record does
     * not stop the walk.
     */
    public final synchronized void save(DataOutput dataOut) {
        Record rec = getPrevious(null);
        while (rec != null) {
            synchronized (rec) {
                if (rec.version != -1) {
                    try {
                        byte[] data = rec.toBytes();
                        dataOut.writeUTF(rec.name);
                        dataOut.writeInt(data.length);
                        dataOut.write(data);
                    } catch (IOException ex) {
                    } catch (RuntimeException e) {
                    }
                }
            }
            rec = getPrevious(rec);
        }
    }

    /**
     * getNext follows last links and getPrevious follows first links; both return null on reaching
     * the sentinel, so null both starts and ends a walk.
     */
    public final Record getNext(Record rec) {
        if (rec == null) {
            rec = sentinel;
        }
        Record next = rec.last;
        if (next != sentinel) {
            return next;
        }
        return null;
    }

    public final Record getPrevious(Record rec) {
        if (rec == null) {
            rec = sentinel;
        }
        Record prev = rec.first;
        if (prev != sentinel) {
            return prev;
        }
        return null;
    }
}
