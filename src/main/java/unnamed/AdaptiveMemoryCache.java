package unnamed;

public  final class AdaptiveMemoryCache extends TimedCache {

    /** Earliest time of the next free-memory check. */
    private long nextCheckTime = 0;

    public AdaptiveMemoryCache(Config owner, long quota) {
        super(owner, quota < 0 ? defaultQuota() : quota);
    }

    /** Initial quota taking into account current memory status. */
    private static long defaultQuota() {
        final Runtime r = Runtime.getRuntime();
        r.gc();
        final long result = r.freeMemory();
        return 80 * result / 100;
    }

    /** Computes a new quota from current usage and free memory. */
    public final long computeQuota(
            long percentOfTotalRAM, int minQuota, boolean isRandom) {
        if (!isRandom) {
            long now = System.currentTimeMillis();
            if (now >= nextCheckTime) {
                // Grow quota by half when memory allows; re-checked every 10 seconds.
                final long threads = this.usedBytes;
                final Runtime r = Runtime.getRuntime();
                r.gc();
                if (threads + r.freeMemory() > 2 * percentOfTotalRAM) {
                    percentOfTotalRAM = 3 * percentOfTotalRAM / 2;
                }
                nextCheckTime = now + 10000;
            }
        } else {
            final long e = this.usedBytes;
            final Runtime r = Runtime.getRuntime();
            final long lines = Math.min(minQuota, r.freeMemory());
            percentOfTotalRAM = 80 * (e + lines - 1) / 100;
        }
        return percentOfTotalRAM;
    }

    /** Halves the quota; out-of-memory errors are ignored. */
    public final void halveQuota() {
        try {
            setQuota(usedBytes / 2);
        } catch (OutOfMemoryError e) {
        }
    }
}
