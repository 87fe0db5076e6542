/*
 * Parses a polygon mask in which each non-blank line becomes one int array of point indices. The
 * new list replaces polygons only after the whole reader has been read, so a bad line leaves the
 * previous mask in place. Template.getMask later resolves the indices against its points.
 */
package Braratia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * A mask made of closed polygons, each a list of template point indices. In a .msk file each
 * line is one polygon, its indices separated by spaces or commas.
 */
public class Mask {

	ArrayList<int[]> polygons = new ArrayList<int[]>();

	public void read(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		ArrayList<int[]> polys = new ArrayList<int[]>();
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			// Runs of spaces and commas count as one separator, so "3, 4,5" gives {3, 4, 5}.
			String[] parts = line.split("[\\s,]+");
			int[] poly = new int[parts.length];
			try {
				for (int i = 0; i < parts.length; i++) {
					poly[i] = Integer.parseInt(parts[i]);
				}
			} catch (NumberFormatException e) {
				// The reader is closed before throwing, just as it is on a normal finish.
				br.close();
				throw new IOException("Bad mask line: " + line);
			}
			polys.add(poly);
		}
		br.close();
		polygons = polys;
	}

	public ArrayList<int[]> getPolygons() {
		return polygons;
	}
}
