/*
 * Timer task that, on every run, asks the delayed-save client to reschedule its flush.
 */
package unnamed;

import java.util.TimerTask;

public final class PollTask extends TimerTask {
    private final DelayedSaveStore client;

    public PollTask(DelayedSaveStore client) {
        this.client = client;
    }

    public final void run() {
        client.rescheduleFlush();
    }
}
