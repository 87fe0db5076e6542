/*
 * Drives the form's File, View, Zoom, Help and Average menus, plus settings that persist, all
 * through the Gui helpers: click opens a menu item, choose answers the file dialog, answer handles
 * message dialogs, and waitFor polls until the job's effect shows. Each test then checks panel
 * state or files in the temporary directory, and restart reopens the form when settings must
 * survive.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.FloatImage;
import Braratia.Template;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The File, View, Zoom, Help and settings jobs, run through the form's menus
 */
class FormTest extends Gui {


	@Test
	void startShowsTheFormWithEveryMenuAndTheDelineator() {
		assertTrue(f.isShowing());
		assertTrue(f.getDelineator().isShowing());
		assertEquals("Delineator", f.getDelineator().getTitle());
		List<String> menus = new ArrayList<String>();
		for (Component c : f.getJMenuBar().getComponents()) {
			if (c instanceof JMenu) {
				menus.add(((JMenu) c).getText());
			}
		}
		// Without a plugins entry in the config, the bar holds exactly these seven menus in this
		// order.
		assertEquals(List.of("File", "Average", "Edit", "PCA", "View", "Zoom", "Help"), menus);
	}

	@Test
	void loadImageLoadsTheTemBesideElseTheDat() throws Exception {
		File a = Gui.writeFace(dir, "a", 200, 220, Gui.face(100, 100, 1), 1);
		Gui.click(f, "File", "Load left Image");
		Gui.choose(a);
		Gui.waitFor(() -> f.getLeftTemplate() != null);
		assertEquals(220, f.getLeftImage().getHeight(null));
		// The .tem beside the image is loaded, and face point 0 is 30 left of the centre at 100.
		assertEquals(70f, f.getLeftTemplate().getX(0));
		ImageIO.write(new BufferedImage(50, 90, BufferedImage.TYPE_INT_RGB), "bmp", new File(dir, "b.bmp"));
		// b.bmp has only a .dat beside it, so its y is flipped by the image height: 90 − 10 = 80.
		Files.writeString(new File(dir, "b.dat").toPath(), "5 10\n");
		Gui.click(f, "File", "Load Right Image");
		Gui.choose(new File(dir, "b.bmp"));
		Gui.waitFor(() -> f.getRightTemplate() != null);
		assertEquals(80f, f.getRightTemplate().getY(0));
	}

	@Test
	void loadTemplateReadsTemAndDatWithItsOwnPanelsHeight() throws Exception {
		// The panels differ in height, 100 and 300, so the .dat reading shows which height is
		// used.
		f.getLeftImagePanel().setImage(new BufferedImage(10, 100, BufferedImage.TYPE_INT_RGB));
		f.getRightImagePanel().setImage(new BufferedImage(10, 300, BufferedImage.TYPE_INT_RGB));
		Gui.face(50, 50, 1).write(new File(dir, "a.tem").getPath());
		Files.writeString(new File(dir, "b.dat").toPath(), "5 10\n");
		Gui.click(f, "File", "Load Left Template");
		Gui.choose(new File(dir, "a.tem"));
		Gui.waitFor(() -> f.getLeftTemplate() != null);
		assertEquals(9, f.getLeftTemplate().getPointCount());
		Gui.click(f, "File", "Load Right Template");
		Gui.choose(new File(dir, "b.dat"));
		Gui.waitFor(() -> f.getRightTemplate() != null);
		// The right panel's own height applies: 300 − 10 = 290.
		assertEquals(290f, f.getRightTemplate().getY(0));
	}

	@Test
	void saveImageWritesTheFormatOfItsExtensionAndTheTemplateBeside() throws Exception {
		f.getLeftImagePanel().setImage(Gui.image(60, 40, Gui.face(30, 20, 0.2f), 1));
		f.getLeftImagePanel().setTemplate(Gui.face(30, 20, 0.2f));
		File out = new File(dir, "out.jpg");
		Gui.click(f, "File", "Save Left Image");
		Gui.choose(out);
		// The title changing to the new file name marks the save as done.
		Gui.waitFor(() -> f.getTitle().equals("PsychoMorph - out.jpg"));
		byte[] jpeg = Files.readAllBytes(out.toPath());
		// The first two bytes are the JPEG start marker 0xFFD8, so the format follows the .jpg
		// extension.
		assertEquals(0xFFD8, (jpeg[0] & 255) << 8 | jpeg[1] & 255);
		assertEquals(60, ImageIO.read(out).getWidth());
		Template t = new Template();
		// The template is written beside the image under the same base name with .tem.
		assertTrue(t.read(new File(dir, "out.tem").getPath()));
		assertEquals(Gui.face(30, 20, 0.2f).getX(8), t.getX(8));
	}

	@Test
	void saveTemplateWritesTem() throws Exception {
		f.getRightImagePanel().setTemplate(Gui.face(30, 20, 1));
		File out = new File(dir, "r.tem");
		Gui.click(f, "File", "Save Right Template");
		Gui.choose(out);
		Template t = new Template();
		Gui.waitFor(() -> t.read(out.getPath()));
		// Point 0 sits 20 above the face centre at y 20, so its y is 0.
		assertEquals(20f - 20, t.getY(0));
	}

	@Test
	void viewMenuSetsWhatBothPanelsDraw() throws Exception {
		f.getLeftImagePanel().setTemplate(Gui.face(30, 20, 1));
		f.getRightImagePanel().setTemplate(Gui.face(30, 20, 1));
		ImageZoomPanel l = f.getLeftImagePanel(), r = f.getRightImagePanel();
		Gui.click(f, "View", "Display Off");
		// The display states are 0 for off, 2 for three points and 1 for the whole template.
		Gui.waitFor(() -> l.displayState == 0 && r.displayState == 0);
		Gui.click(f, "View", "Display 3 Points");
		Gui.waitFor(() -> l.displayState == 2 && r.displayState == 2);
		Gui.click(f, "View", "Display Template");
		Gui.waitFor(() -> l.displayState == 1 && r.displayState == 1);
		Gui.click(f, "View", "Display Rectangle");
		// Clicking Display Rectangle turns the rectangle off in both panels.
		Gui.waitFor(() -> !l.displayRectangle && !r.displayRectangle);
		Gui.click(f, "View", "Display Labels");
		Gui.waitFor(() -> l.getTemplate().getDrawLabels() && r.getTemplate().getDrawLabels());
	}

	@Test
	void zoomScalesThePanelsAndScrolls() throws Exception {
		f.getLeftImagePanel().setImage(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB));
		f.getRightImagePanel().setImage(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB));
		Gui.click(f, "Zoom", "Left", "400%");
		// 400% of width 300 gives 1200, and only the left panel changes.
		Gui.waitFor(() -> f.getLeftImagePanel().getPreferredSize().width == 1200);
		JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, f.getLeftImagePanel());
		Gui.waitFor(() -> sp.getHorizontalScrollBar().isShowing());
		assertEquals(300, f.getRightImagePanel().getPreferredSize().width);
		Gui.click(f, "Zoom", "Both", "25%");
		// 25% of both gives heights of 200/4 = 50 and widths of 300/4 = 75.
		Gui.waitFor(() -> f.getRightImagePanel().getPreferredSize().height == 50
				&& f.getLeftImagePanel().getPreferredSize().width == 75);
	}

	@Test
	void loadFiltersReplacesTheBankUntilTheNextStartAndReportsABadFile() throws Exception {
		File filt = new File(dir, "a.filt");
		StringBuilder s = new StringBuilder("Version 1\n");
		for (int k = 1; k <= 7; k++) {
			// Filter k has a single nonzero centre tap equal to k, followed by the number 2.
			s.append("F\n0 0 " + k + " 0 0\n2\n");
		}
		Files.writeString(filt.toPath(), s + "BorderModel\n2\n");
		Gui.click(f, "Average", "Texture processing", "Load Filters");
		Gui.choose(filt);
		Gui.waitFor(() -> f.getBorderModel() == 2);
		FloatImage one = new FloatImage(5, 1);
		one.set(2, 0, 1);
		// Filtering a unit impulse at x 2 returns the centre tap. The file's fifth and sixth
		// filters land in bank slots 5 and 4.
		int[] centres = {1, 2, 3, 4, 6, 5, 7};
		for (int k = 0; k < 7; k++) {
			assertEquals(centres[k], f.getFilters()[k].filter(one, true, 0).get(2, 0));
		}
		// writeConfig stores border model 2, so the restarted form starts with it.
		f.writeConfig();
		f = Gui.restart(f);
		assertEquals(2, f.getBorderModel());
		// A tap line that is not a number is reported, and answering OK closes the error.
		Files.writeString(filt.toPath(), "Version 1\nH1\nx\n");
		Gui.click(f, "Average", "Texture processing", "Load Filters");
		Gui.choose(filt);
		Gui.answer("OK");
	}

	@Test
	void makeAverageListWritesPairsForMatchingFilesAndSubFolders() throws Exception {
		new File(dir, "sub").mkdir();
		// Only f1.jpg, f2.jpg and sub/f4.jpg match f*.jpg; g.jpg fails the pattern and f3.png the
		// extension.
		for (String name : new String[]{"f1.jpg", "f2.jpg", "g.jpg", "f3.png", "sub/f4.jpg"}) {
			new File(dir, name).createNewFile();
		}
		File list = new File(dir, "list.txt");
		Gui.click(f, "Average", "Make average list");
		Gui.choose(list);
		// The answers give the template extension, the image extension and the name pattern. The
		// Yes answer goes with sub/f4.jpg being listed.
		Gui.answer(".tem");
		Gui.answer("OK", ".jpg");
		Gui.answer("OK", "f*.jpg");
		Gui.answer("Yes");
		assertTrue(Gui.answer("OK").contains("List created"));
		List<String> lines = new ArrayList<String>(Files.readAllLines(list.toPath()));
		// The lines are sorted before comparing, so the order in which files were found does not
		// matter.
		lines.sort(null);
		assertEquals(List.of("f1.jpg f1.tem", "f2.jpg f2.tem", "sub" + File.separator + "f4.jpg sub" + File.separator
				+ "f4.tem"), lines);
	}

	@Test
	void onlineHelpWithoutABrowserShowsTheErrorDialog() throws Exception {
		Gui.click(f, "Help", "Online Help");
		// Help must put up a dialog with some error text.
		assertFalse(Gui.answer("OK").isEmpty());
	}

	@Test
	void settingsWrittenOnCloseAreRestoredAtTheNextStart() throws Exception {
		// Each set of labels is a menu path to a check item; unticks below are the defaults
		// switched off.
		String[][] ticks = {{"Average", "Texture processing", "Wavelet MRF"}, {"Average", "Shape normalisation", "Full (Procrustes)"},
			{"Average", "Warping options", "Thin plate spline"}, {"Average", "Warping options", "Overlap Control"}};
		String[][] unticks = {{"Average", "Auto Resize Average Template"}, {"PCA", "PCA Options", "Mask Input Images"},
			{"PCA", "PCA Options", "Mask output images"}};
		SwingUtilities.invokeAndWait(() -> {
			for (String[] t : ticks) {
				Gui.item(f, t).setSelected(true);
			}
			for (String[] t : unticks) {
				Gui.item(f, t).setSelected(false);
			}
			f.getDelineator().getLockCheckBox().setSelected(true);
			f.getDelineator().setAutoLoadTemplateState(false);
			f.getDelineator().setAutoSaveTemplateState(false);
			// The normalisation points are set on the delineator's panel and must come back in the
			// same order.
			f.getDelineator().getIZP().setNormPoints(new int[]{3, 4, 5});
		});
		// The first step of closing the window; closing itself would exit the JVM
		f.writeConfig();
		f = Gui.restart(f);
		for (String[] t : ticks) {
			assertTrue(Gui.item(f, t).isSelected(), t[2]);
		}
		for (String[] t : unticks) {
			assertFalse(Gui.item(f, t).isSelected(), t[t.length - 1]);
		}
		assertTrue(f.getDelineator().getLockCheckBox().isSelected());
		assertFalse(f.getDelineator().getAutoLoadTemplateState());
		assertFalse(f.getDelineator().getAutoSaveTemplateState());
		assertEquals(5, f.getDelineator().getIZP().getNormPoints()[2]);
	}
}
