/*
 * Extends TimedCache with a metadata record that lists the stored entries and is written lazily.
 * Each successful writeData calls scheduleMetadataSave, which records the write time and arms one
 * timer task 5000 ms out. rescheduleFlush then either enqueues the metadata record on the
 * scheduler or re-arms the timer for the rest of the delay, and it forces the enqueue once 20000
 * ms have passed since the last flush. flush clears the scheduled state and writes the metadata
 * record with this store as its encoder, so its bytes come from toBytes. At startup setItems reads
 * that metadata back, rebuilds entries in their owning stores, and deletes storage keys it could
 * not account for.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class DelayedSaveStore extends TimedCache implements ByteEncodable {
    /**
     * Record written with this store as encoder; its name comes from prefixFor, and setItems reads
     * the same key back at load.
     */
    private final Record metadata;
    private final Timer timer;
    /**
     * True from the first save request until flush; while it is true, further requests only
     * refresh lastWriteTime.
     */
    private boolean scheduled;
    /**
     * Pending timer task, or null when none is armed; flush cancels it.
     */
    private TimerTask timerPoll;
    private long lastWriteTime;
    private long lastFlushTime;

    public DelayedSaveStore(Storage storage, long maxSizeKb) {
        super(storage, maxSizeKb);

        this.metadata = new ActionEntry(this, this.prefixFor("metadata", null), null );
        this.scheduled = false;
        this.timer = new Timer();

        this.timerPoll = null;
        this.lastWriteTime = 0L;
        this.lastFlushTime = 0L;

        CacheStore.setPriority(this.metadata, 4);
    }

    @Override
    public final void onStop() {
        // Cancelling first stops further timer tasks from being scheduled or run around the final
        // flush, which then writes any pending metadata.
        this.timer.cancel();
        this.flush();
        super.onStop();
    }

    @Override
    public final synchronized void scheduleMetadataSave() {
        super.scheduleMetadataSave();
        // Every call moves lastWriteTime forward, so a burst of writes keeps pushing back the
        // deadline checked in rescheduleFlush; only the first call of a burst arms the timer.
        this.lastWriteTime = System.currentTimeMillis();
        if(!this.scheduled) {
            this.scheduled = true;
            this.timerPoll = new PollTask(this);
            this.timer.schedule(this.timerPoll, 5000);
        }
    }

    public final synchronized void rescheduleFlush() {
        long now = System.currentTimeMillis();
        if(this.scheduled) {
            // Mark the metadata dirty once the write delay has passed or the last flush is too old
            long remaining;
            // Example: last write at 10000 and now 12000 give remaining 3000, so unless 20000 ms
            // have passed since lastFlushTime the task is re-armed for 3000 ms.
            if(((remaining = this.lastWriteTime + 5000L - now) <= 0L || now >= this.lastFlushTime
                                + 20000L)) {
                // scheduled stays true here, so later save requests arm no new timer until flush
                // resets it.
                this.scheduler.enqueue(this.metadata, true);
                this.timerPoll = null;
                return;
            }

            // Otherwise wait for the rest of the delay
            this.timerPoll = new PollTask(this);
            this.timer.schedule(this.timerPoll, remaining);
        }
    }

    public final void flush() {
        // Only the state change is locked; discarding and writing the metadata below run outside
        // the monitor.
        synchronized(this) {
            if(!this.scheduled) {
                return;
            }
            if(this.timerPoll != null) {
                this.timerPoll.cancel();
                this.timerPoll = null;
            }

            this.scheduled = false;
            this.lastFlushTime = System.currentTimeMillis();
        }

        this.discard(this.metadata);
        // Points the record at this store as its encoder, so the written bytes are produced by
        // toBytes.
        this.metadata.encoder = this;
        // super.writeData skips this class's override, which would call scheduleMetadataSave and
        // queue the metadata for yet another save.
        super.writeData(this.metadata);
    }

    @Override
    public final boolean writeData(Record record) {
        boolean written;
        if((written = super.writeData(record))) {
            // Only a successful write marks the metadata as needing a save.
            this.scheduleMetadataSave();
        }

        return written;
    }

    public final long computeQuota(long quota, int size, boolean bypassQuota) {
        // With bypassQuota the limit becomes current usage plus half the size, e.g. usedBytes 1000
        // and size 301 give 1150; otherwise quota is returned unchanged.
        return bypassQuota ? this.usedBytes + (long)(size / 2) : quota;
    }

    // Load metadata entry
    @Override
    public final void setItems(Vector store) {
        super.setItems(store);
        Vector prefixes = new Vector();
        String key = this.metadata.name;

        // A missing metadata key skips loading, which leaves prefixes empty so the sweep below
        // deletes every key with a colon.
        byte[] data = this.storage.readBytes(key);
        if(data != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

            try {
                // Only the "1.0" header is parsed; any other header falls through to deleting the
                // metadata key.
                if("1.0".equals(stream.readUTF())) {
                    this.metadata.setVersion(this.storage.getLength(key));

                    // Read entries listed in the metadata until the stream ends
                    while(true) {
                        // The loop has no exit condition: it ends when readUTF or readInt throws
                        // at the end of the stream, and the catch below then skips deleting the
                        // metadata key.
                        boolean loaded = false;
                        // Read next entry
                        String entryKey = stream.readUTF();
                        int entrySize = stream.readInt();
                        // Marking here lets reset return to the start of the payload, so skip
                        // always advances by exactly entrySize whatever load consumed.
                        stream.mark(entrySize);

                        // A negative length means the key is absent from storage; such entries are
                        // neither loaded nor deleted.
                        int entryVersion = this.storage.getLength(entryKey);
                        if(entryVersion >= 0) {
                            // The text before the first colon names the owning store; keys without
                            // a colon, or whose store is not open and persistent, are deleted.
                            int colon = entryKey.indexOf(':');
                            if(colon >= 0) {
                                CacheStore store2 = CacheStore.open(entryKey.substring(0, colon));
                                if(store2 != null && store2.isPersistent()) {
                                    loaded = true;
                                    Record metaEntry = store2.newEntry(entryKey);
                                    metaEntry.version = entryVersion;
                                    metaEntry.load(stream);
                                    store2.addEntry(metaEntry);
                                    // Used bytes grow by the stored length of each loaded entry.
                                    this.addUsedBytes(entryVersion);
                                }
                            }

                            if(!loaded) {
                                this.storage.delete(entryKey);
                            }
                        }

                        // Reset read offset and skip data in file
                        stream.reset();
                        stream.skip((long)entrySize);

                        if(!loaded) {
                            entryKey = null;
                        }

                        if(entryKey != null) {
                            // Only loaded keys survive the sweep that follows.
                            prefixes.addElement(entryKey);
                        }
                    }
                }

                // Unsupported metadata version
                this.storage.delete(key);
            } catch(IOException ignore) {
            } finally {
                Config.closeQuietly(stream);
            }
        }

        String[] keys = this.storage.listKeys("");

        for(int index = 0; index < keys.length; ++index) {
            key = keys[index];
            // Deletes each key with a colon after its first character that was not loaded, so
            // entries missing from the metadata or owned by an unopened or non-persistent store
            // are removed.
            if(key.indexOf(':') > 0 && !prefixes.contains(key)) {
                this.storage.delete(key);
            }
        }

    }

    public final byte[] toBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
        DataOutputStream output = new DataOutputStream(buffer);
        new ByteArrayOutputStream();

        try {
            // The header matches the check in setItems; each item then appends its own saved form.
            output.writeUTF("1.0");
        } catch(IOException ignore) {}

        for(int index = 0; index < this.items.length; ++index) {
            this.items[index].save(output);
        }

        return buffer.toByteArray();
    }
}
