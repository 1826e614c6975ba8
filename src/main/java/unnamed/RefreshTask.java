/*
 * Schedules itself on the host timer when built, advancing the canvas animation one frame every
 * 700 ms.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask
{

	private final AppCanvas screen;
	public final BaseScreen owner;

	public final void run()
	{
		screen.nextAnimationFrame();
	}

	public RefreshTask(AppCanvas screen, BaseScreen owner)
	{
		this.screen = screen;
		this.owner = owner;
		DrawSurface.getHost().getTimer().schedule(this, 700L, 700L);
	}
}
