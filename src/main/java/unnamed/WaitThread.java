package unnamed;

/**
 * Thread that updates a screen once a second while it stays shown.
 */
public final class WaitThread extends Thread {

    /**
     * Host screen to use.
     */
    private final LabelSource owner;

    /**
     * Screen to update while it is shown.
     */
    private LabelSource current;

    /**
     * Creates a new update thread.
     *  
     * @param owner parent screen
     * @param display screen to update while it is shown
     */
    public WaitThread(LabelSource owner, LabelSource display) {
        this.owner = owner;
        this.current = display;
    }

    /**
     * Updates and repaints the screen every second until it is replaced.
     */
    public synchronized void run() {
        try {
            // Only the area below the title is repainted, from this offset down by extraHeight.
            int messageY = BaseScreen.titleHeight(owner.getHeaderTitle());
            while (true) {
                // An interruption only shortens the wait; the check still runs.
                try {
                    // Sleep for one second in between checks.
                    Thread.sleep(1000);
                } catch (Exception e) {}

                // Is the screen still shown and bound to this thread?
                AppCanvas sdw = owner.canvas;
                // Replacing the screen or rebinding its waitThread ends this thread at the next
                // tick. While an overlay shows, the thread keeps running but skips the update.
                if (sdw.getCurrentScreen() == current && current.waitThread == this) {
                    // Yes; update it unless an overlay is shown.
                    if (AppCanvas.getOverlay() == null) {
                        current.updateProgress();
                        sdw.repaint(0, messageY, owner.width,
                                owner.extraHeight);
                    }
                } else {
                    // No; get out.
                    return;
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory ends the thread and stops the busy indicator.
            UiUtils.stopBusy(DrawSurface.getHost());
        }
    }
}
