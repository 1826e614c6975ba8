package unnamed;

/**
 * A cache that keeps its items sorted by last access time.
 *
 */
public final class AccessOrderCache extends CacheStore {

    /**
     * Create a new cache with the given parameters. 
     * 
     * @param name Name of the store resource.
     * @param capacity Size passed to the store.
     */
    public AccessOrderCache(String name, int capacity) {
        super(name, capacity);
    }

    private static long getLastAccess(Record item) {
        return item.getLong("acc", 0L);
    }
    
    private static final void setLastAccess(Record item, long timestamp) {
        item.putLong("acc", timestamp);
    }    
    
    /**
     * Force an item to reflect an access event, updating its position in the cache.
     * 
     * @param name of entry to touch
     */
    public final void touchKey(String name) {
        Record entry = find(name);
        touchEntry(entry);
    }
    
    /**
     * Insert an entry at the position given by its access time.
     * 
     * @param entry entry to insert
     */
    public final synchronized void addSorted(Record entry) {
        // Walks back from getPrevious(null) and stops at the first node whose access time is not
        // later than the entry's. An equal time stops the scan, so it never passes an existing
        // node; null means every node is later.
        long accessTime = getLastAccess(entry);
        Record node = getPrevious(null);
        while (node != null && accessTime < getLastAccess(node)) {
            node = getPrevious(node);
        }
        linkBefore(node, entry);
    }
    
    /**
     * Move a cache entry to its sorted position after updating its access
     * time using the system timer.
     * 
     * @param entry selected cache item
     */
    private synchronized void touchEntry(Record entry) {
        // Only an entry that removeLinked reports as linked is re-timed and re-inserted; otherwise
        // nothing changes.
        if (removeLinked(entry)) {
            setLastAccess(entry, System.currentTimeMillis());
            addSorted(entry);
        }
    }

    /**
     * Store an entry after setting its access time.
     */
    public final Record put(Record entry) {
        // The time is set before super.put so the stored record already carries it.
        setLastAccess(entry, System.currentTimeMillis());
        entry = super.put(entry);
        return entry;
    }
    
}
