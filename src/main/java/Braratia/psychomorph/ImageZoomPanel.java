/*
 * Holds one image and one template, along with their paths, the zoom, the display mode, a mask and
 * three normPoints indices; every setter stores its value and calls changed, so layout and
 * painting follow at once. getPreferredSize scales the image by zoomNum / zoomDen for the
 * enclosing scroll pane, and paintComponent draws the image at that size and then the template
 * scaled by the same factor.
 */
package Braratia.psychomorph;

import Braratia.Mask;
import Braratia.Template;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Shows an image at a zoom, with its template's points and lines over it
 */
public class ImageZoomPanel extends JPanel {

	Image image;
	Template template;
	String imgPath, temPath;
	/**
	 * 0 nothing over the image, 1 the template's points and lines, 2 only its three normPoints
	 */
	int displayState = 1;
	int zoomNum = 1, zoomDen = 1;
	boolean displayRectangle = true;
	/**
	 * The point indices shown in display state 2; indices past the template's point count are
	 * skipped when painting.
	 */
	int[] normPoints = {0, 1, 2};
	Mask mask;

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		changed();
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
		changed();
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
		changed();
	}

	public void setTemPath(String temPath) {
		this.temPath = temPath;
		changed();
	}

	public void setDisplayState(int displayState) {
		this.displayState = displayState;
		changed();
	}

	/**
	 * Draws at num/den of the image size
	 */
	public void setZoom(int num, int den) {
		zoomNum = num;
		zoomDen = den;
		changed();
	}

	public void setDisplayRectangle(boolean displayRectangle) {
		this.displayRectangle = displayRectangle;
		changed();
	}

	public int[] getNormPoints() {
		return normPoints;
	}

	public void setNormPoints(int[] normPoints) {
		this.normPoints = normPoints;
		changed();
	}

	public Mask getMask() {
		return mask;
	}

	public void setMask(Mask mask) {
		this.mask = mask;
		changed();
	}

	void changed() {
		// revalidate lets the scroll pane pick up a new preferred size after an image or zoom
		// change, and repaint redraws the panel.
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (image == null) {
			return super.getPreferredSize();
		}
		// Integer arithmetic multiplies before it divides, so a 301-pixel image at 1/2 gives 150.
		return new Dimension(image.getWidth(this) * zoomNum / zoomDen, image.getHeight(this) * zoomNum / zoomDen);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Painting uses a copy of the graphics, so the hints and stroke set below do not leak into
		// other painting; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		double z = (double) zoomNum / zoomDen;
		if (image != null) {
			g2.drawImage(image, 0, 0, image.getWidth(this) * zoomNum / zoomDen, image.getHeight(this) * zoomNum / zoomDen, this);
		}
		// The field is read once, so one paint uses one template even if a batch thread sets
		// another meanwhile.
		Template t = template;
		if (t != null && displayState != 0) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(1f));
			if (displayState == 1) {
				g2.setColor(Color.GREEN);
				for (int l = 0; l < t.getLines().size(); l++) {
					int[] line = t.getLines().get(l);
					Path2D.Float path = new Path2D.Float();
					for (int k = 0; k < line.length; k++) {
						float px = (float) (t.getX(line[k]) * z), py = (float) (t.getY(line[k]) * z);
						if (k == 0) {
							path.moveTo(px, py);
						} else {
							path.lineTo(px, py);
						}
					}
					// A closed line joins its last point back to its first.
					if (t.isClosed(l)) {
						path.closePath();
					}
					g2.draw(path);
				}
				for (int i = 0; i < t.getPointCount(); i++) {
					drawPoint(g2, t, i, z);
				}
			} else {
				for (int i : normPoints) {
					if (i < t.getPointCount()) {
						drawPoint(g2, t, i, z);
					}
				}
			}
			if (displayRectangle && t.getPointCount() > 0) {
				Rectangle r = t.getBoundingSquare();
				g2.setColor(Color.YELLOW);
				// The square is scaled like the points and truncated to whole pixels.
				g2.drawRect((int) (r.x * z), (int) (r.y * z), (int) (r.width * z), (int) (r.height * z));
			}
		}
		g2.dispose();
	}

	void drawPoint(Graphics2D g2, Template t, int i, double z) {
		// Points are rounded to the nearest pixel and drawn as a 4-pixel circle centred there,
		// with the label placed up and to the right.
		int px = (int) Math.round(t.getX(i) * z), py = (int) Math.round(t.getY(i) * z);
		g2.setColor(Color.RED);
		g2.drawOval(px - 2, py - 2, 4, 4);
		if (t.getDrawLabels()) {
			g2.setColor(Color.CYAN);
			g2.drawString("" + i, px + 3, py - 3);
		}
	}
}
