package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * readUrl reads a file: URI and returns its lines joined with no separator, or null when the
 * resource cannot be opened.
 */
public class UrlReaderTest {

	@Test
	public void readsBodyWithoutLineBreaksAndNullWhenMissing(@TempDir Path dir) throws Exception {
		Path body = Files.writeString(dir.resolve("body.txt"), "first\nsecond\n");
		// "first\nsecond\n" gives "firstsecond": the line breaks are dropped, and the trailing one
		// adds nothing.
		assertEquals("firstsecond", new UrlReader().readUrl(body.toUri().toString()));
		// A missing file gives null, not an exception.
		assertNull(new UrlReader().readUrl(dir.resolve("missing.txt").toUri().toString()));
	}
}
