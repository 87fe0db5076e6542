/*
 * Holds landmark points with their polylines and provides reading, writing and geometric
 * operations on them. Points come from .tem text (a count, the points, then optional lines) or
 * from .dat value pairs, and are written back as .tem. similarity fits a 2x3 similarity matrix,
 * transform applies one, and align chooses which points drive the fit; average uses these to build
 * a mean shape, and autoSize fits a shape into an image. getMask rasterises a Mask's index
 * polygons at the current points.
 */
package Braratia;

import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A face template: landmark points (image pixels, origin top left, y down) and the lines that
 * join them. Eye points are points 0 and 1.
 */
public class Template {

	float[] x = new float[0];
	float[] y = new float[0];
	/**
	 * Each line is an ordered list of point indices, drawn as a polyline
	 */
	ArrayList<int[]> lines = new ArrayList<int[]>();
	/**
	 * Parallel to lines: closed.get(l) belongs to lines.get(l), and read and copy keep the two
	 * lists the same length.
	 */
	ArrayList<Boolean> closed = new ArrayList<Boolean>();
	boolean drawLabels = false;

	public int getPointCount() {
		return x.length;
	}

	public float getX(int i) {
		return x[i];
	}

	public float getY(int i) {
		return y[i];
	}

	public void setPoint(int i, float px, float py) {
		x[i] = px;
		y[i] = py;
	}

	public ArrayList<int[]> getLines() {
		return lines;
	}

	public boolean isClosed(int line) {
		return closed.get(line);
	}

	public boolean getDrawLabels() {
		return drawLabels;
	}

	public void setDrawLabels(boolean drawLabels) {
		this.drawLabels = drawLabels;
	}

	/**
	 * Reads a .tem file
	 * @param path
	 * @return false when the file is missing or malformed
	 */
	public boolean read(String path) {
		try {
			InputStream in = new FileInputStream(path);
			// Parse errors come back as false from read(Scanner); only failures to open or close
			// the file are caught here.
			boolean ok = read(new Scanner(in));
			in.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads a .tem template from a stream
	 */
	public boolean read(DataInputStream in) {
		return read(new Scanner(in));
	}

	/**
	 * Reads a .tem template: the point count, the points, then optionally the lines. The template
	 * is left unchanged when the text is malformed.
	 */
	boolean read(Scanner sc) {
		try {
			// A negative count throws NegativeArraySizeException, which is caught below as a
			// malformed file.
			int n = sc.nextInt();
			float[] nx = new float[n];
			float[] ny = new float[n];
			for (int i = 0; i < n; i++) {
				// parseFloat reads '.' decimals whatever the Scanner's locale is.
				nx[i] = Float.parseFloat(sc.next());
				ny[i] = Float.parseFloat(sc.next());
			}
			ArrayList<int[]> nlines = new ArrayList<int[]>();
			ArrayList<Boolean> nclosed = new ArrayList<Boolean>();
			// Lines are optional: text that ends after the points, or goes on with a token that is
			// not an integer, gives a template with no lines.
			if (sc.hasNextInt()) {
				int count = sc.nextInt();
				for (int l = 0; l < count; l++) {
					// Each line is a closed flag (1 means closed, any other value open), a length
					// and that many point indices.
					nclosed.add(sc.nextInt() == 1);
					int[] line = new int[sc.nextInt()];
					for (int i = 0; i < line.length; i++) {
						line[i] = sc.nextInt();
						// An index outside the points rejects the whole template before any field
						// is touched.
						if (line[i] < 0 || line[i] >= n) {
							return false;
						}
					}
					nlines.add(line);
				}
			}
			// All four fields are replaced together, and only after a full parse.
			x = nx;
			y = ny;
			lines = nlines;
			closed = nclosed;
			return true;
		} catch (NoSuchElementException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} catch (NegativeArraySizeException e) {
			return false;
		}
	}

	/**
	 * Reads a .dat template, whose y values are measured up from the image bottom
	 * @param path
	 * @param height the image height
	 */
	public boolean read(String path, int height) {
		return readDAT(path, height);
	}

	public boolean readDAT(String path, int height) {
		try {
			InputStream in = new FileInputStream(path);
			boolean ok = readDAT(new DataInputStream(in), height);
			in.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean readDAT(DataInputStream in, int height) {
		// Every token must be a number; one bad token rejects the file.
		Scanner sc = new Scanner(in);
		ArrayList<Float> vals = new ArrayList<Float>();
		try {
			while (sc.hasNext()) {
				vals.add(Float.parseFloat(sc.next()));
			}
		} catch (NumberFormatException e) {
			return false;
		}
		// An odd count of values cannot pair into points, so the template is rejected and left
		// unchanged.
		if (vals.size() % 2 != 0) {
			return false;
		}
		x = new float[vals.size() / 2];
		y = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = vals.get(2 * i);
			// Flips y to run down from the top: with height 480, a stored 100 becomes 380.
			y[i] = height - vals.get(2 * i + 1);
		}
		// .dat files carry no lines, so any old lines are cleared to keep the indices valid.
		lines = new ArrayList<int[]>();
		closed = new ArrayList<Boolean>();
		return true;
	}

	/**
	 * Writes the template in .tem form
	 */
	public void write(PrintStream ps) {
		ps.println(x.length);
		for (int i = 0; i < x.length; i++) {
			ps.println(x[i] + " " + y[i]);
		}
		ps.println(lines.size());
		for (int l = 0; l < lines.size(); l++) {
			int[] line = lines.get(l);
			ps.println(closed.get(l) ? 1 : 0);
			ps.println(line.length);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < line.length; i++) {
				// Indices are separated by single spaces, with no trailing space.
				sb.append(i == 0 ? "" : " ").append(line[i]);
			}
			ps.println(sb);
		}
		// Flushes without closing, so a caller such as ASM.write can keep writing to the same
		// stream.
		ps.flush();
	}

	public void write(String path) throws IOException {
		PrintStream ps = new PrintStream(new FileOutputStream(new File(path)));
		write(ps);
		ps.close();
		// PrintStream reports write failures only through checkError.
		if (ps.checkError()) {
			throw new IOException("Unable to write " + path);
		}
	}

	@Override
	public Template clone() {
		Template t = new Template();
		t.copy(this);
		return t;
	}

	/**
	 * Makes this template a deep copy of t
	 */
	void copy(Template t) {
		// Arrays and lines are copied, so edits to a clone never reach the original.
		x = t.x.clone();
		y = t.y.clone();
		lines = new ArrayList<int[]>();
		for (int[] line : t.lines) {
			lines.add(line.clone());
		}
		closed = new ArrayList<Boolean>(t.closed);
		drawLabels = t.drawLabels;
	}

	/**
	 * Moves this template by the similarity that puts its eye points on the target's
	 */
	public void normaliseEyes(Template target) {
		// Code 0 always uses points 0 and 1, so no normPoints are needed.
		align(target, 0, null);
	}

	/**
	 * Moves this template onto the target by the normalisation code: 0 two-point (the eyes), 1
	 * three-point (normPoints), 2 full (all points), 3 none.
	 */
	public void align(Template target, int normalisation, int[] normPoints) {
		int[] idx;
		switch (normalisation) {
		case 0:
			idx = new int[]{0, 1};
			break;
		case 1:
			// Code 1 fits on exactly the indices given, however many there are.
			idx = normPoints;
			break;
		case 2:
			idx = null;
			break;
		// Code 3 and any unknown code leave the points unmoved.
		default:
			return;
		}
		transform(similarity(target, idx));
	}

	/**
	 * The least-squares similarity (scale, rotation, translation) that moves the given points of
	 * this template onto those of the target (all points when idx is null)
	 */
	float[][] similarity(Template target, int[] idx) {
		// With idx null, both templates are cut to the shorter point count.
		int n = idx == null ? Math.min(x.length, target.x.length) : idx.length;
		double mx = 0, my = 0, tx = 0, ty = 0;
		for (int k = 0; k < n; k++) {
			int i = idx == null ? k : idx[k];
			mx += x[i] / n;
			my += y[i] / n;
			tx += target.x[i] / n;
			ty += target.y[i] / n;
		}
		double sxx = 0, sxy = 0, norm = 0;
		for (int k = 0; k < n; k++) {
			int i = idx == null ? k : idx[k];
			double ax = x[i] - mx, ay = y[i] - my, bx = target.x[i] - tx, by = target.y[i] - ty;
			// sxx and sxy are the dot and cross sums of the centred point pairs; divided by the
			// source's spread they give c = scale cos and s = scale sin of the least-squares fit.
			sxx += ax * bx + ay * by;
			sxy += ax * by - ay * bx;
			norm += ax * ax + ay * ay;
		}
		// Example: source (0,0),(2,0) and target (10,10),(10,14) give sxx 0, sxy 4 and norm 2, so
		// c = 0 and s = 2, a 90 degree turn at scale 2 with T = (10, 10). Coincident source points
		// (norm 0) keep scale 1 with no rotation and move only the centroid.
		double c = norm == 0 ? 1 : sxx / norm;
		double s = norm == 0 ? 0 : sxy / norm;
		double[][] R = {{c, -s}, {s, c}};
		double[] T = {tx - c * mx + s * my, ty - s * mx - c * my};
		// The scale is already in c and s, so the helper's own scale is 1.
		return calculateNormalisationMatrix(R, T, 1);
	}

	/**
	 * This template becomes the mean of the templates after each is aligned by the normalisation
	 * code (0 and 1 onto the first template, 2 onto the running mean, 3 as they are). The lines
	 * are those of the first template.
	 */
	public void average(ArrayList<Template> templates, int normalisation, int[] normPoints) {
		Template first = templates.get(0);
		Template mean = first.clone();
		// Full alignment refines the mean over five passes because its target is the mean itself;
		// the other codes align onto the fixed first template, so one pass is enough.
		int passes = normalisation == 2 ? 5 : 1;
		for (int p = 0; p < passes; p++) {
			float[] sx = new float[first.x.length];
			float[] sy = new float[first.x.length];
			for (Template t : templates) {
				Template a = t.clone();
				// For code 2 the first pass aligns onto a clone of the first template, since mean
				// starts as that clone.
				a.align(normalisation == 2 ? mean : first, normalisation, normPoints);
				for (int i = 0; i < sx.length; i++) {
					// Dividing each term by the count builds the mean directly, with no separate
					// sum.
					sx[i] += a.x[i] / templates.size();
					sy[i] += a.y[i] / templates.size();
				}
			}
			mean.x = sx;
			mean.y = sy;
		}
		// The result takes the first template's lines and drawLabels together with the mean
		// points.
		copy(mean);
	}

	/**
	 * Scales and shifts the points so their bounding box is centred in w x h and fills 80% of
	 * the tighter side
	 */
	public void autoSize(int w, int h) {
		float[] box = bounds();
		// The sides are floored at 1e-6, so a single point or points on one line never divide by
		// zero.
		float bw = Math.max(box[2] - box[0], 1e-6f), bh = Math.max(box[3] - box[1], 1e-6f);
		// Example: a 100 x 50 box in a 200 x 200 image gives min(2, 4) = 2 and s = 1.6, so the box
		// becomes 160 x 80, centred.
		double s = 0.8 * Math.min(w / bw, h / bh);
		double[][] R = {{1, 0}, {0, 1}};
		double[] T = {w / 2.0 - s * (box[0] + box[2]) / 2, h / 2.0 - s * (box[1] + box[3]) / 2};
		transform(calculateNormalisationMatrix(R, T, s));
	}

	/**
	 * @return min x, min y, max x, max y of the points
	 */
	float[] bounds() {
		// With no points the box keeps these starting values, so its minimum lies above its
		// maximum.
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i < x.length; i++) {
			b[0] = Math.min(b[0], x[i]);
			b[1] = Math.min(b[1], y[i]);
			b[2] = Math.max(b[2], x[i]);
			b[3] = Math.max(b[3], y[i]);
		}
		return b;
	}

	/**
	 * The square centred on the points' bounding box whose side is the box's longer side
	 */
	public Rectangle getBoundingSquare() {
		float[] b = bounds();
		float side = Math.max(b[2] - b[0], b[3] - b[1]);
		// Example: x from 10 to 50 and y from 20 to 40 give side 40 and the square (10, 10, 40,
		// 40), centred on (30, 30).
		return new Rectangle(Math.round((b[0] + b[2] - side) / 2), Math.round((b[1] + b[3] - side) / 2),
				Math.round(side), Math.round(side));
	}

	/**
	 * @return the 2x3 matrix {{s R00, s R01, T0}, {s R10, s R11, T1}}
	 */
	public static float[][] calculateNormalisationMatrix(double[][] R, double[] T, double s) {
		return new float[][]{
			{(float) (s * R[0][0]), (float) (s * R[0][1]), (float) T[0]},
			{(float) (s * R[1][0]), (float) (s * R[1][1]), (float) T[1]}};
	}

	/**
	 * Applies a 2x3 matrix to every point
	 */
	public void transform(float[][] m) {
		for (int i = 0; i < x.length; i++) {
			// The new x is held aside so that y is computed from the old x.
			float nx = m[0][0] * x[i] + m[0][1] * y[i] + m[0][2];
			y[i] = m[1][0] * x[i] + m[1][1] * y[i] + m[1][2];
			x[i] = nx;
		}
	}

	/**
	 * A w x h image holding inside within any of the mask's polygons and outside elsewhere
	 */
	public FloatImage getMask(Mask mask, int w, int h, float outside, float inside) {
		FloatImage img = new FloatImage(w, h);
		// Every pixel starts outside, and each polygon then sets inside; overlapping polygons just
		// set it again.
		Arrays.fill(img.data, outside);
		for (int[] poly : mask.getPolygons()) {
			Path2D.Float path = new Path2D.Float();
			for (int k = 0; k < poly.length; k++) {
				if (k == 0) {
					path.moveTo(x[poly[k]], y[poly[k]]);
				} else {
					path.lineTo(x[poly[k]], y[poly[k]]);
				}
			}
			path.closePath();
			// Scanning is limited to the part of the polygon's bounds that lies in the image.
			Rectangle r = path.getBounds().intersection(new Rectangle(0, 0, w, h));
			for (int j = r.y; j < r.y + r.height; j++) {
				for (int i = r.x; i < r.x + r.width; i++) {
					// A pixel counts as inside when its centre lies inside the path, under
					// Path2D's default non-zero winding rule.
					if (path.contains(i + 0.5, j + 0.5)) {
						img.data[j * w + i] = inside;
					}
				}
			}
		}
		return img;
	}
}
