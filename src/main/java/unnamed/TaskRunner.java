/*
 * Task adapter whose execute runs the fixed probe of the timed cache given at construction.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class TaskRunner implements Task {
    private TimedCache dataSource;

    public TaskRunner(TimedCache dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Leaves the data source null; the MIDlet argument is not stored.
     */
    public TaskRunner(MIDlet midlet) {
    }

    public void execute() {
        TimedCache.runFixedProbe(dataSource);
    }
}
