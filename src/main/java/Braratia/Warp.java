/*
 * Builds a backward map from every output pixel to an input position, so that each destination
 * template point samples its matching source point, then resamples an input image through that
 * map. interpolate gathers dst, src point pairs and compose fits one displacement field per step,
 * pushing the identity map through those fields in turn. maxGradient reports folding so that more,
 * smaller steps can be tried. warpImage reads only mapX and mapY, so interpolate must run before
 * it; createWarp fixes type, the sizes and overlap beforehand.
 */
package Braratia;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Warps an image so the feature at source point i lands on destination point i. The map is
 * fitted backwards, from destination (output) positions to source (input) positions, and the
 * input is sampled bilinearly, black outside. Types: 0 multilevel B-spline approximation, 1
 * piecewise linear over a Delaunay triangulation, 2 thin plate spline.
 */
public class Warp {

	/**
	 * Any type other than 1 or 2 uses the B-spline fit. The out sizes give the map's shape, and
	 * the in sizes scale the corner pins and widen the B-spline domain.
	 */
	int type, outW, outH, inW, inH;
	boolean overlap;
	/**
	 * Input position sampled by each output pixel, row by row; NaN where nothing maps
	 */
	float[] mapX, mapY;

	/**
	 * A fitted displacement, evaluated anywhere
	 */
	interface Field {
		/**
		 * Writes the displacement at (x, y) into d[0] and d[1], reusing the caller's array so that
		 * evaluating every pixel allocates no result.
		 */
		void at(float x, float y, float[] d);
	}

	/**
	 * Only records the settings; mapX and mapY stay null until interpolate runs.
	 */
	public static Warp createWarp(int type, int outW, int outH, int inW, int inH, boolean overlap) {
		Warp w = new Warp();
		w.type = type;
		w.outW = outW;
		w.outH = outH;
		w.inW = inW;
		w.inH = inH;
		w.overlap = overlap;
		return w;
	}

	/**
	 * Fits the map that takes dst to src
	 * @param addCorners pins the corners and edge midpoints, the input frame scaled to the output
	 * @param useLines adds the midpoints of each template line segment
	 */
	public void interpolate(Template src, Template dst, boolean addCorners, boolean useLines) {
		ArrayList<float[]> pairs = new ArrayList<float[]>();
		// Pairs are matched by index, so the extra points of the longer template are ignored.
		int n = Math.min(src.getPointCount(), dst.getPointCount());
		for (int i = 0; i < n; i++) {
			addPair(pairs, dst.x[i], dst.y[i], src.x[i], src.y[i]);
		}
		if (useLines) {
			for (int l = 0; l < dst.lines.size(); l++) {
				int[] line = dst.lines.get(l);
				// A closed line also gets the segment from its last point back to its first,
				// through the modulo below.
				int segs = dst.closed.get(l) ? line.length : line.length - 1;
				for (int k = 0; k < segs; k++) {
					int a = line[k], b = line[(k + 1) % line.length];
					// Segments touching a point beyond the shared count are skipped.
					if (a < n && b < n) {
						addPair(pairs, (dst.x[a] + dst.x[b]) / 2, (dst.y[a] + dst.y[b]) / 2,
								(src.x[a] + src.x[b]) / 2, (src.y[a] + src.y[b]) / 2);
					}
				}
			}
		}
		if (addCorners) {
			// Example: an input of 200x100 and an output of 101x51 give sx = 199/100 = 1.99 and sy
			// = 99/50 = 1.98, so output corner (100, 50) is pinned to input (199, 99). The max
			// with 1 avoids dividing by zero for a one-pixel output.
			float sx = (inW - 1f) / Math.max(outW - 1, 1), sy = (inH - 1f) / Math.max(outH - 1, 1);
			for (int j = 0; j <= 2; j++) {
				for (int i = 0; i <= 2; i++) {
					// The centre (1, 1) is skipped, leaving four corners and four edge midpoints.
					if (i != 1 || j != 1) {
						float x = i * (outW - 1) / 2f, y = j * (outH - 1) / 2f;
						addPair(pairs, x, y, x * sx, y * sy);
					}
				}
			}
		}
		int steps = 1;
		compose(pairs, steps);
		// Overlap control: more and smaller steps until the composed map no longer folds
		for (float grad = overlap ? maxGradient() : 0; grad > 0 && steps < 32; grad = maxGradient()) {
			// Steps at least double each round, or jump to twice the folding gradient if that is
			// larger, and are capped at 32. For example, steps 1 with grad 5.3 gives max(2, 11) =
			// 11, then 22, then 32, where the loop stops whether or not the map still folds.
			steps = Math.min(32, Math.max(2 * steps, (int) Math.ceil(2 * grad)));
			compose(pairs, steps);
		}
	}

	/**
	 * Adds a dst, src pair unless its dst point repeats an earlier one
	 */
	static void addPair(ArrayList<float[]> pairs, float dx, float dy, float sx, float sy) {
		for (float[] p : pairs) {
			// Points within 0.01 in both axes count as the same point and the first pair wins, so
			// template points take precedence over line midpoints and corner pins added later.
			if (Math.abs(p[0] - dx) < 0.01f && Math.abs(p[1] - dy) < 0.01f) {
				return;
			}
		}
		pairs.add(new float[]{dx, dy, sx, sy});
	}

	/**
	 * Makes the map as the composition of steps fits, each moving the points a 1/steps part of
	 * the way from dst to src
	 */
	void compose(ArrayList<float[]> pairs, int steps) {
		int n = pairs.size();
		// Each call starts over from the identity map, so a retry with more steps replaces the
		// earlier result rather than refining it.
		mapX = new float[outW * outH];
		mapY = new float[outW * outH];
		for (int j = 0; j < outH; j++) {
			for (int i = 0; i < outW; i++) {
				mapX[j * outW + i] = i;
				mapY[j * outW + i] = j;
			}
		}
		float[] px = new float[n], py = new float[n], dx = new float[n], dy = new float[n];
		float[] d = new float[2];
		for (int s = 0; s < steps; s++) {
			// Step s moves the points from fraction a to fraction b of the way. With 4 steps, for
			// example, step 1 fits the points a quarter of the way along and moves them by another
			// quarter.
			float a = (float) s / steps, b = (float) (s + 1) / steps;
			for (int k = 0; k < n; k++) {
				float[] p = pairs.get(k);
				// px, py are where the points sit after the earlier steps, and dx, dy are the part
				// of the displacement this step adds.
				px[k] = p[0] + a * (p[2] - p[0]);
				py[k] = p[1] + a * (p[3] - p[1]);
				dx[k] = (b - a) * (p[2] - p[0]);
				dy[k] = (b - a) * (p[3] - p[1]);
			}
			Field f;
			if (type == 1) {
				f = linear(px, py, dx, dy);
			} else if (type == 2) {
				f = tps(px, py, dx, dy);
			} else {
				// The B-spline domain covers the larger of the output and input frames, since the
				// composed positions move toward input coordinates.
				f = mba(px, py, dx, dy, Math.max(outW, inW), Math.max(outH, inH));
			}
			for (int i = 0; i < mapX.length; i++) {
				// Each step's field is evaluated at the position the earlier steps produced, so
				// the steps compose rather than add. A NaN from the linear field stays NaN through
				// later steps.
				f.at(mapX[i], mapY[i], d);
				mapX[i] += d[0];
				mapY[i] += d[1];
			}
		}
	}

	/**
	 * @return the largest gradient of the displacement where the map folds, else 0
	 */
	float maxGradient() {
		float max = 0;
		boolean folds = false;
		// Each cell uses forward differences to its right and lower neighbours; the last row and
		// column have none and are skipped.
		for (int j = 0; j + 1 < outH; j++) {
			for (int i = 0; i + 1 < outW; i++) {
				int k = j * outW + i;
				float a = mapX[k + 1] - mapX[k], b = mapX[k + outW] - mapX[k];
				float c = mapY[k + 1] - mapY[k], e = mapY[k + outW] - mapY[k];
				// A non-positive Jacobian determinant means the cell is flipped or collapsed,
				// which is where the map folds.
				if (a * e - b * c <= 0) {
					folds = true;
				}
				// Sums the absolute deviations of the Jacobian from the identity, so an unmoved
				// map scores 0. For example, a = 1.5, b = 0, c = 0.2 and e = 0.8 give 0.5 + 0 +
				// 0.2 + 0.2 = 0.9.
				float g = Math.abs(a - 1) + Math.abs(b) + Math.abs(c) + Math.abs(e - 1);
				if (g > max) {
					max = g;
				}
			}
		}
		// The maximum is taken over all cells, not only the folded ones, but it is returned only
		// when at least one cell folds.
		return folds ? max : 0;
	}

	/**
	 * Samples the input at the map, bilinearly, black outside
	 */
	public BufferedImage warpImage(BufferedImage in) {
		int w = in.getWidth(), h = in.getHeight();
		// Pixels are read as packed ints, and the loop below reads only the three lowest bytes, so
		// any alpha is dropped.
		int[] src = in.getRGB(0, 0, w, h, null, 0, w);
		int[] out = new int[outW * outH];
		for (int k = 0; k < out.length; k++) {
			float x = mapX[k], y = mapY[k];
			// Written as a negation so that NaN map entries, which fail every comparison, are
			// skipped as well and stay black. The half-pixel margin admits positions just past the
			// edge pixel centres, which are then clamped to the edge.
			if (!(x >= -0.5f && y >= -0.5f && x <= w - 0.5f && y <= h - 0.5f)) {
				continue;
			}
			x = Math.max(0, Math.min(w - 1, x));
			y = Math.max(0, Math.min(h - 1, y));
			// Casting truncates, which equals floor here because x and y are clamped to at least
			// 0.
			int i = (int) x, j = (int) y;
			float fx = x - i, fy = y - j;
			// At the last column or row the neighbour is the same pixel, so fx or fy has no effect
			// there.
			int i1 = Math.min(i + 1, w - 1), j1 = Math.min(j + 1, h - 1);
			int pix = 0;
			// Shifts 0, 8 and 16 interpolate the blue, green and red bytes separately and repack
			// them.
			for (int sh = 0; sh <= 16; sh += 8) {
				float v = (1 - fy) * ((1 - fx) * (src[j * w + i] >> sh & 255) + fx * (src[j * w + i1] >> sh & 255))
						+ fy * ((1 - fx) * (src[j1 * w + i] >> sh & 255) + fx * (src[j1 * w + i1] >> sh & 255));
				pix |= FloatImage.clamp(v) << sh;
			}
			out[k] = pix;
		}
		BufferedImage img = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, outW, outH, out, 0, outW);
		return img;
	}

	/**
	 * Cubic B-spline basis function k at t
	 */
	static float basis(int k, float t) {
		// The four uniform cubic B-spline weights for t in [0, 1]. They sum to 1 for any t; at t =
		// 0, for example, they are 1/6, 4/6, 1/6 and 0.
		switch (k) {
		case 0:
			return (1 - t) * (1 - t) * (1 - t) / 6;
		case 1:
			return (3 * t * t * t - 6 * t * t + 4) / 6;
		case 2:
			return (-3 * t * t * t + 3 * t * t + 3 * t + 1) / 6;
		default:
			return t * t * t / 6;
		}
	}

	/**
	 * Multilevel B-spline approximation: coarse to fine lattices over w x h, each fitting what the
	 * coarser levels left
	 */
	static Field mba(float[] px, float[] py, float[] dx, float[] dy, int w, int h) {
		ArrayList<float[][]> lattices = new ArrayList<float[][]>();
		ArrayList<float[]> sizes = new ArrayList<float[]>();
		float[] rx = dx.clone(), ry = dy.clone();
		float[] d = new float[2];
		// The spacing cs halves from the larger side down to 2. For example, w = 640 and h = 480
		// give cs = 640, 320, ..., 2.5, which is nine levels.
		for (float cs = Math.max(w, h); cs >= 2; cs /= 2) {
			// The +4 leaves room for the 4x4 block of nodes that each position reads, including
			// positions at the far edge.
			int nx = (int) (w / cs) + 4, ny = (int) (h / cs) + 4;
			float[][] lat = new float[2][nx * ny];
			float[] omega = new float[nx * ny];
			for (int k = 0; k < px.length; k++) {
				float u = px[k] / cs, v = py[k] / cs;
				// The cell index is clamped so that the 4x4 block stays inside the lattice. A
				// point outside the area then uses an edge block with its local t outside [0, 1].
				int i = Math.max(0, Math.min(nx - 4, (int) Math.floor(u)));
				int j = Math.max(0, Math.min(ny - 4, (int) Math.floor(v)));
				float sw2 = 0;
				float[] wts = new float[16];
				for (int b = 0; b < 4; b++) {
					for (int a = 0; a < 4; a++) {
						wts[b * 4 + a] = basis(a, u - i) * basis(b, v - j);
						sw2 += wts[b * 4 + a] * wts[b * 4 + a];
					}
				}
				for (int b = 0; b < 4; b++) {
					for (int a = 0; a < 4; a++) {
						float wt = wts[b * 4 + a];
						int idx = (j + b) * nx + i + a;
						// For each of its 16 nodes, each point proposes w times r over the sum of
						// squared weights, the value that alone would reproduce r exactly.
						// Proposals are accumulated weighted by w squared, so dividing by omega
						// below gives their weighted average where several points share a node.
						lat[0][idx] += wt * wt * wt * rx[k] / sw2;
						lat[1][idx] += wt * wt * wt * ry[k] / sw2;
						omega[idx] += wt * wt;
					}
				}
			}
			for (int idx = 0; idx < omega.length; idx++) {
				// Nodes that no point reaches stay zero and add nothing at this level.
				if (omega[idx] > 0) {
					lat[0][idx] /= omega[idx];
					lat[1][idx] /= omega[idx];
				}
			}
			float[] size = {cs, nx, ny};
			// The residuals left after this level are what the next, finer level fits.
			for (int k = 0; k < px.length; k++) {
				evalLattice(lat, size, px[k], py[k], d);
				rx[k] -= d[0];
				ry[k] -= d[1];
			}
			lattices.add(lat);
			sizes.add(size);
		}
		// The field is the sum of every level's spline; lattices and sizes are captured here and
		// are not changed afterwards.
		return new Field() {
			public void at(float x, float y, float[] out) {
				float[] e = new float[2];
				out[0] = out[1] = 0;
				for (int l = 0; l < lattices.size(); l++) {
					evalLattice(lattices.get(l), sizes.get(l), x, y, e);
					out[0] += e[0];
					out[1] += e[1];
				}
			}
		};
	}

	/**
	 * size holds the spacing and the lattice's node counts. The cell is clamped as it is during
	 * fitting, so positions outside the area extrapolate from the edge block.
	 */
	static void evalLattice(float[][] lat, float[] size, float x, float y, float[] out) {
		int nx = (int) size[1], ny = (int) size[2];
		float u = x / size[0], v = y / size[0];
		int i = Math.max(0, Math.min(nx - 4, (int) Math.floor(u)));
		int j = Math.max(0, Math.min(ny - 4, (int) Math.floor(v)));
		out[0] = out[1] = 0;
		for (int b = 0; b < 4; b++) {
			float bv = basis(b, v - j);
			for (int a = 0; a < 4; a++) {
				float wt = basis(a, u - i) * bv;
				int idx = (j + b) * nx + i + a;
				out[0] += wt * lat[0][idx];
				out[1] += wt * lat[1][idx];
			}
		}
	}

	/**
	 * The radial kernel r^2 log r^2, set to 0 at r = 0, where its limit is 0.
	 */
	static double tpsU(double r2) {
		return r2 == 0 ? 0 : r2 * Math.log(r2);
	}

	/**
	 * Thin plate spline through the displacements
	 */
	static Field tps(float[] px, float[] py, float[] dx, float[] dy) {
		// The system has one row per point plus three for the affine part, and two extra columns
		// that hold the x and y displacements, so both are solved in one elimination.
		int n = px.length, m = n + 3;
		double[][] a = new double[m][m + 2];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				double ex = px[i] - px[j], ey = py[i] - py[j];
				a[i][j] = tpsU(ex * ex + ey * ey);
			}
			// These rows and columns tie the kernel weights to a constant, x and y, so the weights
			// sum to zero against the affine terms. The lower-right 3x3 block and those rows'
			// right-hand sides stay at their default zeros.
			a[i][n] = a[n][i] = 1;
			a[i][n + 1] = a[n + 1][i] = px[i];
			a[i][n + 2] = a[n + 2][i] = py[i];
			a[i][m] = dx[i];
			a[i][m + 1] = dy[i];
		}
		// Gaussian elimination with partial pivoting, two right hand sides
		for (int c = 0; c < m; c++) {
			int p = c;
			for (int r = c + 1; r < m; r++) {
				if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
					p = r;
				}
			}
			// Rows are swapped by reference, which is enough because every later access goes
			// through a.
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			for (int r = c + 1; r < m; r++) {
				double f = a[r][c] / a[c][c];
				for (int k = c; k < m + 2; k++) {
					a[r][k] -= f * a[c][k];
				}
			}
		}
		double[][] coef = new double[2][m];
		// Back substitution on the upper triangular result, once for each right-hand side.
		for (int r = m - 1; r >= 0; r--) {
			for (int q = 0; q < 2; q++) {
				double s = a[r][m + q];
				for (int k = r + 1; k < m; k++) {
					s -= a[r][k] * coef[q][k];
				}
				coef[q][r] = s / a[r][r];
			}
		}
		return new Field() {
			public void at(float x, float y, float[] out) {
				// The affine part comes from the last three coefficients, and each point's kernel
				// term is then added.
				double sx = coef[0][n] + coef[0][n + 1] * x + coef[0][n + 2] * y;
				double sy = coef[1][n] + coef[1][n + 1] * x + coef[1][n + 2] * y;
				for (int i = 0; i < n; i++) {
					double ex = x - px[i], ey = y - py[i];
					double u = tpsU(ex * ex + ey * ey);
					sx += coef[0][i] * u;
					sy += coef[1][i] * u;
				}
				out[0] = (float) sx;
				out[1] = (float) sy;
			}
		};
	}

	/**
	 * Piecewise linear displacement over the Delaunay triangles of the points; NaN outside them
	 */
	static Field linear(float[] px, float[] py, float[] dx, float[] dy) {
		// The triangulation is built once per field, and every evaluation searches it.
		ArrayList<int[]> tris = delaunay(px, py);
		// Remembers the triangle that held the last query and starts the next search there, which
		// helps when successive queries are neighbouring pixels. The array lets the anonymous
		// class update it.
		int[] last = {0};
		return new Field() {
			public void at(float x, float y, float[] out) {
				out[0] = out[1] = Float.NaN;
				for (int c = 0; c < tris.size(); c++) {
					int t = (last[0] + c) % tris.size();
					int[] v = tris.get(t);
					double x0 = px[v[0]], y0 = py[v[0]];
					double det = (px[v[1]] - x0) * (py[v[2]] - y0) - (px[v[2]] - x0) * (py[v[1]] - y0);
					// Barycentric weights of the second and third corners, found by Cramer's rule;
					// the first corner's weight is what remains.
					double l1 = ((x - x0) * (py[v[2]] - y0) - (px[v[2]] - x0) * (y - y0)) / det;
					double l2 = ((px[v[1]] - x0) * (y - y0) - (x - x0) * (py[v[1]] - y0)) / det;
					// The small tolerance lets points on shared edges match the first triangle
					// tried rather than fall between triangles.
					if (l1 >= -1e-4 && l2 >= -1e-4 && l1 + l2 <= 1 + 1e-4) {
						double l0 = 1 - l1 - l2;
						out[0] = (float) (l0 * dx[v[0]] + l1 * dx[v[1]] + l2 * dx[v[2]]);
						out[1] = (float) (l0 * dy[v[0]] + l1 * dy[v[1]] + l2 * dy[v[2]]);
						last[0] = t;
						return;
					}
				}
			}
		};
	}

	/**
	 * Bowyer-Watson Delaunay triangulation
	 * @return triangles as point index triples
	 */
	static ArrayList<int[]> delaunay(float[] px, float[] py) {
		int n = px.length;
		double[] x = new double[n + 3], y = new double[n + 3];
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			x[i] = px[i];
			y[i] = py[i];
			minX = Math.min(minX, x[i]);
			minY = Math.min(minY, y[i]);
			maxX = Math.max(maxX, x[i]);
			maxY = Math.max(maxY, y[i]);
		}
		double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2, s = Math.max(maxX - minX, maxY - minY) + 1;
		// A triangle about twenty times the points' extent, around their centre, encloses them
		// all. Its corners are indices n to n + 2 of the extended arrays.
		x[n] = cx - 20 * s;
		y[n] = cy - s;
		x[n + 1] = cx + 20 * s;
		y[n + 1] = cy - s;
		x[n + 2] = cx;
		y[n + 2] = cy + 20 * s;
		ArrayList<int[]> tris = new ArrayList<int[]>();
		tris.add(new int[]{n, n + 1, n + 2});
		for (int p = 0; p < n; p++) {
			// Collects the outline of the cavity. An edge seen twice belongs to two removed
			// triangles and is dropped, so only the boundary remains.
			HashMap<Long, int[]> edges = new HashMap<Long, int[]>();
			// Removing while iterating backwards keeps the indices still to be visited valid.
			for (int t = tris.size() - 1; t >= 0; t--) {
				int[] v = tris.get(t);
				if (inCircle(x, y, v, x[p], y[p])) {
					tris.remove(t);
					for (int e = 0; e < 3; e++) {
						int a = v[e], b = v[(e + 1) % 3];
						// The key is the same for both orders of an edge's ends, and with n + 3 as
						// the radix, distinct edges never share a key.
						long key = (long) Math.min(a, b) * (n + 3) + Math.max(a, b);
						if (edges.remove(key) == null) {
							edges.put(key, new int[]{a, b});
						}
					}
				}
			}
			for (int[] e : edges.values()) {
				// Each outline edge joined to the new point forms a new triangle.
				tris.add(new int[]{e[0], e[1], p});
			}
		}
		// Drops the triangles that use a corner of the enclosing triangle
		for (int t = tris.size() - 1; t >= 0; t--) {
			int[] v = tris.get(t);
			if (v[0] >= n || v[1] >= n || v[2] >= n) {
				tris.remove(t);
			}
		}
		return tris;
	}

	/**
	 * True when (qx, qy) lies strictly inside the circumcircle of triangle v.
	 */
	static boolean inCircle(double[] x, double[] y, int[] v, double qx, double qy) {
		double ax = x[v[0]] - qx, ay = y[v[0]] - qy;
		double bx = x[v[1]] - qx, by = y[v[1]] - qy;
		double cx = x[v[2]] - qx, cy = y[v[2]] - qy;
		double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
				+ (cx * cx + cy * cy) * (ax * by - bx * ay);
		double orient = (x[v[1]] - x[v[0]]) * (y[v[2]] - y[v[0]]) - (x[v[2]] - x[v[0]]) * (y[v[1]] - y[v[0]]);
		// The sign of det is read against the orientation, so the test holds whichever way round
		// the corners are stored.
		return orient > 0 ? det > 0 : det < 0;
	}
}
