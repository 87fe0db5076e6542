package Braratia.mdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.Template;
import Braratia.psychomorph.Gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Average > Groupwise alignment and Estimate Templates
 */
class GroupwiseTest extends Gui {


	@Test
	void aKnownShiftIsRecoveredAndTheCostFalls() throws Exception {
		BufferedImage a = new BufferedImage(140, 140, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = a.createGraphics();
		Random r = new Random(5);
		for (int i = 0; i < 150; i++) {
			g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
			int d = 4 + r.nextInt(20);
			g.fillOval(r.nextInt(150) - 10, r.nextInt(150) - 10, d, d);
		}
		ImageIO.write(a, "png", new File(dir, "a.png"));
		BufferedImage b = new BufferedImage(140, 140, BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(a, 3, 2, null);
		ImageIO.write(b, "png", new File(dir, "b.png"));
		multiScaleEdgeMDLFile m = new multiScaleEdgeMDLFile(new ArrayList<String>(List.of("a.png", "b.png")), f,
				dir.getPath() + File.separator, 32, 6);
		m.run();
		assertTrue(m.costs[5] < m.costs[0]);
		for (int y = 1; y < 4; y++) {
			for (int x = 1; x < 4; x++) {
				assertEquals(3, m.gx[1][y][x] - m.gx[0][y][x], 0.5);
				assertEquals(2, m.gy[1][y][x] - m.gy[0][y][x], 0.5);
			}
		}
	}

	@Test
	void groupwiseAlignmentWritesGridsForWhichTemplatesAreEstimated() throws Exception {
		for (int i = 0; i < 2; i++) {
			Gui.writeFace(dir, "face " + i, 100, 110, Gui.face(50 + 2 * i, 55, 0.6f), i);
		}
		File list = new File(dir, "list.txt");
		Files.writeString(list.toPath(), "\"face 0.png\" \"face 0.tem\"\n\"face 1.png\" \"out 1.tem\"\n");
		Gui.click(f, "Average", "Groupwise alignment");
		Gui.choose(list);
		Gui.waitFor(() -> new File(dir, "face 1.grid").exists());
		Gui.joinWorkers();
		assertEquals(100, f.getRightImage().getWidth(null));
		f.getRightImagePanel().setTemplate(Gui.face(51, 55, 0.6f));
		Gui.click(f, "Average", "Estimate Templates");
		Gui.choose(list);
		Template t = new Template();
		Gui.waitFor(() -> t.read(new File(dir, "out 1.tem").getPath()));
		assertEquals(52 - 18, t.getX(0), 2);
		Files.writeString(list.toPath(), "none.png none.tem\n");
		Gui.click(f, "Average", "Estimate Templates");
		Gui.choose(list);
		assertTrue(Gui.answer("OK").contains("none.png"));
	}
}
