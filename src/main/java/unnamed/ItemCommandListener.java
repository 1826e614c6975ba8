/*
 * Declares one callback method that implementations receive a MenuScreen and MenuItem through.
 */
package unnamed;

public interface ItemCommandListener
{
    public abstract void onItemCommand(MenuScreen menuScreen, MenuItem menuItem);
}
