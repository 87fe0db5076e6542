/*
 * Follows a template through image frames the user picks; the frames are sorted by name and
 * tracked on a worker thread. For each frame after the first, follow moves every point by block
 * matching the frame's grey image against the previous frame, and constrain then pulls the shape
 * back into the delineator's model when a model with the same point count is loaded. The previous
 * grey frame and the current template carry over from frame to frame; each result is shown in the
 * delineator's panel and written as the .tem beside its frame.
 */
package Braratia.psychomorph;

import Braratia.ASM;
import Braratia.FloatImage;
import Braratia.Template;

import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

/**
 * Tracks a template through a sequence of frames: each point is followed by block matching,
 * then, when the delineator holds a shape model, the shape is constrained by it. Each frame shows
 * in the delineator's panel and its template is written beside it.
 */
public class Tracker extends javax.swing.JFrame {

	/**
	 * Patch half-width and search radius in pixels: a 15 by 15 patch is compared at 17 by 17
	 * offsets.
	 */
	static final int PATCH = 7, SEARCH = 8;
	DelineatorForm delineator;

	public Tracker(DelineatorForm delineator) {
		super("Tracker");
		this.delineator = delineator;
		initComponents();
	}

	private void initComponents() {
		trackButton = new JButton("Track frames...");
		statusLabel = new JLabel("Choose the frames to track");
		trackButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				trackButtonActionPerformed(evt);
			}
		});
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(trackButton);
		getContentPane().add(statusLabel);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		pack();
	}

	private void trackButtonActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser fc = PsychoMorphForm.setUpFileDialog(new JFileChooser(), "Images", "jpg", "gif", "png", "bmp");
		fc.setMultiSelectionEnabled(true);
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File[] frames = fc.getSelectedFiles();
		// Names compare as strings, so frame0010.png follows frame0009.png.
		Arrays.sort(frames, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		new Thread(new Runnable() {
			public void run() {
				track(frames);
			}
		}).start();
	}

	/**
	 * Tracks the template of the first frame (the .tem beside it, else the delineator's) through
	 * the frames
	 */
	void track(File[] frames) {
		Template tem = DelineatorForm.readTemplate(temPath(frames[0]), frames[0].getPath());
		if (tem == null && delineator.getIZP().getTemplate() != null) {
			// Cloned so that tracking never moves the points of the delineator's own template.
			tem = delineator.getIZP().getTemplate().clone();
		}
		if (tem == null) {
			DelineatorForm.showError(this, "There is no template for the first frame " + frames[0]
					+ " and none in the delineator", "Tracker");
			return;
		}
		FloatImage prev = null;
		try {
			for (File frame : frames) {
				BufferedImage img = ImageIO.read(frame);
				if (img == null) {
					throw new IOException("Unable to read " + frame);
				}
				FloatImage grey = grey(img);
				// The first frame has nothing to match against, so its template is shown and
				// written unchanged.
				if (prev != null) {
					tem = constrain(follow(prev, grey, tem));
				}
				delineator.getIZP().setImage(img);
				delineator.getIZP().setTemplate(tem);
				tem.write(temPath(frame));
				statusLabel.setText("Tracked " + frame.getName());
				// Matching is always against the previous frame's grey image, not against the
				// first frame.
				prev = grey;
			}
		} catch (IOException e) {
			DelineatorForm.showError(this, "Error tracking: " + e, "Tracker");
		}
	}

	static String temPath(File frame) {
		String path = frame.getPath();
		// Replaces the extension, so "/v/f001.png" gives "/v/f001.tem"; the name must contain a
		// dot.
		return path.substring(0, path.lastIndexOf('.')) + ".tem";
	}

	static FloatImage grey(BufferedImage img) {
		FloatImage r = new FloatImage(), g = new FloatImage(), b = new FloatImage();
		FloatImage.convertImage(img, r, g, b);
		// r is reused as the sum of the three channels and then divided by 3.
		r.add(g);
		r.add(b);
		r.scale(1f / 3);
		return r;
	}

	static float at(FloatImage img, int x, int y) {
		// Coordinates are clamped to the border, so patches near an edge repeat the edge pixels.
		return img.get(Math.max(0, Math.min(img.getWidth() - 1, x)), Math.max(0, Math.min(img.getHeight() - 1, y)));
	}

	/**
	 * Moves each point to where the grey patch around it in prev best matches next
	 */
	static Template follow(FloatImage prev, FloatImage next, Template tem) {
		Template t = tem.clone();
		for (int i = 0; i < t.getPointCount(); i++) {
			int px = Math.round(t.getX(i)), py = Math.round(t.getY(i));
			double best = Double.MAX_VALUE;
			int bx = 0, by = 0;
			for (int dy = -SEARCH; dy <= SEARCH; dy++) {
				for (int dx = -SEARCH; dx <= SEARCH; dx++) {
					double ssd = 0;
					// The row loop stops once ssd passes best, because that offset can no longer
					// win.
					for (int v = -PATCH; v <= PATCH && ssd <= best; v++) {
						for (int u = -PATCH; u <= PATCH; u++) {
							float e = at(prev, px + u, py + v) - at(next, px + dx + u, py + dy + v);
							ssd += e * e;
						}
					}
					// Ties go to the smaller displacement, so in a flat area the point stays where
					// it was; the first offset tried always beats MAX_VALUE.
					if (ssd < best || (ssd == best && dx * dx + dy * dy < bx * bx + by * by)) {
						best = ssd;
						bx = dx;
						by = dy;
					}
				}
			}
			// The offset is added to the unrounded coordinates, so sub-pixel positions are kept.
			t.setPoint(i, t.getX(i) + bx, t.getY(i) + by);
		}
		return t;
	}

	/**
	 * Aligns the shape to the delineator's model average, projects it on the components,
	 * rebuilds it and moves it back; unchanged when there is no model of its size
	 */
	Template constrain(Template t) {
		ASM model = delineator.getModel();
		// A model whose template has a different point count cannot describe this shape, so the
		// tracked shape is returned as it is.
		if (model == null || model.getTemplate().getPointCount() != t.getPointCount()) {
			return t;
		}
		double[] c = model.getPCA().analyse(t, model.getTemplate(), 2, null);
		// reconstruct takes floats, so the double coefficients are narrowed.
		float[] fc = new float[c.length];
		for (int i = 0; i < c.length; i++) {
			fc[i] = (float) c[i];
		}
		Template r = model.reconstruct(fc);
		// align brings the rebuilt shape onto the tracked shape t before it is returned.
		r.align(t, 2, null);
		return r;
	}

	private JButton trackButton;
	private JLabel statusLabel;
}
