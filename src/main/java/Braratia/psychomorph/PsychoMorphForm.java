/*
 * Builds the main two-panel window for viewing and processing images with point templates, and
 * connects every menu item to a handler method. Images and templates live in the left and right
 * ImageZoomPanel; handlers read from and write to these panels. Batch jobs (averaging, warping,
 * eye alignment, shape and image PCA) are Batchable inner classes whose process() gets a panel
 * holding one image and template and whose finish() completes the job. Settings persist through
 * one Properties object: readConfig fills it and the menus at start-up, readFilters and
 * setProperty add to it, and writeConfig saves it when the window closes. Each file dialog is
 * first reset by setUpFileDialog, which replaces the shared chooser.
 */
package Braratia.psychomorph;

import Braratia.ASM;
import Braratia.BigMat;
import Braratia.Filter;
import Braratia.FloatImage;
import Braratia.Mask;
import Braratia.PCA;
import Braratia.PCI;
import Braratia.Pyramid;
import Braratia.Template;
import Braratia.Transformer;
import Braratia.TransformerListener;
import Braratia.Warp;
import Braratia.aam.CLM;
import Braratia.mdl.multiScaleEdgeMDLFile;
import Braratia.oesf.OESF;
import Braratia.oesf.ORASM;
import Braratia.psm.PSMNode;
import Braratia.psychomorph.videomorph.VideoMorphGUI;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 *
 * Main PsychoMorph GUI form, contains the menus and 2 image panels
 *
 */
public class PsychoMorphForm extends javax.swing.JFrame implements TransformerListener {

	/**
	 * Left panel: load and save targets on the left, frames from drawImage, shape-component
	 * previews and the component images from ImagePCA.finish. It is also the panel passed to every
	 * batch run.
	 */
	ImageZoomPanel leftImagePanel = new ImageZoomPanel();
	/**
	 * Right panel: shows averages, and supplies the reference image size and template that
	 * BatchWarp, AlignEyes, ImagePCA, the shape PCA builder and the template estimator read.
	 */
	ImageZoomPanel rightImagePanel = new ImageZoomPanel();
	/**
	 * Created on first use by startTrackerMenuItemActionPerformed; later clicks show the same
	 * instance again.
	 */
	Tracker tracker = null;
	/**
	 * Created on first use by videoMorphMenuItemActionPerformed and reused on later clicks.
	 */
	VideoMorphGUI videoMorph = null;
	/**
	 * Host and path only; onlineHelpMenuItemActionPerformed adds the scheme before building the
	 * URI.
	 */
	String HELP = "wiki.example:8080/wiki/jpsychomorph";
	/**
	 * Kernels built in the constructor and replaced one by one by readFilters; the filters array
	 * below is rebuilt from them after each full load.
	 */
	Filter H1, H2, L1, L2, G;
	Filter K1, K2;
	/**
	 * Slot order H1, G, H2, L1, K1, L2, K2, the same in the constructor and in readFilters;
	 * averageImages passes the array to the texture average unchanged.
	 */
	Filter[] filters;
	/**
	 * Border model: 1 until a version-1 filter file sets it. readFilters also copies it into L1
	 * and L2, and averageImages passes it to the texture average.
	 */
	int bm = 1;
	/**
	 * The delineator form allows animation of the template
	 */
	DelineatorForm delineator;
	/**
	 * One settings store shared by readConfig, writeConfig, readFilters and
	 * getProperty/setProperty. Keys that writeConfig never sets itself (filters, models, plugins)
	 * survive a save because the same object is stored.
	 */
	Properties properties = new Properties();

	/**
	 * Construct the form
	 */
	public PsychoMorphForm() {
		// Order matters in this constructor: the components must exist before readConfig selects
		// menu items, and the DelineatorForm must exist before readConfig calls getDelineator().
		super("PsychoMorph");

		// Disable the security manager
		System.setSecurityManager(null);

		// Add a window closing listener
		addWindowListener(new WindowAdapter() {

			// The frame uses DO_NOTHING_ON_CLOSE, so only this handler ends the program. It saves
			// the settings first and still exits when saving fails, after a warning that shows the
			// path it tried.
			public void windowClosing(WindowEvent e) {
				try {
					writeConfig();
				} catch (IOException ex) {
					String configFile = System.getProperty("user.home") + File.separator + ".jpsychomorph" + File.separator + "config.txt";
					JOptionPane.showMessageDialog(PsychoMorphForm.this, "Unable to write config file: " + configFile, "Unable to write config file", JOptionPane.WARNING_MESSAGE);
				}
				System.exit(0);
			}
		});

		// Builds the menus and panels that readConfig and every handler below refer to.
		initComponents();
		setSize(800, 500);
		setVisible(true);
		setState(JFrame.MAXIMIZED_BOTH);
		// The fractional divider location is set only after setVisible, because a split pane that
		// has no size yet ignores a proportional location. The 0.5 resize weight then keeps the
		// halves equal.
		jSplitPane1.setDividerLocation(0.5);
		/**
		 * Make new delineator form
		 */
		delineator = new DelineatorForm(this);
		// Created before readConfig, which sets the lock, auto-load/save, normalisation points,
		// models and plugins on this form.
		delineator.setVisible(true);
		/**
		*Initialise filters
		*/
		float[] hvals = { 1f / 16f, 4f / 16f, 6f / 16f, 4f / 16f, 1f / 16f };
		// Each kernel sums to a round value, worked from its numerators. H1 is (1+4+6+4+1)/16 = 1
		// and G is (1−4+6−4+1)/16 = 0. L1 is 40/16 = 2.5 and L2 is 120/16 = 7.5. K1 and K2 are
		// each 256/128 = 2, and H2 is 16/8 = 2. In every call the first argument equals (n − 1)/2
		// for n coefficients, for example 2 for five.
		H1 = new Filter(2, hvals);
		float[] gvals = { 1f / 16f, -4f / 16f, 6f / 16f, -4f / 16f, 1f / 16f };
		G = new Filter(2, gvals);
		float[] l1vals = { 1f / 16f, 8f / 16f, 22f / 16f, 8f / 16f, 1f / 16f };
		L1 = new Filter(2, l1vals);
		float[] l2vals = { 1f / 16f, 8f / 16f, 27f / 16f, 48f / 16f, 27f / 16f, 8f / 16f, 1f / 16f };
		L2 = new Filter(3, l2vals);
		float[] k1vals = { -1f / 128f, -4f / 128f, 4f / 128f, 36f / 128f, 186f / 128f, 36f / 128f, 4f / 128f, -4f / 128f, -1f / 128f };
		K1 = new Filter(4, k1vals);
		float[] k2vals = { -1f / 128f, -4f / 128f, -1f / 128f, 16f / 128f, 34f / 128f, 168f / 128f, 34f / 128f, 16f / 128f, -1f / 128f, -4f / 128f, -1f / 128f };
		K2 = new Filter(5, k2vals);
		float[] h2vals = { -1f / 8f, -1f / 8f, 5f / 8f, 10f / 8f, 5f / 8f, -1f / 8f, -1f / 8f };
		H2 = new Filter(3, h2vals);
		// readFilters rebuilds the array in this same slot order, although it reads L2 from the
		// file before K1.
		filters = new Filter[]{ H1, G, H2, L1, K1, L2, K2 };

		try {
			// Runs last so saved choices override the defaults set in initComponents. Any failure,
			// including a missing file on first run, is swallowed, and the settings after the
			// failing step keep their defaults.
			readConfig();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the configuration properties from file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void readConfig() throws FileNotFoundException, IOException {
		// Reads <home>/.jpsychomorph/config.txt, the same path writeConfig creates. When the file
		// is missing, FileInputStream throws before any setting is touched.
		String configFile = System.getProperty("user.home") + File.separator +
				".jpsychomorph" + File.separator + "config.txt";
		System.out.println("configFile = " + configFile);
		FileInputStream fis = new FileInputStream(configFile);
		// Properties.load parses key=value lines; keys this method does not know stay in the
		// object and are written back by writeConfig.
		properties.load(fis);
		fis.close();
		// Average settings
		String prop = properties.getProperty("texture");
		if (prop != null) {
			// The accepted values are exactly the strings writeConfig writes; an unrecognised
			// value leaves the current selection unchanged.
			if (prop.equals("None")) {
				noTextureRadioButtonMenuItem.setSelected(true);
			} else if (prop.equals("Mag")) {
				averageTextureCheckBoxMenuItem.setSelected(true);
			} else if (prop.equals("MRF")) {
				averageMRFMenuItem.setSelected(true);
			}
		}
		prop = properties.getProperty("filters");
		if (prop != null) {
			// Reloads the filter file whose path readFilters recorded; a file that has since gone
			// throws FileNotFoundException and stops the rest of readConfig.
			readFilters(new File(prop));
		}
		prop = properties.getProperty("autoResize");
		if (prop != null) {
			// Boolean.parseBoolean gives true only for "true" in any case, so any other text
			// clears the option.
			autoResizeMenuItem.setState(Boolean.parseBoolean(prop));
		}
		prop = properties.getProperty("shapeNormalisation");
		if (prop != null) {
			if (prop.equals("None")) {
				noNormalisationRadioButton.setSelected(true);
			} else if (prop.equals("TwoPoint")) {
				eyeNormalisationRadioButton.setSelected(true);
			} else if (prop.equals("ThreePoint")) {
				threePointNormalisationRadioButton.setSelected(true);
			} else if (prop.equals("Full")) {
				fullNormalisationRadioButton.setSelected(true);
			}
		}
		// Warping settings
		prop = properties.getProperty("warp");
		if (prop != null) {
			if (prop.equals("Multiscale")) {
				multiscaleWarpRadioButton.setSelected(true);
			} else if (prop.equals("Linear")) {
				linearWarpRadioButton.setSelected(true);
			} else if (prop.equals("TPS")) {
				tpsWarpRadioButton.setSelected(true);
			}
		}
		prop = properties.getProperty("overlap");
		if (prop != null) {
			overlapCheckBoxMenuItem.setState(Boolean.parseBoolean(prop));
		}
		// PCA settings
		prop = properties.getProperty("pcaMaskInput");
		if (prop != null) {
			maskInputCheckBoxMenuItem.setState(Boolean.parseBoolean(prop));
		}
		prop = properties.getProperty("pcaMaskOutput");
		if (prop != null) {
			maskOutputCheckBoxMenuItem.setState(Boolean.parseBoolean(prop));
		}
		// Delineator settings
		prop = properties.getProperty("lockSliders");
		if (prop != null) {
			getDelineator().getLockCheckBox().setSelected(Boolean.parseBoolean(prop));
		}
		prop = properties.getProperty("autoLoadTemplate");
		if (prop != null) {
			getDelineator().setAutoLoadTemplateState(Boolean.parseBoolean(prop));
		}
		prop = properties.getProperty("autoSaveTemplate");
		if (prop != null) {
			getDelineator().setAutoSaveTemplateState(Boolean.parseBoolean(prop));
		}
		prop = properties.getProperty("normPoints");
		if (prop != null) {
			// Expects three whitespace-separated integers as written by writeConfig, for example
			// "4 9 17" gives {4, 9, 17}. Fewer than three tokens make nextInt throw, so the model
			// and plugin settings below are skipped.
			Scanner sc = new Scanner(prop);
			int[] normPoints = new int[3];
			for (int i = 0; i < 3; i++) {
				normPoints[i] = sc.nextInt();
			}
			getDelineator().getIZP().setNormPoints(normPoints);
		}
		// Models
		prop = properties.getProperty("asm");
		if (prop != null) {
			delineator.asm = new ASM();
			// Each saved model path is read straight into the matching DelineatorForm field at
			// start-up. An exception from any of these reads stops readConfig, so later models and
			// plugins stay unloaded.
			delineator.asm.read(prop, 0.95);
		}
		prop = properties.getProperty("orasm");
		if (prop != null) {
			delineator.orasm = new ORASM();
			File f = new File(prop);
			delineator.orasm.read(f.getPath(), "orasm", 0.9f);

		}
		prop = properties.getProperty("clm");
		if (prop != null) {
			delineator.clm = new CLM();
			File f = new File(prop);
			delineator.clm.read(f.getPath());
		}
		prop = properties.getProperty("psm");
		if (prop != null) {
			delineator.psm = new PSMNode();
			File f = new File(prop);
			delineator.psm.read(f.getPath());
		}
		// Plugins
		prop = properties.getProperty("plugins");
		if (prop != null) {
			// Entries are joined with the platform path separator (':' on Unix, ';' on Windows).
			// Empty entries and anything not ending in .jar are skipped, so "a.jar::b.txt" loads
			// only a.jar.
			for (String path : prop.split(File.pathSeparator)) {
				if (!path.equals("") && path.endsWith(".jar")) {
					getDelineator().addPlugin(new File(path));
				}
			}
		}
	}

	/**
	 * Writes the config file
	 * @throws IOException
	 */
	public void writeConfig() throws IOException {
		// Creates the settings folder if needed. If it still cannot be written, the FileWriter
		// below raises the IOException that the close handler turns into a warning.
		String configDir = System.getProperty("user.home") + File.separator +
				".jpsychomorph";
		String configFile = configDir + File.separator + "config.txt";
		File conDir = new File(configDir);
		if (!conDir.exists()) {
			conDir.mkdirs();
		}
		// Texture, normalisation and warp are each a radio group, so at most one branch matches.
		// When none is selected (the normalisation group starts empty), the key keeps its previous
		// value.
		if (noTextureRadioButtonMenuItem.isSelected()) {
			properties.setProperty("texture", "None");
		} else if (averageTextureCheckBoxMenuItem.isSelected()) {
			properties.setProperty("texture", "Mag");
		} else if (averageMRFMenuItem.isSelected()) {
			properties.setProperty("texture", "MRF");
		}
		properties.setProperty("autoResize", autoResizeMenuItem.getState() ? "true" : "false");
		if (noNormalisationRadioButton.isSelected()) {
			properties.setProperty("shapeNormalisation", "None");
		} else if (eyeNormalisationRadioButton.isSelected()) {
			properties.setProperty("shapeNormalisation", "TwoPoint");
		} else if (threePointNormalisationRadioButton.isSelected()) {
			properties.setProperty("shapeNormalisation", "ThreePoint");
		} else if (fullNormalisationRadioButton.isSelected()) {
			properties.setProperty("shapeNormalisation", "Full");
		}
		if (multiscaleWarpRadioButton.isSelected()) {
			properties.setProperty("warp", "Multiscale");
		} else if (linearWarpRadioButton.isSelected()) {
			properties.setProperty("warp", "Linear");
		} else if (tpsWarpRadioButton.isSelected()) {
			properties.setProperty("warp", "TPS");
		}
		properties.setProperty("overlap", overlapCheckBoxMenuItem.getState() ? "true" : "false");
		properties.setProperty("pcaMaskInput", maskInputCheckBoxMenuItem.getState() ? "true" : "false");
		properties.setProperty("pcaMaskOutput", maskOutputCheckBoxMenuItem.getState() ? "true" : "false");
		properties.setProperty("lockSliders",
				getDelineator().getLockCheckBox().isSelected() ? "true" : "false");
		properties.setProperty("autoLoadTemplate",
				getDelineator().getAutoLoadTemplateState() ? "true" : "false");
		properties.setProperty("autoSaveTemplate",
				getDelineator().getAutoSaveTemplateState() ? "true" : "false");
		int[] normPoints = getDelineator().getIZP().getNormPoints();
		// Written space-separated, the form that readConfig's Scanner expects, for example {2, 5,
		// 11} becomes "2 5 11".
		properties.setProperty("normPoints", "" + normPoints[0] + " " + normPoints[1] + " " + normPoints[2]);
		FileWriter fw = new FileWriter(configFile);
		// store writes every key in the shared Properties, including the filter, model and plugin
		// paths that this method never sets.
		properties.store(fw, "Properties for JPsychoMorph");
		fw.close();
	}

	/**
	 * Lets other forms read settings, including keys this form never interprets.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A value set here is written out by writeConfig at exit and is in the properties that
	 * readConfig loads on the next start.
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * Adds a menu to the system menu
	 * @param menu
	 */
	public void addMenu(JMenu menu) {
		// The bar ends with glue then helpMenu, so index − 1 is the glue; both are removed and
		// then re-added after the new menu so Help stays rightmost. The Float 0f selects
		// Container.add(Component, Object), a layout constraint rather than an index, so the new
		// menu goes to the end of the bar. Each call relies on glue sitting directly before
		// helpMenu and puts it back there.
		int index = jMenuBar1.getComponentIndex(helpMenu);
		jMenuBar1.remove(helpMenu);
		jMenuBar1.remove(index - 1);
		jMenuBar1.add(menu, 0f);
		// Add glue etc to help menu
		jMenuBar1.add(Box.createHorizontalGlue());
		jMenuBar1.add(helpMenu, 1f);
		jMenuBar1.revalidate();
	}

	public DelineatorForm getDelineator() {
		return delineator;
	}

	public Image getLeftImage() {
		return leftImagePanel.getImage();
	}

	public ImageZoomPanel getLeftImagePanel() {
		return leftImagePanel;
	}

	public ImageZoomPanel getRightImagePanel() {
		return rightImagePanel;
	}

	public Image getRightImage() {
		return rightImagePanel.getImage();
	}

	public Template getLeftTemplate() {
		return leftImagePanel.getTemplate();
	}

	public Template getRightTemplate() {
		return rightImagePanel.getTemplate();
	}

	public JFileChooser getFileChooser() {
		return jFileChooser1;
	}

	public void setFileChooser(JFileChooser chooser) {
		jFileChooser1 = chooser;
	}

	public Filter[] getFilters() {
		return filters;
	}

	public int getBorderModel() {
		return bm;
	}

	/**
	 * Progress callback for Transformer. It shows a frame in the left panel and paints it at once
	 * with paintImmediately, so the frame appears even while the caller keeps the event thread
	 * busy. The 10 ms sleep spaces out successive frames, and an interrupt only cuts the pause
	 * short.
	 */
	public void drawImage(Image img, Template tem, boolean warped) {
		// Set the new left image
		leftImagePanel.setImage(img);
		leftImagePanel.setTemplate(tem);
		leftImagePanel.paintImmediately(0, 0, leftImagePanel.getWidth(), leftImagePanel.getHeight());
		try {
			Thread.sleep(10);
		} catch (InterruptedException ie) {
		};
	}

	/**
	 * Same as drawImage for the right panel, where the average in progress is shown.
	 */
	public void drawAverage(Image img, Template tem, int i, int count) {
		// Set the new right image
		rightImagePanel.setImage(img);
		rightImagePanel.setTemplate(tem);
		rightImagePanel.paintImmediately(0, 0, rightImagePanel.getWidth(), rightImagePanel.getHeight());
		try {
			Thread.sleep(10);
		} catch (InterruptedException ie) {
		};
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		// Creates every widget, then fills the bar in the order File, Average, Edit, PCA, View,
		// Zoom, glue, Help. Each action listener only forwards to its matching ...ActionPerformed
		// method.
		jFileChooser1 = new JFileChooser();
		zoomButtonGroup = new javax.swing.ButtonGroup();
		viewButtonGroup = new javax.swing.ButtonGroup();
		normaliseButtonGroup = new javax.swing.ButtonGroup();
		textureButtonGroup = new javax.swing.ButtonGroup();
		warpButtonGroup = new javax.swing.ButtonGroup();
		jSplitPane1 = new javax.swing.JSplitPane();
		jScrollPane1 = new javax.swing.JScrollPane();
		jScrollPane2 = new javax.swing.JScrollPane();
		jMenuBar1 = new javax.swing.JMenuBar();
		fileMenu = new javax.swing.JMenu();
		loadLeftImageMenuItem = new javax.swing.JMenuItem();
		loadRightImageMenuItem = new javax.swing.JMenuItem();
		loadLeftTemplateMenuItem = new javax.swing.JMenuItem();
		loadRightTemplateMenuItem = new javax.swing.JMenuItem();
		jSeparator7 = new javax.swing.JSeparator();
		saveLeftImageMenuItem = new javax.swing.JMenuItem();
		saveRightImageMenuItem = new javax.swing.JMenuItem();
		saveLeftTemplateMenuItem = new javax.swing.JMenuItem();
		saveRightTemplateMenuItem = new javax.swing.JMenuItem();
		jSeparator6 = new javax.swing.JSeparator();
		videoMorphMenuItem = new javax.swing.JMenuItem();
		startTrackerMenuItem = new javax.swing.JMenuItem();
		averageMenu = new javax.swing.JMenu();
		averageImagesMenuItem = new javax.swing.JMenuItem();
		TextureProcessingMenu = new javax.swing.JMenu();
		noTextureRadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
		averageTextureCheckBoxMenuItem = new javax.swing.JRadioButtonMenuItem();
		averageMRFMenuItem = new javax.swing.JRadioButtonMenuItem();
		loadFiltersMenuItem = new javax.swing.JMenuItem();
		makeListMenuItem = new javax.swing.JMenuItem();
		autoResizeMenuItem = new javax.swing.JCheckBoxMenuItem();
		jSeparator1 = new javax.swing.JSeparator();
		groupwiseMenuItem = new javax.swing.JMenuItem();
		groupwiseTemplateMenuItem = new javax.swing.JMenuItem();
		jSeparator4 = new javax.swing.JSeparator();
		jMenu1 = new javax.swing.JMenu();
		noNormalisationRadioButton = new javax.swing.JRadioButtonMenuItem();
		eyeNormalisationRadioButton = new javax.swing.JRadioButtonMenuItem();
		threePointNormalisationRadioButton = new javax.swing.JRadioButtonMenuItem();
		fullNormalisationRadioButton = new javax.swing.JRadioButtonMenuItem();
		warpingMenu = new javax.swing.JMenu();
		multiscaleWarpRadioButton = new javax.swing.JRadioButtonMenuItem();
		linearWarpRadioButton = new javax.swing.JRadioButtonMenuItem();
		tpsWarpRadioButton = new javax.swing.JRadioButtonMenuItem();
		jSeparator5 = new javax.swing.JSeparator();
		overlapCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
		editMenu = new javax.swing.JMenu();
		alignEyesMenuItem = new javax.swing.JMenuItem();
		batchAlignEyesMenuItem = new javax.swing.JMenuItem();
		batchWarpMenuItem = new javax.swing.JMenuItem();
		pcaMenu = new javax.swing.JMenu();
		buildShapePCAMenuItem = new javax.swing.JMenuItem();
		batchShapeAnalyseMenuItem = new javax.swing.JMenuItem();
		batchShapeReconstructMenuItem = new javax.swing.JMenuItem();
		pcaShapeComponentMenuItem = new javax.swing.JMenuItem();
		jSeparator2 = new javax.swing.JSeparator();
		buildImagePCAMenuItem = new javax.swing.JMenuItem();
		batchImageAnalyseMenuItem = new javax.swing.JMenuItem();
		batchImageReconstructMenuItem = new javax.swing.JMenuItem();
		jMenu6 = new javax.swing.JMenu();
		maskInputCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
		maskOutputCheckBoxMenuItem = new javax.swing.JCheckBoxMenuItem();
		viewMenu = new javax.swing.JMenu();
		displayOffMenuItem = new javax.swing.JRadioButtonMenuItem();
		displayTemplateMenuItem = new javax.swing.JRadioButtonMenuItem();
		displayThreePointsMenuItem = new javax.swing.JRadioButtonMenuItem();
		jSeparator3 = new javax.swing.JSeparator();
		displayRectangleMenuItem = new javax.swing.JCheckBoxMenuItem();
		displayLabelsMenuItem = new javax.swing.JCheckBoxMenuItem();
		zoomMenu = new javax.swing.JMenu();
		jMenu2 = new javax.swing.JMenu();
		zoom25RadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
		zoom50RadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
		zoom100RadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
		zoom200RadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
		zoom400RadioButtonMenuItem = new javax.swing.JRadioButtonMenuItem();
		jMenu4 = new javax.swing.JMenu();
		zoom25RadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
		zoom50RadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
		zoom100RadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
		zoom200RadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
		zoom400RadioButtonMenuItem1 = new javax.swing.JRadioButtonMenuItem();
		jMenu3 = new javax.swing.JMenu();
		zoom25RadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
		zoom50RadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
		zoom100RadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
		zoom200RadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
		zoom400RadioButtonMenuItem2 = new javax.swing.JRadioButtonMenuItem();
		helpMenu = new javax.swing.JMenu();
		onlineHelpMenuItem = new javax.swing.JMenuItem();

		// Closing is left to the constructor's window listener, which saves the settings before
		// exiting.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// A provisional pixel location; the constructor resets it to half once the frame is on
		// screen.
		jSplitPane1.setDividerLocation(50);
		jSplitPane1.setResizeWeight(0.5);
		jSplitPane1.setPreferredSize(new java.awt.Dimension(600, 400));
		// Forwards ancestor resizes to jSplitPane1AncestorResized, whose body is empty.
		jSplitPane1.addHierarchyBoundsListener(new java.awt.event.HierarchyBoundsListener() {
			public void ancestorMoved(java.awt.event.HierarchyEvent evt) {
			}

			public void ancestorResized(java.awt.event.HierarchyEvent evt) {
				jSplitPane1AncestorResized(evt);
			}
		});

		jScrollPane1.setAutoscrolls(true);
		jScrollPane1.setPreferredSize(new java.awt.Dimension(400, 500));
		jSplitPane1.setLeftComponent(jScrollPane1);

		jScrollPane1.setViewportView(leftImagePanel);

		jScrollPane2.setPreferredSize(new java.awt.Dimension(400, 500));
		jSplitPane1.setRightComponent(jScrollPane2);

		jScrollPane2.setViewportView(rightImagePanel);

		fileMenu.setText("File");
		loadLeftImageMenuItem.setText("Load left Image");
		loadLeftImageMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadLeftImageMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(loadLeftImageMenuItem);

		loadRightImageMenuItem.setText("Load Right Image");
		loadRightImageMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadRightImageMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(loadRightImageMenuItem);

		loadLeftTemplateMenuItem.setText("Load Left Template");
		loadLeftTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadLeftTemplateMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(loadLeftTemplateMenuItem);

		loadRightTemplateMenuItem.setText("Load Right Template");
		loadRightTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadRightTemplateMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(loadRightTemplateMenuItem);

		fileMenu.add(jSeparator7);

		saveLeftImageMenuItem.setText("Save Left Image");
		saveLeftImageMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveLeftImageMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(saveLeftImageMenuItem);

		saveRightImageMenuItem.setText("Save Right Image");
		saveRightImageMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveRightImageMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(saveRightImageMenuItem);

		saveLeftTemplateMenuItem.setText("Save Left Template");
		saveLeftTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveLeftTemplateMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(saveLeftTemplateMenuItem);

		saveRightTemplateMenuItem.setText("Save Right Template");
		saveRightTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveRightTemplateMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(saveRightTemplateMenuItem);

		fileMenu.add(jSeparator6);

		videoMorphMenuItem.setText("Start video morph");
		videoMorphMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				videoMorphMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(videoMorphMenuItem);

		startTrackerMenuItem.setText("Start Tracker");
		startTrackerMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				startTrackerMenuItemActionPerformed(evt);
			}
		});

		fileMenu.add(startTrackerMenuItem);

		jMenuBar1.add(fileMenu);

		averageMenu.setText("Average");
		averageImagesMenuItem.setText("Average Images ...");
		averageImagesMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				averageImagesMenuItemActionPerformed(evt);
			}
		});

		averageMenu.add(averageImagesMenuItem);

		TextureProcessingMenu.setText("Texture processing");
		textureButtonGroup.add(noTextureRadioButtonMenuItem);
		// None is the starting texture choice, so averaging takes the plain path until Wavelet
		// Magnitude is picked here or by readConfig.
		noTextureRadioButtonMenuItem.setSelected(true);
		noTextureRadioButtonMenuItem.setText("None");
		TextureProcessingMenu.add(noTextureRadioButtonMenuItem);

		textureButtonGroup.add(averageTextureCheckBoxMenuItem);
		averageTextureCheckBoxMenuItem.setText("Wavelet Magnitude");
		TextureProcessingMenu.add(averageTextureCheckBoxMenuItem);

		textureButtonGroup.add(averageMRFMenuItem);
		averageMRFMenuItem.setText("Wavelet MRF");
		TextureProcessingMenu.add(averageMRFMenuItem);

		loadFiltersMenuItem.setText("Load Filters");
		loadFiltersMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadFiltersMenuItemActionPerformed(evt);
			}
		});

		TextureProcessingMenu.add(loadFiltersMenuItem);

		averageMenu.add(TextureProcessingMenu);

		makeListMenuItem.setText("Make average list");
		makeListMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				makeListMenuItemActionPerformed(evt);
			}
		});

		averageMenu.add(makeListMenuItem);

		autoResizeMenuItem.setSelected(true);
		autoResizeMenuItem.setText("Auto Resize Average Template");
		averageMenu.add(autoResizeMenuItem);

		averageMenu.add(jSeparator1);

		groupwiseMenuItem.setText("Groupwise alignment");
		groupwiseMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				groupwiseMenuItemActionPerformed(evt);
			}
		});

		averageMenu.add(groupwiseMenuItem);

		groupwiseTemplateMenuItem.setText("Estimate Templates");
		groupwiseTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				groupwiseTemplateMenuItemActionPerformed(evt);
			}
		});

		averageMenu.add(groupwiseTemplateMenuItem);

		averageMenu.add(jSeparator4);

		// No item in this group starts selected. Until the user or the config picks one, every
		// normalisation lookup takes its fallback of 3, except batch eye alignment, which asks.
		jMenu1.setText("Shape normalisation");
		normaliseButtonGroup.add(noNormalisationRadioButton);
		noNormalisationRadioButton.setText("None");
		jMenu1.add(noNormalisationRadioButton);

		normaliseButtonGroup.add(eyeNormalisationRadioButton);
		eyeNormalisationRadioButton.setText("Two point");
		jMenu1.add(eyeNormalisationRadioButton);

		normaliseButtonGroup.add(threePointNormalisationRadioButton);
		threePointNormalisationRadioButton.setText("Three point");
		jMenu1.add(threePointNormalisationRadioButton);

		normaliseButtonGroup.add(fullNormalisationRadioButton);
		fullNormalisationRadioButton.setText("Full (Procrustes)");
		jMenu1.add(fullNormalisationRadioButton);

		averageMenu.add(jMenu1);

		warpingMenu.setText("Warping options");
		warpButtonGroup.add(multiscaleWarpRadioButton);
		multiscaleWarpRadioButton.setSelected(true);
		multiscaleWarpRadioButton.setText("Multiscale");
		warpingMenu.add(multiscaleWarpRadioButton);

		warpButtonGroup.add(linearWarpRadioButton);
		linearWarpRadioButton.setText("Linear");
		warpingMenu.add(linearWarpRadioButton);

		warpButtonGroup.add(tpsWarpRadioButton);
		tpsWarpRadioButton.setText("Thin plate spline");
		warpingMenu.add(tpsWarpRadioButton);

		warpingMenu.add(jSeparator5);

		overlapCheckBoxMenuItem.setText("Overlap Control");
		warpingMenu.add(overlapCheckBoxMenuItem);

		averageMenu.add(warpingMenu);

		jMenuBar1.add(averageMenu);

		editMenu.setText("Edit");
		alignEyesMenuItem.setText("Align eyes");
		alignEyesMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				alignEyesMenuItemActionPerformed(evt);
			}
		});

		editMenu.add(alignEyesMenuItem);

		batchAlignEyesMenuItem.setText("Batch Align Eyes");
		batchAlignEyesMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchAlignEyesMenuItemActionPerformed(evt);
			}
		});

		editMenu.add(batchAlignEyesMenuItem);

		batchWarpMenuItem.setText("Batch Warp");
		batchWarpMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchWarpMenuItemActionPerformed(evt);
			}
		});

		editMenu.add(batchWarpMenuItem);

		jMenuBar1.add(editMenu);

		pcaMenu.setText("PCA");
		buildShapePCAMenuItem.setText("Build Shape PCA (ASM)");
		buildShapePCAMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buildShapePCAMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(buildShapePCAMenuItem);

		batchShapeAnalyseMenuItem.setText("Batch Analyse Shape");
		batchShapeAnalyseMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchShapeAnalyseMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(batchShapeAnalyseMenuItem);

		batchShapeReconstructMenuItem.setText("Batch Shape Reconstruct");
		batchShapeReconstructMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchShapeReconstructMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(batchShapeReconstructMenuItem);

		pcaShapeComponentMenuItem.setText("Construct shape component");
		pcaShapeComponentMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				pcaShapeComponentMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(pcaShapeComponentMenuItem);

		pcaMenu.add(jSeparator2);

		buildImagePCAMenuItem.setText("Build Image PCA (PCI)");
		buildImagePCAMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buildImagePCAMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(buildImagePCAMenuItem);

		batchImageAnalyseMenuItem.setText("Batch Analyse Images");
		batchImageAnalyseMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchImageAnalyseMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(batchImageAnalyseMenuItem);

		batchImageReconstructMenuItem.setText("Batch Image Reconstruct");
		batchImageReconstructMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				batchImageReconstructMenuItemActionPerformed(evt);
			}
		});

		pcaMenu.add(batchImageReconstructMenuItem);

		jMenu6.setText("PCA Options");
		maskInputCheckBoxMenuItem.setSelected(true);
		maskInputCheckBoxMenuItem.setText("Mask Input Images");
		maskInputCheckBoxMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				maskInputCheckBoxMenuItemActionPerformed(evt);
			}
		});

		jMenu6.add(maskInputCheckBoxMenuItem);

		maskOutputCheckBoxMenuItem.setSelected(true);
		maskOutputCheckBoxMenuItem.setText("Mask output images");
		jMenu6.add(maskOutputCheckBoxMenuItem);

		pcaMenu.add(jMenu6);

		jMenuBar1.add(pcaMenu);

		viewMenu.setText("View");
		viewButtonGroup.add(displayOffMenuItem);
		displayOffMenuItem.setText("Display Off");
		displayOffMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				displayOffMenuItemActionPerformed(evt);
			}
		});

		viewMenu.add(displayOffMenuItem);

		viewButtonGroup.add(displayTemplateMenuItem);
		displayTemplateMenuItem.setSelected(true);
		displayTemplateMenuItem.setText("Display Template");
		displayTemplateMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				displayTemplateMenuItemActionPerformed(evt);
			}
		});

		viewMenu.add(displayTemplateMenuItem);

		viewButtonGroup.add(displayThreePointsMenuItem);
		displayThreePointsMenuItem.setText("Display 3 Points");
		displayThreePointsMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				displayThreePointsMenuItemActionPerformed(evt);
			}
		});

		viewMenu.add(displayThreePointsMenuItem);

		viewMenu.add(jSeparator3);

		displayRectangleMenuItem.setSelected(true);
		displayRectangleMenuItem.setText("Display Rectangle");
		displayRectangleMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				displayRectangleMenuItemActionPerformed(evt);
			}
		});

		viewMenu.add(displayRectangleMenuItem);

		displayLabelsMenuItem.setText("Display Labels");
		displayLabelsMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				displayLabelsMenuItemActionPerformed(evt);
			}
		});

		viewMenu.add(displayLabelsMenuItem);

		jMenuBar1.add(viewMenu);

		zoomMenu.setText("Zoom");
		jMenu2.setText("Both");
		// One zoomButtonGroup spans the Both, Left and Right submenus. Picking a Left zoom
		// deselects the Both item, so the menu shows only the last zoom chosen, not each panel's
		// current zoom.
		zoomButtonGroup.add(zoom25RadioButtonMenuItem);
		zoom25RadioButtonMenuItem.setText("25%");
		zoom25RadioButtonMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom25RadioButtonMenuItemActionPerformed(evt);
			}
		});

		jMenu2.add(zoom25RadioButtonMenuItem);

		zoomButtonGroup.add(zoom50RadioButtonMenuItem);
		zoom50RadioButtonMenuItem.setText("50%");
		zoom50RadioButtonMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom50RadioButtonMenuItemActionPerformed(evt);
			}
		});

		jMenu2.add(zoom50RadioButtonMenuItem);

		zoomButtonGroup.add(zoom100RadioButtonMenuItem);
		zoom100RadioButtonMenuItem.setSelected(true);
		zoom100RadioButtonMenuItem.setText("100%");
		zoom100RadioButtonMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom100RadioButtonMenuItemActionPerformed(evt);
			}
		});

		jMenu2.add(zoom100RadioButtonMenuItem);

		zoomButtonGroup.add(zoom200RadioButtonMenuItem);
		zoom200RadioButtonMenuItem.setText("200%");
		zoom200RadioButtonMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom200RadioButtonMenuItemActionPerformed(evt);
			}
		});

		jMenu2.add(zoom200RadioButtonMenuItem);

		zoomButtonGroup.add(zoom400RadioButtonMenuItem);
		zoom400RadioButtonMenuItem.setText("400%");
		zoom400RadioButtonMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom400RadioButtonMenuItemActionPerformed(evt);
			}
		});

		jMenu2.add(zoom400RadioButtonMenuItem);

		zoomMenu.add(jMenu2);

		jMenu4.setText("Left");
		zoomButtonGroup.add(zoom25RadioButtonMenuItem1);
		zoom25RadioButtonMenuItem1.setText("25%");
		zoom25RadioButtonMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom25RadioButtonMenuItem1ActionPerformed(evt);
			}
		});

		jMenu4.add(zoom25RadioButtonMenuItem1);

		zoomButtonGroup.add(zoom50RadioButtonMenuItem1);
		zoom50RadioButtonMenuItem1.setText("50%");
		zoom50RadioButtonMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom50RadioButtonMenuItem1ActionPerformed(evt);
			}
		});

		jMenu4.add(zoom50RadioButtonMenuItem1);

		zoomButtonGroup.add(zoom100RadioButtonMenuItem1);
		zoom100RadioButtonMenuItem1.setText("100%");
		zoom100RadioButtonMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom100RadioButtonMenuItem1ActionPerformed(evt);
			}
		});

		jMenu4.add(zoom100RadioButtonMenuItem1);

		zoomButtonGroup.add(zoom200RadioButtonMenuItem1);
		zoom200RadioButtonMenuItem1.setText("200%");
		zoom200RadioButtonMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom200RadioButtonMenuItem1ActionPerformed(evt);
			}
		});

		jMenu4.add(zoom200RadioButtonMenuItem1);

		zoomButtonGroup.add(zoom400RadioButtonMenuItem1);
		zoom400RadioButtonMenuItem1.setText("400%");
		zoom400RadioButtonMenuItem1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom400RadioButtonMenuItem1ActionPerformed(evt);
			}
		});

		jMenu4.add(zoom400RadioButtonMenuItem1);

		zoomMenu.add(jMenu4);

		jMenu3.setText("Right");
		zoomButtonGroup.add(zoom25RadioButtonMenuItem2);
		zoom25RadioButtonMenuItem2.setText("25%");
		zoom25RadioButtonMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom25RadioButtonMenuItem2ActionPerformed(evt);
			}
		});

		jMenu3.add(zoom25RadioButtonMenuItem2);

		zoomButtonGroup.add(zoom50RadioButtonMenuItem2);
		zoom50RadioButtonMenuItem2.setText("50%");
		zoom50RadioButtonMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom50RadioButtonMenuItem2ActionPerformed(evt);
			}
		});

		jMenu3.add(zoom50RadioButtonMenuItem2);

		zoomButtonGroup.add(zoom100RadioButtonMenuItem2);
		zoom100RadioButtonMenuItem2.setText("100%");
		zoom100RadioButtonMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom100RadioButtonMenuItem2ActionPerformed(evt);
			}
		});

		jMenu3.add(zoom100RadioButtonMenuItem2);

		zoomButtonGroup.add(zoom200RadioButtonMenuItem2);
		zoom200RadioButtonMenuItem2.setText("200%");
		zoom200RadioButtonMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom200RadioButtonMenuItem2ActionPerformed(evt);
			}
		});

		jMenu3.add(zoom200RadioButtonMenuItem2);

		zoomButtonGroup.add(zoom400RadioButtonMenuItem2);
		zoom400RadioButtonMenuItem2.setText("400%");
		zoom400RadioButtonMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				zoom400RadioButtonMenuItem2ActionPerformed(evt);
			}
		});

		jMenu3.add(zoom400RadioButtonMenuItem2);

		zoomMenu.add(jMenu3);

		jMenuBar1.add(zoomMenu);

		helpMenu.setText("Help");
		onlineHelpMenuItem.setText("Online Help");
		onlineHelpMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {

				onlineHelpMenuItemActionPerformed(evt);
			}
		});

		helpMenu.add(onlineHelpMenuItem);

		// The glue pushes Help to the right edge; addMenu relies on this glue sitting directly
		// before helpMenu.
		jMenuBar1.add(Box.createHorizontalGlue());
		jMenuBar1.add(helpMenu);

		setJMenuBar(jMenuBar1);

		// The container gaps surround the split pane, which may grow without limit from its
		// 380×259 default.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
		.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
		.addContainerGap())
				);
		// pack sizes the frame from the preferred sizes; the constructor then overrides this with
		// setSize(800, 500).
		pack();
	}//GEN-END:initComponents

	private void zoom200RadioButtonMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom200RadioButtonMenuItemActionPerformed

		// The zoom pairs match the menu percentage as a ratio: 200% is (2, 1), 50% is (1, 2) and
		// 25% is (1, 4).
		leftImagePanel.setZoom(2, 1);
		rightImagePanel.setZoom(2, 1);

	}//GEN-LAST:event_zoom200RadioButtonMenuItemActionPerformed

	private void zoom100RadioButtonMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom100RadioButtonMenuItemActionPerformed

		leftImagePanel.setZoom(1, 1);
		rightImagePanel.setZoom(1, 1);

	}//GEN-LAST:event_zoom100RadioButtonMenuItemActionPerformed

	private void zoom50RadioButtonMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom50RadioButtonMenuItemActionPerformed

		leftImagePanel.setZoom(1, 2);
		rightImagePanel.setZoom(1, 2);

	}//GEN-LAST:event_zoom50RadioButtonMenuItemActionPerformed

	private void zoom25RadioButtonMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom25RadioButtonMenuItemActionPerformed

		leftImagePanel.setZoom(1, 4);
		rightImagePanel.setZoom(1, 4);

	}//GEN-LAST:event_zoom25RadioButtonMenuItemActionPerformed

	/**
	 * User load left image from file
	 */
	private void loadLeftImageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadLeftImageMenuItemActionPerformed
		// Loads an image into the left panel and, when auto-load is on, a template with the same
		// stem beside it, trying .tem before .dat.
		setUpFileDialog("Images", "jpg", "gif", "png", "bmp", "tiff", "jp2");
		int ok = jFileChooser1.showOpenDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				Image leftImage = ImageIO.read(f);
				// Switching both panels to state 1 and ticking Display Template keeps the View
				// menu in step with what the panels draw.
				rightImagePanel.setDisplayState(1);
				leftImagePanel.setDisplayState(1);
				displayTemplateMenuItem.setSelected(true);
				leftImagePanel.setImage(leftImage);
				leftImagePanel.setImgPath(f.getPath());
				if (delineator.getAutoLoadTemplateState()) {
					String temFile = f.getAbsolutePath();
					// Swaps the extension for a sibling template path, for example /img/p01.jpg
					// gives /img/p01.tem. Because the .tem string keeps the same stem,
					// substring(0, stopIndex) on it gives /img/p01.dat for the fallback.
					int stopIndex = temFile.lastIndexOf('.');
					temFile = temFile.substring(0, stopIndex) + ".tem";
					File file = new File(temFile);
					if (file.exists()) {
						Template leftTemplate = new Template();
						leftTemplate.read(temFile);
						leftImagePanel.setTemplate(leftTemplate);
						leftImagePanel.setTemPath(temFile);
					} else {
						// Try .dat file instead
						temFile = temFile.substring(0, stopIndex) + ".dat";
						file = new File(temFile);
						if (file.exists()) {
							Template leftTemplate = new Template();
							// .dat templates need the image height. ImageIO returns a decoded
							// BufferedImage, so getHeight gives the real height rather than -1.
							leftTemplate.read(temFile, leftImage.getHeight(this));
							leftImagePanel.setTemplate(leftTemplate);
							leftImagePanel.setTemPath(temFile);
						}
					}
				}
				// Paints at once so the new image and template show before the handler returns.
				leftImagePanel.paintImmediately(0, 0, leftImagePanel.getWidth(), leftImagePanel.getHeight());
			} catch (IOException e) {
				System.out.println("Unable to load image");
			}
		}
	}//GEN-LAST:event_loadLeftImageMenuItemActionPerformed

	private void jSplitPane1AncestorResized(java.awt.event.HierarchyEvent evt) {//GEN-FIRST:event_jSplitPane1AncestorResized
	}//GEN-LAST:event_jSplitPane1AncestorResized

	/**
	 * Mirror of the left-image loader for the right panel; both panels still switch to display
	 * state 1.
	 */
	private void loadRightImageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadRightImageMenuItemActionPerformed
		setUpFileDialog("Images", "jpg", "gif", "png", "bmp", "tiff", "jp2");
		int ok = jFileChooser1.showOpenDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				Image rightImage = ImageIO.read(f);
				rightImagePanel.setDisplayState(1);
				leftImagePanel.setDisplayState(1);
				displayTemplateMenuItem.setSelected(true);
				rightImagePanel.setImage(rightImage);
				rightImagePanel.setImgPath(f.getPath());
				if (delineator.getAutoLoadTemplateState()) {
					String temFile = f.getAbsolutePath();
					int stopIndex = temFile.lastIndexOf('.');
					temFile = temFile.substring(0, stopIndex) + ".tem";
					File file = new File(temFile);
					if (file.exists()) {
						Template rightTemplate = new Template();
						rightTemplate.read(temFile);
						rightImagePanel.setTemplate(rightTemplate);
						rightImagePanel.setTemPath(temFile);
					} else {
						// Try .dat file instead
						temFile = temFile.substring(0, stopIndex) + ".dat";
						file = new File(temFile);
						if (file.exists()) {
							Template rightTemplate = new Template();
							rightTemplate.read(temFile, rightImage.getHeight(this));
							rightImagePanel.setTemplate(rightTemplate);
							rightImagePanel.setTemPath(temFile);
						}
					}
				}
				rightImagePanel.paintImmediately(0, 0, rightImagePanel.getWidth(), rightImagePanel.getHeight());
			} catch (IOException e) {
				System.out.println("Unable to load image");
			}
		}
	}//GEN-LAST:event_loadRightImageMenuItemActionPerformed

	private void loadLeftTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadLeftTemplateMenuItemActionPerformed
		setUpFileDialog("Templates", "tem", "dat");
		int ok = jFileChooser1.showOpenDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				FileInputStream fis = new FileInputStream(f);
				// The .dat branch needs an image already in the left panel, because its height is
				// passed to readDAT; a .tem file is read without one.
				if (f.getName().endsWith(".dat")) {
					Template leftTemplate = new Template();
					int h = leftImagePanel.getImage().getHeight(this);
					leftTemplate.readDAT(new DataInputStream(fis), h);
					leftImagePanel.setTemPath(f.getPath());
					rightImagePanel.setDisplayState(1);
					leftImagePanel.setDisplayState(1);
					displayTemplateMenuItem.setSelected(true);
					leftImagePanel.setTemplate(leftTemplate);
				} else {
					Template leftTemplate = new Template();
					leftTemplate.read(new DataInputStream(fis));
					rightImagePanel.setDisplayState(1);
					leftImagePanel.setDisplayState(1);
					displayTemplateMenuItem.setSelected(true);
					leftImagePanel.setTemplate(leftTemplate);
					leftImagePanel.setTemPath(f.getPath());
				}
				fis.close();
			} catch (IOException e) {
				System.out.println("Unable to load template");
			}
		}
	}//GEN-LAST:event_loadLeftTemplateMenuItemActionPerformed

	/**
	 * Mirror of the left-template loader; the .dat branch likewise needs an image in the right
	 * panel first.
	 */
	private void loadRightTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadRightTemplateMenuItemActionPerformed
		setUpFileDialog("Templates", "tem", "dat");
		int ok = jFileChooser1.showOpenDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				FileInputStream fis = new FileInputStream(f);
				if (f.getName().endsWith(".dat")) {
					Template rightTemplate = new Template();
					int h = rightImagePanel.getImage().getHeight(this);
					rightTemplate.readDAT(new DataInputStream(fis), h);
					rightImagePanel.setDisplayState(1);
					leftImagePanel.setDisplayState(1);
					displayTemplateMenuItem.setSelected(true);
					rightImagePanel.setTemplate(rightTemplate);
					rightImagePanel.setTemPath(f.getPath());
				} else {
					Template rightTemplate = new Template();
					rightTemplate.read(new DataInputStream(fis));
					rightImagePanel.setDisplayState(1);
					leftImagePanel.setDisplayState(1);
					displayTemplateMenuItem.setSelected(true);
					rightImagePanel.setTemplate(rightTemplate);
					rightImagePanel.setTemPath(f.getPath());
				}
				fis.close();
			} catch (IOException e) {
				System.out.println("Unable to load template");
			}
		}
	}//GEN-LAST:event_loadRightTemplateMenuItemActionPerformed

	private void zoom400RadioButtonMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom400RadioButtonMenuItemActionPerformed
		leftImagePanel.setZoom(4, 1);
		rightImagePanel.setZoom(4, 1);
	}//GEN-LAST:event_zoom400RadioButtonMenuItemActionPerformed

	/**
	 * Save left image to file
	 */
	private void saveLeftImageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveLeftImageMenuItemActionPerformed
		// DelineatorForm.writeImage also receives the panel's template and the auto-save flag. The
		// title changes only when it reports success, and any exception becomes an error dialog.
		setUpFileDialog("Images", "jpg", "gif", "png", "bmp", "tiff", "jp2");
		int ok = jFileChooser1.showSaveDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				Image img = leftImagePanel.getImage();
				if (DelineatorForm.writeImage(img, f, this, leftImagePanel.getTemplate(), delineator.getAutoSaveTemplateState())) {
					setTitle("PsychoMorph - " + f.getName());
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Error saving image " + f + ", error " + e, "Image write error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}//GEN-LAST:event_saveLeftImageMenuItemActionPerformed

	private void saveRightImageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveRightImageMenuItemActionPerformed
		setUpFileDialog("Images", "jpg", "gif", "png", "bmp", "tiff", "jp2");
		int ok = jFileChooser1.showSaveDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				Image img = rightImagePanel.getImage();
				if (DelineatorForm.writeImage(img, f, this, rightImagePanel.getTemplate(), delineator.getAutoSaveTemplateState())) {
					setTitle("PsychoMorph - " + f.getName());
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Error saving image " + f + ", error " + e, "Image write error", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
	}//GEN-LAST:event_saveRightImageMenuItemActionPerformed

	private void saveLeftTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveLeftTemplateMenuItemActionPerformed
		setUpFileDialog("Templates", "tem", "dat");
		int ok = jFileChooser1.showSaveDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				// The path goes to Template.write exactly as chosen in the dialog; no extension is
				// appended here.
				Template tmplt = leftImagePanel.getTemplate();
				tmplt.write(f.getPath());
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}//GEN-LAST:event_saveLeftTemplateMenuItemActionPerformed

	private void saveRightTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveRightTemplateMenuItemActionPerformed
		setUpFileDialog("Templates", "tem", "dat");
		int ok = jFileChooser1.showSaveDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f != null && ok == JFileChooser.APPROVE_OPTION) {
			try {
				Template tmplt = rightImagePanel.getTemplate();
				tmplt.write(f.getPath());
				setTitle("Delineator - " + f.getName());
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}//GEN-LAST:event_saveRightTemplateMenuItemActionPerformed

	/**
	 * Reads a txt file listing the images and templates to average, then averages them in a new thread
	 */
	private void averageImagesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_averageImagesMenuItemActionPerformed
		// The overlap option is read once here. BatchProcess runs on its own thread, which leaves
		// the event thread free to repaint the panels during the run.
		setUpFileDialog("Text files", "txt");
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		Average ae = new Average(this, f, overlapCheckBoxMenuItem.getState());
		BatchProcess bp = new BatchProcess(ae, "_aligned", this, jFileChooser1, f, leftImagePanel);
		Thread t = new Thread(bp);
		t.start();
	}//GEN-LAST:event_averageImagesMenuItemActionPerformed

	/**
	 * Set up a file dialog ready for use, using the specifed filter and extentions
	 * @param jFileChooser1
	 * @param type
	 * @param exts
	 */
	public static JFileChooser setUpFileDialog(JFileChooser jFileChooser1, String type, String... exts) {
		// Builds a new chooser on each call and keeps only the old one's current directory. This
		// drops leftovers such as a previous filter or the DIRECTORIES_ONLY mode set by the image
		// PCA builder. Reassigning the parameter does not change the caller's variable, hence the
		// returned chooser.
		FileNameExtensionFilter filter = new FileNameExtensionFilter(type, exts);
		File curDir = jFileChooser1.getCurrentDirectory();
		jFileChooser1 = new JFileChooser();
		jFileChooser1.setCurrentDirectory(curDir);
		jFileChooser1.setFileFilter(filter);
		return jFileChooser1;
	}

	/**
	 * Replaces the field, so getFileChooser returns the new chooser; references taken earlier
	 * still point at the old one.
	 */
	public JFileChooser setUpFileDialog(String type, String... exts) {
		jFileChooser1 = setUpFileDialog(jFileChooser1, type, exts);
		return jFileChooser1;
	}

	/**
	 * Fills the two lists from a list file of image/template pairs, then averages them into the
	 * right panel. A missing image or a bad template shows an error and returns with the lists
	 * partly filled and the panels unchanged.
	 */
	private void averageImages(ArrayList<Image> images, ArrayList<Template> templates) throws IOException {
		setUpFileDialog("Text files", "txt");
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		FileInputStream fis = new FileInputStream(f);
		Scanner s = new Scanner(fis);
		// Tokens are read in pairs. Scanner splits on whitespace, so quotes are stripped only when
		// the quoted name forms one token, for example "p01.jpg" becomes p01.jpg.
		while (s.hasNext()) {
			String imgFile = s.next();
			// Remove quotes if found
			if (imgFile.startsWith("\"") && imgFile.endsWith("\"")) {
				imgFile = imgFile.substring(1, imgFile.length() - 1);
			}
			// Entries resolve against the list's folder, so list /data/list.txt and entry p01.jpg
			// give /data/p01.jpg.
			imgFile = f.getParent() + File.separatorChar + imgFile;

			String temFile = s.next();
			// Remove quotes if found
			if (temFile.startsWith("\"") && temFile.endsWith("\"")) {
				temFile = temFile.substring(1, temFile.length() - 1);
			}
			temFile = f.getParent() + File.separatorChar + temFile;

			File file = new File(imgFile);
			if (!file.exists()) {
				JOptionPane.showMessageDialog(this, "Error reading image "
						+ imgFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
				return;
			}
			BufferedImage img = ImageIO.read(file);

			Template tem = new Template();
			// The extension picks the reader: .dat needs the image height, .tem does not, and any
			// other extension aborts the average.
			if (temFile.endsWith(".dat")) {
				if (!tem.readDAT(temFile, img.getHeight())) {
					JOptionPane.showMessageDialog(this, "Error reading template "
							+ temFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else if (temFile.endsWith(".tem")) {
				if (!tem.read(temFile)) {
					JOptionPane.showMessageDialog(this,
							"Error reading template " + temFile, "Error creating average",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			} else {
				JOptionPane.showMessageDialog(this, "Error reading template "
						+ temFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
				return;
			}
			images.add(img);
			templates.add(tem);
		}
		// Go through lists creating template array
		Image[] imgs = new Image[images.size()];
		imgs = images.toArray(imgs);
		Template[] tems = new Template[templates.size()];
		tems = templates.toArray(tems);
		Template avTemplate = new Template();
		// Get dimensions for average image
		int outW, outH;
		// The output size copies the right image when there is one. Otherwise the user types it
		// (300 is proposed), and non-numeric text throws NumberFormatException.
		Image rimg = rightImagePanel.getImage();
		if (rimg == null) {
			String wstr = JOptionPane.showInputDialog(this,
					"Please specify the width of the output image", "300");
			outW = Integer.parseInt(wstr);
			String hstr = JOptionPane.showInputDialog(this,
					"Please specify the height of the output image", "300");
			outH = Integer.parseInt(hstr);
		} else {
			outW = rightImagePanel.getImage().getWidth(this);
			outH = rightImagePanel.getImage().getHeight(this);
		}
		Image avImage = null;
		// Codes: none 3, two-point 0, full 2. Three-point has no branch here, so it also gives 3.
		int normalisation = 3;
		if (noNormalisationRadioButton.isSelected()) {
			normalisation = 3;
		} else if (eyeNormalisationRadioButton.isSelected()) {
			normalisation = 0;
		} else if (fullNormalisationRadioButton.isSelected()) {
			normalisation = 2;
		}
		// Only Wavelet Magnitude takes the texture path with the filters and border model; Wavelet
		// MRF also falls through to the plain average here.
		if (averageTextureCheckBoxMenuItem.isSelected()) {
			avImage = Transformer.averageImagesTexture(imgs, tems, avTemplate, outW, outH, filters, bm, this, autoResizeMenuItem.getState(), normalisation, this, this);
		} else {
			avImage = Transformer.averageImages(imgs, tems, avTemplate, outW, outH, this, autoResizeMenuItem.getState(), normalisation, this, this);
		}
		rightImagePanel.setTemplate(avTemplate);
		rightImagePanel.setImage(avImage);
		JOptionPane.showMessageDialog(this, "Average built, to save please select Save Right Image from the File menu", "Average built", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Turn display off
	 * @param evt
	 */
	private void displayOffMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayOffMenuItemActionPerformed

		// State 0 hides the template drawing, matching Display Off; states 1 and 2 below show all
		// points and three points.
		leftImagePanel.setDisplayState(0);
		rightImagePanel.setDisplayState(0);
	}//GEN-LAST:event_displayOffMenuItemActionPerformed

	/**
	 * Display all template points
	 * @param evt
	 */
	private void displayTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayTemplateMenuItemActionPerformed

		leftImagePanel.setDisplayState(1);
		rightImagePanel.setDisplayState(1);
	}//GEN-LAST:event_displayTemplateMenuItemActionPerformed

	/**
	 * Display only three points
	 * @param evt
	 */
	private void displayThreePointsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayThreePointsMenuItemActionPerformed

		leftImagePanel.setDisplayState(2);
		rightImagePanel.setDisplayState(2);
	}//GEN-LAST:event_displayThreePointsMenuItemActionPerformed

	/**
	 * Make an average list file
	 * @param evt
	 */
	private void makeListMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_makeListMenuItemActionPerformed
		// Writes a list of image/template pairs for files in the folder where the list is saved,
		// optionally descending into subfolders.
		setUpFileDialog("Text files", "txt");
		int res = jFileChooser1.showSaveDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		String[] temOptions = {".tem", ".dat"};
		// showOptionDialog returns the index of the chosen button, 0 for .tem and 1 for .dat,
		// which picks temOptions[n] below.
		int n = JOptionPane.showOptionDialog(this,
				"Choose template extention", "Template choice",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				temOptions, temOptions[0]);
		String[] imgOptions = {".jpg", ".png", ".gif", ".bmp", ".tif"};
		String imgExt = (String) JOptionPane.showInputDialog(
				this, "Choose image extention", "Image choice", JOptionPane.QUESTION_MESSAGE,
				null, imgOptions, imgOptions[0]);
		String pattern = (String) JOptionPane.showInputDialog(
				this, "Type in a pattern to match e.g. f*.jpg", "Pattern", JOptionPane.QUESTION_MESSAGE,
				null, null, "*.jpg");
		int r = JOptionPane.showConfirmDialog(this, "Include sub folders?", "Recursive?", JOptionPane.YES_NO_OPTION);
		boolean recursive = (r == JOptionPane.YES_OPTION);
		// Turns the wildcard into a regex. Each * becomes a character class of non-space,
		// whitespace and '*' characters, repeated, so it matches any run. For example f*.jpg
		// becomes f[\S*\s*]*.jpg, and the remaining characters keep their regex meaning, so '.'
		// matches any single character.
		pattern = pattern.replace("*", "[\\S*\\s*]*");
		// The scan starts in the folder of the list file being saved, so the written entries are
		// relative to it, as the averaging readers expect.
		File dir = f.getParentFile();
		String[] files = dir.list();
		try {
			FileWriter fw = new FileWriter(f);
			createFileList(fw, pattern, files, "", dir, imgExt, temOptions[n], recursive);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Error writing file " + f, "File output error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(this, "List created and saved OK", "List created", JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_makeListMenuItemActionPerformed

	/**
	 * Recursively create a file list
	 * @param fw
	 * @param pattern
	 * @param files
	 * @param dir
	 * @throws java.io.IOException
	 */
	private void createFileList(FileWriter fw, String pattern, String[] files, String pre,
			File dir, String imgExt, String temExt, boolean recursive) throws IOException {

		// Walks the names in dir. With recursion on, each subfolder is entered and pre gains its
		// name plus a separator. Other names are tested with String.matches, which must cover the
		// whole name.
		for (String file : files) {
			File f = new File(dir.getPath() + File.separator + file);

			if (recursive && f.isDirectory()) {
				// Recurse into the sub folder
				String[] subFiles = f.list();
				createFileList(fw, pattern, subFiles, pre + file + File.separator, f, imgExt, temExt, recursive);
			} else if (file.matches(pattern)) {
				// use pattern matching to deal with files not in folders here
				int dot = file.lastIndexOf(".");
				// The stem keeps its folder prefix and takes the chosen extensions rather than the
				// file's own. For example, pre "a/" and file p1.png with .jpg and .tem write
				// "a/p1.jpg a/p1.tem".
				String base = pre + file.substring(0, dot);
				fw.write(base + imgExt + " " + base + temExt + "\n");
			}
		}
	}

	private void zoom25RadioButtonMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom25RadioButtonMenuItem1ActionPerformed

		leftImagePanel.setZoom(1, 4);
	}//GEN-LAST:event_zoom25RadioButtonMenuItem1ActionPerformed

	private void zoom50RadioButtonMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom50RadioButtonMenuItem1ActionPerformed

		leftImagePanel.setZoom(1, 2);
	}//GEN-LAST:event_zoom50RadioButtonMenuItem1ActionPerformed

	private void zoom100RadioButtonMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom100RadioButtonMenuItem1ActionPerformed

		leftImagePanel.setZoom(1, 1);
	}//GEN-LAST:event_zoom100RadioButtonMenuItem1ActionPerformed

	private void zoom200RadioButtonMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom200RadioButtonMenuItem1ActionPerformed

		leftImagePanel.setZoom(2, 1);
	}//GEN-LAST:event_zoom200RadioButtonMenuItem1ActionPerformed

	private void zoom400RadioButtonMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom400RadioButtonMenuItem1ActionPerformed

		leftImagePanel.setZoom(4, 1);
	}//GEN-LAST:event_zoom400RadioButtonMenuItem1ActionPerformed

	private void zoom25RadioButtonMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom25RadioButtonMenuItem2ActionPerformed

		rightImagePanel.setZoom(1, 4);
	}//GEN-LAST:event_zoom25RadioButtonMenuItem2ActionPerformed

	private void zoom50RadioButtonMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom50RadioButtonMenuItem2ActionPerformed

		rightImagePanel.setZoom(1, 2);
	}//GEN-LAST:event_zoom50RadioButtonMenuItem2ActionPerformed

	private void zoom100RadioButtonMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom100RadioButtonMenuItem2ActionPerformed

		rightImagePanel.setZoom(1, 1);
	}//GEN-LAST:event_zoom100RadioButtonMenuItem2ActionPerformed

	private void zoom200RadioButtonMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom200RadioButtonMenuItem2ActionPerformed

		rightImagePanel.setZoom(2, 1);
	}//GEN-LAST:event_zoom200RadioButtonMenuItem2ActionPerformed

	private void zoom400RadioButtonMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_zoom400RadioButtonMenuItem2ActionPerformed

		rightImagePanel.setZoom(4, 1);
	}//GEN-LAST:event_zoom400RadioButtonMenuItem2ActionPerformed

	/**
	 * Attempts to align the eyes of an image with the positions on a template
	 * @param evt
	 */
	private void alignEyesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_alignEyesMenuItemActionPerformed
		// Clones the left template and fits its eyes to the right template. It then warps the left
		// image from the original points to the fitted ones, at the right image's size. Both
		// panels need an image and a template.
		Template tem = leftImagePanel.getTemplate().clone();
		tem.normaliseEyes(rightImagePanel.getTemplate());
		Image rightImage = rightImagePanel.getImage();
		BufferedImage leftImage = Transformer.ImageToBufferedImage(leftImagePanel.getImage(), this);
		leftImage = Transformer.warp(getWarpType(), leftImage,
				leftImagePanel.getTemplate(), tem, rightImage.getWidth(this), rightImage.getHeight(this), true, true);
		leftImagePanel.setImage(leftImage);
		leftImagePanel.setTemplate(tem);
		leftImagePanel.paintImmediately(0, 0,
				leftImagePanel.getWidth(), leftImagePanel.getHeight());
	}//GEN-LAST:event_alignEyesMenuItemActionPerformed

	/**
	 * Batch align eyes
	 * @param evt
	 */
	private void batchAlignEyesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchAlignEyesMenuItemActionPerformed

		// Two-point gives 0 and full gives 2; with None, three-point or no selection, the user is
		// asked to choose.
		int normalisation;
		if (eyeNormalisationRadioButton.isSelected()) {
			normalisation = 0;
		} else if (fullNormalisationRadioButton.isSelected()) {
			normalisation = 2;
		} else {
			String[] options = {"Eye", "Full", "Cancel"};
			int op = JOptionPane.showOptionDialog(this, "Please select a normalisation option", "Normalisation choice", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// Cancel (index 2) and closing the dialog (-1, the default case) both return before
			// any job starts.
			switch (op) {
			case 0:
				normalisation = 0;
				break;
			case 1:
				normalisation = 2;
				break;
			case 2:
				return;
			default:
				return;
			}
		}

		// The target template and size are taken from the right panel at this moment, so it must
		// hold an image and template.
		AlignEyes ae = new AlignEyes(rightImagePanel.getTemplate(),
				rightImagePanel.getImage().getWidth(null), rightImagePanel.getImage().getHeight(null), normalisation);
		// Runs on a new thread with no list file given, unlike the averaging and batch-warp runs.
		BatchProcess bp = new BatchProcess(ae, "_aligned", this, jFileChooser1, null, leftImagePanel);
		Thread t = new Thread(bp);
		t.start();
	}//GEN-LAST:event_batchAlignEyesMenuItemActionPerformed

	public boolean getOverlap() {
		return overlapCheckBoxMenuItem.getState();

	}

	/**
	 * Builds a PCA from the delineated templates using the average image
	 * @param evt
	 */
	private void buildShapePCAMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buildShapePCAMenuItemActionPerformed
		// Asks first for the .asm output file, then for the list of images and templates to
		// average.
		setUpFileDialog("ASM files", "asm");
		int ok = jFileChooser1.showSaveDialog(this);
		File f = jFileChooser1.getSelectedFile();
		if (f == null || ok != JFileChooser.APPROVE_OPTION) {
			return;
		}

		PCA pca = new PCA();
		setUpFileDialog("Text files", "txt");
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f2 = jFileChooser1.getSelectedFile();
		Average ae = new Average(this, f2, overlapCheckBoxMenuItem.getState());
		// Averaging runs through DelineatorForm.batchProcess on this thread. The templates are
		// read right after it returns, so this path relies on that call having processed the whole
		// list.
		DelineatorForm.batchProcess(ae, "_aligned", this,
				jFileChooser1, f2, leftImagePanel);
		ArrayList<Template> templates = ae.getTemplates();
		int[] normalisationPoints = delineator.getIZP().getNormPoints();
		int normalisation = 3;
		// Unlike averageImages, three-point maps to 1 here; no selection gives 3.
		if (threePointNormalisationRadioButton.isSelected()) {
			normalisation = 1;
		} else if (eyeNormalisationRadioButton.isSelected()) {
			normalisation = 0;
		} else if (fullNormalisationRadioButton.isSelected()) {
			normalisation = 2;
		}
		// The average template and image come from the right panel. The PCA is built against that
		// template, and the ASM combines it with the PCA, the right image, the normalisation code
		// and the points.
		Template averageTemplate = rightImagePanel.getTemplate();
		pca.build(templates, averageTemplate, normalisation, normalisationPoints);
		ASM asm = new ASM(averageTemplate, pca, rightImagePanel.getImage(), normalisation, normalisationPoints);
		//ASM needs average image, template and pca
		try {
			asm.write(f.getPath());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error saving asm file " + f + ", error " + e, "ASM write error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}//GEN-LAST:event_buildShapePCAMenuItemActionPerformed

	/**
	 * Given a list of images/templates calculate the coeffecients that are needed to represent this model
	 * @param evt
	 */
	private void batchShapeAnalyseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchShapeAnalyseMenuItemActionPerformed
		// get input ASM and text file
		setUpFileDialog("ASM files", "asm");
		// Asks for an ASM model, then an output text or CSV file. Each template in the batch
		// becomes one row of coefficients written by ShapePCAAnalyse.
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f1 = jFileChooser1.getSelectedFile();
		ASM asm = new ASM();
		try {
			// A read failure shows a dialog and ends the action before the output file is chosen.
			asm.read(f1.getPath(), 1.0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error reading asm file " + f1 + ", error " + e, "ASM read error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		setUpFileDialog("Text files", "txt", "csv");
		res = jFileChooser1.showSaveDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		ShapePCAAnalyse ae;
		try {
			// Opening the PrintWriter creates or truncates the output file now, before the batch
			// starts.
			ae = new ShapePCAAnalyse(asm, f);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error opening file " + f + ", error " + e, "File write error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		// This batchProcess overload takes no list file argument, unlike the averaging calls.
		DelineatorForm.batchProcess(ae, "", this,
				jFileChooser1, leftImagePanel);
	}//GEN-LAST:event_batchShapeAnalyseMenuItemActionPerformed

	/**
	 * Reconstruct a series of templates from a list of coefficients
	 * @param evt
	 */
	private void batchShapeReconstructMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchShapeReconstructMenuItemActionPerformed
		// Reconstruct template from asm and list
		setUpFileDialog("ASM files", "asm");
		// Rebuilds templates from coefficient rows: each line names an output template followed by
		// its coefficients for the chosen ASM.
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f1 = jFileChooser1.getSelectedFile();
		ASM asm = new ASM();
		try {
			asm.read(f1.getPath(), 1.0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error reading asm file " + f1 + ", error " + e, "ASM read error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		setUpFileDialog("Text files", "txt", "csv");
		res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		try {
			FileInputStream fis = new FileInputStream(f);
			Scanner s = new Scanner(fis);
			while (s.hasNextLine()) {
				String line = s.nextLine();
				Scanner s2 = new Scanner(line);
				// Splits on whitespace or on a comma with optional spaces, so "out1.tem, 1.5,
				// -0.2" gives out1.tem, then 1.5 and -0.2.
				s2.useDelimiter("\\s+|\\s*,\\s*");
				String temFile = s2.next();
				// Remove quotes if found
				if (temFile.startsWith("\"") && temFile.endsWith("\"")) {
					temFile = temFile.substring(1, temFile.length() - 1);
				}
				temFile = f.getParent() + File.separatorChar + temFile;
				ArrayList<Float> params = new ArrayList<Float>();
				// Reading stops at the first token that is not a float in Scanner's default
				// locale, so the vector can be shorter than the model's component count.
				while (s2.hasNextFloat()) {
					params.add(s2.nextFloat());
				}
				float[] vals = new float[params.size()];
				for (int i = 0; i < vals.length; i++) {
					vals[i] = params.get(i);
				}
				// The template rebuilt from the vector is written to the named file, resolved
				// against the list's folder like every other list path.
				Template tem = asm.reconstruct(vals);
				tem.write(temFile);
			}
			s.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					"Error opening input ASM file: " + e,
					"Error opening file",
					JOptionPane.ERROR_MESSAGE);
		}
		// Shown after the loop, so it also appears after the I/O error dialog.
		JOptionPane.showMessageDialog(this,
				"Batch PCA reconstruct shape finished",
				"Batch reconstruct finished",
				JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_batchShapeReconstructMenuItemActionPerformed

	/**
	 * Gathers the list, the output folder and an optional mask, then runs ImagePCA, whose finish
	 * writes the average and components into that folder.
	 */
	private void buildImagePCAMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buildImagePCAMenuItemActionPerformed
		// Read text file
		setUpFileDialog("Text files", "txt");
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		// Get output directory
		setUpFileDialog("PCA Image folders", "pci");
		// This mode lives only on this chooser; the next setUpFileDialog call builds a new one in
		// file mode.
		jFileChooser1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int ok = jFileChooser1.showSaveDialog(this);
		if (ok != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File outDir = jFileChooser1.getSelectedFile();

		// Get mask file
		Mask mask = delineator.izp.getMask();
		if (!maskInputCheckBoxMenuItem.getState()) {
			mask = null;
		} else if (mask == null) {
			setUpFileDialog("Masks", "msk");
			ok = jFileChooser1.showOpenDialog(this);
			File fm = jFileChooser1.getSelectedFile();
			if (fm == null || ok != JFileChooser.APPROVE_OPTION) {
				return;
			}
			mask = new Mask();
			try {
				mask.read(new FileReader(fm));
				delineator.izp.setMask(mask);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this,
						"Problem reading mask " + fm + "\n" + ex);
				ex.printStackTrace();
				return;
			}
		}

		// 1.0 is the share of total variance to explain, so finish keeps components until the
		// running share reaches 1 or every eigenvalue is used.
		ImagePCA ae = new ImagePCA(this, f, outDir, 1.0, mask);
		DelineatorForm.batchProcess(ae, "_aligned", this,
				jFileChooser1, f, leftImagePanel);
	}//GEN-LAST:event_buildImagePCAMenuItemActionPerformed

	private void batchImageAnalyseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchImageAnalyseMenuItemActionPerformed
		// get input PCI and text file
		setUpFileDialog("PCI files", "pci");
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f1 = jFileChooser1.getSelectedFile();
		PCI pci = new PCI();
		// 10 is proposed. Integer.parseInt is inside the try, so bad text or a cancelled dialog
		// (null) leads to the read-error dialog below.
		String str = JOptionPane.showInputDialog(this, "Please enter the max number of components to use", "10");
		try {
			int count = Integer.parseInt(str);
			pci.read(f1.getPath(), count);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error reading pci file " + f1 + ", error " + e, "PCI read error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		setUpFileDialog("Text files", "txt", "csv");
		res = jFileChooser1.showSaveDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		ImagePCAAnalyse ae;
		try {
			// Same mask rule as in buildImagePCAMenuItemActionPerformed: off gives none, and on
			// with none loaded asks once and stores the result.
			Mask mask = delineator.izp.getMask();
			if (!maskInputCheckBoxMenuItem.getState()) {
				mask = null;
			} else if (mask == null) {
				setUpFileDialog("Masks", "msk");
				int ok = jFileChooser1.showOpenDialog(this);
				File fm = jFileChooser1.getSelectedFile();
				if (fm == null || ok != JFileChooser.APPROVE_OPTION) {
					return;
				}
				mask = new Mask();
				try {
					mask.read(new FileReader(fm));
					delineator.izp.setMask(mask);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(this,
							"Problem reading mask " + fm + "\n" + ex);
					ex.printStackTrace();
					return;
				}
			}
			ae = new ImagePCAAnalyse(pci, mask, f);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error opening file " + f + ", error " + e, "File write error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		DelineatorForm.batchProcess(ae, "", this,
				jFileChooser1, leftImagePanel);
		// Follows the batchProcess call directly, with no check of its outcome.
		JOptionPane.showMessageDialog(this, "Batch analyse image completed", "Batch analyse image completed", JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_batchImageAnalyseMenuItemActionPerformed

	private void maskInputCheckBoxMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_maskInputCheckBoxMenuItemActionPerformed
	}//GEN-LAST:event_maskInputCheckBoxMenuItemActionPerformed

	/**
	 * Returns the currently wanted warp type as passed to Warp.createWarp
	 * @return
	 */
	public int getWarpType() {
		// Codes: 0 multiscale, 1 linear, 2 thin plate spline. With nothing selected it returns 0,
		// the same as multiscale.
		if (multiscaleWarpRadioButton.isSelected()) {
			return 0;
		} else if (linearWarpRadioButton.isSelected()) {
			return 1;
		} else if (tpsWarpRadioButton.isSelected()) {
			return 2;
		}
		return 0;
	}

	private void batchImageReconstructMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchImageReconstructMenuItemActionPerformed
		setUpFileDialog("PCI files", "pci");
		int res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f1 = jFileChooser1.getSelectedFile();
		PCI pci = new PCI();
		String str = JOptionPane.showInputDialog(this, "Please enter the max number of components to use", "10");
		try {
			int count = Integer.parseInt(str);
			pci.read(f1.getPath(), count);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Error reading asm file " + f1 + ", error " + e, "ASM read error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}
		setUpFileDialog("Text files", "txt", "csv");
		res = jFileChooser1.showOpenDialog(this);

		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = jFileChooser1.getSelectedFile();
		try {
			FileInputStream fis = new FileInputStream(f);
			Scanner s = new Scanner(fis);
			// The PCI's average template is the shape every reconstructed image starts in.
			Template averageTemplate = pci.getTemplate();
			while (s.hasNextLine()) {
				String line = s.nextLine();
				Scanner s2 = new Scanner(line);
				s2.useDelimiter("\\s+|\\s*,\\s*");
				// Each line holds the output image path, a template path, then coefficients, split
				// as in the shape reconstruct.
				String imgFile = s2.next();
				// Remove quotes if found
				if (imgFile.startsWith("\"") && imgFile.endsWith("\"")) {
					imgFile = imgFile.substring(1, imgFile.length() - 1);
				}
				imgFile = f.getParent() + File.separatorChar + imgFile;

				String temFile = s2.next();
				// Remove quotes if found
				if (temFile.startsWith("\"") && temFile.endsWith("\"")) {
					temFile = temFile.substring(1, temFile.length() - 1);
				}
				temFile = f.getParent() + File.separatorChar + temFile;

				Template tem = new Template();
				// This template gives the target shape for this line's image.
				tem.read(temFile);
				ArrayList<Float> params = new ArrayList<Float>();
				while (s2.hasNextFloat()) {
					params.add(s2.nextFloat());
				}
				float[] vals = new float[params.size()];
				for (int i = 0; i < vals.length; i++) {
					vals[i] = params.get(i);
				}
				// The PCI gives an image in the average shape. The warp then maps averageTemplate
				// onto tem, the reverse of ImagePCAAnalyse.process, and keeps the size unchanged.
				BufferedImage img = pci.reconstructBufferedImage(vals);

				Warp warp = Warp.createWarp(getWarpType(),
						img.getWidth(), img.getHeight(),
						img.getWidth(), img.getHeight(), false);
				warp.interpolate(averageTemplate, tem, true, true);
				img = warp.warpImage(img);
				// Each result is shown and painted at once, then written without a template.
				leftImagePanel.setImage(img);
				leftImagePanel.paintImmediately(0, 0, leftImagePanel.getWidth(), leftImagePanel.getHeight());
				DelineatorForm.writeImage(img, new File(imgFile), this, null, false);
			}
			s.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					"Error opening input PCI file: " + e,
					"Error opening file",
					JOptionPane.ERROR_MESSAGE);
		}
		JOptionPane.showMessageDialog(this,
				"Batch PCA reconstruct image finished",
				"Batch reconstruct finished",
				JOptionPane.INFORMATION_MESSAGE);
	}//GEN-LAST:event_batchImageReconstructMenuItemActionPerformed

	private void startTrackerMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startTrackerMenuItemActionPerformed

		// Built once with the delineator and reused, so later clicks reopen the same window.
		if (tracker == null) {
			tracker = new Tracker(getDelineator());
		}
		tracker.setVisible(true);
	}//GEN-LAST:event_startTrackerMenuItemActionPerformed

	private void displayRectangleMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayRectangleMenuItemActionPerformed

		// Both panels follow the single check box state.
		leftImagePanel.setDisplayRectangle(displayRectangleMenuItem.getState());
		rightImagePanel.setDisplayRectangle(displayRectangleMenuItem.getState());
	}//GEN-LAST:event_displayRectangleMenuItemActionPerformed

	/**
	 * Goto help website
	 * @param evt
	 */
	private void onlineHelpMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onlineHelpMenuItemActionPerformed

		try {
			// Adds the scheme to HELP. Desktop errors, such as a platform without browse support,
			// are caught and shown in a dialog.
			Desktop.getDesktop().browse(new URI("http://" + HELP));
		} catch (Exception e) {
			System.out.println(e);
			JOptionPane.showMessageDialog(this, e,
					"Error in helpMenuItemActionPerformed",
					JOptionPane.ERROR_MESSAGE);
		}
	}//GEN-LAST:event_onlineHelpMenuItemActionPerformed

	private void displayLabelsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayLabelsMenuItemActionPerformed

		// Both panels must hold a template, since setDrawLabels is called straight on
		// getTemplate().
		leftImagePanel.getTemplate().setDrawLabels(displayLabelsMenuItem.getState());
		rightImagePanel.getTemplate().setDrawLabels(displayLabelsMenuItem.getState());
	}//GEN-LAST:event_displayLabelsMenuItemActionPerformed

	/**
	 * Batch warp images and save
	 */
	private void batchWarpMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_batchWarpMenuItemActionPerformed
		// BatchWarp takes the right panel's size and template when it is created here, so later
		// changes to the right panel do not affect the run. The run uses the "_warped" suffix on
		// its own thread.
		setUpFileDialog("Text files", "txt");
		int res = jFileChooser1.showOpenDialog(this);
		if (res != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = jFileChooser1.getSelectedFile();
		BatchWarp ae = new BatchWarp();
		BatchProcess bp = new BatchProcess(ae, "_warped", this, jFileChooser1, f, leftImagePanel);
		Thread t = new Thread(bp);
		t.start();
	}//GEN-LAST:event_batchWarpMenuItemActionPerformed

	/**
	 * Reads only the image names from a pair list, accepting quoted names through OESF and
	 * skipping each template entry. It then runs the groupwise job on its own thread, with the
	 * list's folder as the base path.
	 */
	private void groupwiseMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_groupwiseMenuItemActionPerformed
		try {
			setUpFileDialog("Text files", "txt");
			int res = jFileChooser1.showOpenDialog(this);
			if (res != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File f = jFileChooser1.getSelectedFile();
			ArrayList<String> images = new ArrayList<String>();
			Scanner sc = new Scanner(f);
			while (sc.hasNext()) {
				String iname;
				if (OESF.hasNextQuotedString(sc)) {
					iname = OESF.nextQuotedString(sc);
				} else {
					iname = sc.next();
				}
				images.add(iname);
				if (OESF.hasNextQuotedString(sc)) {
					OESF.nextQuotedString(sc);
				} else {
					sc.next(); // Skip template
				}
			}
			sc.close();
			multiScaleEdgeMDLFile gir = new multiScaleEdgeMDLFile(images, this, f.getParent() + File.separatorChar, 32, 6);
			Thread t = new Thread(gir);
			t.start();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
					"Error: " + ex, "Error in groupwise alignment",
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}//GEN-LAST:event_groupwiseMenuItemActionPerformed

	/**
	 * Same parsing, keeping both columns. createTemplates then runs on the event thread and
	 * receives the right panel's template.
	 */
	private void groupwiseTemplateMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_groupwiseTemplateMenuItemActionPerformed
		try {
			setUpFileDialog("Text files", "txt");
			int res = jFileChooser1.showOpenDialog(this);
			if (res != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File f = jFileChooser1.getSelectedFile();
			ArrayList<String> templates = new ArrayList<String>();
			ArrayList<String> images = new ArrayList<String>();
			Scanner sc = new Scanner(f);
			while (sc.hasNext()) {
				String iname;
				if (OESF.hasNextQuotedString(sc)) {
					iname = OESF.nextQuotedString(sc);
				} else {
					iname = sc.next();
				}
				images.add(iname);
				String tname;
				if (OESF.hasNextQuotedString(sc)) {
					tname = OESF.nextQuotedString(sc);
				} else {
					tname = sc.next();
				}
				templates.add(tname);
			}
			sc.close();
			multiScaleEdgeMDLFile.createTemplates(rightImagePanel.getTemplate(), f.getParent() + File.separatorChar, images, templates);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
					"Error: " + ex, "Error in groupwise alignment",
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}//GEN-LAST:event_groupwiseTemplateMenuItemActionPerformed

	/**
	 * Expected layout: the word Version, an integer, then for version 1 seven filter blocks in the
	 * order H1, G, H2, L1, L2, K1, K2, then a label and the border model integer. Any other
	 * version leaves every filter and the stored path unchanged.
	 */
	public void readFilters(File f) throws FileNotFoundException {
		// Read filters file
		Scanner sc = new Scanner(f);
		sc.next(); // "Version"
		int version = sc.nextInt();
		if (version == 1) {
			H1 = readFilter(sc);
			G = readFilter(sc);
			H2 = readFilter(sc);
			L1 = readFilter(sc);
			L2 = readFilter(sc);
			K1 = readFilter(sc);
			K2 = readFilter(sc);
			sc.next(); // Skip the border model label
			bm = sc.nextInt();
			// Only L1 and L2 receive the border model.
			L1.bm = bm;
			L2.bm = bm;
			filters = new Filter[]{ H1, G, H2, L1, K1, L2, K2 };
			// Recording the absolute path makes readConfig reload this file on the next start,
			// once writeConfig has saved it.
			properties.setProperty("filters", f.getAbsolutePath());
		}
		sc.close();
	}

	private void loadFiltersMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadFiltersMenuItemActionPerformed
		// On error the dialog shows the exception. Kernel fields read before the failure stay
		// replaced, but the filters array is rebuilt only at the end, so it keeps the old kernels.
		try {
			setUpFileDialog("Filter files", "filt");
			int res = jFileChooser1.showOpenDialog(this);
			if (res != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File f = jFileChooser1.getSelectedFile();
			readFilters(f);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this,
					"Error: " + ex, "Error loading filters",
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}//GEN-LAST:event_loadFiltersMenuItemActionPerformed

	/**
	 * Display a particular shape component
	 */private void pcaShapeComponentMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pcaShapeComponentMenuItemActionPerformed
	// load ASM file
	setUpFileDialog("ASM files", "asm");
	// Loads an ASM and shows on the left panel the template for one component set to a chosen
	// value, with all other components at zero.
	int res = jFileChooser1.showOpenDialog(this);
	if (res != JFileChooser.APPROVE_OPTION) {
		return;
	}
	File f1 = jFileChooser1.getSelectedFile();
	ASM asm = new ASM();
	try {
	asm.read(f1.getPath(), 1.0);
	} catch (Exception e) {
	JOptionPane.showMessageDialog(this,
	"Error reading asm file " + f1 + ", error " + e, "ASM read error",
	JOptionPane.ERROR_MESSAGE);
	e.printStackTrace();
	return;
	}
	// get component number and value
	String compStr = JOptionPane.showInputDialog(this, "Please specify the component to build", "0");
	int comp = Integer.parseInt(compStr);
	String valStr = JOptionPane.showInputDialog(this, "Please specify the component value", "100");
	float val = Float.parseFloat(valStr);
	// The model's component count bounds the index, and an index at or past it returns silently.
	// For example, count 5, comp 2 and value 100 give {0, 0, 100, 0, 0}.
	int max = asm.getPCA().getCount();
	if (comp >= max) {
	return;
	}
	float[] comps = new float[max];
	comps[comp] = val;
	// build
	Template tem = asm.reconstruct(comps);
	// Only the left template is replaced; the left image stays.
	leftImagePanel.setTemplate(tem);
	}//GEN-LAST:event_pcaShapeComponentMenuItemActionPerformed

	private void videoMorphMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_videoMorphMenuItemActionPerformed
		// Created once and reused, like the tracker.
		if (videoMorph == null) {
			videoMorph = new VideoMorphGUI();
		}
		videoMorph.setVisible(true);
	}//GEN-LAST:event_videoMorphMenuItemActionPerformed

	/**
	 * Start creation of the jpsychomorph GUI (!)
	 * @param args
	 */
	public static void main(String[] args) {
		// Builds the form on the event dispatch thread; the constructor has already made it
		// visible, so setVisible(true) here changes nothing further.
		java.awt.EventQueue.invokeLater(new Runnable() {

			public void run() {
				new PsychoMorphForm().setVisible(true);
			}
		});
	}
	/**
	 * Reads one block: a label token, the rest of that line, one full line of floats, then an
	 * integer used as the Filter's first argument. For example, "H1", then "0.0625 0.25 0.375 0.25
	 * 0.0625", then "2" gives Filter(2, five values).
	 */
	private Filter readFilter(Scanner sc) {
		sc.next();
		sc.nextLine();
		String line = sc.nextLine();
		Scanner sc2 = new Scanner(line);
		ArrayList<Float> vals = new ArrayList<Float>();
		while (sc2.hasNextFloat()) {
			vals.add(sc2.nextFloat());
		}
		float[] fvals = new float[vals.size()];
		for (int i = 0; i < fvals.length; i++) {
			fvals[i] = vals.get(i);
		}
		// nextInt skips line breaks, so the integer may sit on the line after the values; the next
		// block's label follows it.
		return new Filter(sc.nextInt(), fvals);
	}

	/**
	 * Removes a menu from the system menu
	 * @param menu
	 */
	public void removeMenu(JMenu menu) {
		// Unlike addMenu it leaves the glue and Help alone; repaint clears the removed menu's
		// pixels after the relayout.
		jMenuBar1.remove(menu);
		jMenuBar1.revalidate();
		jMenuBar1.repaint();
	}

	/**
	 * Batch job that writes one row of shape coefficients per template to a text file. The writer
	 * opened by the constructor stays open across process calls until finish.
	 */
	private class ShapePCAAnalyse implements Batchable {

		ASM asm;
		PrintWriter pw;

		public ShapePCAAnalyse(ASM asm, File outputFile) throws FileNotFoundException {
			this.asm = asm;
			pw = new PrintWriter(outputFile);
		}

		@Override
		public boolean process(ImageZoomPanel izp, boolean single) {
			Template tem = izp.getTemplate();
			// The coefficients compare the template with the model's own mean template under the
			// model's normalisation and points, not the menu's.
			double[] shifts = asm.getPCA().analyse(tem, asm.getTemplate(), asm.getNormalisation(), asm.getNormalisationPoints());
			// Each value is followed by ", ", so {1.5, -0.2} prints "1.5, -0.2, " before the
			// newline.
			for (int i = 0; i < shifts.length; i++) {
				pw.print(shifts[i] + ", ");
			}
			pw.print("\n");
			return true;
		}

		@Override
		public void finish() {
			// A PrintWriter on a file buffers its output, so rows reach the disk only at this
			// flush and close.
			pw.flush();
			pw.close();
		}

		@Override
		public String getName() {
			return "PCA Analyse Shape";
		}

		@Override
		public boolean initialise(PsychoMorphForm psychomorph) {
			return true;
		}

		/**
		 * Templates are requested; neither the template nor the image is asked to be written back.
		 */
		@Override
		public boolean getReadTemplate() {
			return true;
		}

		@Override
		public boolean getWriteTemplate() {
			return false;
		}

		@Override
		public boolean getWriteImage() {
			return false;
		}
	}

	/**
	 * Batch job that warps each image into the PCI's average shape and writes one row of image
	 * coefficients per image.
	 */
	private class ImagePCAAnalyse implements Batchable {

		PCI pci;
		PrintWriter pw;
		FloatImage fmask = null;

		public ImagePCAAnalyse(PCI pci, Mask mask, File outputFile) throws FileNotFoundException {
			this.pci = pci;
			pw = new PrintWriter(outputFile);
			FloatImage[] average = pci.getAverage();
			if (mask != null) {
				// The mask image is built once from the PCI's average template at the average
				// image size, then reused for every row.
				fmask = pci.getTemplate().getMask(mask, average[0].getWidth(), average[0].getHeight(), 0f, 1f);
			}
		}

		@Override
		public boolean process(ImageZoomPanel izp, boolean single) {
			//recon image
			Image img = izp.getImage();
			Template tem = izp.getTemplate();
			BufferedImage bimg;
			// Images that are not already buffered are converted first, since the warp works on
			// BufferedImage.
			if (img instanceof BufferedImage) {
				bimg = (BufferedImage) img;
			} else {
				bimg = Transformer.ImageToBufferedImage(img, izp);
			}
			Template averageTemplate = pci.getTemplate();
			FloatImage[] average = pci.getAverage();
			FloatImage[] subject = new FloatImage[3];
			for (int k = 0; k < 3; k++) {
				subject[k] = new FloatImage();
			}

			// Make warp and use it to warp image
			Warp warp = Warp.createWarp(getWarpType(),
					average[0].getWidth(), average[0].getHeight(),
					bimg.getWidth(), bimg.getHeight(), false);
			// The warp goes from the subject's size to the average image's size and maps tem onto
			// averageTemplate, so every row is analysed in the same shape frame. The warped image
			// and the average template then replace the panel's contents.
			warp.interpolate(tem, averageTemplate, true, true);
			bimg = warp.warpImage(bimg);
			izp.setImage(bimg);
			izp.setTemplate(averageTemplate);
			// Splits the warped image into three float channels, which the PCI analyses with or
			// without the mask.
			FloatImage.convertImage(bimg, subject[0], subject[1], subject[2]);

			// Compute shifts
			float[] shifts;
			if (fmask == null) {
				shifts = pci.analyse(subject);
			} else {
				shifts = pci.analyse(subject, fmask);
			}
			for (int i = 0; i < shifts.length; i++) {
				pw.print(shifts[i] + ", ");
			}
			pw.print("\n");
			return true;
		}

		@Override
		public void finish() {
			pw.flush();
			pw.close();
		}

		@Override
		public String getName() {
			return "PCA Analyse Image";
		}

		@Override
		public boolean initialise(PsychoMorphForm psychomorph) {
			return true;
		}

		@Override
		public boolean getReadTemplate() {
			return true;
		}

		@Override
		public boolean getWriteTemplate() {
			return false;
		}

		@Override
		public boolean getWriteImage() {
			return false;
		}
	}

	/**
	 * Returns the currently selected normalisation option
	 * @return the normalisation code as used by the Template class
	 */
	public int getNormalisation() {
		// Get normalisation
		int normalisation = 3;
		// Full mapping: none 3, two-point 0, full 2, three-point 1; with no item selected, the
		// initial 3 stands.
		if (noNormalisationRadioButton.isSelected()) {
			normalisation = 3;
		} else if (eyeNormalisationRadioButton.isSelected()) {
			normalisation = 0;
		} else if (fullNormalisationRadioButton.isSelected()) {
			normalisation = 2;
		} else if (threePointNormalisationRadioButton.isSelected()) {
			normalisation = 1;
		}
		return normalisation;
	}

	/**
	 * Returns true if the auto resize option is selected
	 * @return
	 */
	public boolean getAutoSize() {
		return autoResizeMenuItem.getState();
	}
	/**
	 * Codes returned by getTextureOption.
	 */
	public static int TEXTURE_NONE = 0;
	public static int TEXTURE_MAG = 1;
	public static int TEXTURE_MRF = 2;
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JMenu TextureProcessingMenu;
	private javax.swing.JMenuItem alignEyesMenuItem;
	private javax.swing.JCheckBoxMenuItem autoResizeMenuItem;
	private javax.swing.JMenuItem averageImagesMenuItem;
	private javax.swing.JRadioButtonMenuItem averageMRFMenuItem;
	private javax.swing.JMenu averageMenu;
	private javax.swing.JRadioButtonMenuItem averageTextureCheckBoxMenuItem;
	private javax.swing.JMenuItem batchAlignEyesMenuItem;
	private javax.swing.JMenuItem batchImageAnalyseMenuItem;
	private javax.swing.JMenuItem batchImageReconstructMenuItem;
	private javax.swing.JMenuItem batchShapeAnalyseMenuItem;
	private javax.swing.JMenuItem batchShapeReconstructMenuItem;
	private javax.swing.JMenuItem batchWarpMenuItem;
	private javax.swing.JMenuItem buildImagePCAMenuItem;
	private javax.swing.JMenuItem buildShapePCAMenuItem;
	private javax.swing.JCheckBoxMenuItem displayLabelsMenuItem;
	private javax.swing.JRadioButtonMenuItem displayOffMenuItem;
	private javax.swing.JCheckBoxMenuItem displayRectangleMenuItem;
	private javax.swing.JRadioButtonMenuItem displayTemplateMenuItem;
	private javax.swing.JRadioButtonMenuItem displayThreePointsMenuItem;
	private javax.swing.JMenu editMenu;
	private javax.swing.JRadioButtonMenuItem eyeNormalisationRadioButton;
	private javax.swing.JMenu fileMenu;
	private javax.swing.JRadioButtonMenuItem fullNormalisationRadioButton;
	private javax.swing.JMenuItem groupwiseMenuItem;
	private javax.swing.JMenuItem groupwiseTemplateMenuItem;
	private javax.swing.JMenu helpMenu;
	private javax.swing.JFileChooser jFileChooser1;
	private javax.swing.JMenu jMenu1;
	private javax.swing.JMenu jMenu2;
	private javax.swing.JMenu jMenu3;
	private javax.swing.JMenu jMenu4;
	private javax.swing.JMenu jMenu6;
	private javax.swing.JMenuBar jMenuBar1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSeparator jSeparator2;
	private javax.swing.JSeparator jSeparator3;
	private javax.swing.JSeparator jSeparator4;
	private javax.swing.JSeparator jSeparator5;
	private javax.swing.JSeparator jSeparator6;
	private javax.swing.JSeparator jSeparator7;
	private javax.swing.JSplitPane jSplitPane1;
	private javax.swing.JRadioButtonMenuItem linearWarpRadioButton;
	private javax.swing.JMenuItem loadFiltersMenuItem;
	private javax.swing.JMenuItem loadLeftImageMenuItem;
	private javax.swing.JMenuItem loadLeftTemplateMenuItem;
	private javax.swing.JMenuItem loadRightImageMenuItem;
	private javax.swing.JMenuItem loadRightTemplateMenuItem;
	private javax.swing.JMenuItem makeListMenuItem;
	private javax.swing.JCheckBoxMenuItem maskInputCheckBoxMenuItem;
	private javax.swing.JCheckBoxMenuItem maskOutputCheckBoxMenuItem;
	private javax.swing.JRadioButtonMenuItem multiscaleWarpRadioButton;
	private javax.swing.JRadioButtonMenuItem noNormalisationRadioButton;
	private javax.swing.JRadioButtonMenuItem noTextureRadioButtonMenuItem;
	private javax.swing.ButtonGroup normaliseButtonGroup;
	private javax.swing.JMenuItem onlineHelpMenuItem;
	private javax.swing.JCheckBoxMenuItem overlapCheckBoxMenuItem;
	private javax.swing.JMenu pcaMenu;
	private javax.swing.JMenuItem pcaShapeComponentMenuItem;
	private javax.swing.JMenuItem saveLeftImageMenuItem;
	private javax.swing.JMenuItem saveLeftTemplateMenuItem;
	private javax.swing.JMenuItem saveRightImageMenuItem;
	private javax.swing.JMenuItem saveRightTemplateMenuItem;
	private javax.swing.JMenuItem startTrackerMenuItem;
	private javax.swing.ButtonGroup textureButtonGroup;
	private javax.swing.JRadioButtonMenuItem threePointNormalisationRadioButton;
	private javax.swing.JRadioButtonMenuItem tpsWarpRadioButton;
	private javax.swing.JMenuItem videoMorphMenuItem;
	private javax.swing.ButtonGroup viewButtonGroup;
	private javax.swing.JMenu viewMenu;
	private javax.swing.ButtonGroup warpButtonGroup;
	private javax.swing.JMenu warpingMenu;
	private javax.swing.JRadioButtonMenuItem zoom100RadioButtonMenuItem;
	private javax.swing.JRadioButtonMenuItem zoom100RadioButtonMenuItem1;
	private javax.swing.JRadioButtonMenuItem zoom100RadioButtonMenuItem2;
	private javax.swing.JRadioButtonMenuItem zoom200RadioButtonMenuItem;
	private javax.swing.JRadioButtonMenuItem zoom200RadioButtonMenuItem1;
	private javax.swing.JRadioButtonMenuItem zoom200RadioButtonMenuItem2;
	private javax.swing.JRadioButtonMenuItem zoom25RadioButtonMenuItem;
	private javax.swing.JRadioButtonMenuItem zoom25RadioButtonMenuItem1;
	private javax.swing.JRadioButtonMenuItem zoom25RadioButtonMenuItem2;
	private javax.swing.JRadioButtonMenuItem zoom400RadioButtonMenuItem;
	private javax.swing.JRadioButtonMenuItem zoom400RadioButtonMenuItem1;
	private javax.swing.JRadioButtonMenuItem zoom400RadioButtonMenuItem2;
	private javax.swing.JRadioButtonMenuItem zoom50RadioButtonMenuItem;
	private javax.swing.JRadioButtonMenuItem zoom50RadioButtonMenuItem1;
	private javax.swing.JRadioButtonMenuItem zoom50RadioButtonMenuItem2;
	private javax.swing.ButtonGroup zoomButtonGroup;
	private javax.swing.JMenu zoomMenu;
	// End of variables declaration//GEN-END:variables

	public int getTextureOption() {
		// Wavelet Magnitude gives TEXTURE_MAG, Wavelet MRF gives TEXTURE_MRF and anything else
		// gives TEXTURE_NONE.
		if (averageTextureCheckBoxMenuItem.isSelected()) {
			return TEXTURE_MAG;
		} else if (averageMRFMenuItem.isSelected()) {
			return TEXTURE_MRF;
		} else {
			return TEXTURE_NONE;
		}
	}

	/**
	 * Batch job that warps every listed image into the right panel's template at the right image's
	 * size, and asks for both image and template to be written.
	 */
	private class BatchWarp implements Batchable {

		int outW, outH;
		Template template;

		public BatchWarp() {
			// Taken at construction, so the right panel must hold an image and a template when
			// Batch Warp is chosen.
			outW = rightImagePanel.getImage().getWidth(null);
			outH = rightImagePanel.getImage().getHeight(null);
			template = rightImagePanel.getTemplate();

		}

		@Override
		public boolean process(ImageZoomPanel izp, boolean single) {
			//recon image
			Image img = izp.getImage();
			Template tem = izp.getTemplate();
			BufferedImage bimg;
			if (img instanceof BufferedImage) {
				bimg = (BufferedImage) img;
			} else {
				bimg = Transformer.ImageToBufferedImage(img, izp);
			}

			// Make warp and use it to warp image
			Warp warp = Warp.createWarp(getWarpType(),
					outW, outH,
					bimg.getWidth(), bimg.getHeight(), false);
			// Maps each subject template onto the shared target; the panel then carries the warped
			// image and the target template for writing.
			warp.interpolate(tem, template, true, true);
			bimg = warp.warpImage(bimg);

			izp.setImage(bimg);
			izp.setTemplate(template);
			return true;
		}

		@Override
		public void finish() {
		}

		@Override
		public String getName() {
			return "Warp Image";
		}

		@Override
		public boolean initialise(PsychoMorphForm psychomorph) {
			return true;
		}

		@Override
		public boolean getReadTemplate() {
			return true;
		}

		@Override
		public boolean getWriteTemplate() {
			return true;
		}

		@Override
		public boolean getWriteImage() {
			return true;
		}
	}

	/**
	 * Batch job that builds an image PCA in three stages. The constructor averages the listed
	 * templates. process warps each image into that shape, spills its channels to tmp files in the
	 * output folder and updates the running average. finish builds the components from those
	 * files. count, average and fmask carry over between the stages.
	 */
	private class ImagePCA implements Batchable {

		Template averageTemplate;
		int outW, outH;
		int count = 0;
		FloatImage average[];
		Pyramid avMagPyr = new Pyramid();
		int levs;
		int totalCount;
		ArrayList<Template> templates = new ArrayList<Template>();
		File dir;
		double varianceToExplain = 0;
		FloatImage fmask;

		public ImagePCA(Component parent, File f, File outDir, double varianceToExplain, Mask mask) {
			averageTemplate = new Template();
			average = new FloatImage[3];
			dir = outDir;
			this.varianceToExplain = varianceToExplain;

			// Read text file reading the templates
			Scanner s = null;
			// Reads the pair list only for its templates, but each image is still decoded because
			// a .dat template needs its height. An error shows a dialog and returns early, leaving
			// average unfilled and the output size unset.
			try {
				FileInputStream fis = new FileInputStream(f);
				s = new Scanner(fis);
				totalCount = 0;
				while (s.hasNext()) {
					String imgFile = s.next();
					// Remove quotes if found
					if (imgFile.startsWith("\"") && imgFile.endsWith("\"")) {
						imgFile = imgFile.substring(1, imgFile.length() - 1);
					}
					imgFile = f.getParent() + File.separatorChar + imgFile;

					String temFile = s.next();
					// Remove quotes if found
					if (temFile.startsWith("\"") && temFile.endsWith("\"")) {
						temFile = temFile.substring(1, temFile.length() - 1);
					}
					temFile = f.getParent() + File.separatorChar + temFile;

					File file = new File(imgFile);
					if (!file.exists()) {
						JOptionPane.showMessageDialog(parent, "Error reading image "
								+ imgFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
						return;
					}
					BufferedImage img = ImageIO.read(file);
					Template tem = new Template();
					if (temFile.endsWith(".dat")) {
						if (!tem.readDAT(temFile, img.getHeight())) {
							JOptionPane.showMessageDialog(parent, "Error reading template "
									+ temFile, "Error creating average", JOptionPane.ERROR_MESSAGE);
							return;
						}
					} else {
						if (!temFile.endsWith(".tem")) {
							JOptionPane.showMessageDialog(parent,
									"Error reading template " + temFile, "Error creating average",
									JOptionPane.ERROR_MESSAGE);
							return;
						} else {
							if (!tem.read(temFile)) {
								JOptionPane.showMessageDialog(parent,
										"Error reading template " + temFile, "Error creating average",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
						}
					}
					templates.add(tem);
				}
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parent, "Input/output error " + e, "Error creating average", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				return;
			} finally {
				if (s != null) {
					s.close();
				}
			}

			totalCount = templates.size();
			// Get dimensions for average image
			Image rimg = rightImagePanel.getImage();
			if (rimg == null) {
				String wstr = JOptionPane.showInputDialog(parent,
						"Please specify the width of the output image", "300");
				outW = Integer.parseInt(wstr);
				String hstr = JOptionPane.showInputDialog(parent,
						"Please specify the height of the output image", "300");
				outH = Integer.parseInt(hstr);
			} else {
				outW = rimg.getWidth(parent);
				outH = rimg.getHeight(parent);
			}
			int normalisation = 3;
			if (noNormalisationRadioButton.isSelected()) {
				normalisation = 3;
			} else if (eyeNormalisationRadioButton.isSelected()) {
				normalisation = 0;
			} else if (threePointNormalisationRadioButton.isSelected()) {
				normalisation = 1;
			} else if (fullNormalisationRadioButton.isSelected()) {
				normalisation = 2;
			}
			// The average template uses the menu normalisation (three-point included) and the
			// delineator's points. It is resized to the output frame when auto-resize is on, then
			// shown in the right panel.
			averageTemplate.average(templates, normalisation, delineator.getIZP().getNormPoints());
			if (autoResizeMenuItem.getState()) {
				averageTemplate.autoSize(outW, outH);
			}
			rightImagePanel.setTemplate(averageTemplate);

			if (mask != null) {
				fmask = averageTemplate.getMask(mask, outW, outH, 0f, 1f);
			} else {
				fmask = null;
			}

			for (int k = 0; k < 3; k++) {
				average[k] = new FloatImage(outW, outH);
			}
			// count is the number of images added so far and names the tmp files; process
			// increments it, and finish uses it as the matrix size.
			count = 0;
			if (averageTextureCheckBoxMenuItem.isSelected()) {
				avMagPyr = new Pyramid();
				// levs is the whole part of log2 of the width, for example 300 gives 8, since 2^8
				// = 256 ≤ 300 < 512.
				levs = (int) (Math.log(outW) / Math.log(2));
			}

			rightImagePanel.paintImmediately(0, 0, rightImagePanel.getWidth(), rightImagePanel.getHeight());
		}

		@Override
		public boolean process(ImageZoomPanel izp, boolean single) {
			//recon image
			Image img = izp.getImage();
			Template tem = izp.getTemplate();
			BufferedImage bimg;
			if (img instanceof BufferedImage) {
				bimg = (BufferedImage) img;
			} else {
				bimg = Transformer.ImageToBufferedImage(img, izp);
			}

			// Make warp and use it to warp image
			Warp warp = Warp.createWarp(getWarpType(),
					outW, outH,
					bimg.getWidth(), bimg.getHeight(), false);
			// The warp maps the subject template onto the average and outputs outW×outH, so every
			// channel file has the same size.
			warp.interpolate(tem, averageTemplate, true, true);
			bimg = warp.warpImage(bimg);

			izp.setImage(bimg);
			FloatImage fimg[] = new FloatImage[3];
			for (int k = 0; k < 3; k++) {
				fimg[k] = new FloatImage();
			}
			FloatImage.convertImage(bimg, fimg[0], fimg[1], fimg[2]);
			for (int k = 0; k < 3; k++) {
				// Channel files are named tmp_<image>_<channel>.fimg, for example tmp_3_1.fimg for
				// the fourth image's second channel; finish reads them back by the same pattern.
				fimg[k].write(dir.getPath() + File.separator + "tmp_" + count + "_" + k + ".fimg");
			}
			izp.setTemplate(averageTemplate);
			for (int k = 0; k < 3; k++) {
				// count is passed before it is incremented, so it is the number of images already
				// in the average, 0 for the first.
				average[k].addToAverage(fimg[k], count);
			}
			// Shows the running average after each image so progress is visible in the right
			// panel.
			BufferedImage avImg = FloatImage.reconvertImage(average[0], average[1], average[2]);
			rightImagePanel.setImage(avImg);
			count++;
			rightImagePanel.paintImmediately(0, 0, rightImagePanel.getWidth(), rightImagePanel.getHeight());
			return true;
		}

		@Override
		public void finish() {
			// Reads the Mask Output option at finish time, so changing it during the run still
			// takes effect.
			boolean mask = maskOutputCheckBoxMenuItem.getState();
			FloatImage a[] = new FloatImage[3];
			FloatImage b[] = new FloatImage[3];
			// Builds a matrix of mean-centred images: entry (i, j) sums the dot products of images
			// i and j over the three channels, masked when fmask exists. Only j ≥ i is computed
			// and mirrored, so 4 images need 10 products, but b is re-read from disk for each
			// pair.
			BigMat mat = new BigMat(count, count);
			for (int i = 0; i < 3; i++) {
				a[i] = new FloatImage();
				b[i] = new FloatImage();
			}
			for (int i = 0; i < count; i++) {
				for (int k = 0; k < 3; k++) {
					a[k].read(dir.getPath() + File.separator + "tmp_" + i + "_" + k + ".fimg");
					a[k].subtract(average[k]);
				}
				for (int j = i; j < count; j++) {

					float dp = 0;
					for (int k = 0; k < 3; k++) {
						b[k].read(dir.getPath() + File.separator + "tmp_" + j + "_" + k + ".fimg");
						b[k].subtract(average[k]);
						if (fmask != null) {
							dp += a[k].dotProduct(b[k], fmask);
						} else {
							dp += a[k].dotProduct(b[k]);
						}
					}
					mat.put(i, j, dp);
					mat.put(j, i, dp);
				}
			}
			BigMat V = new BigMat(count, count);
			double[] d = new double[count];
			int[] nrot = new int[]{0};
			// The Jacobi method decomposes the symmetric matrix into eigenvalues d and
			// eigenvectors V, whose columns are indexed by the original positions that order
			// records.
			mat.jacobi(d, V, nrot);
			int[] order = new int[d.length];
			for (int i = 0; i < d.length; i++) {
				order[i] = i;
			}
			// Sorting d while permuting order in step keeps each d[i] paired with column order[i]
			// of V, which is how the components are fetched below.
			PCA.quickSort(d, order, 0, d.length);

			double var = 0;
			count = d.length;
			int maxCount = 0;
			double totalVariance = 0;
			for (int i = 0; i < d.length; i++) {
				totalVariance += d[i];
			}
			// Counts components until their running share reaches varianceToExplain or all are
			// used. For example, with d = {6, 3, 1} (total 10) and a target of 0.8, the shares are
			// 0.6, then 0.9, so 2 components are kept.
			while (var < varianceToExplain && maxCount < d.length) {
				var += d[maxCount] / totalVariance;
				maxCount++;
			}
			// Write files
			double[] variance = new double[d.length];
			FloatImage[] comps = new FloatImage[3];
			FloatImage warped = new FloatImage();
			try {
				String[] colLet = {"R", "G", "B"};

				// Index file layout: a version line, the average template name, three average
				// channel names and the component count, then for each component its eigenvalue
				// and three channel file names.
				PrintWriter pw = new PrintWriter(dir.getPath() + File.separator + "images.pci");
				pw.println("Version 1");
				pw.println("average.tem"); // Second entry is average.tem
				pw.println("averageR.fimg"); // Third entry is averageR.fimg
				pw.println("averageG.fimg"); // Four entry is averageG.fimg
				pw.println("averageB.fimg"); // Five entry is averageB.fimg
				pw.println("" + maxCount); // Sixth entry is number of components
				averageTemplate.write(dir.getPath() + File.separator + "average.tem");
				// Write average RGB files
				for (int k = 0; k < 3; k++) {
					average[k].write(dir.getPath() + File.separator + "average" + colLet[k] + ".fimg");
				}
				// Write PCA components
				for (int i = 0; i < maxCount; i++) {
					for (int k = 0; k < 3; k++) {
						comps[k] = new FloatImage(average[0].getWidth(), average[0].getHeight());
					}
					variance[i] = d[i] / totalVariance;
					// Each component is the sum over images j of V(j, order[i]) times image j
					// minus the average, built channel by channel from the tmp files. This carries
					// an eigenvector of the small image-by-image matrix into pixel space.
					for (int j = 0; j < V.getWidth(); j++) {
						for (int k = 0; k < 3; k++) {
							warped.read(dir.getPath() + File.separator + "tmp_" + j + "_" + k + ".fimg");
							warped.subtract(average[k]);

							comps[k].add(warped, (float) V.get(j, order[i]));
						}
					}
					float dp = 0;
					if (fmask == null) {
						for (int k = 0; k < 3; k++) {
							dp += comps[k].dotProduct(comps[k]);
						}
					} else {
						for (int k = 0; k < 3; k++) {
							dp += comps[k].dotProduct(comps[k], fmask);
						}
					}
					// The component is scaled to unit length (over the mask when there is one)
					// before it is written. It is then scaled back and added to the average only
					// to build the preview.
					dp = (float) Math.sqrt(dp);
					for (int k = 0; k < 3; k++) {
						comps[k].scale(1 / dp);
						if (mask) {
							comps[k].mask(fmask);
						}
						comps[k].write(dir.getPath() + File.separator + "pca" + colLet[k] + i + ".fimg");
						comps[k].scale(dp);
						comps[k].add(average[k]);
						if (mask) {
							comps[k].mask(fmask);
						}
					}
					pw.println("" + d[i]);
					pw.println("pcaR" + i + ".fimg");
					pw.println("pcaG" + i + ".fimg");
					pw.println("pcaB" + i + ".fimg");
					BufferedImage bimg = FloatImage.reconvertImage(comps[0], comps[1], comps[2]);
					leftImagePanel.setImage(bimg);
					leftImagePanel.setTemplate(averageTemplate);
					leftImagePanel.paintImmediately(0, 0, leftImagePanel.getWidth(), leftImagePanel.getHeight());
				}
				pw.flush();
				pw.close();

				// Write masked out average
				if (mask) {
					for (int k = 0; k < 3; k++) {
						average[k].mask(fmask);
						average[k].write(dir.getPath() + File.separator + "average" + colLet[k] + "_masked.fimg");
					}
				}

				// Delete tmp_?.fimg
				for (int i = 0; i < count; i++) {
					for (int k = 0; k < 3; k++) {
						File tmpFile = new File(dir.getPath() + File.separator + "tmp_" + i + "_" + k + ".fimg");
						tmpFile.delete();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getName() {
			return "Image PCA";
		}

		@Override
		public boolean initialise(PsychoMorphForm psychomorph) {
			return true;
		}

		@Override
		public boolean getReadTemplate() {
			return true;
		}

		@Override
		public boolean getWriteTemplate() {
			return false;
		}

		@Override
		public boolean getWriteImage() {
			return false;
		}
	}

	/**
	 * Batch job that aligns each image's template to one fixed target template, either by the eyes
	 * or by bounding square, and warps the image to match at a fixed size.
	 */
	private class AlignEyes implements Batchable {

		Template targetTem;
		int width;
		int height;
		int normalisation;

		public AlignEyes(Template targetTem, int width, int height, int normalisation) {
			this.targetTem = targetTem;
			this.width = width;
			this.height = height;
			this.normalisation = normalisation;
		}

		@Override
		public boolean process(ImageZoomPanel izp, boolean single) {
			Image img = izp.getImage();
			Template tem = izp.getTemplate();
			Template tem2 = tem.clone();
			// Code 0 fits the eyes to the target; code 2 scales and shifts the template onto the
			// target's bounding square without rotation.
			if (normalisation == 0) {
				tem2.normaliseEyes(targetTem);
			} else if (normalisation == 2) {
				Rectangle targetRect = targetTem.getBoundingSquare();
				Rectangle startRect = tem.getBoundingSquare();
				// The scale comes from the bounding-square widths, in double so 150/100 gives 1.5
				// rather than 1. For example, target (x 50, y 40, width 200) and start (10, 20,
				// 100) give s = 2 and T = (30, 0), which places the scaled start corner (20, 40)
				// at (50, 40).
				double s = (double) targetRect.width / startRect.width;
				// No rotation, so R is just the identity matrix
				double[][] R = new double[2][2];
				R[0][0] = R[1][1] = 1;
				// Translation mapping the scaled start square corner onto the target square corner
				double[] T = {-s * startRect.x + targetRect.x, -s * startRect.y + targetRect.y};
				float[][] mat = Template.calculateNormalisationMatrix(R, T, s);
				tem2.transform(mat);
			}
			// Other normalisation codes leave tem2 as a plain copy, so the image is only
			// re-rendered at width×height.
			BufferedImage leftImage = Transformer.ImageToBufferedImage(img, null);
			leftImage = Transformer.warp(getWarpType(), leftImage,
					tem, tem2, width, height, true, true);
			izp.setImage(leftImage);
			izp.setTemplate(tem2);
			// This repaint() belongs to the form, not to the panel.
			repaint();
			return true;
		}

		@Override
		public void finish() {
		}

		@Override
		public String getName() {
			return "Align Eyes";
		}

		@Override
		public boolean initialise(PsychoMorphForm psychomorph) {
			return true;
		}

		@Override
		public boolean getReadTemplate() {
			return true;
		}

		@Override
		public boolean getWriteTemplate() {
			return true;
		}

		@Override
		public boolean getWriteImage() {
			return true;
		}
	}
}
