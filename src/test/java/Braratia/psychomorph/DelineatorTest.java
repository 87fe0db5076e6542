/*
 * Tests the delineator as the config sets it up. model builds a two-component ASM from three
 * faces, writes it and reads it back; start writes the config and restarts the form, replacing f.
 * The tests check that each model key loads, that sliders move the template by the model's
 * eigenvalues unless locked, and that a plugin jar named in the config adds a Plugins menu whose
 * item runs as a batch over a list.
 */
package Braratia.psychomorph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Braratia.ASM;
import Braratia.PCA;
import Braratia.Template;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * The delineator's models, sliders and plugins, as the config sets them up
 */
class DelineatorTest extends Gui {


	ASM model(String path) throws Exception {
		ArrayList<Template> tems = new ArrayList<Template>();
		for (int i = 0; i < 3; i++) {
			tems.add(Gui.face(i));
		}
		PCA pca = new PCA();
		// The PCA is built around face 1 with two components; the ASM also stores an image of face
		// 1.
		pca.build(tems, Gui.face(1), 2, null);
		new ASM(Gui.face(1), pca, Gui.image(200, 220, Gui.face(1), 1), 2, new int[]{0, 1, 2}).write(path);
		ASM m = new ASM();
		// A share of 1.0 keeps both components.
		m.read(path, 1.0);
		return m;
	}

	void start(String config) throws Exception {
		Gui.config().getParentFile().mkdirs();
		Files.writeString(Gui.config().toPath(), config);
		f = Gui.restart(f);
	}

	@Test
	void modelSettingsLoadTheModelsAtStart() throws Exception {
		ASM m = model(new File(dir, "orasm.asm").getPath());
		int n = m.getPCA().getCount();
		assertEquals(2, n);
		// orasm is given the directory, while clm and psm are given the file itself.
		start("orasm=" + dir + "\nclm=" + dir + "/orasm.asm\npsm=" + dir + "/orasm.asm\n");
		double l0 = m.getEigenvalue(0);
		// orasm must keep 1 component when the first eigenvalue has at least 90% of the variance
		// and 2 otherwise, which matches a 0.9 share. clm and psm keep every component.
		assertEquals(l0 >= 0.9 * (l0 + m.getEigenvalue(1)) ? 1 : 2, f.getDelineator().orasm.getPCA().getCount());
		assertEquals(n, f.getDelineator().clm.getPCA().getCount());
		assertEquals(n, f.getDelineator().psm.getPCA().getCount());
	}

	@Test
	void slidersAnimateTheTemplateUnlessLocked() throws Exception {
		ASM m = model(new File(dir, "m.asm").getPath());
		start("asm=" + dir + "/m.asm\n");
		DelineatorForm d = f.getDelineator();
		// The activation event is sent on the event thread; after it the delineator has one slider
		// per component and the model's 200-wide image.
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_ACTIVATED)));
		assertEquals(2, d.sliders.size());
		assertEquals(200, d.getIZP().getImage().getWidth(null));
		SwingUtilities.invokeAndWait(() -> d.sliders.get(1).setValue(150));
		// A slider value of 150 means 1.5 standard deviations: c = 1.5·√λ₁.
		float c = (float) (1.5 * Math.sqrt(m.getEigenvalue(1)));
		// The shown template must equal the model reconstructed with coefficients 0 and c.
		assertEquals(m.reconstruct(new float[]{0, c}).getX(2), d.getIZP().getTemplate().getX(2), 1e-3);
		SwingUtilities.invokeAndWait(() -> d.getLockCheckBox().doClick());
		// Clicking the lock disables the sliders.
		assertFalse(d.sliders.get(0).isEnabled());
	}

	@Test
	void pluginJarsAddAPluginsMenuWhoseItemsRunAsBatches() throws Exception {
		File src = new File(dir, "p/Invert.java");
		src.getParentFile().mkdirs();
		// The plugin implements Batchable and replaces each pixel with its bitwise complement.
		Files.writeString(src.toPath(), "package p;\nimport Braratia.psychomorph.*;\nimport java.awt.image.BufferedImage;\n"
				+ "public class Invert implements Batchable {\npublic boolean process(ImageZoomPanel izp, boolean single) {\n"
				+ "BufferedImage b = (BufferedImage) izp.getImage();\nfor (int y = 0; y < b.getHeight(); y++)\n"
				+ "for (int x = 0; x < b.getWidth(); x++) b.setRGB(x, y, ~b.getRGB(x, y));\nreturn true; }\n"
				+ "public void finish() { }\npublic String getName() { return \"Invert\"; }\n"
				+ "public boolean initialise(PsychoMorphForm p) { return true; }\npublic boolean getReadTemplate() { return false; }\n"
				+ "public boolean getWriteTemplate() { return false; }\npublic boolean getWriteImage() { return true; } }\n");
		// The source is compiled against target/classes, and 0 is the compiler's success code.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", src.getPath()));
		File jar = new File(dir, "plugin.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The service entry under META-INF/services names the class for the Batchable
			// interface.
			out.putNextEntry(new JarEntry("META-INF/services/Braratia.psychomorph.Batchable"));
			out.write("p.Invert\n".getBytes());
			out.putNextEntry(new JarEntry("p/Invert.class"));
			out.write(Files.readAllBytes(new File(dir, "p/Invert.class").toPath()));
		}
		// The second path names a file that is never created, and the Plugins menu must still
		// appear.
		start("plugins=" + jar + File.pathSeparator + dir + "/notes.txt\n");
		Component[] bar = f.getJMenuBar().getComponents();
		// Plugins is third from the end of the menu bar.
		assertEquals("Plugins", ((JMenu) bar[bar.length - 3]).getText());
		File list = Gui.faces(dir);
		Gui.click(f, "Plugins", "Invert");
		Gui.choose(list);
		// The batch writes the image's base name plus _Invert.png.
		File out = new File(dir, "face1_Invert.png");
		Gui.waitFor(out::exists);
		Gui.joinWorkers();
		Color a = new Color(ImageIO.read(new File(dir, "face1.png")).getRGB(5, 5));
		Color b = new Color(ImageIO.read(out).getRGB(5, 5));
		// Complementing gives red and blue values that sum to 255 with the original's.
		assertTrue(a.getRed() + b.getRed() == 255 && a.getBlue() + b.getBlue() == 255);
	}
}
