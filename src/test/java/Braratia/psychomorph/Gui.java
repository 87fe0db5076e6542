/*
 * Drives the real PsychoMorphForm from JUnit test threads. Before each test, open builds a fresh
 * form through start, which redirects user.home once per JVM to a temporary folder and deletes the
 * form's config file, so every test starts from defaults. Tests press menu items with click(f,
 * path), which posts the press to the event thread without waiting, because the press may open a
 * modal dialog. The test thread then answers that dialog with choose or answer, which poll the
 * open windows through dialog and waitFor. face, image, writeFace and faces make the synthetic
 * templates, images and list files the jobs read, and joinWorkers waits for the job threads before
 * results are checked.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import Braratia.Template;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test helper and base of the form tests: starts the form with user.home in a temporary folder
 * before each test, clicks its menu items, answers its dialogs from the test thread and makes
 * synthetic faces.
 */
public class Gui {

	/**
	 * JUnit gives each test a fresh folder, where subclasses write their faces, lists and models.
	 */
	@TempDir
	protected File dir;
	/**
	 * The form under test, replaced before each test and whenever a test calls restart.
	 */
	protected PsychoMorphForm f;

	@BeforeEach
	protected void open() throws Exception {
		f = start();
	}

	@AfterEach
	protected void close() throws Exception {
		dispose(f);
	}

	/**
	 * Set on the first start only and kept for the rest of the JVM, since user.home is set just
	 * once; config() reads it, so start must run before config() is used.
	 */
	static File home;

	/**
	 * Builds the form as main does; the form is never closed, as that exits the JVM
	 */
	public static PsychoMorphForm start() throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("home").toFile();
			System.setProperty("user.home", home.getPath());
		}
		// Deleting the config here keeps settings written by an earlier test or restart from
		// leaking into this one; restart skips this step, so a config a test writes is kept.
		config().delete();
		return restart(null);
	}

	/**
	 * Disposes the form, if any, and starts a new one with the config it left
	 */
	public static PsychoMorphForm restart(PsychoMorphForm old) throws Exception {
		if (old != null) {
			dispose(old);
		}
		// The form is built on the event thread as Swing needs, and the one-element array carries
		// it out of the lambda; invokeAndWait makes sure it is set before it is returned.
		PsychoMorphForm[] f = new PsychoMorphForm[1];
		SwingUtilities.invokeAndWait(() -> f[0] = new PsychoMorphForm());
		return f[0];
	}

	public static File config() {
		return new File(home, ".jpsychomorph/config.txt");
	}

	public static void dispose(PsychoMorphForm f) throws Exception {
		// Every window in the JVM is disposed, not only the form's, so dialogs, the tracker and
		// the video morph window left by a test are closed as well.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/**
	 * Clicks the menu item found by its menu texts, on the event thread, without waiting
	 */
	public static void click(PsychoMorphForm f, String... path) {
		JMenuItem it = item(f, path);
		// invokeLater is needed because the press can open a modal dialog that blocks until
		// answered, which would deadlock an invokeAndWait from the test thread; doClick(0) presses
		// with no hold delay.
		SwingUtilities.invokeLater(() -> it.doClick(0));
	}

	public static JMenuItem item(PsychoMorphForm f, String... path) {
		// Walks the path one level at a time, starting at the menu bar. For each name it takes the
		// matching JMenuItem at the current level, and the last one wins if texts repeat; a
		// JMenu's items become the next level. For example ("PCA", "Build Image PCA (PCI)") finds
		// the PCA menu in the bar, then the item inside it. Separators and other non-items are
		// skipped.
		Component[] items = f.getJMenuBar().getComponents();
		JMenuItem item = null;
		for (String name : path) {
			item = null;
			for (Component c : items) {
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(name)) {
					item = (JMenuItem) c;
				}
			}
			if (item == null) {
				fail("No menu item " + name);
			}
			if (item instanceof JMenu) {
				items = ((JMenu) item).getMenuComponents();
			}
		}
		return item;
	}

	/**
	 * Waits for the threads that the jobs start
	 */
	public static void joinWorkers() throws Exception {
		// Only threads named with the "Thread-" prefix that unnamed Thread objects get are joined,
		// so the event thread and JUnit's threads are left alone; each gets up to 60 s and must
		// have ended.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(60000);
				assertFalse(t.isAlive(), t.getName() + " still runs");
			}
		}
	}

	public static void waitFor(BooleanSupplier cond) throws Exception {
		// Polls 1200 times, 50 ms apart, about 60 s in all; the condition runs on the test thread,
		// not the event thread.
		for (int i = 0; i < 1200; i++) {
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out");
	}

	static <T extends Component> T find(Container c, Class<T> type) {
		// Depth-first in component order, returning the first match below c; c itself is not
		// tested, and null means none.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				return type.cast(k);
			}
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Waits for a showing dialog that holds a component of the type
	 */
	static <T extends Component> T dialog(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		// Retries until some showing JDialog holds the type, so a dialog that has already closed
		// never matches; the first such dialog in Window.getWindows order wins.
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, type) != null) {
					found[0] = find((JDialog) w, type);
					return true;
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	/**
	 * Answers the next file chooser with the files
	 */
	public static void choose(File... files) throws Exception {
		JFileChooser fc = dialog(JFileChooser.class);
		// Selection and approval run on the event thread; approveSelection ends the chooser with
		// approval for the code waiting on it. With one file, files[0] is used, so an empty call
		// throws.
		SwingUtilities.invokeAndWait(() -> {
			if (files.length > 1) {
				fc.setSelectedFiles(files);
			} else {
				fc.setSelectedFile(files[0]);
			}
			fc.approveSelection();
		});
	}

	/**
	 * Answers the next option pane: types the text (if any) and presses the button
	 * @return the pane's message
	 */
	public static String answer(String button, String text) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		// Read before the click closes the pane; the string concatenation turns a non-string
		// message into its toString.
		String message = "" + pane.getMessage();
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> combo = find(pane, JComboBox.class);
			// An input pane with a list of choices shows a combo box and gets the text selected
			// there; otherwise the text goes into the pane's first text field.
			if (text != null && combo != null) {
				combo.setSelectedItem(text);
			} else if (text != null) {
				find(pane, JTextField.class).setText(text);
			}
			// Already on the event thread, so this calls the Container overload directly.
			click(pane, button);
		});
		return message;
	}

	public static String answer(String button) throws Exception {
		return answer(button, null);
	}

	/**
	 * Clicks the button with the text; fails when there is none
	 */
	static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		if (b == null) {
			fail("No button " + text);
		}
		b.doClick(0);
	}

	/**
	 * Depth-first, first match wins; text.equals skips buttons whose text is null.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
				return (AbstractButton) k;
			} else if (k instanceof Container) {
				AbstractButton b = button((Container) k, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * A face template of 9 points centred at cx, cy: eyes 0 and 1, nose, mouth corners, chin,
	 * forehead, cheeks; lines for the eyes, the mouth and a closed outline
	 */
	public static Template face(float cx, float cy, float s) throws Exception {
		// Offsets in units of s from the centre, with y growing downwards, so the forehead at -55
		// lies above the eyes; with cx 95, cy 105 and s 1, eye 0 sits at (65, 85).
		float[][] p = {{-30, -20}, {30, -20}, {0, 5}, {-20, 30}, {20, 30}, {0, 60}, {0, -55}, {-50, 10}, {50, 10}};
		StringBuilder sb = new StringBuilder("9\n");
		for (float[] q : p) {
			sb.append(cx + s * q[0]).append(' ').append(cy + s * q[1]).append('\n');
		}
		// The line section Template.read expects after the points; the assertTrue below fails the
		// test if the text does not parse.
		sb.append("3\n0\n2\n0 1\n0\n2\n3 4\n1\n4\n6 8 5 7\n");
		Template t = new Template();
		assertTrue(t.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(sb.toString().getBytes()))));
		return t;
	}

	/**
	 * A textured w x h image with a coloured disc at each template point
	 */
	public static BufferedImage image(int w, int h, Template t, long seed) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(seed);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// v stays within 60 to 169 (100, plus at most ±40, plus 0 to 29), so Color never
				// rejects it; the seeded Random makes the same seed give the same image.
				int v = 100 + (int) (40 * Math.sin(x / 7.0) * Math.cos(y / 5.0)) + r.nextInt(30);
				img.setRGB(x, y, new Color(v, v, 120).getRGB());
			}
		}
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < t.getPointCount(); i++) {
			// Point i gets colour (255 - 25i, 20i, 0): eye 0 is pure red and the nose (i 2) is
			// (205, 40, 0), which is what the tests look for; each disc is 9 pixels wide, centred
			// on the rounded point.
			g.setColor(new Color(255 - 25 * i, 20 * i, 0));
			g.fillOval(Math.round(t.getX(i)) - 4, Math.round(t.getY(i)) - 4, 9, 9);
		}
		g.dispose();
		return img;
	}

	/**
	 * Writes name.png and name.tem of a face into dir
	 * @return the image file
	 */
	public static File writeFace(File dir, String name, int w, int h, Template t, long seed) throws Exception {
		File f = new File(dir, name + ".png");
		ImageIO.write(image(w, h, t, seed), "png", f);
		t.write(new File(dir, name + ".tem").getPath());
		return f;
	}

	/**
	 * Face i of three of different positions, sizes and noses
	 */
	public static Template face(int i) throws Exception {
		// i 0 gives centre (95, 105) at scale 1; i 2 gives (105, 97) at scale 1.2, with the nose
		// moved 8 right; odd i also moves the nose 3 down.
		Template t = face(95 + 5 * i, 105 - 4 * i, 1 + 0.1f * i);
		t.setPoint(2, t.getX(2) + 4 * i, t.getY(2) + 3 * (i % 2));
		return t;
	}

	/**
	 * Writes three faces of different positions and sizes and the list naming them
	 * @return the list
	 */
	public static File faces(File dir) throws Exception {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Seed i gives each face its own texture; each list line names the image and then its
			// template.
			writeFace(dir, "face" + i, 200, 220, face(i), i);
			list.append("face" + i + ".png face" + i + ".tem\n");
		}
		File f = new File(dir, "list.txt");
		Files.writeString(f.toPath(), list);
		return f;
	}
}
