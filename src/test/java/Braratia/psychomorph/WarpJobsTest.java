/*
 * Tests Align eyes, Batch Align Eyes and Batch Warp. Before each test the right panel gets a blank
 * 150 by 160 image and the target template. Each job maps faces onto that target, and aligned
 * waits for each output template to parse and checks that its image has the right panel's width.
 * The tests then compare eye points, bounding squares or pixel colours with the target.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.Template;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Edit > Align eyes, Batch Align Eyes and Batch Warp, onto the right panel's face
 */
class WarpJobsTest extends Gui {

	Template target;

	@BeforeEach
	void setUp() throws Exception {
		// At scale 0.8 about (70, 80), the target's eyes sit at (46, 64) and (94, 64), inside the
		// 150 by 160 image.
		target = Gui.face(70, 80, 0.8f);
		f.getRightImagePanel().setImage(new BufferedImage(150, 160, BufferedImage.TYPE_INT_RGB));
		f.getRightImagePanel().setTemplate(target);
	}

	static void assertEyes(Template expected, Template t) {
		for (int i = 0; i < 2; i++) {
			assertEquals(expected.getX(i), t.getX(i), 0.01);
			assertEquals(expected.getY(i), t.getY(i), 0.01);
		}
	}

	@Test
	void alignEyesWarpsTheLeftImageSoItsEyesSitOnTheRightTemplates() throws Exception {
		Template tem = Gui.face(100, 100, 1);
		f.getLeftImagePanel().setImage(Gui.image(200, 220, tem, 1));
		f.getLeftImagePanel().setTemplate(tem);
		Gui.click(f, "Edit", "Align eyes");
		// Waits for the panel to hold a new template object, which the job sets when done.
		Gui.waitFor(() -> f.getLeftTemplate() != tem);
		BufferedImage img = (BufferedImage) f.getLeftImage();
		// The output takes the right image's size, not the 200 by 220 input.
		assertEquals(150, img.getWidth());
		assertEquals(160, img.getHeight());
		assertEyes(target, f.getLeftTemplate());
		// The first eye's red disc now lies at the target's first eye
		Color c = new Color(img.getRGB(Math.round(target.getX(0)), Math.round(target.getY(0))));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60, c.toString());
	}

	Template aligned(String name) throws Exception {
		// Polls until the template parses, so a file still being written is not read.
		File tem = new File(dir, name + ".tem");
		Gui.waitFor(() -> tem.exists() && new Template().read(tem.getPath()));
		assertEquals(150, ImageIO.read(new File(dir, name + ".png")).getWidth());
		Template t = new Template();
		t.read(tem.getPath());
		return t;
	}

	@Test
	void batchAlignEyesAsksForTheChoiceAndTheListOnceAndAlignsEach() throws Exception {
		File list = Gui.faces(dir);
		Gui.click(f, "Edit", "Batch Align Eyes");
		// The choice is asked once for the whole list; after a short pause no dialog may still be
		// showing.
		Gui.answer("Eye");
		Gui.choose(list);
		for (int i = 0; i < 3; i++) {
			assertEyes(target, aligned("face" + i + "_aligned"));
		}
		Thread.sleep(300);
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			assertTrue(!w.isShowing() || !(w instanceof javax.swing.JDialog), "a second list dialog");
		}
	}

	@Test
	void batchAlignEyesWithFullNormalisationMatchesTheBoundingSquares() throws Exception {
		File list = Gui.faces(dir);
		// With full normalisation, the faces are matched by their bounding squares, to within 1
		// pixel.
		SwingUtilities.invokeAndWait(() -> Gui.item(f, "Average", "Shape normalisation", "Full (Procrustes)").setSelected(true));
		Gui.click(f, "Edit", "Batch Align Eyes");
		Gui.choose(list);
		Template t = aligned("face2_aligned");
		assertEquals(target.getBoundingSquare().width, t.getBoundingSquare().width, 1);
		assertEquals(target.getBoundingSquare().x, t.getBoundingSquare().x, 1);
	}

	@Test
	void batchWarpWarpsEachFaceOntoTheRightTemplate() throws Exception {
		File list = Gui.faces(dir);
		Gui.click(f, "Edit", "Batch Warp");
		Gui.choose(list);
		// face2 is the last face in the list, so waiting for it first means face1's files are
		// complete.
		aligned("face2_warped");
		Template t = aligned("face1_warped");
		// The warped template holds exactly the target's points.
		assertEquals(target.getX(5), t.getX(5));
		BufferedImage img = ImageIO.read(new File(dir, "face1_warped.png"));
		Color c = new Color(img.getRGB(Math.round(target.getX(2)), Math.round(target.getY(2))));
		// The nose disc, (205, 40, 0), must land at the target's nose.
		assertTrue(c.getRed() > 150 && c.getGreen() > 20, c.toString());
	}
}
