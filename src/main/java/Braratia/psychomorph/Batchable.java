/*
 * Lets DelineatorForm.batchProcess run any per-image step, including steps loaded from plugin
 * jars; the three get flags decide what it reads and what it writes.
 */
package Braratia.psychomorph;

/**
 * A step run on each image and template of a list by DelineatorForm.batchProcess
 */
public interface Batchable {

	/**
	 * Processes the image and template held by the panel, leaving the results in it
	 * @return false to skip writing this one
	 */
	public boolean process(ImageZoomPanel izp, boolean single);

	/**
	 * Called once after the last image
	 */
	public void finish();

	public String getName();

	/**
	 * Called once before the first image
	 * @return false to cancel the batch
	 */
	public boolean initialise(PsychoMorphForm psychomorph);

	/**
	 * When true, a missing or unreadable template stops the batch.
	 */
	public boolean getReadTemplate();

	public boolean getWriteTemplate();

	public boolean getWriteImage();
}
