/*
 * Ties a keyed cache record to a delayed-save client, so saving the entry flushes that client.
 */
package unnamed;

public final class ActionEntry extends Record {
    private final DelayedSaveStore client;

    public ActionEntry(DelayedSaveStore client, String key, CacheStore cacheStore) {
        super(key, cacheStore);
        this.client = client;
    }

    public final void save() {
        client.flush();
    }
}
