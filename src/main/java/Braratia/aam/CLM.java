/*
 * Reads the model at path through the inherited two-argument read, passing 1.0.
 */
package Braratia.aam;

import Braratia.ASM;

import java.io.IOException;

/**
 * A shape model read with all its components
 */
public class CLM extends ASM {

	public void read(String path) throws IOException {
		read(path, 1.0);
	}
}
