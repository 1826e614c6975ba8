/*
 * Cache store built with 2 whose records are BlockingEntry objects, which lets createRecord cast
 * them and set the blocking flag. Every put gives the record priority 3, and both eviction queries
 * report 0 bytes.
 */
package unnamed;

public final class ResourceStore extends CacheStore {
    public ResourceStore(String id) {
        super(id, 2);
    }

    public final synchronized long freeableBytes(int desired) {
        return 0L;
    }

    public final synchronized long evict(int index, int length) {
        return 0L;
    }

    public final Record putData(String key, byte[] bytes) {
        CacheLoader loader = new CacheLoader(bytes);
        // Entries made from raw bytes are created non-blocking.
        return put(createRecord(key, loader, false));
    }

    public final Record put(Record record) {
        setPriority(record, 3);
        return super.put(record);
    }

    public final BlockingEntry createRecord(String key, ByteEncodable encodable, boolean blocking) {
        BlockingEntry entry = (BlockingEntry) super.createRecord(key, encodable);
        entry.blocking = blocking;
        return entry;
    }

    public final Record newEntry(String key) {
        return new BlockingEntry(key, this);
    }
}
