/*
 * Timer callback that, while holding the composer's lock, saves the message tagged "autosave" if
 * it was modified.
 */
package unnamed;

import java.util.TimerTask;

public final class AutoSaveTask extends TimerTask {

	public final void run() {
		synchronized (composer.lock) {
			// Stops when the composer no longer holds an autosave task.
			if (composer.autosaveTask == null)
				return;
			if (MessageComposer.isModified(composer))
				composer.saveMessage(false, "autosave");
		}
	}

	private final MessageComposer composer;

	public AutoSaveTask(MessageComposer composer) {
		this.composer = composer;
	}
}
