/*
 * Loads a model from a folder and a bare name by building folder/name.asm and passing the variance
 * on to ASM.read.
 */
package Braratia.oesf;

import Braratia.ASM;

import java.io.File;
import java.io.IOException;

/**
 * A shape model kept in a folder as name.asm
 */
public class ORASM extends ASM {

	public void read(String folder, String name, float variance) throws IOException {
		read(folder + File.separator + name + ".asm", variance);
	}
}
