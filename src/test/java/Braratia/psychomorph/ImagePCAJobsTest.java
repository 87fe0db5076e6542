/*
 * Runs the image PCA jobs of the PCA menu end to end through their dialogs. setUp writes three
 * faces and their list and makes a model folder. build runs Build Image PCA, with or without
 * masking, and waits until the model is written. The tests then analyse and reconstruct with that
 * model, check the error dialogs for a missing model and a bad component count, and check
 * Template.getMask on its own.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.FloatImage;
import Braratia.Mask;
import Braratia.Template;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The image PCA jobs of the PCA menu
 */
class ImagePCAJobsTest extends Gui {

	File list, out, pci;

	@BeforeEach
	void setUp() throws Exception {
		list = Gui.faces(dir);
		out = new File(dir, "model");
		out.mkdir();
		pci = new File(out, "images.pci");
		f.getRightImagePanel().setImage(new BufferedImage(150, 160, BufferedImage.TYPE_INT_RGB));
	}

	void build(boolean maskInput) throws Exception {
		// The option is set on the event thread before the build is started.
		SwingUtilities.invokeAndWait(() -> Gui.item(f, "PCA", "PCA Options", "Mask Input Images").setSelected(maskInput));
		Gui.click(f, "PCA", "Build Image PCA (PCI)");
		Gui.choose(list);
		Gui.choose(out);
		// Deleting the model after the choosers are answered means the wait below only ends on the
		// file this build writes; otherwise the second build would return at once on the first
		// model.
		pci.delete();
		// The mask file is only asked for while the delineator has no mask; it names the outline
		// points 6, 8, 5 and 7.
		if (maskInput && f.getDelineator().getIZP().getMask() == null) {
			File msk = new File(dir, "face.msk");
			Files.writeString(msk.toPath(), "6, 8, 5, 7\n");
			Gui.choose(msk);
		}
		// Waits for the model and for the temporary file tmp_2_2.fimg to be gone too, so the job
		// has finished writing.
		Gui.waitFor(() -> pci.exists() && !new File(out, "tmp_2_2.fimg").exists());
		// Flushes the event queue so events the job posted before it ended have run before the
		// asserts.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void buildImagePCAWithAMaskAsksForItOnceAndWritesTheModel() throws Exception {
		build(true);
		Mask mask = f.getDelineator().getIZP().getMask();
		assertNotNull(mask);
		assertEquals(List.of("Version 1", "average.tem", "averageR.fimg"), Files.readAllLines(pci.toPath()).subList(0, 3));
		assertTrue(new File(out, "averageG_masked.fimg").exists());
		FloatImage c = new FloatImage();
		c.read(new File(out, "pcaR0.fimg").getPath());
		// Pixel (2, 2) lies far outside every face's outline, so the masked component is zero
		// there.
		assertEquals(0f, c.get(2, 2));
		// A second masked build must reuse the loaded Mask object and ask for no mask file.
		build(true);
		assertTrue(mask == f.getDelineator().getIZP().getMask());
	}

	@Test
	void analysedImagesReconstructCloseToTheInputsWhichStayAsTheyWere() throws Exception {
		build(false);
		byte[] input = Files.readAllBytes(new File(dir, "face0.png").toPath());
		File coefs = new File(dir, "coefs.txt");
		Gui.click(f, "PCA", "Batch Analyse Images");
		Gui.choose(pci);
		// Analysis uses 10 components; the input images must be left byte for byte as they were.
		Gui.answer("OK", "10");
		Gui.choose(coefs);
		Gui.choose(list);
		Gui.answer("OK");
		assertArrayEquals(input, Files.readAllBytes(new File(dir, "face0.png").toPath()));
		List<String> lines = Files.readAllLines(coefs.toPath());
		assertEquals(3, lines.size());
		StringBuilder recon = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Each face gets two lines: outN with its own coefficients and avgN with none, and
			// each outN must come closer to its face than avgN does.
			recon.append("out" + i + ".png, face" + i + ".tem, " + lines.get(i) + "\navg" + i + ".png, face" + i + ".tem\n");
		}
		Files.writeString(new File(dir, "recon.txt").toPath(), recon);
		Gui.click(f, "PCA", "Batch Image Reconstruct");
		Gui.choose(pci);
		Gui.answer("OK", "10");
		Gui.choose(new File(dir, "recon.txt"));
		Gui.answer("OK");
		for (int i = 0; i < 3; i++) {
			double own = diff("face" + i, "out" + i), avg = diff("face" + i, "avg" + i);
			assertTrue(own < avg, own + " " + avg);
		}
	}

	/**
	 * The mean absolute difference of all channels of two images over the face
	 */
	double diff(String a, String b) throws Exception {
		BufferedImage x = ImageIO.read(new File(dir, a + ".png")), y = ImageIO.read(new File(dir, b + ".png"));
		double d = 0;
		// The window is 90 by 105 pixels (x 50 to 139, y 50 to 154) over the face; the shifts 0, 8
		// and 16 take blue, green and red, and dividing by 3 × 105 × 90 makes d the mean
		// per-channel difference, from 0 to 255.
		for (int j = 50; j < 155; j++) {
			for (int i = 50; i < 140; i++) {
				for (int s = 0; s < 24; s += 8) {
					d += Math.abs((x.getRGB(i, j) >> s & 255) - (y.getRGB(i, j) >> s & 255)) / (3 * 105.0 * 90);
				}
			}
		}
		return d;
	}

	@Test
	void aBadComponentCountOrAMissingModelShowsTheErrorDialog() throws Exception {
		// No model is built yet, so the error dialog names images.pci; after a build, the count
		// "x" fails to parse.
		Gui.click(f, "PCA", "Batch Analyse Images");
		Gui.choose(pci);
		Gui.answer("OK", "10");
		assertTrue(Gui.answer("OK").contains("images.pci"));
		build(false);
		Gui.click(f, "PCA", "Batch Image Reconstruct");
		Gui.choose(pci);
		Gui.answer("OK", "x");
		assertTrue(Gui.answer("OK").contains("NumberFormatException"));
	}

	@Test
	void maskIsInsideAnyPolygonAndOutsideElsewhere() throws Exception {
		// At scale 0.5 about (50, 60), points 0, 3, 7 form a triangle around (33, 63), and points
		// 1, 8, 4 form one around (67, 63); (50, 60) between them and the corner (99, 99) lie
		// outside both.
		Template t = Gui.face(50, 60, 0.5f);
		Mask m = new Mask();
		// Point indices may be split by spaces or by commas.
		m.read(new StringReader("0 3 7\n1,8,4\n"));
		FloatImage img = t.getMask(m, 100, 100, 2, 7);
		assertEquals(7f, img.get(33, 63));
		assertEquals(7f, img.get(67, 63));
		assertEquals(2f, img.get(50, 60));
		assertEquals(2f, img.get(99, 99));
	}
}
