/*
 * Saves and loads a shape model made of an average template, a shape PCA, an optional average
 * image and an alignment code with its three point indices. write puts the image beside the text
 * file as a PNG. It then writes the header, the template, and each component as its eigenvalue
 * followed by one line of 2n values. read parses the same order back, keeps only the leading
 * components that reach a variance share, and loads the image by the name stored in the text.
 * reconstruct expects each component laid out as x0 y0 x1 y1 over the template's points.
 */
package Braratia;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * Shape model: the average template, its shape PCA, the average image and the normalisation
 * used to align shapes onto the average. The .asm file is text; the average image is written
 * beside it as a PNG of the same base name.
 */
public class ASM {

	Template template;
	PCA pca;
	Image image;
	/**
	 * Code 3 reaches the default branch of Template.align, which leaves shapes where they are;
	 * normPoints are used only by code 1.
	 */
	int normalisation = 3;
	int[] normPoints = {0, 1, 2};

	public ASM() {
	}

	public ASM(Template average, PCA pca, Image image, int normalisation, int[] normPoints) {
		this.template = average;
		this.pca = pca;
		this.image = image;
		this.normalisation = normalisation;
		this.normPoints = normPoints;
	}

	public void write(String path) throws IOException {
		File f = new File(path);
		// Only the last extension is removed, so faces.v2.asm gives faces.v2 and the image is
		// saved as faces.v2.png in the same folder; a name without a dot is kept whole.
		String base = f.getName().replaceFirst("\\.[^.]*$", "");
		String imageName = "none";
		if (image != null) {
			imageName = base + ".png";
			// The image is written before the text, so a failure here throws before the .asm file
			// is created or truncated.
			ImageIO.write(Transformer.ImageToBufferedImage(image, null), "png", new File(f.getParentFile(), imageName));
		}
		PrintStream ps = new PrintStream(f);
		ps.println("ASM 1");
		ps.println(imageName);
		ps.println(normalisation);
		// Exactly three indices are written, so normPoints must hold at least three entries.
		ps.println(normPoints[0] + " " + normPoints[1] + " " + normPoints[2]);
		template.write(ps);
		// The second number is the length of every component that follows, two values per template
		// point.
		ps.println(pca.components.length + " " + 2 * template.x.length);
		for (int i = 0; i < pca.components.length; i++) {
			ps.println(pca.eigenvalues[i]);
			StringBuilder sb = new StringBuilder();
			for (double v : pca.components[i]) {
				sb.append(v).append(' ');
			}
			ps.println(sb.toString().trim());
		}
		// PrintStream swallows IOExceptions, so checkError after close is the only way a failed
		// write is reported.
		ps.close();
		if (ps.checkError()) {
			throw new IOException("Unable to write " + path);
		}
	}

	/**
	 * Reads a model, keeping the fewest components whose eigenvalues reach the variance share
	 * of the total (1.0 keeps all)
	 */
	public void read(String path, double variance) throws IOException {
		File f = new File(path);
		try {
			InputStream in = new FileInputStream(f);
			Scanner sc = new Scanner(in);
			// The header word and the version number are read and not checked.
			sc.next();
			sc.nextInt();
			String imageName = sc.next();
			int norm = sc.nextInt();
			int[] np = {sc.nextInt(), sc.nextInt(), sc.nextInt()};
			Template tem = new Template();
			if (!tem.read(sc)) {
				throw new IOException("Bad template in " + path);
			}
			int count = sc.nextInt(), dims = sc.nextInt();
			double[] d = new double[count];
			double[][] comps = new double[count][dims];
			double total = 0;
			for (int i = 0; i < count; i++) {
				// Values are parsed with Double.parseDouble instead of nextDouble, so the '.'
				// decimals that println wrote read back whatever the Scanner's locale is.
				d[i] = Double.parseDouble(sc.next());
				total += d[i];
				for (int k = 0; k < dims; k++) {
					comps[i][k] = Double.parseDouble(sc.next());
				}
			}
			in.close();
			int keep = 0;
			// Takes leading eigenvalues until their sum reaches variance times the total, and the
			// 1e-9 slack lets 1.0 reach count despite rounding. Example: eigenvalues 6, 3, 1 with
			// variance 0.8 give a threshold of about 8; 6 is below it and 6 + 3 = 9 is not, so
			// keep is 2. A variance of 0 or less keeps none.
			for (double sum = 0; keep < count && sum < variance * total * (1 - 1e-9); keep++) {
				sum += d[keep];
			}
			// Fields change only after every token has parsed, so a malformed file leaves the
			// previous model in place.
			pca = new PCA();
			pca.components = Arrays.copyOf(comps, keep);
			pca.eigenvalues = Arrays.copyOf(d, keep);
			template = tem;
			normalisation = norm;
			normPoints = np;
			File imgFile = new File(f.getParentFile(), imageName);
			// When the stored name does not resolve to an existing file beside the model, image
			// becomes null.
			image = imgFile.isFile() ? ImageIO.read(imgFile) : null;
		} catch (NoSuchElementException e) {
			throw new IOException("Bad asm file " + path, e);
		} catch (NumberFormatException e) {
			throw new IOException("Bad asm file " + path, e);
		}
	}

	/**
	 * @return the average plus the components weighted by the coefficients, with the lines of
	 * the average
	 */
	public Template reconstruct(float[] coefficients) {
		// Working on a clone leaves the average untouched, and the result keeps the average's
		// lines.
		Template t = template.clone();
		// Coefficients beyond the component count are ignored, and components without a
		// coefficient add nothing. Entry 2k of a component moves x of point k, and entry 2k + 1
		// moves its y.
		for (int i = 0; i < Math.min(coefficients.length, pca.components.length); i++) {
			for (int k = 0; k < t.x.length; k++) {
				t.x[k] += coefficients[i] * pca.components[i][2 * k];
				t.y[k] += coefficients[i] * pca.components[i][2 * k + 1];
			}
		}
		return t;
	}

	public PCA getPCA() {
		return pca;
	}

	public Template getTemplate() {
		return template;
	}

	public Image getImage() {
		return image;
	}

	public double getEigenvalue(int i) {
		return pca.eigenvalues[i];
	}

	public int getNormalisation() {
		return normalisation;
	}

	public int[] getNormalisationPoints() {
		return normPoints;
	}
}
