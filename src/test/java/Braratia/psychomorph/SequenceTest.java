/*
 * Tests the tracker and the video morph windows that the File menu opens. Each test makes its
 * frames or faces, opens the window through the menu and presses its buttons with press. The
 * choosers and message panes that follow are answered through Gui, and the test waits for the
 * output files. Pressing the menu item again must keep the window that is already open.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.Template;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * File > Start Tracker and File > Start video morph
 */
class SequenceTest extends Gui {


	static void press(Container c, String button) {
		// invokeLater, because the button opens a modal chooser or message that the test thread
		// must answer.
		SwingUtilities.invokeLater(() -> Gui.click(c, button));
	}

	/**
	 * Reads all pixels row by row, so two files with equal arrays have the same size and content.
	 */
	static int[] pixels(File f) throws Exception {
		BufferedImage b = ImageIO.read(f);
		return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
	}

	@Test
	void trackerFollowsAShiftingFaceAndWritesEachTemplate() throws Exception {
		Template t = Gui.face(80, 80, 0.6f);
		BufferedImage face = Gui.image(170, 170, t, 4);
		File[] frames = new File[4];
		for (int k = 0; k < 4; k++) {
			BufferedImage frame = new BufferedImage(170, 170, BufferedImage.TYPE_INT_RGB);
			// Frame k is shifted by (2k, k), so frame 3 is shifted by (6, 3), which is what the
			// tracked template is checked against.
			frame.getGraphics().drawImage(face, 2 * k, k, null);
			frames[k] = new File(dir, "frame" + k + ".png");
			ImageIO.write(frame, "png", frames[k]);
		}
		Gui.click(f, "File", "Start Tracker");
		Gui.waitFor(() -> f.tracker != null && f.tracker.isShowing());
		Tracker tracker = f.tracker;
		Gui.click(f, "File", "Start Tracker");
		press(tracker, "Track frames...");
		Gui.choose(frames);
		// With no frame0.tem yet, tracking stops with a message naming frame0.png; the tracker
		// window stays the same.
		assertTrue(Gui.answer("OK").contains("frame0.png"));
		assertSame(tracker, f.tracker);
		t.write(new File(dir, "frame0.tem").getPath());
		press(tracker, "Track frames...");
		Gui.choose(frames);
		Template last = new Template();
		// Polls until frame3.tem parses, then joins the job thread so every template has been
		// written.
		Gui.waitFor(() -> last.read(new File(dir, "frame3.tem").getPath()));
		Gui.joinWorkers();
		for (int i = 0; i < 9; i++) {
			assertEquals(t.getX(i) + 6, last.getX(i), 1);
			assertEquals(t.getY(i) + 3, last.getY(i), 1);
		}
		// The delineator must show the template of the last frame.
		assertEquals(last.getX(5), f.getDelineator().getIZP().getTemplate().getX(5), 1e-3);
	}

	@Test
	void videoMorphWritesFramesFromTheStartToTheEndImage() throws Exception {
		File a = Gui.writeFace(dir, "a", 200, 220, Gui.face(0), 1);
		File b = Gui.writeFace(dir, "b", 200, 220, Gui.face(2), 2);
		// An empty file, so c.png cannot be read as an image and Make frames must report it.
		new File(dir, "c.png").createNewFile();
		File out = new File(dir, "out");
		out.mkdir();
		Gui.click(f, "File", "Start video morph");
		Gui.waitFor(() -> f.videoMorph != null && f.videoMorph.isShowing());
		Container v = f.videoMorph;
		press(v, "Start image...");
		Gui.choose(a);
		press(v, "End image...");
		Gui.choose(new File(dir, "c.png"));
		press(v, "Output folder...");
		Gui.choose(out);
		press(v, "Make frames");
		assertTrue(Gui.answer("OK").contains("c.png"));
		// The end button now shows the chosen file's name, so it is pressed by that text to choose
		// again.
		press(v, "c.png");
		Gui.choose(b);
		// Three frames: frame0000 must equal the start image and frame0002 the end image.
		SwingUtilities.invokeAndWait(() -> Gui.find(v, javax.swing.JTextField.class).setText("3"));
		press(v, "Make frames");
		Gui.waitFor(() -> new File(out, "frame0002.png").exists());
		Gui.joinWorkers();
		assertArrayEquals(pixels(a), pixels(new File(out, "frame0000.png")));
		assertArrayEquals(pixels(b), pixels(new File(out, "frame0002.png")));
		Template mid = Gui.face(1);
		// face(1) lies halfway between face(0) and face(2), so the middle frame's nose disc, (205,
		// 40, 0), should sit at its nose.
		Color nose = new Color(ImageIO.read(new File(out, "frame0001.png")).getRGB(Math.round(mid.getX(2)), Math.round(mid.getY(2))));
		assertTrue(nose.getRed() > 150 && nose.getGreen() > 20, nose.toString());
		Gui.click(f, "File", "Start video morph");
		// Flushes the event queue so the second menu press has run before the window is compared.
		SwingUtilities.invokeAndWait(() -> { });
		assertSame(v, f.videoMorph);
	}
}
