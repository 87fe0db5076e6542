/*
 * Tests groupwise alignment on drawn copies of one synthetic face. The first test runs
 * multiScaleEdgeMDLFile and createTemplates directly, then checks each estimated template against
 * the known shift and scale. The second test drives the Average menu on a quoted list file:
 * alignment writes .grid files, and Estimate Templates then writes a template from the right
 * panel's template. dir and f come from Gui, which this class extends.
 */
package Braratia.mdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.Template;
import Braratia.psychomorph.Gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Average > Groupwise alignment and Estimate Templates
 */
class GroupwiseTest extends Gui {


	@Test
	void shiftedAndScaledCopiesGetTheirTemplatesWithinFourPixels() throws Exception {
		Template ref = Gui.face(100, 120, 1.1f);
		BufferedImage face = Gui.image(200, 240, ref, 0);
		// Each row holds the x shift, y shift and scale for one copy; the first copy is unchanged.
		float[][] d = {{0, 0, 1}, {4, 2, 1.05f}, {-3, 3, 0.95f}, {2, -4, 1.03f}, {-3, -1, 0.97f}};
		ArrayList<String> images = new ArrayList<String>(), templates = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			BufferedImage a = new BufferedImage(200, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = a.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// Scaling about the centre (100, 120) and then shifting sends a point p to centre +
			// s·(p − centre) + d.
			g.translate(100 + d[i][0], 120 + d[i][1]);
			g.scale(d[i][2], d[i][2]);
			g.drawImage(face, -100, -120, null);
			ImageIO.write(a, "png", new File(dir, i + ".png"));
			images.add(i + ".png");
			templates.add(i + ".tem");
		}
		String path = dir.getPath() + File.separator;
		new multiScaleEdgeMDLFile(images, f, path, 32, 6).run();
		multiScaleEdgeMDLFile.createTemplates(ref, path, images, templates);
		for (int i = 0; i < 5; i++) {
			Template t = new Template();
			assertTrue(t.read(path + i + ".tem"));
			for (int k = 0; k < 9; k++) {
				// The expected position is the drawn one for ref's point k, and each estimated
				// point must lie within 4 pixels of it.
				assertTrue(Math.hypot(100 + d[i][2] * (ref.getX(k) - 100) + d[i][0] - t.getX(k),
						120 + d[i][2] * (ref.getY(k) - 120) + d[i][1] - t.getY(k)) < 4, i + " " + k);
			}
		}
	}

	@Test
	void groupwiseAlignmentWritesGridsForWhichTemplatesAreEstimated() throws Exception {
		BufferedImage face = Gui.image(100, 110, Gui.face(50, 55, 0.6f), 0);
		for (int i = 0; i < 2; i++) {
			BufferedImage a = new BufferedImage(100, 110, BufferedImage.TYPE_INT_RGB);
			// The second copy is the same face shifted 6 pixels to the right.
			a.getGraphics().drawImage(face, 6 * i, 0, null);
			ImageIO.write(a, "png", new File(dir, "face " + i + ".png"));
		}
		File list = new File(dir, "list.txt");
		// The names are quoted because they contain spaces. The second template name has no
		// matching file, so estimation writes it fresh.
		Files.writeString(list.toPath(), "\"face 0.png\" \"face 0.tem\"\n\"face 1.png\" \"out 1.tem\"\n");
		Gui.click(f, "Average", "Groupwise alignment");
		Gui.choose(list);
		// The second image's .grid appearing marks the alignment output before the workers are
		// joined.
		Gui.waitFor(() -> new File(dir, "face 1.grid").exists());
		Gui.joinWorkers();
		assertEquals(100, f.getRightImage().getWidth(null));
		f.getRightImagePanel().setTemplate(Gui.face(53, 55, 0.6f));
		Gui.click(f, "Average", "Estimate Templates");
		Gui.choose(list);
		Template t = new Template();
		Gui.waitFor(() -> t.read(new File(dir, "out 1.tem").getPath()));
		// Point 0 lies 30·0.6 = 18 left of the face centre, and the drawn face centred at 50 moves
		// to 56 in the shifted copy.
		assertEquals(56 - 18, t.getX(0), 2);
		Files.writeString(list.toPath(), "none.png none.tem\n");
		Gui.click(f, "Average", "Estimate Templates");
		Gui.choose(list);
		// An image missing from the list must be named in the error dialog.
		assertTrue(Gui.answer("OK").contains("none.png"));
	}
}
