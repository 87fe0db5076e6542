/*
 * Builds and applies a shape PCA over landmark templates. build aligns each template onto the
 * average and turns it into a difference vector. It diagonalises the small m x m inner-product
 * matrix of those vectors with BigMat.jacobi, sorts the eigenvalues in descending order, and maps
 * each eigenvector back to a unit component in point space. analyse projects a new template's
 * difference vector onto the components. Every template must have at least the average's point
 * count, because differences indexes both by the same point index.
 */
package Braratia;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shape PCA: the principal components of the point differences of aligned templates from their
 * average, as x0 y0 x1 y1 ... vectors of unit length, largest first
 */
public class PCA {

	/**
	 * components[i] pairs with eigenvalues[i].
	 */
	double[][] components = new double[0][];
	double[] eigenvalues = new double[0];

	/**
	 * @return the template aligned onto average by the code, as differences from the average
	 */
	static double[] differences(Template t, Template average, int normalisation, int[] normPoints) {
		Template a = t.clone();
		// Aligning a clone leaves the caller's template unchanged.
		a.align(average, normalisation, normPoints);
		double[] d = new double[2 * a.x.length];
		for (int i = 0; i < a.x.length; i++) {
			d[2 * i] = a.x[i] - average.x[i];
			d[2 * i + 1] = a.y[i] - average.y[i];
		}
		return d;
	}

	/**
	 * Builds the components of the templates' covariance, through the eigenvectors of the
	 * templates' inner product matrix
	 */
	public void build(ArrayList<Template> templates, Template average, int normalisation, int[] normPoints) {
		int m = templates.size();
		double[][] diffs = new double[m][];
		for (int i = 0; i < m; i++) {
			diffs[i] = differences(templates.get(i), average, normalisation, normPoints);
		}
		BigMat gram = new BigMat(m, m);
		for (int i = 0; i < m; i++) {
			for (int j = i; j < m; j++) {
				double dp = 0;
				for (int k = 0; k < diffs[i].length; k++) {
					dp += diffs[i][k] * diffs[j][k];
				}
				// Dividing by m gives D D^T / m, whose nonzero eigenvalues equal those of the
				// covariance D^T D / m.
				gram.put(i, j, dp / m);
				gram.put(j, i, dp / m);
			}
		}
		double[] d = new double[m];
		BigMat V = new BigMat(m, m);
		// The rotation count is not needed, so a throwaway array receives it.
		gram.jacobi(d, V, new int[1]);
		int[] order = new int[m];
		for (int i = 0; i < m; i++) {
			order[i] = i;
		}
		// order records which column of V belongs to each sorted eigenvalue.
		quickSort(d, order, 0, m);
		ArrayList<double[]> comps = new ArrayList<double[]>();
		// Stops at the first eigenvalue not above 1e-9 of the largest, itself floored at 1e-30,
		// which drops directions with almost no variance whose back-projections could not be
		// normalised.
		for (int i = 0; i < m && d[i] > 1e-9 * Math.max(d[0], 1e-30); i++) {
			double[] c = new double[diffs[0].length];
			double len = 0;
			for (int k = 0; k < c.length; k++) {
				for (int j = 0; j < m; j++) {
					// D^T v, the differences weighted by the eigenvector's entries, is an
					// eigenvector of the covariance with the same eigenvalue.
					c[k] += V.get(j, order[i]) * diffs[j][k];
				}
				len += c[k] * c[k];
			}
			for (int k = 0; k < c.length; k++) {
				c[k] /= Math.sqrt(len);
			}
			comps.add(c);
		}
		components = comps.toArray(new double[0][]);
		// The eigenvalues are cut to the number of components kept.
		eigenvalues = Arrays.copyOf(d, components.length);
	}

	public int getCount() {
		return components.length;
	}

	/**
	 * @return the coefficients of t, aligned onto the average by the code, on the components
	 */
	public double[] analyse(Template t, Template average, int normalisation, int[] normPoints) {
		double[] d = differences(t, average, normalisation, normPoints);
		double[] coef = new double[components.length];
		for (int i = 0; i < coef.length; i++) {
			for (int k = 0; k < d.length; k++) {
				// Each coefficient is the dot product with a unit component, which is the length
				// of the projection onto it.
				coef[i] += d[k] * components[i][k];
			}
		}
		return coef;
	}

	/**
	 * Sorts values[start..end) into descending order, moving order's entries with them
	 */
	public static void quickSort(double[] values, int[] order, int start, int end) {
		if (end - start < 2) {
			return;
		}
		// Hoare partition around the middle value; the order is descending because the left scan
		// passes larger values and the right scan passes smaller ones.
		double pivot = values[(start + end - 1) / 2];
		int i = start, j = end - 1;
		while (i <= j) {
			while (values[i] > pivot) {
				i++;
			}
			while (values[j] < pivot) {
				j--;
			}
			if (i <= j) {
				double v = values[i];
				values[i] = values[j];
				values[j] = v;
				int o = order[i];
				order[i] = order[j];
				order[j] = o;
				i++;
				j--;
			}
		}
		// After the scan j < i, so [start, j] and [i, end) are sorted separately, and any entry
		// between them equals the pivot.
		quickSort(values, order, start, j + 1);
		quickSort(values, order, i, end);
	}
}
