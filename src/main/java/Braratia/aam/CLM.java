package Braratia.aam;

import java.io.IOException;

import Braratia.ASM;

/**
 * A shape model read with all its components
 */
public class CLM extends ASM {

	public void read(String path) throws IOException {
		read(path, 1.0);
	}
}
