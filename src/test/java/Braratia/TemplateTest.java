/*
 * Tests Template's text formats: a written .tem read back with its points and lines, a .tem that
 * stops after its points, rejected inputs, and .dat files whose y values are flipped by the image
 * height. The read helper writes the given text to t.tem in the temporary directory and returns
 * Template.read's result.
 */
package Braratia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Braratia.psychomorph.Gui;

class TemplateTest {

	@TempDir
	File dir;

	boolean read(Template t, String text) throws Exception {
		File f = new File(dir, "t.tem");
		Files.writeString(f.toPath(), text);
		return t.read(f.getPath());
	}

	@Test
	void temWrittenIsReadBackWithItsLines() throws Exception {
		Template t = Gui.face(100, 100, 1);
		String path = new File(dir, "face.tem").getPath();
		t.write(path);
		Template u = new Template();
		assertTrue(u.read(path));
		assertArrayEquals(t.x, u.x);
		assertArrayEquals(t.y, u.y);
		assertEquals(3, u.lines.size());
		// The third line runs through points 6, 8, 5 and 7 and is closed; the first line is open.
		assertArrayEquals(new int[]{6, 8, 5, 7}, u.lines.get(2));
		assertTrue(u.isClosed(2));
		assertFalse(u.isClosed(0));
	}

	@Test
	void temMayEndAfterItsPoints() throws Exception {
		Template t = new Template();
		// The format is a point count followed by one x y pair per line; with nothing after the
		// points, the template has no lines.
		assertTrue(read(t, "2\n1 2\n3.5 4\n"));
		assertEquals(2, t.getPointCount());
		assertEquals(3.5f, t.getX(1));
		assertTrue(t.lines.isEmpty());
	}

	@Test
	void malformedOrMissingTemIsRefusedAndLeavesTheTemplate() throws Exception {
		// The inputs are three points declared with only one given, a line section that does not
		// fit the two points, and text that is not a number.
		for (String bad : new String[]{"3\n1 2\n", "2\n1 2\n3 4\n1\n0\n2\n0 5\n", "x"}) {
			Template t = Gui.face(0, 0, 1);
			assertFalse(read(t, bad), bad);
			// A refused read leaves the nine-point face as it was.
			assertEquals(9, t.getPointCount());
		}
		assertFalse(new Template().read(new File(dir, "none.tem").getPath()));
	}

	@Test
	void datYIsMeasuredUpFromTheImageBottom() throws Exception {
		File f = new File(dir, "t.dat");
		Files.writeString(f.toPath(), "10 20\n30 40\n");
		Template t = new Template();
		// The y value is height minus the file value: 100 − 20 = 80 and 100 − 40 = 60. x is kept
		// as written.
		assertTrue(t.read(f.getPath(), 100));
		assertEquals(80f, t.getY(0));
		assertEquals(30f, t.getX(1));
		assertEquals(60f, t.getY(1));
		Files.writeString(f.toPath(), "10 20\n30\n");
		// A number left without a partner makes readDAT fail.
		assertFalse(t.readDAT(f.getPath(), 100));
	}
}
