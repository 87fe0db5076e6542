/*
 * Runs Average > Average Images through the form's menus on the faces list that Gui.faces writes,
 * with option menu items set on the event thread first. average() gives the right panel a 200 ×
 * 220 image and no template, starts the job, waits until a right template appears, joins the
 * workers and returns the right image. The tests check the asked size, bad-file errors, the
 * unaligned mean template and the effect of loaded filters.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.Template;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Average > Average Images with its options
 */
class AverageJobsTest extends Gui {

	File list;

	@BeforeEach
	void setUp() throws Exception {
		// A fresh list and face files are made before every test.
		list = Gui.faces(dir);
	}

	BufferedImage average() throws Exception {
		// A right image is set before the run; the first test, which sets none, has to answer the
		// width and height dialogs.
		f.getRightImagePanel().setImage(new BufferedImage(200, 220, BufferedImage.TYPE_INT_RGB));
		// Clearing the template lets the wait below see only the new result.
		f.getRightImagePanel().setTemplate(null);
		Gui.click(f, "Average", "Average Images ...");
		Gui.choose(list);
		Gui.waitFor(() -> f.getRightTemplate() != null);
		Gui.joinWorkers();
		return (BufferedImage) f.getRightImage();
	}

	@Test
	void averageImagesAsksTheSizeAndLeavesTheAverageOnTheRight() throws Exception {
		Gui.click(f, "Average", "Average Images ...");
		Gui.choose(list);
		// These answers give width 120 and height 130.
		Gui.answer("OK", "120");
		Gui.answer("OK", "130");
		Gui.waitFor(() -> f.getRightTemplate() != null);
		Gui.joinWorkers();
		assertEquals(120, f.getRightImage().getWidth(null));
		assertEquals(130, f.getLeftImage().getHeight(null));
		Rectangle r = f.getRightTemplate().getBoundingSquare();
		// The average template's square is about 104 high and centred at y 65, half of 130.
		assertEquals(104, r.height, 1);
		assertEquals(65, r.y + r.height / 2.0, 1);
		BufferedImage avg = (BufferedImage) f.getRightImage();
		Template t = f.getRightTemplate();
		// The eye point must come out red with little blue, and the point between the eyes must be
		// bluish.
		Color eye = new Color(avg.getRGB(Math.round(t.getX(0)), Math.round(t.getY(0))));
		Color between = new Color(avg.getRGB(Math.round(t.getX(2)), Math.round(t.getY(0))));
		assertTrue(eye.getRed() > 150 && eye.getBlue() < 60 && between.getBlue() > 100, eye + " " + between);
		Files.writeString(list.toPath(), "none.png face0.tem\n");
		Gui.click(f, "Average", "Average Images ...");
		Gui.choose(list);
		assertTrue(Gui.answer("OK").contains("none.png"));
		// The file holds only three bytes of a JPEG start, so decoding fails and the error must
		// name bad.jpg.
		Files.write(new File(dir, "bad.jpg").toPath(), new byte[]{-1, -40, -1});
		Files.writeString(list.toPath(), "face0.png face0.tem\nbad.jpg face0.tem\n");
		Gui.click(f, "Average", "Average Images ...");
		Gui.choose(list);
		assertTrue(Gui.answer("OK").contains("bad.jpg"));
	}

	@Test
	void withoutAutoResizeTheAverageTemplateIsTheAlignedMean() throws Exception {
		// With auto resize off and no shape normalisation, the right template should equal the
		// plain code 3 mean computed below.
		SwingUtilities.invokeAndWait(() -> {
			Gui.item(f, "Average", "Auto Resize Average Template").setSelected(false);
			Gui.item(f, "Average", "Shape normalisation", "None").setSelected(true);
		});
		average();
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < 3; i++) {
			tems.add(Gui.face(i));
		}
		Template expected = new Template();
		expected.average(tems, 3, null);
		assertEquals(expected.getX(5), f.getRightTemplate().getX(5), 0.01);
		assertEquals(expected.getY(5), f.getRightTemplate().getY(5), 0.01);
	}

	@Test
	void loadedFiltersChangeTheWaveletMagnitudeResult() throws Exception {
		SwingUtilities.invokeAndWait(() -> Gui.item(f, "Average", "Texture processing", "Wavelet Magnitude").setSelected(true));
		BufferedImage before = average();
		File filt = new File(dir, "a.filt");
		// Each block is a filter name, a line of taps and one more number. H2's taps are twice the
		// others', so the loaded bank differs from the built-in one.
		String five = "\n0.1 0.2 0.4 0.2 0.1\n2\n";
		Files.writeString(filt.toPath(), "Version 1\nH1" + five + "G" + five + "H2\n0.2 0.4 0.8 0.4 0.2\n2\nL1" + five
				+ "L2" + five + "K1" + five + "K2" + five + "BorderModel\n0\n");
		Gui.click(f, "Average", "Texture processing", "Load Filters");
		Gui.choose(filt);
		// The border model becoming 0, from the file's last section, shows the load has finished
		// before averaging again.
		Gui.waitFor(() -> f.getBorderModel() == 0);
		BufferedImage after = average();
		// Every pixel of the two 200 × 220 results is compared, so any change in the texture step
		// fails the equality.
		assertNotEquals(Arrays.toString(before.getRGB(0, 0, 200, 220, null, 0, 200)),
				Arrays.toString(after.getRGB(0, 0, 200, 220, null, 0, 200)));
	}
}
