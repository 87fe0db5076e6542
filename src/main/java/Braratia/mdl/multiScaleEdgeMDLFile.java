/*
 * Aligns a group of images to one another by deforming one control grid per image, and writes each
 * grid to a file that createTemplates later reads back to carry a reference template onto each
 * image. run loads the images and their edge features and starts every grid as a scaled identity.
 * Each iteration then rebuilds the mean, sweeps the nodes with moveNode, recentres the grids and
 * halves the step. gx, gy, features, mean, W, H, nx and ny are shared state set up in run, and
 * residual reads the mean from the latest updateMean.
 */
package Braratia.mdl;

import Braratia.Filter;
import Braratia.FloatImage;
import Braratia.Template;
import Braratia.psychomorph.DelineatorForm;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * Groupwise alignment of images to their common mean. Each image has a control grid over the
 * reference frame (the first image's size) that maps reference positions to its own, bilinear
 * between nodes. The features are edge magnitudes at several scales. The cost is the group's
 * summed squared residuals from their mean, whose description length falls with them, plus the
 * grids' bending, which keeps each grid smooth where the images do not decide it. Each pass
 * moves each node by plus or minus the step where that lowers the cost, then removes the mean
 * node displacement. The grids are written beside the images as base name + .grid.
 */
public class multiScaleEdgeMDLFile implements Runnable {

	/**
	 * Binomial blurs before each edge scale; each scale adds its blurs to the previous ones
	 */
	static final int[] BLURS = {1, 3, 12};
	/**
	 * Weight of the grid's bending against the features' summed squared residuals
	 */
	static final double BEND = 200;
	ArrayList<String> images;
	PsychoMorphForm psychomorph;
	String dir;
	/**
	 * spacing is the node distance in reference pixels, and iterations is the number of passes of
	 * mean, sweeps and recentring.
	 */
	int spacing, iterations;
	int W, H, nx, ny;
	/**
	 * Node positions, [image][row][column]
	 */
	float[][][] gx, gy;
	/**
	 * features[i][s] is the edge image of image i at scale s.
	 */
	FloatImage[][] features;
	/**
	 * The mean of the warped features per scale, on the reference frame; it is rebuilt once per
	 * iteration and held fixed during the sweeps.
	 */
	FloatImage[] mean;

	public multiScaleEdgeMDLFile(ArrayList<String> images, PsychoMorphForm psychomorph, String dir, int spacing,
			int iterations) {
		this.images = images;
		this.psychomorph = psychomorph;
		this.dir = dir;
		this.spacing = spacing;
		this.iterations = iterations;
	}

	@Override
	public void run() {
		int n = images.size();
		FloatImage[][] colour = new FloatImage[n][];
		features = new FloatImage[n][];
		gx = new float[n][][];
		gy = new float[n][][];
		for (int i = 0; i < n; i++) {
			BufferedImage img = null;
			try {
				// A read exception and an unsupported format both leave img null, which stops the
				// whole run with a message.
				img = ImageIO.read(new File(dir + images.get(i)));
			} catch (IOException e) {
			}
			if (img == null) {
				DelineatorForm.showError(psychomorph, "Error reading image " + dir + images.get(i),
						"Error in groupwise alignment");
				return;
			}
			colour[i] = new FloatImage[]{new FloatImage(), new FloatImage(), new FloatImage()};
			FloatImage.convertImage(img, colour[i][0], colour[i][1], colour[i][2]);
			features[i] = edges(colour[i]);
			if (i == 0) {
				W = img.getWidth();
				H = img.getHeight();
				// One node per spacing plus one more, so the last row and column lie at or past
				// the image edge. For example, W = 640 and spacing 32 give nx = 639/32 + 2 = 21,
				// with nodes from 0 to 640.
				nx = (W - 1) / spacing + 2;
				ny = (H - 1) / spacing + 2;
			}
			gx[i] = new float[ny][nx];
			gy[i] = new float[ny][nx];
			for (int r = 0; r < ny; r++) {
				for (int c = 0; c < nx; c++) {
					// Each grid starts as plain scaling from the reference frame to image i, the
					// size of its first feature scale over the first image's W and H.
					gx[i][r][c] = c * spacing * scaleX(i);
					gy[i][r][c] = r * spacing * scaleY(i);
				}
			}
		}
		// The step starts at an eighth of the spacing and halves after each iteration; spacing 16,
		// for example, gives 2, 1 and then 0.5 pixels.
		float step = spacing / 8f;
		for (int p = 0; p < iterations; p++) {
			updateMean();
			// Sweeps over the nodes until none moves, eight at most: with the bending, neighbours
			// follow one another
			boolean moved = true;
			for (int sweep = 0; moved && sweep < 8; sweep++) {
				moved = false;
				for (int i = 0; i < n; i++) {
					for (int r = 0; r < ny; r++) {
						for (int c = 0; c < nx; c++) {
							// The non-short-circuit | tries both the x and the y node even when
							// the first one moved.
							moved |= moveNode(i, r, c, gx[i], step) | moveNode(i, r, c, gy[i], step);
						}
					}
				}
			}
			// Recentring keeps the grids from drifting together, and the average shown afterwards
			// is warped with the recentred grids.
			removeMeanDisplacement();
			psychomorph.drawAverage(FloatImage.reconvertImage(warped(colour, 0), warped(colour, 1), warped(colour, 2)),
					psychomorph.getRightTemplate(), p, iterations);
			step /= 2;
		}
		try {
			for (int i = 0; i < n; i++) {
				writeGrid(i);
			}
		} catch (IOException e) {
			DelineatorForm.showError(psychomorph, "Error writing grid: " + e, "Error in groupwise alignment");
		}
	}

	float scaleX(int i) {
		// Converts reference x to image i's x, as the ratio of its first feature scale's width to
		// W.
		return (float) features[i][0].getWidth() / W;
	}

	float scaleY(int i) {
		return (float) features[i][0].getHeight() / H;
	}

	/**
	 * Edge magnitudes of the grey image at several scales
	 */
	static FloatImage[] edges(FloatImage[] rgb) {
		// Each pass of the 1 4 6 4 1 kernel, whose weights sum to 1, widens the blur; BLURS counts
		// the passes.
		Filter blur = new Filter(2, new float[]{1 / 16f, 4 / 16f, 6 / 16f, 4 / 16f, 1 / 16f});
		FloatImage g = new FloatImage(rgb[0].getWidth(), rgb[0].getHeight());
		for (FloatImage c : rgb) {
			// The grey image is the plain average of the three channels.
			g.add(c, 1f / 3);
		}
		FloatImage[] f = new FloatImage[BLURS.length];
		for (int s = 0; s < BLURS.length; s++) {
			// Blurs accumulate in g, so with BLURS 1, 3, 12 the scales see 1, 4 and 16 passes in
			// all.
			for (int b = 0; b < BLURS[s]; b++) {
				g = blur.filter(g);
			}
			int w = g.getWidth(), h = g.getHeight();
			f[s] = new FloatImage(w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Central differences, which become one-sided at the borders because the
					// neighbour index is clamped.
					float dx = g.get(Math.min(x + 1, w - 1), y) - g.get(Math.max(x - 1, 0), y);
					float dy = g.get(x, Math.min(y + 1, h - 1)) - g.get(x, Math.max(y - 1, 0));
					f[s].set(x, y, (float) Math.sqrt(dx * dx + dy * dy));
				}
			}
		}
		return f;
	}

	/**
	 * Bilinear sample, clamped to the image
	 */
	static float sample(FloatImage f, float x, float y) {
		// Clamping first extends the edge values outward, so positions outside the image read the
		// nearest border.
		x = Math.max(0, Math.min(f.getWidth() - 1, x));
		y = Math.max(0, Math.min(f.getHeight() - 1, y));
		int i = Math.min((int) x, f.getWidth() - 1), j = Math.min((int) y, f.getHeight() - 1);
		int i1 = Math.min(i + 1, f.getWidth() - 1), j1 = Math.min(j + 1, f.getHeight() - 1);
		float fx = x - i, fy = y - j;
		return (1 - fy) * ((1 - fx) * f.get(i, j) + fx * f.get(i1, j)) + fy * ((1 - fx) * f.get(i, j1) + fx * f.get(i1, j1));
	}

	/**
	 * Maps a reference position through a grid, bilinear between nodes
	 */
	static float[] map(float[][] gridX, float[][] gridY, int spacing, float x, float y, float[] m) {
		// The cell is clamped to the grid, so positions beyond the last node extrapolate from the
		// edge cell. For example, spacing 16 and x = 40 give c = 2 and fx = 0.5.
		int c = Math.max(0, Math.min(gridX[0].length - 2, (int) Math.floor(x / spacing)));
		int r = Math.max(0, Math.min(gridX.length - 2, (int) Math.floor(y / spacing)));
		float fx = x / spacing - c, fy = y / spacing - r;
		m[0] = (1 - fy) * ((1 - fx) * gridX[r][c] + fx * gridX[r][c + 1]) + fy * ((1 - fx) * gridX[r + 1][c] + fx * gridX[r + 1][c + 1]);
		m[1] = (1 - fy) * ((1 - fx) * gridY[r][c] + fx * gridY[r][c + 1]) + fy * ((1 - fx) * gridY[r + 1][c] + fx * gridY[r + 1][c + 1]);
		return m;
	}

	/**
	 * Channel k of every image warped to the reference frame, averaged
	 */
	FloatImage warped(FloatImage[][] imgs, int k) {
		FloatImage out = new FloatImage(W, H);
		float[] m = new float[2];
		for (int i = 0; i < imgs.length; i++) {
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					map(gx[i], gy[i], spacing, x, y, m);
					// Each image adds its sample divided by the image count, so out ends as the
					// mean over the group.
					out.set(x, y, out.get(x, y) + sample(imgs[i][k], m[0], m[1]) / imgs.length);
				}
			}
		}
		return out;
	}

	/**
	 * Makes the mean of the warped features
	 */
	void updateMean() {
		mean = new FloatImage[BLURS.length];
		for (int s = 0; s < BLURS.length; s++) {
			FloatImage[][] f = new FloatImage[features.length][];
			for (int i = 0; i < f.length; i++) {
				// Each scale is wrapped as a one-channel image so that warped can average it.
				f[i] = new FloatImage[]{features[i][s]};
			}
			mean[s] = warped(f, 0);
		}
	}

	/**
	 * Summed squares of image i's warped features less the mean over a reference region
	 */
	double residual(int i, int x0, int y0, int x1, int y1) {
		double ss = 0;
		float[] m = new float[2];
		// The region is clipped to the reference frame, so nodes on the edge see a smaller window.
		for (int y = Math.max(0, y0); y < Math.min(H, y1); y++) {
			for (int x = Math.max(0, x0); x < Math.min(W, x1); x++) {
				map(gx[i], gy[i], spacing, x, y, m);
				for (int s = 0; s < BLURS.length; s++) {
					float e = sample(features[i][s], m[0], m[1]) - mean[s].get(x, y);
					ss += e * e;
				}
			}
		}
		return ss;
	}

	/**
	 * Moves node (r, c) of image i, in its x or y grid g, by plus or minus step where that lowers
	 * the residual plus BEND times the grid's bending, so nodes the images do not decide keep the
	 * grid smooth
	 * @return true when it moved
	 */
	boolean moveNode(int i, int r, int c, float[][] g, float step) {
		// Node (r, c) affects only the reference pixels within one spacing of it, so the cost is
		// measured over that block of 2 x 2 cells, with the mean held fixed.
		int x0 = (c - 1) * spacing, y0 = (r - 1) * spacing, x1 = (c + 1) * spacing, y1 = (r + 1) * spacing;
		double before = residual(i, x0, y0, x1, y1) + BEND * bending(g, r, c);
		float old = g[r][c];
		// The positive step is tried first and kept at once if it lowers the cost; the negative
		// step is tried only if it does not.
		for (float d : new float[]{step, -step}) {
			g[r][c] = old + d;
			// BEND weighs the squared feature residuals against the squared node differences, so
			// its effect depends on the spacing and on the feature values.
			if (residual(i, x0, y0, x1, y1) + BEND * bending(g, r, c) < before) {
				return true;
			}
		}
		g[r][c] = old;
		return false;
	}

	/**
	 * The squared second differences, along rows and columns, of the grid's node triplets that
	 * hold node (r, c); zero for any shift, scaling or other affine map
	 */
	static double bending(float[][] g, int r, int c) {
		double b = 0;
		for (int j = -1; j <= 1; j++) {
			// Three triplets along the columns and three along the rows, through and beside the
			// node, cover every second difference that uses g[r][c].
			b += secondDifference(g, r + j, c, 1, 0) + secondDifference(g, r, c + j, 0, 1);
		}
		return b;
	}

	/**
	 * The squared second difference of the triplet centred on node (r, c) along (dr, dc); 0 when
	 * the triplet leaves the grid
	 */
	static double secondDifference(float[][] g, int r, int c, int dr, int dc) {
		// Triplets centred on the grid's border, which would reach past it, contribute nothing.
		if (r - dr < 0 || c - dc < 0 || r + dr >= g.length || c + dc >= g[0].length) {
			return 0;
		}
		double d = g[r - dr][c - dc] - 2 * g[r][c] + g[r + dr][c + dc];
		return d * d;
	}

	/**
	 * Subtracts the mean node displacement, so the reference stays the group's mean shape
	 */
	void removeMeanDisplacement() {
		int n = features.length;
		for (int r = 0; r < ny; r++) {
			for (int c = 0; c < nx; c++) {
				float mx = 0, my = 0;
				for (int i = 0; i < n; i++) {
					// Displacements are measured in reference units by dividing by each image's
					// scale, so images of different sizes count equally. The mean is then scaled
					// back for each image before it is subtracted.
					mx += (gx[i][r][c] / scaleX(i) - c * spacing) / n;
					my += (gy[i][r][c] / scaleY(i) - r * spacing) / n;
				}
				for (int i = 0; i < n; i++) {
					gx[i][r][c] -= mx * scaleX(i);
					gy[i][r][c] -= my * scaleY(i);
				}
			}
		}
	}

	static String gridPath(String dir, String image) {
		// Replaces the extension after the last dot; for a name without a dot, lastIndexOf returns
		// -1 and substring throws.
		return dir + image.substring(0, image.lastIndexOf('.')) + ".grid";
	}

	/**
	 * Grid file: columns, rows and spacing, then one x y line per node, row by row
	 */
	void writeGrid(int i) throws IOException {
		PrintWriter pw = new PrintWriter(gridPath(dir, images.get(i)));
		pw.println(nx + " " + ny + " " + spacing);
		for (int r = 0; r < ny; r++) {
			for (int c = 0; c < nx; c++) {
				pw.println(gx[i][r][c] + " " + gy[i][r][c]);
			}
		}
		pw.close();
	}

	/**
	 * Maps ref, a template on the reference frame, through each image's grid and writes it as
	 * that image's template
	 */
	public static void createTemplates(Template ref, String dir, ArrayList<String> images, ArrayList<String> templates)
			throws IOException {
		for (int i = 0; i < images.size(); i++) {
			Scanner sc;
			try {
				sc = new Scanner(new File(gridPath(dir, images.get(i))));
			} catch (FileNotFoundException e) {
				// Rethrown with a message that names the image lacking its grid.
				throw new FileNotFoundException("No grid for " + images.get(i) + ": run Groupwise alignment first");
			}
			// Reads the header in the order writeGrid writes it, and uses the file's spacing.
			int cols = sc.nextInt(), rows = sc.nextInt();
			int spacing = sc.nextInt();
			float[][] gridX = new float[rows][cols];
			float[][] gridY = new float[rows][cols];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					gridX[r][c] = Float.parseFloat(sc.next());
					gridY[r][c] = Float.parseFloat(sc.next());
				}
			}
			sc.close();
			// Cloning leaves ref unchanged from one image to the next.
			Template t = ref.clone();
			float[] m = new float[2];
			for (int k = 0; k < t.getPointCount(); k++) {
				// Template points are taken as reference-frame positions and mapped into image i's
				// coordinates.
				map(gridX, gridY, spacing, t.getX(k), t.getY(k), m);
				t.setPoint(k, m[0], m[1]);
			}
			t.write(dir + templates.get(i));
		}
	}
}
