/*
 * Checks Warp types 0 to 2 on 200 × 200 maps. At each destination feature, mapX and mapY must hold
 * the source feature, and the image corners must map to themselves. Overlap control must turn a
 * map that folds without it into one whose pixel Jacobian stays positive, as measured by minDet.
 */
package Braratia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import Braratia.psychomorph.Gui;

class WarpTest {

	static Warp warp(int type, Template src, Template dst, boolean overlap) {
		Warp w = Warp.createWarp(type, 200, 200, 200, 200, overlap);
		w.interpolate(src, dst, true, true);
		return w;
	}

	/**
	 * @return the smallest determinant of the map's pixel Jacobian
	 */
	static float minDet(Warp w) {
		float min = Float.MAX_VALUE;
		// Forward differences to the right and downward need a next column and row, so the last
		// row and column are skipped.
		for (int j = 0; j + 1 < w.outH; j++) {
			for (int i = 0; i + 1 < w.outW; i++) {
				int k = j * w.outW + i;
				// The value is dx/di·dy/dj − dx/dj·dy/di. Zero or below means the map folds over
				// or collapses at that pixel.
				min = Math.min(min, (w.mapX[k + 1] - w.mapX[k]) * (w.mapY[k + w.outW] - w.mapY[k])
						- (w.mapX[k + w.outW] - w.mapX[k]) * (w.mapY[k + 1] - w.mapY[k]));
			}
		}
		return min;
	}

	@Test
	void eachTypeTakesTheSourceFeaturesToTheDestinationPoints() throws Exception {
		Template src = Gui.face(100, 100, 1);
		Template dst = Gui.face(95, 104, 1);
		dst.setPoint(3, 70, 130);
		dst.setPoint(5, 99, 170);
		for (int type = 0; type < 3; type++) {
			Warp w = warp(type, src, dst, false);
			for (int i = 0; i < 9; i++) {
				// The maps are row-major with width 200; each destination pixel holds the source
				// coordinates it samples.
				int k = Math.round(dst.y[i]) * 200 + Math.round(dst.x[i]);
				assertEquals(src.x[i], w.mapX[k], 1, "type " + type);
				assertEquals(src.y[i], w.mapY[k], 1, "type " + type);
			}
			// Pixel (0, 0) keeps x 0 and pixel (199, 199) keeps y 199, so the border is pinned.
			assertEquals(0, w.mapX[0], 0.01);
			assertEquals(199, w.mapY[199 * 200 + 199], 0.01);
		}
	}

	@Test
	void overlapControlUnfoldsWhatThePlainWarpFolds() throws Exception {
		Template dst = Gui.face(100, 100, 1);
		dst.lines.clear();
		Template src = dst.clone();
		// The nose moves 50 pixels right, between the fixed right eye and mouth corner
		src.setPoint(2, 150, 100);
		for (int type = 0; type < 3; type++) {
			// Without overlap control, every type folds somewhere.
			assertTrue(minDet(warp(type, src, dst, false)) <= 0, "type " + type);
			Warp w = warp(type, src, dst, true);
			assertTrue(minDet(w) > 0, "type " + type);
			// Pixel (100, 105), just below the destination nose, must still be sampled from near
			// the source nose at x 150.
			assertEquals(150, w.mapX[105 * 200 + 100], 1);
		}
	}
}
