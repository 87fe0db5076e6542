/*
 * Checks three numeric pieces of the shape model. BigMat.jacobi is tested against the
 * eigen-equation on a small symmetric matrix, PCA.quickSort on a partial range with its index
 * array, and ASM.read's truncation by variance share on a model that PCA.build makes and ASM.write
 * saves into the temporary directory.
 */
package Braratia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Braratia.psychomorph.Gui;

class PCATest {

	@TempDir
	File dir;

	@Test
	void jacobiFindsEachEigenpairOfASymmetricMatrix() {
		// The matrix is symmetric and its trace is 4 + 3 + 5 + 1 = 13, which must equal the sum of
		// the eigenvalues.
		double[][] a = {{4, 1, -2, 0}, {1, 3, 0, 1}, {-2, 0, 5, 2}, {0, 1, 2, 1}};
		BigMat m = new BigMat(4, 4);
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				m.put(i, j, a[i][j]);
			}
		}
		double[] d = new double[4];
		BigMat V = new BigMat(4, 4);
		int[] nrot = {0};
		m.jacobi(d, V, nrot);
		assertEquals(13, d[0] + d[1] + d[2] + d[3], 1e-9);
		for (int k = 0; k < 4; k++) {
			double len = 0;
			for (int i = 0; i < 4; i++) {
				double av = 0;
				for (int j = 0; j < 4; j++) {
					av += a[i][j] * V.get(j, k);
				}
				// Each column k of V must satisfy A·v = d[k]·v and have unit length.
				assertEquals(d[k] * V.get(i, k), av, 1e-9);
				len += V.get(i, k) * V.get(i, k);
			}
			assertEquals(1, len, 1e-9);
		}
		// After jacobi the input still holds its original off-diagonal element.
		assertEquals(a[0][1], m.get(0, 1));
	}

	@Test
	void quickSortSortsDescendingAndMovesTheOrderAlong() {
		double[] v = {3, 9, 1, 7, 7, 0, 5};
		int[] order = {0, 1, 2, 3, 4, 5, 6};
		// With bounds 1 and 6, only indices 1 to 5 are sorted into descending order. v[0] = 3 and
		// v[6] = 5 keep their places, and order follows each moved value: 9 came from index 1 and
		// 1 from index 2.
		PCA.quickSort(v, order, 1, 6);
		assertArrayEquals(new double[]{3, 9, 7, 7, 1, 0, 5}, v);
		assertEquals(1, order[1]);
		assertEquals(2, order[4]);
	}

	@Test
	void readKeepsTheFewestComponentsThatReachTheVarianceShare() throws Exception {
		Template av = Gui.face(100, 100, 1);
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < 4; i++) {
			Template t = av.clone();
			// The four shapes differ only at point 2 (x alternating 100 and 108, y from 105 to
			// 114) and at point 5, which is 1 pixel lower in the last shape, so the variance is
			// spread very unevenly over the three components.
			t.setPoint(2, 100 + 8 * (i % 2), 105 + 3 * i);
			t.setPoint(5, 100, 160 + (i == 3 ? 1 : 0));
			tems.add(t);
		}
		PCA pca = new PCA();
		pca.build(tems, av, 3, null);
		String path = new File(dir, "m.asm").getPath();
		new ASM(av, pca, null, 3, new int[]{0, 1, 2}).write(path);
		double[] l = pca.eigenvalues;
		double total = l[0] + l[1] + l[2];
		ASM asm = new ASM();
		// The shares tried are the first component's share, the first two components' share plus
		// 1e-6, and all of the variance.
		for (double share : new double[]{l[0] / total, (l[0] + l[1]) / total + 1e-6, 1.0}) {
			asm.read(path, share);
			// The expected count is 3 for a share of 1.0. Otherwise it is 1 when the share is
			// below 0.9 of the two-component share, and 3 when it is not.
			assertEquals(share == 1.0 ? 3 : share < 0.9 * (l[0] + l[1]) / total ? 1 : 3, asm.getPCA().getCount());
		}
		double[] c = pca.analyse(tems.get(3), av, 3, null);
		// asm was last read with share 1.0, so all three coefficients from analyse must rebuild
		// point 2's y of the fourth shape within 1e-3.
		assertEquals(tems.get(3).getY(2), asm.reconstruct(new float[]{(float) c[0], (float) c[1], (float) c[2]}).getY(2), 1e-3);
	}
}
