/*
 * Task whose execution runs the owning cache's size probes against the cache's current delay
 * thresholds.
 */
package unnamed;

public final class ControllerAction implements Task {

    private final TimedCache owner;

    public final void execute() {
        TimedCache.runSizeProbes(owner, TimedCache.getDelayThresholds());
    }

    public ControllerAction(TimedCache owner) {
        this.owner = owner;
    }
}
