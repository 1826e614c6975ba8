/*
 * Holds a mutable pixel rectangle with four-field equality and hashing, and saves or restores a
 * drawing surface's clip.
 */
package unnamed;

/** A rectangle: position and size in pixels. */
public class Rect {

	public int x, y, width, height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rect copy() {
		return new Rect(x, y, width, height);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Rect)) return false;
		Rect r = (Rect) o;
		return r.x == x && r.y == y && r.width == width && r.height == height;
	}

	public int hashCode() {
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	public static Rect fromClip(DrawSurface g) {
		return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/**
	 * Resets the clip to a rectangle taken earlier with fromClip, undoing any clip changes made
	 * since.
	 */
	public static void restoreClip(DrawSurface g, Rect r) {
		g.setClip(r.x, r.y, r.width, r.height);
	}
}
