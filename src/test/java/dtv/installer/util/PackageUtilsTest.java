package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks MD5Check and PackageUtils. MD5 values come as uppercase hex. needFile compares a new file
 * with the installed copy found from the old base, a folder and a file name. appendErrorLog adds
 * one line to a log for each call.
 */
public class PackageUtilsTest {

	@Test
	public void md5IsUppercaseHex(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
		// The MD5 of "abc" is a standard test vector, here as 32 uppercase hex digits with no
		// separators.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5Check().getMD5Value(file.toString()));
	}

	@Test
	public void needFileOnlyWhenInstalledFileDiffersOrIsUnreadable(@TempDir Path dir) throws Exception {
		Path installed = Files.createDirectories(dir.resolve("old/sub"));
		Files.writeString(installed.resolve("same.txt"), "one");
		Files.writeString(installed.resolve("changed.txt"), "old");
		Path newSame = Files.writeString(dir.resolve("same.txt"), "one");
		Path newChanged = Files.writeString(dir.resolve("changed.txt"), "new");
		Path newOnly = Files.writeString(dir.resolve("added.txt"), "new");
		String oldBase = dir.resolve("old").toString();
		PackageUtils utils = new PackageUtils();

		// The installed copy is old/sub/same.txt, found from oldBase, "/sub" and the name. It has
		// the same content, so the file is not needed.
		assertFalse(utils.needFile(oldBase, newSame.toString(), "/sub", "same.txt"));
		assertTrue(utils.needFile(oldBase, newChanged.toString(), "/sub", "changed.txt"));
		// There is no installed copy at old/sub/added.txt, and that counts as needed.
		assertTrue(utils.needFile(oldBase, newOnly.toString(), "/sub", "added.txt"));
	}

	@Test
	public void appendErrorLogAddsALinePerCall(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("errors.log");
		PackageUtils.appendErrorLog(log.toString(), "first");
		PackageUtils.appendErrorLog(log.toString(), "second");
		// The second call appends rather than overwrites, and each message ends up on its own
		// line.
		assertEquals(List.of("first", "second"), Files.readAllLines(log));
	}
}
