/*
 * Convolves the rows or the columns of a FloatImage with 2 half + 1 taps into a new image, with a
 * border model settling taps that fall outside. filter(in) runs along x and then along y with bm,
 * which gives a separable 2-D filter.
 */
package Braratia;

/**
 * A symmetric-length filter applied along x or along y of a FloatImage
 */
public class Filter {

	int half;
	float[] taps;
	/**
	 * Border model: 0 zero outside the image, 1 mirror, 2 repeat the edge sample
	 */
	public int bm = 1;

	/**
	 * @param half the centre tap's index
	 * @param taps 2 half + 1 coefficients
	 */
	public Filter(int half, float[] taps) {
		this.half = half;
		this.taps = taps;
	}

	/**
	 * Filters along x (alongX) or y with the given border model
	 */
	public FloatImage filter(FloatImage in, boolean alongX, int border) {
		int w = in.width, h = in.height;
		FloatImage out = new FloatImage(w, h);
		int n = alongX ? w : h;
		for (int j = 0; j < (alongX ? h : w); j++) {
			for (int i = 0; i < n; i++) {
				float sum = 0;
				for (int k = 0; k < taps.length; k++) {
					// Tap k reads sample i + k - half, so taps[half] lands on the output sample
					// itself.
					int s = border(i + k - half, n, border);
					if (s >= 0) {
						sum += taps[k] * (alongX ? in.data[j * w + s] : in.data[s * w + j]);
					}
				}
				out.data[alongX ? j * w + i : i * w + j] = sum;
			}
		}
		return out;
	}

	/**
	 * Filters along x and then y with this filter's own border model
	 */
	public FloatImage filter(FloatImage in) {
		return filter(filter(in, true, bm), false, bm);
	}

	/**
	 * @return the sample used for index i of n, or -1 for zero
	 */
	static int border(int i, int n, int border) {
		while (i < 0 || i >= n) {
			if (border == 0) {
				return -1;
			} else if (border == 2 || n == 1) {
				return i < 0 ? 0 : n - 1;
			}
			// Mirroring reflects about the end samples without repeating them: with n = 4, -1 maps
			// to 1 and 5 maps to 1. The loop repeats for offsets that reflect past the far end,
			// and n = 1 uses the repeat rule because reflecting would never land in range.
			i = i < 0 ? -i : 2 * (n - 1) - i;
		}
		return i;
	}
}
