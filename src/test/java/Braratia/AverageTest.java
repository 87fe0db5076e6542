/*
 * Tests the rules behind averaging, on seeded Gaussian noise and on the synthetic face from Gui. A
 * Pyramid built with any filter bank and border model must reconstruct its image. Template.average
 * must align a similarity-moved pair under codes 0 to 2, and code 3 must give a plain mean. Both
 * Transformer textures must put back fine detail that a mean of independent images loses. detail
 * measures that detail as the energy of pyramid level 0, and moved applies a rotation, scale and
 * shift to a clone so the original template is not changed.
 */
package Braratia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import Braratia.psychomorph.Gui;

/**
 * The rules the averaging rests on: the pyramid, the normalisation codes and the textures
 */
class AverageTest {

	/**
	 * Only slots 0, 2 and 3 are filled and the rest stay null. In each filter here the first
	 * argument matches the number of taps on either side of the centre, for example 2 for five
	 * taps.
	 */
	static final Filter[] BANK = new Filter[7];

	static {
		// The taps 1, 4, 6, 4, 1 over 16 sum to exactly 1.
		BANK[0] = new Filter(2, new float[]{1 / 16f, 4 / 16f, 6 / 16f, 4 / 16f, 1 / 16f});
		BANK[2] = new Filter(3, new float[]{-1 / 8f, -1 / 8f, 5 / 8f, 10 / 8f, 5 / 8f, -1 / 8f, -1 / 8f});
		BANK[3] = new Filter(2, new float[]{1 / 16f, 8 / 16f, 22 / 16f, 8 / 16f, 1 / 16f});
	}

	/**
	 * Each pixel is 128 plus 60 times a standard normal draw, so values can fall outside 0 to 255.
	 * The same seed always gives the same image.
	 */
	static FloatImage noise(int w, int h, long seed) {
		FloatImage img = new FloatImage(w, h);
		Random r = new Random(seed);
		for (int i = 0; i < img.data.length; i++) {
			img.data[i] = 128 + 60 * (float) r.nextGaussian();
		}
		return img;
	}

	@Test
	void pyramidRebuildsTheImageWhateverTheFiltersAndBorders() {
		// The sizes are odd and unequal, so the round trip is checked away from powers of two.
		FloatImage img = noise(37, 29, 1);
		// These taps are asymmetric, the third filter's taps sum to 2.2, and slot 1 is null, so
		// exact reconstruction is required even for badly behaved banks.
		Filter[] odd = {new Filter(1, new float[]{0.3f, 0.9f, -0.2f}), null, new Filter(1, new float[]{1, 0.5f, 0.7f})};
		for (Filter[] bank : List.of(BANK, odd)) {
			// Border models 0, 1 and 2 are each tried with both banks.
			for (int bm = 0; bm < 3; bm++) {
				Pyramid p = new Pyramid();
				p.build(img, bank, bm);
				assertTrue(p.levels.size() >= 2);
				FloatImage back = p.reconstruct();
				for (int i = 0; i < img.data.length; i++) {
					// The tolerance is absolute, about 1e-3 on values around 128 ± 60.
					assertEquals(img.data[i], back.data[i], 1e-3);
				}
			}
		}
	}

	static Template moved(Template t, double angle, double s, double tx, double ty) {
		Template m = t.clone();
		double[][] R = {{Math.cos(angle), -Math.sin(angle)}, {Math.sin(angle), Math.cos(angle)}};
		// The rotation matrix, the shift and the scale are combined by
		// calculateNormalisationMatrix and applied to the clone only.
		m.transform(Template.calculateNormalisationMatrix(R, new double[]{tx, ty}, s));
		return m;
	}

	@Test
	void eachNormalisationCodeAlignsItsPoints() throws Exception {
		Template t = Gui.face(100, 100, 1);
		// The second template is t rotated 0.2 rad, scaled by 1.3 and shifted by (10, −5), so an
		// exact similarity fit can undo the move.
		ArrayList<Template> pair = new ArrayList<Template>(List.of(t, moved(t, 0.2, 1.3, 10, -5)));
		Template av = new Template();
		// Codes 0 to 2, fitted on points 5 to 7, must each bring the moved copy back onto t, so
		// the average equals t at points 3 and 8 within 0.01.
		for (int code = 0; code < 3; code++) {
			av.average(pair, code, new int[]{5, 6, 7});
			assertEquals(t.getX(3), av.getX(3), 0.01, "code " + code);
			assertEquals(t.getY(8), av.getY(8), 0.01, "code " + code);
		}
		// Code 3 with no points does no alignment, so point 3's x is just the mean of the two raw
		// x values.
		av.average(pair, 3, null);
		assertEquals((t.getX(3) + pair.get(1).getX(3)) / 2, av.getX(3), 0.01);
		// A moved nose: the eyes still match exactly by code 0, not by code 1 on points with the nose
		Template nose = t.clone();
		nose.setPoint(2, 106, 105);
		pair.set(1, moved(nose, 0.2, 1.3, 10, -5));
		av.average(pair, 0, null);
		assertEquals(t.getX(1), av.getX(1), 0.01);
		// The nose at x 100 is averaged with the moved 106, which gives 103.
		assertEquals(103, av.getX(2), 0.01);
		// Code 1 fits on points that include the displaced nose, so the fit is skewed and point 1
		// no longer lands on t.
		av.average(pair, 1, new int[]{2, 5, 6});
		assertNotEquals(t.getX(1), av.getX(1), 0.01);
		av.autoSize(300, 200);
		// The 160 square sits at x 70 to 230 and y 20 to 180, so it is centred in the 300 × 200
		// frame.
		assertEquals(new java.awt.Rectangle(70, 20, 160, 160), av.getBoundingSquare());
	}

	static float detail(FloatImage img) {
		Pyramid p = new Pyramid();
		// Level 0 is built with border model 1, and its squared sum serves as the fine-detail
		// energy.
		p.build(img, BANK, 1);
		float e = 0;
		for (float v : p.levels.get(0).data) {
			e += v * v;
		}
		return e;
	}

	@Test
	void bothTexturesKeepTheSubjectsFineDetailThatTheMeanLoses() {
		ArrayList<FloatImage[]> subjects = new ArrayList<FloatImage[]>();
		FloatImage[] mean = {new FloatImage(64, 48), new FloatImage(64, 48), new FloatImage(64, 48)};
		for (int s = 0; s < 6; s++) {
			FloatImage n = noise(64, 48, s);
			subjects.add(new FloatImage[]{n, n, n});
			for (int c = 0; c < 3; c++) {
				// Each subject's noise is added to all three mean channels, and the second
				// argument is the subject index, 0 to 5.
				mean[c].addToAverage(n, s);
			}
		}
		// none is the detail left in the mean of six independent noise images; subject is the
		// detail of one subject alone.
		float none = detail(mean[0]), subject = detail(subjects.get(0)[0]);
		for (FloatImage[] r : List.of(Transformer.magnitudeTexture(mean, subjects, BANK, 1),
				Transformer.mrfTexture(mean, subjects, BANK, 1))) {
			// Channel 1 of each texture result must have more than twice the mean's detail but
			// less than 1.5 times the subject's, so detail is restored without being overshot.
			assertTrue(detail(r[1]) > 2 * none, detail(r[1]) + " " + none);
			assertTrue(detail(r[1]) < 1.5 * subject);
		}
	}
}
