/*
 * Builds a face average in three phases that follow the batch order: the constructor reads every
 * template of the list and fixes the output size and the average template, process then runs once
 * per face, and finish runs after the last face. The state the phases share is the three float
 * colour channels in mean and the per-face channels in subjects; process grows both, and finish
 * hands both to the texture step. When the constructor gives up early, mean stays null, and that
 * is how initialise cancels the batch.
 */
package Braratia.psychomorph;

import Braratia.FloatImage;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.Warp;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Batch step that averages faces: the constructor makes the average template of the list's
 * templates, process warps each face onto it and adds it to the running colour mean, and finish
 * applies the texture option and puts the average on the right panel.
 */
public class Average implements Batchable {

	PsychoMorphForm psychomorph;
	boolean overlap;
	/**
	 * The list's templates, in list order; the average template is built from all of them before
	 * any image is warped.
	 */
	ArrayList<Template> templates = new ArrayList<Template>();
	Template averageTemplate = new Template();
	int outW, outH;
	/**
	 * Faces added so far; drawAverage also shows it against templates.size() as progress.
	 */
	int count = 0;
	FloatImage[] mean;
	ArrayList<FloatImage[]> subjects = new ArrayList<FloatImage[]>();

	public Average(PsychoMorphForm psychomorph, File list, boolean overlap) {
		this.psychomorph = psychomorph;
		this.overlap = overlap;
		try {
			for (String[] pair : DelineatorForm.readList(list)) {
				Template tem = DelineatorForm.readTemplate(pair[1], pair[0]);
				// One unreadable template stops construction here and leaves mean null, so the
				// batch never starts.
				if (tem == null) {
					JOptionPane.showMessageDialog(psychomorph, "Error reading template " + pair[1],
							"Error creating average", JOptionPane.ERROR_MESSAGE);
					return;
				}
				templates.add(tem);
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(psychomorph, "Error reading list " + list, "Error creating average",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (templates.isEmpty()) {
			return;
		}
		Image rimg = psychomorph.getRightImage();
		// With no picture on the right panel the user types the size; otherwise the average takes
		// the size of the right image.
		if (rimg == null) {
			outW = Integer.parseInt(JOptionPane.showInputDialog(psychomorph,
					"Please specify the width of the output image", "300"));
			outH = Integer.parseInt(JOptionPane.showInputDialog(psychomorph,
					"Please specify the height of the output image", "300"));
		} else {
			outW = rimg.getWidth(null);
			outH = rimg.getHeight(null);
		}
		Transformer.averageTemplate(averageTemplate, templates, psychomorph.getNormalisation(),
				psychomorph.getDelineator().getIZP().getNormPoints(), psychomorph.getAutoSize(), outW, outH);
		mean = new FloatImage[]{new FloatImage(outW, outH), new FloatImage(outW, outH), new FloatImage(outW, outH)};
	}

	public ArrayList<Template> getTemplates() {
		return templates;
	}

	@Override
	public boolean process(ImageZoomPanel izp, boolean single) {
		BufferedImage bimg = Transformer.ImageToBufferedImage(izp.getImage(), izp);
		Warp warp = Warp.createWarp(psychomorph.getWarpType(), outW, outH, bimg.getWidth(), bimg.getHeight(), overlap);
		warp.interpolate(izp.getTemplate(), averageTemplate, true, true);
		BufferedImage warped = warp.warpImage(bimg);
		psychomorph.drawImage(warped, averageTemplate, true);
		// count++ passes addToMean the number of faces already in the mean and then counts this
		// one, so the third face goes in with 2.
		subjects.add(Transformer.addToMean(mean, warped, count++));
		psychomorph.drawAverage(FloatImage.reconvertImage(mean[0], mean[1], mean[2]), averageTemplate, count,
				templates.size());
		// The result is true, but getWriteImage and getWriteTemplate are false, so the batch
		// writes nothing for each face.
		return true;
	}

	@Override
	public void finish() {
		FloatImage[] result = mean;
		// Only TEXTURE_MAG and TEXTURE_MRF replace the plain mean; with any other option the mean
		// is shown as it is.
		if (psychomorph.getTextureOption() == PsychoMorphForm.TEXTURE_MAG) {
			result = Transformer.magnitudeTexture(mean, subjects, psychomorph.getFilters(), psychomorph.getBorderModel());
		} else if (psychomorph.getTextureOption() == PsychoMorphForm.TEXTURE_MRF) {
			result = Transformer.mrfTexture(mean, subjects, psychomorph.getFilters(), psychomorph.getBorderModel());
		}
		psychomorph.getRightImagePanel().setTemplate(averageTemplate);
		psychomorph.getRightImagePanel().setImage(FloatImage.reconvertImage(result[0], result[1], result[2]));
	}

	@Override
	public String getName() {
		return "Average";
	}

	@Override
	public boolean initialise(PsychoMorphForm psychomorph) {
		return mean != null;
	}

	@Override
	public boolean getReadTemplate() {
		return true;
	}

	@Override
	public boolean getWriteTemplate() {
		return false;
	}

	@Override
	public boolean getWriteImage() {
		return false;
	}
}
