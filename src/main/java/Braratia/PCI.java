/*
 * Loads an image PCA from a text index. The index holds a header, the average template, the
 * average R, G and B channel files, a component count, and then an eigenvalue token and three
 * channel files for each component, all resolved against the index's folder. analyse subtracts the
 * average from an image's channels and sums, for each component, the three channel dot products.
 * reconstructBufferedImage goes the other way. Channels passed in must be the average's size.
 */
package Braratia;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Image PCA as written by Build Image PCA: images.pci names the average template, the average
 * R, G and B images and, per component, its eigenvalue and R, G and B images, all relative to
 * its folder
 */
public class PCI {

	Template template;
	FloatImage[] average;
	ArrayList<FloatImage[]> components = new ArrayList<FloatImage[]>();

	/**
	 * Reads the model with at most maxCount components
	 */
	public void read(String path, int maxCount) throws IOException {
		File dir = new File(path).getParentFile();
		try {
			InputStream in = new FileInputStream(path);
			Scanner sc = new Scanner(in);
			// The header word and the version number are skipped unchecked.
			sc.next();
			sc.nextInt();
			Template tem = new Template();
			if (!tem.read(new File(dir, sc.next()).getPath())) {
				throw new IOException("Unable to read the average template of " + path);
			}
			FloatImage[] av = readRGB(dir, sc);
			int count = sc.nextInt();
			ArrayList<FloatImage[]> comps = new ArrayList<FloatImage[]>();
			// Only the first min(count, maxCount) components are read, and later entries are never
			// parsed.
			for (int i = 0; i < Math.min(count, maxCount); i++) {
				// The eigenvalue token is consumed but not parsed or kept.
				sc.next();
				comps.add(readRGB(dir, sc));
			}
			in.close();
			// Fields change only after every file has loaded, so a failure keeps the previous
			// model.
			template = tem;
			average = av;
			components = comps;
		} catch (NoSuchElementException e) {
			throw new IOException("Bad pci file " + path, e);
		} catch (UncheckedIOException e) {
			throw new IOException("Bad pci file " + path, e);
		}
	}

	static FloatImage[] readRGB(File dir, Scanner sc) {
		FloatImage[] rgb = new FloatImage[3];
		for (int k = 0; k < 3; k++) {
			rgb[k] = new FloatImage();
			rgb[k].read(new File(dir, sc.next()).getPath());
		}
		return rgb;
	}

	public Template getTemplate() {
		return template;
	}

	public FloatImage[] getAverage() {
		return average;
	}

	public float[] analyse(FloatImage[] rgb) {
		return analyse(rgb, null);
	}

	/**
	 * @return the dot products of rgb less the average with each component, inside the mask
	 * when one is given
	 */
	public float[] analyse(FloatImage[] rgb, FloatImage mask) {
		float[] coef = new float[components.size()];
		for (int k = 0; k < 3; k++) {
			// The difference is built in a fresh image, so the caller's channels are not changed.
			FloatImage d = new FloatImage(rgb[k].width, rgb[k].height);
			d.add(rgb[k]);
			d.subtract(average[k]);
			for (int i = 0; i < coef.length; i++) {
				FloatImage c = components.get(i)[k];
				// A mask weights each pixel's product, so a 0/1 mask limits the sum to the inside.
				coef[i] += mask == null ? d.dotProduct(c) : d.dotProduct(c, mask);
			}
		}
		return coef;
	}

	/**
	 * @return the average plus the components weighted by the coefficients
	 */
	public BufferedImage reconstructBufferedImage(float[] coefficients) {
		FloatImage[] rgb = new FloatImage[3];
		for (int k = 0; k < 3; k++) {
			rgb[k] = new FloatImage(average[k].width, average[k].height);
			rgb[k].add(average[k]);
			// Coefficients beyond the component count are ignored.
			for (int i = 0; i < Math.min(coefficients.length, components.size()); i++) {
				rgb[k].add(components.get(i)[k], coefficients[i]);
			}
		}
		return FloatImage.reconvertImage(rgb[0], rgb[1], rgb[2]);
	}
}
