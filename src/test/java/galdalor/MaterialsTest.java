/*
 * Checks how Materials fills its colour-keyed table: from the bundled file, from JSON files found
 * under a folder, and from single entries, and how a ConflictHandler settles two materials that
 * share one colour. The table is static and shared between the tests, so each test uses colours
 * the other does not touch. printMaterials is checked by capturing standard output.
 */
package galdalor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaterialsTest {

	/**
	 * Builds one JSON material object; mat("A", "#010203") gives {"name": "A", "colour":
	 * "#010203", "mass": 1, "strength": 2}.
	 */
	static String mat(String name, String colour) {
		return "{\"name\": \"" + name + "\", \"colour\": \"" + colour + "\", \"mass\": 1, \"strength\": 2}";
	}

	@Test
	void bundledFileLoadsThenMatFilesInNamedFolders(@TempDir Path dir) throws IOException {
		Materials.loadMaterials();
		assertTrue(Materials.getMaterial(0x3c3c46).isHull());
		assertEquals("Air", Materials.getMaterial(0xd8d0c0).getName());

		Files.createDirectories(dir.resolve("sandbox/deeper_dat"));
		Files.createDirectories(dir.resolve("other"));
		Files.writeString(dir.resolve("sandbox/extra_mats.json"), "[" + mat("Found", "#010203") + "]");
		Files.writeString(dir.resolve("sandbox/deeper_dat/more_mat.json"), "[" + mat("Deeper", "#010204") + "]");
		// The assertions expect notes.json to be skipped for lacking mat in its name and
		// other/skipped_mats.json to be skipped for its folder, while both sandbox files load,
		// including the one a folder deeper.
		Files.writeString(dir.resolve("sandbox/notes.json"), "[" + mat("NoMatInName", "#010205") + "]");
		Files.writeString(dir.resolve("other/skipped_mats.json"), "[" + mat("WrongFolder", "#010206") + "]");
		Materials.loadMaterials(dir.toFile());
		assertEquals("Found", Materials.getMaterial(0x010203).getName());
		assertEquals("Deeper", Materials.getMaterial(0x010204).getName());
		assertNull(Materials.getMaterial(0x010205));
		assertNull(Materials.getMaterial(0x010206));
	}

	@Test
	void aColourKeepsItsFirstMaterialUnlessTheHandlerSaysReplace() {
		Materials.importMaterial(mat("First", "#0a0b0c"));
		Materials.importMaterials("[" + mat("Second", "#0a0b0c") + "]");
		assertEquals("First", Materials.getMaterial(0x0a0b0c).getName());
		Materials.setConflictHandler((original, replacement) -> true);
		try {
			Materials.importMaterial("Third", 0x0a0b0c, 1, 1, false, false);
		} finally {
			// Reset in finally so that the replace-always handler does not reach later imports,
			// even if importMaterial throws.
			Materials.setConflictHandler((original, replacement) -> false);
		}
		assertEquals("Third", Materials.getMaterial(0x0a0b0c).getName());

		// a colour without "#" is decimal
		Materials.importMaterial(mat("Decimal", "16711680"));
		assertEquals("Decimal", Materials.getMaterial(0xff0000).getName());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Materials.printMaterials();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("\"name\": \"Third\""));
	}
}
