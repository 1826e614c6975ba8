/*
 * Record that callers can block on until a version is applied or taken, when its blocking flag is
 * set. setVersion and takeVersion mark it done and wake any waiters, while waitUntilDone sleeps on
 * the entry's monitor until then.
 */
package unnamed;

public final class BlockingEntry extends Record {
    private boolean done;
    public boolean blocking = false;

    public BlockingEntry(String key, ResourceStore cacheStore) {
        super(key, cacheStore);
        this.done = false;
    }

    public final synchronized boolean waitUntilDone(long timeoutMs) {
        if (!this.blocking) {
            throw new IllegalStateException();
        }
        if (!this.done) {
            try {
                long start = System.currentTimeMillis();
                // A negative timeout waits with no deadline, and the loop rechecks because wait
                // can return before the entry is done.
                long deadline = timeoutMs >= 0 ? start + timeoutMs : Long.MAX_VALUE;
                long now = start;
                while (!this.done && now < deadline) {
                    wait(deadline - now);
                    now = System.currentTimeMillis();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // takeVersion also marks the entry done, so size is checked to tell a real completion from
        // a cleared one.
        return this.done && size >= 0;
    }

    public final boolean setVersion(int version) {
        boolean applied = super.setVersion(version);
        if (applied && this.blocking) {
            // The save and the flush finish before waiters are woken, so a waiter returns only
            // after the data is flushed.
            DelayedSaveStore tier = (DelayedSaveStore) this.store.tier;
            tier.scheduleMetadataSave();
            tier.flush();
            synchronized (this) {
                this.done = true;
                notifyAll();
            }
        }
        return applied;
    }

    public final int takeVersion() {
        int taken = super.takeVersion();
        if (this.blocking) {
            synchronized (this) {
                this.done = true;
                notifyAll();
            }
        }
        return taken;
    }
}
