/*
 * Holds a dense row-major matrix of doubles and finds the eigenvalues and eigenvectors of a
 * symmetric one by cyclic Jacobi rotations. jacobi works on a private copy and builds V from the
 * identity by the same rotations, so V must be at least n x n. The eigenvalues are left unsorted;
 * PCA.build sorts them afterwards.
 */
package Braratia;

import java.util.Arrays;

/**
 * A dense matrix of doubles, indexed (row, column)
 */
public class BigMat {

	double[][] a;

	/**
	 * @param w the number of columns
	 * @param h the number of rows
	 */
	public BigMat(int w, int h) {
		// Stored as h rows of w values, so put and get take the row first.
		a = new double[h][w];
	}

	public void put(int i, int j, double v) {
		a[i][j] = v;
	}

	public double get(int i, int j) {
		return a[i][j];
	}

	public int getWidth() {
		// A matrix with no rows reports width 0 instead of indexing an empty array.
		return a.length == 0 ? 0 : a[0].length;
	}

	/**
	 * Eigen-decomposition of this symmetric matrix by cyclic Jacobi rotations. The matrix is
	 * left unchanged.
	 * @param d gets the eigenvalues
	 * @param V column k gets the unit eigenvector of d[k]
	 * @param nrot nrot[0] gets the number of rotations
	 */
	public void jacobi(double[] d, BigMat V, int[] nrot) {
		int n = a.length;
		double[][] m = new double[n][];
		for (int i = 0; i < n; i++) {
			m[i] = a[i].clone();
			Arrays.fill(V.a[i], 0);
			V.a[i][i] = 1;
		}
		nrot[0] = 0;
		// At most 100 sweeps run; without convergence by then, the current diagonal is returned as
		// it is.
		for (int sweep = 0; sweep < 100; sweep++) {
			double off = 0, diag = 0;
			for (int p = 0; p < n; p++) {
				diag += m[p][p] * m[p][p];
				for (int q = p + 1; q < n; q++) {
					off += m[p][q] * m[p][q];
				}
			}
			// Stops when the squared upper off-diagonal sum is negligible next to the squared
			// diagonal; off == 0 ends an all-zero matrix, whose diag is also zero.
			if (off <= 1e-30 * diag || off == 0) {
				break;
			}
			for (int p = 0; p < n; p++) {
				for (int q = p + 1; q < n; q++) {
					if (Math.abs(m[p][q]) < 1e-300) {
						continue;
					}
					// theta and t pick the smaller rotation angle that zeroes m[p][q].
					double theta = (m[q][q] - m[p][p]) / (2 * m[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					// Equal diagonal entries give theta 0, where signum would make t zero; t = 1
					// turns by 45 degrees instead.
					if (theta == 0) {
						t = 1;
					}
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					// Rotating the columns and then the rows applies J^T M J, which keeps m
					// symmetric.
					for (int k = 0; k < n; k++) {
						double mkp = m[k][p], mkq = m[k][q];
						m[k][p] = c * mkp - s * mkq;
						m[k][q] = s * mkp + c * mkq;
					}
					for (int k = 0; k < n; k++) {
						double mpk = m[p][k], mqk = m[q][k];
						m[p][k] = c * mpk - s * mqk;
						m[q][k] = s * mpk + c * mqk;
					}
					// V takes the same column rotations, so its columns stay orthonormal and
					// converge to the eigenvectors.
					for (int k = 0; k < n; k++) {
						double vkp = V.a[k][p], vkq = V.a[k][q];
						V.a[k][p] = c * vkp - s * vkq;
						V.a[k][q] = s * vkp + c * vkq;
					}
					nrot[0]++;
				}
			}
		}
		for (int i = 0; i < n; i++) {
			d[i] = m[i][i];
		}
	}
}
