/*
 * Tests the shape PCA jobs and the asm setting. Before each test, buildShapePCA writes three faces
 * and sets full Procrustes normalisation. It then runs Build Shape PCA (ASM) and polls until the
 * model file parses into the model field. The tests check the model, analyse and reconstruct
 * templates with it, show one component, and restart the form with an asm setting in its config.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import Braratia.ASM;
import Braratia.Template;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The shape PCA jobs of the PCA menu and the asm setting
 */
class ShapePCAJobsTest extends Gui {

	File asm;
	ASM model = new ASM();

	@BeforeEach
	void buildShapePCA() throws Exception {
		File list = Gui.faces(dir);
		asm = new File(dir, "m.asm");
		// Full (Procrustes) is the choice the model must store as normalisation 2.
		SwingUtilities.invokeAndWait(() -> Gui.item(f, "Average", "Shape normalisation", "Full (Procrustes)").setSelected(true));
		f.getRightImagePanel().setImage(new BufferedImage(200, 220, BufferedImage.TYPE_INT_RGB));
		Gui.click(f, "PCA", "Build Shape PCA (ASM)");
		Gui.choose(asm);
		Gui.choose(list);
		// Reading throws until the job has written the whole file, so success marks the end of the
		// build.
		Gui.waitFor(() -> {
			try {
				model.read(asm.getPath(), 1.0);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void buildShapePCAWritesTheModelWithItsAverageImage() {
		// Three faces give three components.
		assertEquals(3, model.getPCA().getCount());
		assertEquals(2, model.getNormalisation());
		assertEquals(200, model.getImage().getWidth(null));
		assertEquals(f.getRightTemplate().getX(4), model.getTemplate().getX(4), 1e-4);
	}

	@Test
	void analysedCoefficientsReconstructTheAlignedTemplates() throws Exception {
		File coefs = new File(dir, "coefs.txt");
		Gui.click(f, "PCA", "Batch Analyse Shape");
		Gui.choose(asm);
		Gui.choose(coefs);
		Gui.choose(new File(dir, "list.txt"));
		Gui.waitFor(() -> coefs.length() > 0);
		List<String> lines = Files.readAllLines(coefs.toPath());
		assertEquals(3, lines.size());
		File recon = new File(dir, "recon.txt");
		// Only faces 0 and 2 are rebuilt, each line naming the output template and then its
		// coefficients.
		Files.writeString(recon.toPath(), "r0.tem, " + lines.get(0) + "\nr2.tem, " + lines.get(2) + "\n");
		Gui.click(f, "PCA", "Batch Shape Reconstruct");
		Gui.choose(asm);
		Gui.choose(recon);
		Gui.answer("OK");
		for (int i : new int[]{0, 2}) {
			Template r = new Template(), t = new Template();
			r.read(new File(dir, "r" + i + ".tem").getPath());
			t.read(new File(dir, "face" + i + ".tem").getPath());
			// The reconstruction must match the face aligned to the model's average with
			// normalisation 2.
			t.align(model.getTemplate(), 2, null);
			for (int k = 0; k < 9; k++) {
				assertEquals(t.getX(k), r.getX(k), 0.01);
				assertEquals(t.getY(k), r.getY(k), 0.01);
			}
		}
	}

	@Test
	void constructShapeComponentShowsOneComponent() throws Exception {
		// Clearing the left template lets the wait below see when the new one arrives.
		f.getLeftImagePanel().setTemplate(null);
		Gui.click(f, "PCA", "Construct shape component");
		Gui.choose(asm);
		// Component 1 with value 20, which reconstruct takes as the vector {0, 20}.
		Gui.answer("OK", "1");
		Gui.answer("OK", "20");
		Gui.waitFor(() -> f.getLeftTemplate() != null);
		assertEquals(model.reconstruct(new float[]{0, 20}).getY(6), f.getLeftTemplate().getY(6), 1e-4);
	}

	@Test
	void anAsmSettingLoadsTheModelIntoTheDelineatorAtStart() throws Exception {
		Gui.config().getParentFile().mkdirs();
		Files.writeString(Gui.config().toPath(), "asm=" + asm.getPath() + "\n");
		// restart keeps the config this test wrote, unlike start.
		f = Gui.restart(f);
		assertNotNull(f.getDelineator().asm.getImage());
		double l0 = model.getEigenvalue(0), l1 = model.getEigenvalue(1), l2 = model.getEigenvalue(2);
		// The expected count is the fewest leading eigenvalues whose sum reaches 95% of the total,
		// at most 3; with eigenvalues 8, 1.5 and 0.5 the total is 10, 8 < 9.5 but 9.5 ≥ 9.5, so 2.
		assertEquals(l0 >= 0.95 * (l0 + l1 + l2) ? 1 : l0 + l1 >= 0.95 * (l0 + l1 + l2) ? 2 : 3,
				f.getDelineator().asm.getPCA().getCount());
	}
}
