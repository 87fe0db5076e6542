/*
 * Drives face averaging. averageImagesTexture builds the average template and warps each image
 * onto it. It folds every warped image into a running mean per channel, shows the listener each
 * warp and the mean so far, and can then apply magnitudeTexture to the mean. magnitudeTexture and
 * mrfTexture split the mean and each subject into per-channel Laplacian pyramids with the same
 * filter bank, so all images must be one size. The first rescales the mean's detail to the
 * subjects' average local magnitude. The second copies detail from whichever subject's coarser
 * image fits best. Bank entry 0 reduces, entry 2 expands and entry 3 smooths magnitudes.
 */
package Braratia;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static image helpers: conversion, warping and the steps of averaging faces
 */
public class Transformer {

	/**
	 * @return a new RGB copy of the image
	 */
	public static BufferedImage ImageToBufferedImage(Image img, Component observer) {
		// A new TYPE_INT_RGB image starts black, so transparent parts of the source end up black.
		BufferedImage b = new BufferedImage(img.getWidth(observer), img.getHeight(observer), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(img, 0, 0, observer);
		g.dispose();
		return b;
	}

	/**
	 * Warps img so that its features at src land on dst, in a w x h result
	 */
	public static BufferedImage warp(int type, BufferedImage img, Template src, Template dst, int w, int h,
			boolean addCorners, boolean useLines) {
		Warp warp = Warp.createWarp(type, w, h, img.getWidth(), img.getHeight(), false);
		warp.interpolate(src, dst, addCorners, useLines);
		return warp.warpImage(img);
	}

	/**
	 * Makes av the average of the templates, fitted to w x h when autoSize
	 */
	public static void averageTemplate(Template av, ArrayList<Template> templates, int normalisation,
			int[] normPoints, boolean autoSize, int w, int h) {
		// The average is aligned first, and autoSize then fits it into w x h.
		av.average(templates, normalisation, normPoints);
		if (autoSize) {
			av.autoSize(w, h);
		}
	}

	/**
	 * Adds a warped face as subject n of the running colour mean
	 * @return the face's R, G and B channels
	 */
	public static FloatImage[] addToMean(FloatImage[] mean, BufferedImage warped, int n) {
		FloatImage[] rgb = {new FloatImage(), new FloatImage(), new FloatImage()};
		FloatImage.convertImage(warped, rgb[0], rgb[1], rgb[2]);
		for (int k = 0; k < 3; k++) {
			// n is the number of images already in the mean, so a first call with n = 0 copies the
			// face in.
			mean[k].addToAverage(rgb[k], n);
		}
		return rgb;
	}

	/**
	 * Smoothed absolute value of a detail level, smoothed with L1 (bank[3])
	 */
	static FloatImage localMagnitude(FloatImage detail, Filter[] bank) {
		FloatImage abs = new FloatImage(detail.width, detail.height);
		for (int i = 0; i < abs.data.length; i++) {
			abs.data[i] = Math.abs(detail.data[i]);
		}
		return bank[3].filter(abs);
	}

	/**
	 * Rescales each detail level of the mean so its local magnitude matches the mean local
	 * magnitude of the subjects
	 */
	public static FloatImage[] magnitudeTexture(FloatImage[] mean, ArrayList<FloatImage[]> subjects,
			Filter[] bank, int bm) {
		FloatImage[] result = new FloatImage[3];
		for (int c = 0; c < 3; c++) {
			Pyramid pm = new Pyramid();
			pm.build(mean[c], bank, bm);
			ArrayList<FloatImage> target = new ArrayList<FloatImage>();
			for (FloatImage d : pm.levels) {
				// Zero-filled targets the size of the mean's levels; each subject must give the
				// same number of levels.
				target.add(new FloatImage(d.width, d.height));
			}
			for (FloatImage[] s : subjects) {
				Pyramid ps = new Pyramid();
				ps.build(s[c], bank, bm);
				for (int l = 0; l < target.size(); l++) {
					// Each subject adds 1/count of its magnitude, so the sum is the subjects'
					// mean.
					target.get(l).add(localMagnitude(ps.levels.get(l), bank), 1f / subjects.size());
				}
			}
			for (int l = 0; l < target.size(); l++) {
				FloatImage d = pm.levels.get(l);
				FloatImage m = localMagnitude(d, bank);
				for (int i = 0; i < d.data.length; i++) {
					// The gain is the subjects' magnitude over the mean's own, and the added 0.5
					// keeps flat regions from dividing by zero; a target of 6 against an own
					// magnitude of 2.5 gives a gain of 6 / 3 = 2.
					d.data[i] *= target.get(l).data[i] / (m.data[i] + 0.5f);
				}
			}
			// Detail is changed in place on pm's levels, so reconstruct uses it with the unchanged
			// low band.
			result[c] = pm.reconstruct();
		}
		return result;
	}

	/**
	 * Takes each detail coefficient, coarse to fine, from the subject whose low band best
	 * matches the result's low band in a 3 x 3 neighbourhood
	 */
	public static FloatImage[] mrfTexture(FloatImage[] mean, ArrayList<FloatImage[]> subjects,
			Filter[] bank, int bm) {
		int ns = subjects.size();
		Pyramid[] pm = new Pyramid[3];
		Pyramid[][] ps = new Pyramid[ns][3];
		// gR holds the result's current coarse image per channel and gS each subject's; both start
		// at the low bands.
		FloatImage[] gR = new FloatImage[3];
		FloatImage[][] gS = new FloatImage[ns][3];
		for (int c = 0; c < 3; c++) {
			pm[c] = new Pyramid();
			pm[c].build(mean[c], bank, bm);
			gR[c] = pm[c].low;
			for (int s = 0; s < ns; s++) {
				ps[s][c] = new Pyramid();
				ps[s][c].build(subjects.get(s)[c], bank, bm);
				gS[s][c] = ps[s][c].low;
			}
		}
		// Coarse to fine, so each level is compared on coarse images already built from chosen
		// detail.
		for (int l = pm[0].levels.size() - 1; l >= 0; l--) {
			int w = pm[0].levels.get(l).width, h = pm[0].levels.get(l).height;
			float[] best = new float[w * h];
			Arrays.fill(best, Float.MAX_VALUE);
			int[] choice = new int[w * h];
			FloatImage[] lowR = new FloatImage[3];
			for (int c = 0; c < 3; c++) {
				// The result's coarse image expanded to this level, which the chosen detail is
				// added to.
				lowR[c] = pm[c].expand(gR[c], w, h);
			}
			for (int s = 0; s < ns; s++) {
				float[] diff = new float[w * h];
				for (int c = 0; c < 3; c++) {
					FloatImage lowS = ps[s][c].expand(gS[s][c], w, h);
					for (int i = 0; i < diff.length; i++) {
						float e = lowR[c].data[i] - lowS.data[i];
						diff[i] += e * e;
					}
					// Once compared, the subject's coarse image moves up to this level with its
					// own detail, ready for the next finer level.
					gS[s][c] = ps[s][c].collapse(l, gS[s][c]);
				}
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						float cost = 0;
						for (int j = -1; j <= 1; j++) {
							for (int i = -1; i <= 1; i++) {
								// Sums the squared difference over a 3 x 3 window, repeating edge
								// samples (border model 2) at the image edges.
								cost += diff[Filter.border(y + j, h, 2) * w + Filter.border(x + i, w, 2)];
							}
						}
						// The strict < keeps the earliest subject on ties, and choice starts at
						// subject 0.
						if (cost < best[y * w + x]) {
							best[y * w + x] = cost;
							choice[y * w + x] = s;
						}
					}
				}
			}
			for (int c = 0; c < 3; c++) {
				for (int i = 0; i < choice.length; i++) {
					// All three channels take detail from the same chosen subject at each pixel.
					lowR[c].data[i] += ps[choice[i]][c].levels.get(l).data[i];
				}
				gR[c] = lowR[c];
			}
		}
		// After the finest level the images are full size.
		return gR;
	}

	/**
	 * Averages the images: av becomes the average template, each image is warped onto it and the
	 * colour mean of the warped images is returned. Progress goes to the listener.
	 */
	public static Image averageImages(Image[] images, Template[] templates, Template av, int w, int h,
			Component observer, boolean autoSize, int normalisation, TransformerListener listener, Component parent) {
		return averageImagesTexture(images, templates, av, w, h, null, 1, observer, autoSize, normalisation,
				listener, parent);
	}

	/**
	 * As averageImages, then the wavelet magnitude texture of the bank is applied (none when the
	 * bank is null)
	 */
	public static Image averageImagesTexture(Image[] images, Template[] templates, Template av, int w, int h,
			Filter[] bank, int bm, Component observer, boolean autoSize, int normalisation,
			TransformerListener listener, Component parent) {
		// The templates are copied into a list, and average aligns clones, so the given templates
		// keep their points.
		averageTemplate(av, new ArrayList<Template>(Arrays.asList(templates)), normalisation, null, autoSize, w, h);
		FloatImage[] mean = {new FloatImage(w, h), new FloatImage(w, h), new FloatImage(w, h)};
		ArrayList<FloatImage[]> subjects = new ArrayList<FloatImage[]>();
		for (int i = 0; i < images.length; i++) {
			// Each image is warped from its own template onto the average with type 0, corners
			// added and lines used.
			BufferedImage warped = warp(0, ImageToBufferedImage(images[i], observer), templates[i], av, w, h, true, true);
			listener.drawImage(warped, av, true);
			// i is the number of images already in the mean.
			subjects.add(addToMean(mean, warped, i));
			// The listener gets a rounded copy each step, while the mean itself stays in float.
			listener.drawAverage(FloatImage.reconvertImage(mean[0], mean[1], mean[2]), av, i, images.length);
		}
		if (bank != null) {
			mean = magnitudeTexture(mean, subjects, bank, bm);
		}
		return FloatImage.reconvertImage(mean[0], mean[1], mean[2]);
	}
}
