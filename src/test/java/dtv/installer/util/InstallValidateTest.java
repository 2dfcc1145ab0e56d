package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks InstallValidate against MD5 lists that ListGen writes. The cases are a folder validated
 * against its own list, changed and missing files reported by name, files that are absent from a
 * newer list queued and then deleted, and a list whose 1024th byte falls in the middle of a
 * two-byte character. writeList keys each file by its folder relative to base. The error names,
 * such as /sub/changed.txt, show the form those keys take.
 */
public class InstallValidateTest {

	@TempDir
	Path _dir;

	/** Writes the MD5 list of the files under base, keyed as an installer lists a folder. */
	private Path writeList(Path base, String name, Path... files) {
		ListGen list = new ListGen();
		for (Path file : files) {
			list.addEntry(file.toString(), new PackageUtils().getRelativePath(file.getParent().toString(), base.toString()));
		}
		Path listFile = _dir.resolve(name + ".xml");
		list.writeXML(name, listFile.toString());
		return listFile;
	}

	private Path file(Path base, String name, String content) throws Exception {
		// Creates the parent folders so that names such as sub/changed.txt can be written.
		Files.createDirectories(base.resolve(name).getParent());
		return Files.writeString(base.resolve(name), content);
	}

	@Test
	public void listValidatesItsFolderAndNamesChangedAndMissingFiles() throws Exception {
		Path base = _dir.resolve("app");
		Path kept = file(base, "kept.txt", "same");
		Path changed = file(base, "sub/changed.txt", "before");
		Path missing = file(base, "sub/missing.txt", "here");
		Path list = writeList(base, "oldmd5", kept, changed, missing);

		InstallValidate validate = new InstallValidate();
		validate.loadOldData(list.toString());
		assertTrue(validate.validateKnownFiles(base.toString()));
		// When the folder matches its list, the error list is empty.
		assertEquals("", validate.getFileErrorList());

		Files.writeString(changed, "after");
		Files.delete(missing);
		validate = new InstallValidate();
		// This reloads the same list, which still holds the MD5 values from before the edits.
		validate.loadOldData(list.toString());
		assertFalse(validate.validateKnownFiles(base.toString()));
		// A changed file appears as its path alone, and a missing one carries the CANNOT FIND FILE
		// prefix, one per line; comparing as a set ignores their order.
		assertEquals(Set.of("/sub/changed.txt", "CANNOT FIND FILE: /sub/missing.txt"),
				Set.of(validate.getFileErrorList().split("\n")));

		// A list that cannot be read stops the caller rather than validating nothing.
		assertThrows(IllegalStateException.class, () -> new InstallValidate().loadOldData(_dir.resolve("none.xml").toString()));
	}

	@Test
	public void fileMissingFromNewListIsQueuedAndDeleted() throws Exception {
		Path base = _dir.resolve("app");
		Path stays = file(base, "stays.txt", "s");
		Path dropped = file(base, "dropped.txt", "d");
		InstallValidate validate = new InstallValidate();
		validate.loadOldData(writeList(base, "oldmd5", stays, dropped).toString());
		// The old list holds both files and the new list holds only stays.txt.
		validate.loadNewData(writeList(base, "newmd5", stays).toString());

		// buildDeleteList returns true for the two files in the old list and false for stray.txt,
		// which neither list holds.
		assertTrue(validate.buildDeleteList(stays.toString(), ""));
		assertTrue(validate.buildDeleteList(dropped.toString(), ""));
		assertFalse(validate.buildDeleteList(file(base, "stray.txt", "x").toString(), ""));
		// Nothing is deleted until this call. Afterwards only the file that is still in the new
		// list remains, and stray.txt is gone as well.
		validate.deleteFilesFromList();

		assertTrue(Files.exists(stays));
		assertFalse(Files.exists(dropped));
		assertFalse(Files.exists(base.resolve("stray.txt")));
	}

	@Test
	public void nonAsciiNameAcrossTheFirstKilobyteStillValidates() throws Exception {
		Path base = _dir.resolve("app");
		// Each entry takes 58 bytes besides its name, after a 10-byte header: these names put the
		// first byte of the two-byte character at 1023.
		Path list = writeList(base, "oldmd5", file(base, "a".repeat(191), "1"), file(base, "b".repeat(192), "2"),
				file(base, "c".repeat(192), "3"), file(base, "d".repeat(192), "4"), file(base, "\u00e9t\u00e9.txt", "5"));
		// Makes sure the layout still puts the character across the boundary, so that a change in
		// ListGen's output size fails here rather than letting validation pass without reaching
		// that case.
		assertEquals((byte) 0xC3, Files.readAllBytes(list)[1023]);

		InstallValidate validate = new InstallValidate();
		validate.loadOldData(list.toString());
		// On failure, the error list is shown as the assertion message.
		assertTrue(validate.validateKnownFiles(base.toString()), validate.getFileErrorList());
	}
}
