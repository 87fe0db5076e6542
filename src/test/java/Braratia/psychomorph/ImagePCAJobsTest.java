package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.FloatImage;
import Braratia.Mask;
import Braratia.PCI;
import Braratia.Template;
import Braratia.Transformer;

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
		SwingUtilities.invokeAndWait(() -> Gui.item(f, "PCA", "PCA Options", "Mask Input Images").setSelected(maskInput));
		Gui.click(f, "PCA", "Build Image PCA (PCI)");
		Gui.choose(list);
		Gui.choose(out);
		pci.delete();
		if (maskInput && f.getDelineator().getIZP().getMask() == null) {
			File msk = new File(dir, "face.msk");
			Files.writeString(msk.toPath(), "6, 8, 5, 7\n");
			Gui.choose(msk);
		}
		Gui.waitFor(() -> pci.exists() && !new File(out, "tmp_2_2.fimg").exists());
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
		assertEquals(0f, c.get(2, 2));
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
		Gui.answer("OK", "10");
		Gui.choose(coefs);
		Gui.choose(list);
		Gui.answer("OK");
		assertArrayEquals(input, Files.readAllBytes(new File(dir, "face0.png").toPath()));
		List<String> lines = Files.readAllLines(coefs.toPath());
		assertEquals(3, lines.size());
		Files.writeString(new File(dir, "recon.txt").toPath(), "out0.png, face0.tem, " + lines.get(0) + "\n");
		Gui.click(f, "PCA", "Batch Image Reconstruct");
		Gui.choose(pci);
		Gui.answer("OK", "10");
		Gui.choose(new File(dir, "recon.txt"));
		Gui.answer("OK");
		BufferedImage a = ImageIO.read(new File(dir, "face0.png")), b = ImageIO.read(new File(dir, "out0.png"));
		double diff = 0;
		for (int y = 50; y < 155; y++) {
			for (int x = 50; x < 140; x++) {
				diff += Math.abs((a.getRGB(x, y) & 255) - (b.getRGB(x, y) & 255)) / (105.0 * 90);
			}
		}
		assertTrue(diff < 12, "" + diff);
	}

	@Test
	void analyseAndReconstructAgreeOnAnImageInTheAverageShape() throws Exception {
		build(false);
		PCI model = new PCI();
		model.read(pci.getPath(), 10);
		BufferedImage warped = Transformer.warp(0, ImageIO.read(new File(dir, "face1.png")), Gui.face(1),
				model.getTemplate(), 150, 160, true, true);
		FloatImage[] rgb = {new FloatImage(), new FloatImage(), new FloatImage()};
		FloatImage.convertImage(warped, rgb[0], rgb[1], rgb[2]);
		BufferedImage back = model.reconstructBufferedImage(model.analyse(rgb));
		for (int y = 0; y < 160; y += 7) {
			for (int x = 0; x < 150; x += 7) {
				assertEquals(warped.getRGB(x, y) & 255, back.getRGB(x, y) & 255, 2);
			}
		}
	}

	@Test
	void aBadComponentCountOrAMissingModelShowsTheErrorDialog() throws Exception {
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
		Template t = Gui.face(50, 60, 0.5f);
		Mask m = new Mask();
		m.read(new StringReader("6 8 5 7\n0,1,2\n"));
		FloatImage img = t.getMask(m, 100, 100, 2, 7);
		assertEquals(7f, img.get(50, 60));
		assertEquals(7f, img.get(50, 52));
		assertEquals(2f, img.get(50, 28));
		assertEquals(2f, img.get(80, 60));
		assertEquals(2f, img.get(99, 99));
	}
}
