/*
 * Splits one channel into Laplacian detail levels plus a low band, and puts them back together.
 * build stores h1, h2 and bm, which collapse, reconstruct and expand use later, so build must run
 * first. levels.get(0) is full size and each later level is about half the size of the one before.
 * reconstruct adds the levels back coarse to fine, undoing build exactly because each level was
 * defined as the difference that expansion misses.
 */
package Braratia;

import java.util.ArrayList;

/**
 * A Laplacian pyramid. reduce filters with H1 (bank[0]) along x and y and keeps every other
 * sample; expand inserts zeros and filters with H2 (bank[2]). Each detail level is the image
 * less expand(reduce(image)); the last reduced image is the low band.
 */
public class Pyramid {

	public ArrayList<FloatImage> levels = new ArrayList<FloatImage>();
	public FloatImage low;
	Filter h1, h2;
	int bm;

	public void build(FloatImage img, Filter[] bank, int bm) {
		h1 = bank[0];
		h2 = bank[2];
		this.bm = bm;
		levels.clear();
		FloatImage cur = img;
		// Halving stops once either side is under 8; for example, 20 x 12 gives one 20 x 12 level
		// and a 10 x 6 low band.
		while (Math.min(cur.width, cur.height) >= 8) {
			FloatImage small = reduce(cur);
			FloatImage detail = expand(small, cur.width, cur.height);
			// detail = cur - expand(small).
			detail.scale(-1);
			detail.add(cur);
			levels.add(detail);
			cur = small;
		}
		low = cur;
	}

	/**
	 * Detail level l plus the expansion of the coarser image g gives the image at level l
	 */
	public FloatImage collapse(int l, FloatImage g) {
		FloatImage img = expand(g, levels.get(l).width, levels.get(l).height);
		img.add(levels.get(l));
		return img;
	}

	public FloatImage reconstruct() {
		FloatImage img = low;
		for (int l = levels.size() - 1; l >= 0; l--) {
			img = collapse(l, img);
		}
		return img;
	}

	FloatImage reduce(FloatImage img) {
		FloatImage f = h1.filter(h1.filter(img, true, bm), false, bm);
		// (n + 1) / 2 rounds up, so an odd size keeps its last sample: 9 becomes 5.
		FloatImage out = new FloatImage((img.width + 1) / 2, (img.height + 1) / 2);
		for (int j = 0; j < out.height; j++) {
			for (int i = 0; i < out.width; i++) {
				// Keeps the even-indexed samples of the filtered image.
				out.data[j * out.width + i] = f.data[2 * j * f.width + 2 * i];
			}
		}
		return out;
	}

	/**
	 * Expands g to w x h: zeros between the samples, then H2 along x and y
	 */
	public FloatImage expand(FloatImage g, int w, int h) {
		FloatImage up = new FloatImage(w, h);
		// The 2j < h and 2i < w bounds drop samples of g that would fall outside the target size.
		for (int j = 0; j < g.height && 2 * j < h; j++) {
			for (int i = 0; i < g.width && 2 * i < w; i++) {
				up.data[2 * j * w + 2 * i] = g.data[j * g.width + i];
			}
		}
		return h2.filter(h2.filter(up, true, bm), false, bm);
	}
}
