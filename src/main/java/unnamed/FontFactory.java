package unnamed;

/**
 * Factory for fonts.
 */
public interface FontFactory {
	
	/**
	 * Creates a font with the given attributes.
	 * 
	 * @return the created font
	 */
	TextMetrics create(int size, boolean bold, boolean underlined, int color, boolean useColor);

}
