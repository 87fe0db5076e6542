/*
 * Holds the arguments of one batch run so the run can start on its own thread and leave the window
 * responsive; the batch code sends its dialogs to the event thread itself.
 */
package Braratia.psychomorph;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Runs DelineatorForm.batchProcess on its own thread; with no list it asks for one
 */
public class BatchProcess implements Runnable {

	Batchable batchable;
	String suffix;
	PsychoMorphForm form;
	JFileChooser chooser;
	File list;
	ImageZoomPanel izp;

	public BatchProcess(Batchable batchable, String suffix, PsychoMorphForm form, JFileChooser chooser, File list,
			ImageZoomPanel izp) {
		this.batchable = batchable;
		this.suffix = suffix;
		this.form = form;
		this.chooser = chooser;
		this.list = list;
		this.izp = izp;
	}

	@Override
	public void run() {
		// A null list means the user picks the list file first.
		if (list == null) {
			DelineatorForm.batchProcess(batchable, suffix, form, chooser, izp);
		} else {
			DelineatorForm.batchProcess(batchable, suffix, form, chooser, list, izp);
		}
	}
}
