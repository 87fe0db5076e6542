/*
 * Hosts a panel, its option checkboxes and a column of sliders, along with static helpers for
 * lists, templates, images, dialogs and batches. getModel reads the four model fields in a fixed
 * order, and the sliders are rebuilt whenever the window is activated and getModel returns a model
 * other than sliderModel. Moving a slider turns all slider values into model coefficients and puts
 * the rebuilt template on the panel. Batches run off the event thread, so every dialog they raise
 * goes through onEventThread, and each pair of the list is loaded into one ImageZoomPanel before
 * the Batchable sees it.
 */
package Braratia.psychomorph;

import Braratia.ASM;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.aam.CLM;
import Braratia.oesf.OESF;
import Braratia.oesf.ORASM;
import Braratia.psm.PSMNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * The delineator window: a panel showing a template over an image, the sliders that animate the
 * template through the loaded shape model, the template options, and the batch machinery that
 * runs a Batchable over a list of images.
 */
public class DelineatorForm extends javax.swing.JFrame {

	/**
	 * The panel that buildSliders and the slider listeners draw into; Average also reads its
	 * normPoints.
	 */
	ImageZoomPanel izp = new ImageZoomPanel();
	ASM asm;
	ORASM orasm;
	CLM clm;
	PSMNode psm;
	PsychoMorphForm psychomorph;
	/**
	 * The model the sliders were built for
	 */
	ASM sliderModel;
	/**
	 * One slider per model component, in component order; slider k supplies coefficient k.
	 */
	ArrayList<JSlider> sliders = new ArrayList<JSlider>();
	JMenu pluginMenu;

	public DelineatorForm(PsychoMorphForm psychomorph) {
		super("Delineator");
		this.psychomorph = psychomorph;
		initComponents();
		setLocation(psychomorph.getX() + psychomorph.getWidth(), psychomorph.getY());
		// Sliders are built when the window is activated, since readConfig sets the model
		// fields directly.
		addWindowListener(new WindowAdapter() {

			public void windowActivated(WindowEvent e) {
				// The models are compared by identity, so reading new data into the same model
				// object does not rebuild the sliders.
				if (getModel() != sliderModel) {
					buildSliders();
				}
			}
		});
	}

	private void initComponents() {
		lockCheckBox = new JCheckBox("Lock sliders");
		autoLoadCheckBox = new JCheckBox("Auto load template", true);
		autoSaveCheckBox = new JCheckBox("Auto save template", true);
		sliderPanel = new JPanel(new GridLayout(0, 1));
		JPanel optionPanel = new JPanel();

		lockCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				for (JSlider s : sliders) {
					s.setEnabled(!lockCheckBox.isSelected());
				}
			}
		});
		optionPanel.add(lockCheckBox);
		optionPanel.add(autoLoadCheckBox);
		optionPanel.add(autoSaveCheckBox);

		JScrollPane imageScrollPane = new JScrollPane(izp);
		imageScrollPane.setPreferredSize(new java.awt.Dimension(400, 400));
		getContentPane().add(optionPanel, BorderLayout.NORTH);
		getContentPane().add(imageScrollPane, BorderLayout.CENTER);
		getContentPane().add(new JScrollPane(sliderPanel), BorderLayout.EAST);
		setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		pack();
	}

	/**
	 * @return the first of asm, orasm, clm and psm that is set and was read
	 */
	public ASM getModel() {
		// The order sets priority: an asm that has been read hides the others, even if one of them
		// was read later.
		for (ASM m : new ASM[]{asm, orasm, clm, psm}) {
			// A model object with no PCA counts as unread and is skipped.
			if (m != null && m.getPCA() != null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * One slider per component of the model, from -3 to 3 standard deviations
	 */
	void buildSliders() {
		sliderModel = getModel();
		// The old sliders and their listeners are dropped first, so a null model leaves an empty
		// slider column.
		sliders.clear();
		sliderPanel.removeAll();
		if (sliderModel != null) {
			// Copied into a final local so each listener keeps the model it was built for, even
			// after sliderModel changes.
			final ASM model = sliderModel;
			izp.setImage(model.getImage());
			izp.setTemplate(model.getTemplate());
			for (int i = 0; i < model.getPCA().getCount(); i++) {
				// Values are hundredths of a standard deviation, so 150 means 1.5.
				JSlider s = new JSlider(-300, 300, 0);
				s.setEnabled(!lockCheckBox.isSelected());
				s.addChangeListener(new javax.swing.event.ChangeListener() {
					public void stateChanged(javax.swing.event.ChangeEvent evt) {
						// Every change rebuilds the whole coefficient vector from all the sliders,
						// so the template always reflects every slider at once, not only the one
						// that moved.
						float[] c = new float[sliders.size()];
						for (int k = 0; k < c.length; k++) {
							// The value over 100, times the square root of the eigenvalue: a value
							// of 150 with eigenvalue 4 gives 1.5 * 2 = 3.
							c[k] = (float) (sliders.get(k).getValue() / 100.0 * Math.sqrt(model.getEigenvalue(k)));
						}
						izp.setTemplate(model.reconstruct(c));
					}
				});
				sliders.add(s);
				sliderPanel.add(s);
			}
		}
		sliderPanel.revalidate();
		pack();
	}

	public ImageZoomPanel getIZP() {
		return izp;
	}

	public JCheckBox getLockCheckBox() {
		return lockCheckBox;
	}

	public boolean getAutoLoadTemplateState() {
		return autoLoadCheckBox.isSelected();
	}

	public void setAutoLoadTemplateState(boolean state) {
		autoLoadCheckBox.setSelected(state);
	}

	public boolean getAutoSaveTemplateState() {
		return autoSaveCheckBox.isSelected();
	}

	public void setAutoSaveTemplateState(boolean state) {
		autoSaveCheckBox.setSelected(state);
	}

	/**
	 * Adds a menu item to the Plugins menu for each Batchable the jar lists in
	 * META-INF/services/Braratia.psychomorph.Batchable
	 */
	public void addPlugin(File jar) {
		try {
			// The jar's loader delegates to this class's loader, so a plugin's Batchable is the
			// same interface type the menu code uses.
			URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
			for (final Batchable plugin : ServiceLoader.load(Batchable.class, loader)) {
				// The Plugins menu is made when the first plugin is found, so a jar with no
				// plugins adds no menu.
				if (pluginMenu == null) {
					pluginMenu = new JMenu("Plugins");
					psychomorph.addMenu(pluginMenu);
				}
				JMenuItem item = new JMenuItem(plugin.getName());
				item.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						// Each run gets a new thread, the suffix "_" + name and no list, so the
						// user is asked for a list; images go through the main window's left
						// panel.
						new Thread(new BatchProcess(plugin, "_" + plugin.getName(), psychomorph,
								psychomorph.getFileChooser(), null, psychomorph.getLeftImagePanel())).start();
					}
				});
				pluginMenu.add(item);
			}
		} catch (IOException e) {
			System.out.println("Unable to load plugin " + jar + ": " + e);
		} catch (ServiceConfigurationError e) {
			System.out.println("Unable to load plugin " + jar + ": " + e);
		}
	}

	/**
	 * Writes the image in the format of the file's extension, and the template beside it as .tem
	 * when asked and there is one
	 * @return false, after a dialog, when there is no writer for the format
	 */
	public static boolean writeImage(Image img, File f, Component parent, Template tem, boolean saveTemplate)
			throws IOException {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// The extension is lowercased for the ImageIO lookup, so "face.JPG" gives "jpg"; a name
		// with no dot gives "" and fails the writer check.
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		if (!ImageIO.getImageWritersBySuffix(ext).hasNext()) {
			showError(parent, "No image writer for the format of " + f, "Image write error");
			return false;
		}
		BufferedImage b = img instanceof BufferedImage ? (BufferedImage) img : Transformer.ImageToBufferedImage(img, parent);
		// Images with alpha pass through ImageToBufferedImage once more for every format except
		// png.
		if (b.getColorModel().hasAlpha() && !ext.equals("png")) {
			b = Transformer.ImageToBufferedImage(b, null);
		}
		// ImageIO.write returns false when it finds no writer; this case is raised as an
		// IOException, where the check above shows a dialog.
		if (!ImageIO.write(b, ext, f)) {
			throw new IOException("Unable to write " + f);
		}
		if (saveTemplate && tem != null) {
			String path = f.getPath();
			// The .tem replaces the image's extension, so "/d/face.jpg" gives "/d/face.tem".
			tem.write((dot < 0 ? path : path.substring(0, path.lastIndexOf('.'))) + ".tem");
		}
		return true;
	}

	/**
	 * Reads a list of image template pairs, names relative to the list's folder, optionally
	 * quoted
	 * @return the pairs as full paths
	 */
	public static ArrayList<String[]> readList(File list) throws FileNotFoundException {
		ArrayList<String[]> pairs = new ArrayList<String[]>();
		Scanner sc = new Scanner(list);
		// Tokens are taken two at a time, image first and then template; an odd number of tokens
		// makes sc.next throw NoSuchElementException on the last pair.
		while (sc.hasNext()) {
			String[] pair = new String[2];
			for (int k = 0; k < 2; k++) {
				// Each name is resolved against the list's folder: for /data/list.txt, a quoted "a
				// b.jpg" followed by a.tem gives /data/a b.jpg and /data/a.tem.
				pair[k] = new File(list.getAbsoluteFile().getParentFile(),
						OESF.hasNextQuotedString(sc) ? OESF.nextQuotedString(sc) : sc.next()).getPath();
			}
			pairs.add(pair);
		}
		sc.close();
		return pairs;
	}

	/**
	 * Reads a .tem template, or a .dat one with the height of its image
	 * @return null when it cannot be read
	 */
	public static Template readTemplate(String temPath, String imgPath) {
		Template tem = new Template();
		try {
			if (temPath.endsWith(".dat")) {
				// A .dat template needs the image height, so the image is read first, and an
				// unreadable image gives null.
				BufferedImage img = ImageIO.read(new File(imgPath));
				return img != null && tem.readDAT(temPath, img.getHeight()) ? tem : null;
			}
		} catch (IOException e) {
			return null;
		}
		// Any other extension is read as a .tem, and a false result from read gives null.
		return tem.read(temPath) ? tem : null;
	}

	/**
	 * Runs r on the event thread, where Swing dialogs belong, and waits for it
	 */
	public static void onEventThread(Runnable r) {
		// When already on the event thread, r runs directly, because invokeAndWait may not be
		// called from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				// Interrupts and exceptions thrown by r are only printed, and the caller carries
				// on.
				System.out.println(e);
			} catch (InvocationTargetException e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Shows an error dialog from any thread
	 */
	public static void showError(Component parent, String message, String title) {
		onEventThread(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Asks for a list file, then runs the batch on it
	 */
	public static void batchProcess(Batchable b, String suffix, PsychoMorphForm psychomorph, JFileChooser chooser,
			ImageZoomPanel izp) {
		// A one-element array lets the event-thread Runnable hand the chosen file back to this
		// thread.
		File[] list = new File[1];
		onEventThread(new Runnable() {
			public void run() {
				JFileChooser fc = PsychoMorphForm.setUpFileDialog(chooser, "Text files", "txt");
				// The configured chooser is stored on the form, and the call below reads it back
				// from there.
				psychomorph.setFileChooser(fc);
				if (fc.showOpenDialog(psychomorph) == JFileChooser.APPROVE_OPTION) {
					list[0] = fc.getSelectedFile();
				}
			}
		});
		if (list[0] != null) {
			batchProcess(b, suffix, psychomorph, psychomorph.getFileChooser(), list[0], izp);
		}
	}

	/**
	 * Loads each pair of the list into the panel, processes it and writes the panel's image and
	 * template beside the input as base name + suffix + extension. A missing or unreadable file
	 * stops the batch with a dialog naming it.
	 */
	public static void batchProcess(Batchable b, String suffix, PsychoMorphForm psychomorph, JFileChooser chooser,
			File list, ImageZoomPanel izp) {
		// Nothing is read when initialise refuses, as with an Average whose constructor stopped
		// early.
		if (!b.initialise(psychomorph)) {
			return;
		}
		// failed always names the file being read or written: it starts as the list so that a
		// failing readList reports the list, and it is reset to null after each pair that
		// completes.
		String failed = list.getPath();
		try {
			ArrayList<String[]> pairs = readList(list);
			failed = null;
			for (String[] pair : pairs) {
				failed = pair[0];
				// A path that is not a file is never handed to ImageIO, so a missing image gives
				// null just as an unreadable one does.
				BufferedImage img = new File(pair[0]).isFile() ? ImageIO.read(new File(pair[0])) : null;
				// Without getReadTemplate no template is read, and the panel's template is set to
				// null.
				Template tem = b.getReadTemplate() ? readTemplate(pair[1], pair[0]) : null;
				if (img == null || (b.getReadTemplate() && tem == null)) {
					failed = img == null ? pair[0] : pair[1];
					break;
				}
				izp.setImage(img);
				izp.setImgPath(pair[0]);
				izp.setTemplate(tem);
				izp.setTemPath(pair[1]);
				if (b.process(izp, false)) {
					// Output names keep the input's extension: "/d/face.jpg" with suffix
					// "_Average" writes "/d/face_Average.jpg" and "/d/face_Average.tem".
					String base = pair[0].substring(0, pair[0].lastIndexOf('.'));
					if (b.getWriteImage()) {
						failed = base + suffix + pair[0].substring(base.length());
						writeImage(izp.getImage(), new File(failed), psychomorph, null, false);
					}
					if (b.getWriteTemplate()) {
						failed = base + suffix + ".tem";
						izp.getTemplate().write(failed);
					}
				}
				failed = null;
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		if (failed != null) {
			showError(psychomorph, "Error reading or writing " + failed, "Batch " + b.getName());
			return;
		}
		// finish runs only when every pair succeeded; an empty list also reaches it, with no pair
		// processed.
		b.finish();
	}

	private JCheckBox lockCheckBox;
	private JCheckBox autoLoadCheckBox;
	private JCheckBox autoSaveCheckBox;
	private JPanel sliderPanel;
}
