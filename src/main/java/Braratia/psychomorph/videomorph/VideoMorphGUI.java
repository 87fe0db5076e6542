/*
 * Lets the user pick two images and an output folder and reads the .tem beside each image; then,
 * on a worker thread, it writes n frames that morph the first image into the second. Each frame
 * interpolates the two templates point by point, warps both images onto that blend at the start
 * image's size, and mixes their colour channels with the same weight a. The chosen files are kept
 * in fields set by the buttons, and display shows each frame with its template as the frame is
 * written.
 */
package Braratia.psychomorph.videomorph;

import Braratia.FloatImage;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.psychomorph.DelineatorForm;
import Braratia.psychomorph.ImageZoomPanel;
import Braratia.psychomorph.PsychoMorphForm;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Makes a morph sequence from a start image to an end image, each with its .tem beside it.
 * Frame k of n warps both images to the template (1 - a) start + a end, a = k / (n - 1), and
 * blends them (1 - a, a); the frames are written as frame0000.png, ... in the output folder.
 */
public class VideoMorphGUI extends javax.swing.JFrame {

	/**
	 * Set by the three choose buttons; a cancelled dialog keeps the earlier choice.
	 */
	File startFile, endFile, outDir;
	ImageZoomPanel display = new ImageZoomPanel();

	public VideoMorphGUI() {
		super("Video Morph");
		initComponents();
	}

	private void initComponents() {
		startButton = new JButton("Start image...");
		endButton = new JButton("End image...");
		outButton = new JButton("Output folder...");
		framesField = new JTextField("10", 4);
		makeButton = new JButton("Make frames");
		statusLabel = new JLabel(" ");
		startButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				startFile = choose(startButton, false, startFile);
			}
		});
		endButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				endFile = choose(endButton, false, endFile);
			}
		});
		outButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				outDir = choose(outButton, true, outDir);
			}
		});
		makeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				makeButtonActionPerformed(evt);
			}
		});
		JPanel controls = new JPanel();
		controls.add(startButton);
		controls.add(endButton);
		controls.add(new JLabel("Frames"));
		controls.add(framesField);
		controls.add(outButton);
		controls.add(makeButton);
		getContentPane().add(controls, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(display);
		scrollPane.setPreferredSize(new java.awt.Dimension(500, 400));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		pack();
	}

	/**
	 * Asks for an image, or a folder, and shows its name on the button
	 */
	File choose(JButton button, boolean folder, File current) {
		// The same image filter is set up even when only folders can be chosen.
		JFileChooser fc = PsychoMorphForm.setUpFileDialog(new JFileChooser(), "Images", "jpg", "gif", "png", "bmp");
		if (folder) {
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		// Cancelling, or selecting nothing, returns current unchanged.
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
			return current;
		}
		button.setText(fc.getSelectedFile().getName());
		return fc.getSelectedFile();
	}

	private void makeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		if (startFile == null || endFile == null || outDir == null) {
			JOptionPane.showMessageDialog(this, "Please choose a start image, an end image and an output folder",
					"Video Morph", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Template[] tems = new Template[2];
		File[] files = {startFile, endFile};
		for (int i = 0; i < 2; i++) {
			String path = files[i].getPath();
			// The template path replaces the image's extension, so start.jpg needs start.tem; a
			// .dat template is not tried here.
			tems[i] = DelineatorForm.readTemplate(path.substring(0, path.lastIndexOf('.')) + ".tem", path);
			if (tems[i] == null) {
				JOptionPane.showMessageDialog(this, "There is no template beside " + files[i], "Video Morph",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		final int n;
		try {
			// The count is parsed before the thread starts, so a bad count is reported on the
			// event thread and nothing is written.
			n = Integer.parseInt(framesField.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "The frame count is not a number", "Video Morph",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Frames are made off the event thread so the window keeps repainting while they are
		// written.
		new Thread(new Runnable() {
			public void run() {
				morph(tems[0], tems[1], n);
			}
		}).start();
	}

	/**
	 * Writes the n frames of the morph
	 */
	void morph(Template startTem, Template endTem, int n) {
		try {
			// Both images are warped to the start image's width and height, whatever the size of
			// the end image.
			BufferedImage start = ImageIO.read(startFile), end = ImageIO.read(endFile);
			int w = start.getWidth(), h = start.getHeight();
			for (int k = 0; k < n; k++) {
				// a runs from 0 to 1 in n steps, so n = 5 gives 0, 0.25, 0.5, 0.75 and 1; with n =
				// 1 the only frame is the warped start image, and n of 0 or less writes nothing.
				float a = n > 1 ? (float) k / (n - 1) : 0;
				// A clone keeps the start template's lines and point count; only the coordinates
				// are replaced.
				Template mid = startTem.clone();
				for (int i = 0; i < mid.getPointCount(); i++) {
					// Each point moves along a straight line: at a = 0.25, an x of 100 in the
					// start and 200 in the end gives 125.
					mid.setPoint(i, (1 - a) * startTem.getX(i) + a * endTem.getX(i),
							(1 - a) * startTem.getY(i) + a * endTem.getY(i));
				}
				FloatImage[] s = channels(Transformer.warp(0, start, startTem, mid, w, h, true, true));
				FloatImage[] e = channels(Transformer.warp(0, end, endTem, mid, w, h, true, true));
				for (int c = 0; c < 3; c++) {
					// The start channels become the blend in place, so no fourth set of channels
					// is allocated per frame.
					s[c].scale(1 - a);
					s[c].add(e[c], a);
				}
				BufferedImage frame = FloatImage.reconvertImage(s[0], s[1], s[2]);
				String number = "" + k;
				// Zero-padded to four digits, so frame 7 becomes frame0007.png and names sort in
				// order up to 9999.
				while (number.length() < 4) {
					number = "0" + number;
				}
				// Each frame is written before it is shown, so if a later frame fails, the earlier
				// ones stay on disk.
				ImageIO.write(frame, "png", new File(outDir, "frame" + number + ".png"));
				display.setImage(frame);
				display.setTemplate(mid);
				statusLabel.setText("Frame " + (k + 1) + " of " + n);
			}
		} catch (IOException e) {
			// showError is used because this code runs on the worker thread.
			DelineatorForm.showError(this, "Error making the frames: " + e, "Video Morph");
		}
	}

	/**
	 * Splits an image into three float channels, in convertImage's order, so each channel can be
	 * weighted on its own.
	 */
	static FloatImage[] channels(BufferedImage img) {
		FloatImage[] c = {new FloatImage(), new FloatImage(), new FloatImage()};
		FloatImage.convertImage(img, c[0], c[1], c[2]);
		return c;
	}

	private JButton startButton;
	private JButton endButton;
	private JButton outButton;
	private JTextField framesField;
	private JButton makeButton;
	private JLabel statusLabel;
}
