package Braratia;

import java.awt.Image;

/**
 * Progress callbacks of the averaging and warping jobs
 */
public interface TransformerListener {

	/**
	 * Shows an image and its template on the left panel
	 */
	public void drawImage(Image img, Template tem, boolean warped);

	/**
	 * Shows the running average (image i of count) on the right panel
	 */
	public void drawAverage(Image img, Template tem, int i, int count);
}
