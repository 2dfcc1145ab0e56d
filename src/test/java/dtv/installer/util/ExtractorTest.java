package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dtv.installer.TestJars;

/**
 * Checks Extractor in two ways. Run with java -jar as a jar's main class, it extracts to the -d:
 * folder, applies the per-entry mode set in the manifest and hands off to the class named by
 * Installer-Class. Used in-process, it extracts a plain jar, lists what it wrote and then deletes
 * all of it.
 */
public class ExtractorTest {

	/** The package's installer class: writes what it was given to installed.txt in the extracted folder. */
	public static class MarkerInstaller implements DtvInstaller {
		private File _dir;
		/**
		 * -1 marks a platform that was never set; the run that passes a Mac os.name expects "-1"
		 * in installed.txt.
		 */
		private int _platform = -1;

		@Override
		public void install(String[] args) {
			try {
				// Writes three lines, the folder, the platform and the space-joined arguments,
				// which the test compares line by line.
				Files.writeString(_dir.toPath().resolve("installed.txt"), _dir + "\n" + _platform + "\n" + String.join(" ", args));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void setPlatformType(int platform) {
			_platform = platform;
		}

		@Override
		public void setExtractedDirectory(File dir) {
			_dir = dir;
		}
	}

	@Test
	public void installerJarExtractsAppliesModeAndHandsOffToItsInstaller(@TempDir Path tmp) throws Exception {
		// The space in the folder name carries a space through both the jar path and the -d:
		// argument.
		Path dir = Files.createDirectory(tmp.resolve("my dir"));
		Manifest manifest = TestJars.manifest(Extractor.class);
		manifest.getMainAttributes().putValue("Installer-Class", MarkerInstaller.class.getName());
		// A named manifest section for bin/run.sh whose mode of 755 is expected to make the
		// extracted script executable.
		manifest.getEntries().put("bin/run.sh", new Attributes());
		manifest.getAttributes("bin/run.sh").putValue("mode", "755");
		Path jar = dir.resolve("installer.jar");
		TestJars.write(jar, manifest, Map.of("bin/run.sh", "echo hi\n".getBytes(StandardCharsets.UTF_8)));
		Path out = dir.resolve("out");

		// The working folder is tmp, not the jar's folder. The installer receives every argument,
		// the -d: option included.
		assertEquals(0, TestJars.run(tmp, jar, "-d:" + out, "extra"));

		assertTrue(Files.isExecutable(out.resolve("bin/run.sh")));
		// The jar's own dtv classes, which TestJars.write packs in, are extracted along with the
		// payload.
		assertTrue(Files.exists(out.resolve("dtv/installer/util/Extractor.class")));
		// The expected platform is the Linux value, so this assertion holds only when the tests
		// run on Linux.
		assertEquals(List.of(out.toString(), String.valueOf(DtvInstaller.PLATFORM_TYPE.LINUX), "-d:" + out + " extra"),
				Files.readAllLines(out.resolve("installed.txt")));

		// On an OS that is neither Windows nor Linux the installer still runs, with no platform set.
		Path other = dir.resolve("other");
		// Overriding os.name with -D makes the JVM report an OS that is neither Windows nor Linux.
		assertEquals(0, TestJars.run(List.of("-Dos.name=Mac OS X"), tmp, jar, "-d:" + other));
		assertEquals(List.of(other.toString(), "-1", "-d:" + other), Files.readAllLines(other.resolve("installed.txt")));
	}

	@Test
	public void deleteExtractedFilesRemovesAllItWrote(@TempDir Path tmp) throws Exception {
		Path jar = tmp.resolve("plain.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// The two directory entries get empty content, and each file gets its own name as
			// content.
			for (String name : List.of("a/", "a/b/", "a/b/c.txt", "top.txt")) {
				out.putNextEntry(new JarEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
			}
		}
		Path out = Files.createDirectory(tmp.resolve("out"));

		Extractor extractor = new Extractor();
		extractor.setExtractDirectory(out.toString());
		extractor.extract(jar.toString());
		// Only the two files are checked, so it stays open whether the directory entries are
		// listed too.
		assertTrue(extractor.getExtractedFiles().containsAll(List.of("a/b/c.txt", "top.txt")));
		assertTrue(Files.exists(out.resolve("a/b/c.txt")));

		extractor.deleteExtractedFiles();
		try (var left = Files.list(out)) {
			// An empty folder means the deletion also removed the a and a/b folders that the
			// extraction created.
			assertEquals(List.of(), left.toList());
		}
	}
}
