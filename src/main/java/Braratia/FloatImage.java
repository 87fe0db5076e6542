/*
 * Holds one float channel row by row and gives the per-pixel arithmetic used for averaging, PCA
 * and pyramids. convertImage and reconvertImage move between packed RGB images and three channels.
 * read and write store a channel as a big-endian width and height followed by its floats. The
 * arithmetic methods change this image in place, loop over this image's data length and read the
 * other image at the same positions, so both images must be the same size.
 */
package Braratia;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One float channel of an image, values 0..255 for image data, stored row by row
 */
public class FloatImage {

	int width, height;
	/**
	 * Empty until sized, so arithmetic on a default instance does nothing.
	 */
	float[] data = new float[0];

	public FloatImage() {
	}

	public FloatImage(int w, int h) {
		width = w;
		height = h;
		data = new float[w * h];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float get(int x, int y) {
		return data[y * width + x];
	}

	public void set(int x, int y, float v) {
		data[y * width + x] = v;
	}

	/**
	 * Sizes r, g and b to the image and fills them with its channels
	 */
	public static void convertImage(BufferedImage img, FloatImage r, FloatImage g, FloatImage b) {
		int w = img.getWidth(), h = img.getHeight();
		FloatImage[] c = {r, g, b};
		// Whatever r, g and b held before is replaced, so they may start as default instances.
		for (FloatImage f : c) {
			f.width = w;
			f.height = h;
			f.data = new float[w * h];
		}
		int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < rgb.length; i++) {
			// The masks drop the alpha byte; for example, 0xFF336699 gives r 51, g 102 and b 153.
			r.data[i] = (rgb[i] >> 16) & 255;
			g.data[i] = (rgb[i] >> 8) & 255;
			b.data[i] = rgb[i] & 255;
		}
	}

	/**
	 * @return the three channels as an image, rounded and clamped to 0..255
	 */
	public static BufferedImage reconvertImage(FloatImage r, FloatImage g, FloatImage b) {
		// g and b are read at r's indices, so all three channels must be r's size.
		BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[r.data.length];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = (clamp(r.data[i]) << 16) | (clamp(g.data[i]) << 8) | clamp(b.data[i]);
		}
		img.setRGB(0, 0, r.width, r.height, rgb, 0, r.width);
		return img;
	}

	static int clamp(float v) {
		// Rounds and then clamps: 255.6 becomes 255, -0.4 becomes 0 and 127.5 becomes 128.
		return Math.max(0, Math.min(255, Math.round(v)));
	}

	/**
	 * Reads a .fimg file: int width, int height, then the floats row by row
	 */
	public void read(String path) {
		try {
			// DataInputStream reads big-endian ints and floats, the format write produces.
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			int w = in.readInt(), h = in.readInt();
			float[] d = new float[w * h];
			for (int i = 0; i < d.length; i++) {
				d[i] = in.readFloat();
			}
			in.close();
			// Fields are replaced only after every float has been read, so a short file throws and
			// leaves this image unchanged.
			width = w;
			height = h;
			data = d;
		} catch (IOException e) {
			// Failures are rethrown unchecked; PCI.read turns them back into IOException.
			throw new UncheckedIOException(e);
		}
	}

	public void write(String path) {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			out.writeInt(width);
			out.writeInt(height);
			for (float v : data) {
				out.writeFloat(v);
			}
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * this = (this * n + img) / (n + 1)
	 */
	public void addToAverage(FloatImage img, int n) {
		for (int i = 0; i < data.length; i++) {
			// Running mean: with n images already averaged, this folds in image n + 1, and n = 0
			// copies img. Example: a mean of 10 over 2 images and a new value of 40 give (20 + 40)
			// / 3 = 20.
			data[i] = (data[i] * n + img.data[i]) / (n + 1);
		}
	}

	public void subtract(FloatImage img) {
		add(img, -1);
	}

	public void add(FloatImage img) {
		add(img, 1);
	}

	/**
	 * this += w img
	 */
	public void add(FloatImage img, float w) {
		for (int i = 0; i < data.length; i++) {
			data[i] += w * img.data[i];
		}
	}

	public void scale(float s) {
		for (int i = 0; i < data.length; i++) {
			data[i] *= s;
		}
	}

	/**
	 * this *= m; no mask leaves the image as it is
	 */
	public void mask(FloatImage m) {
		if (m != null) {
			for (int i = 0; i < data.length; i++) {
				data[i] *= m.data[i];
			}
		}
	}

	public float dotProduct(FloatImage img) {
		// The sum is kept in double to limit rounding across many pixels, and narrowed to float
		// only at the end.
		double sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i] * img.data[i];
		}
		return (float) sum;
	}

	/**
	 * @return the sum of this img m
	 */
	public float dotProduct(FloatImage img, FloatImage m) {
		double sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i] * img.data[i] * m.data[i];
		}
		return (float) sum;
	}
}
