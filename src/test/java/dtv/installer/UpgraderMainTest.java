/*
 * Checks UpgraderMain by building a jar that names it as main class and running it with java -jar,
 * as a package would be run. The jar's update.properties gives the install targets, an install
 * date and an execute-file command that runs a small shell script. The checks cover exit 0 after
 * the command ran, 200 when the target or the date does not match, and 1 when update.properties is
 * absent. Each test must call upgradeJar before using _dir, because upgradeJar is what sets it.
 */
package dtv.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UpgraderMainTest {

	@TempDir
	Path _tmp;

	private Path _dir;

	/** Builds upgrade.jar whose payload writes its working folder and first argument to ran.txt. */
	private Path upgradeJar(String installDate) throws Exception {
		// Uses the real path of the temp folder, so the expected strings are in the same form as
		// the folder names that the script's pwd writes.
		_dir = _tmp.toRealPath();
		Manifest manifest = TestJars.manifest(UpgraderMain.class);
		// The first test expects the upgrader to extract into an INSTALLER.tmp folder under this
		// folder.
		manifest.getMainAttributes().putValue("Default-Extract-Directory-Linux", _dir.toString());
		Path jar = _dir.resolve("upgrade.jar");
		// A null date builds a jar that holds only the classes, with no update.properties, for the
		// exit-1 case.
		if (installDate == null) {
			TestJars.write(jar, manifest, Map.of());
			return jar;
		}
		Properties props = new Properties();
		props.setProperty("install-target", "POS,OTHER");
		props.setProperty("install-date", installDate);
		props.setProperty("execute-file", "sh ${installdir}/run.sh ${installdir}");
		ByteArrayOutputStream update = new ByteArrayOutputStream();
		props.store(update, null);
		// The script writes to ../ran.txt, which the tests read as _dir/ran.txt, so ran.txt only
		// lands there when the script runs inside the extract folder.
		byte[] script = "pwd > ../ran.txt\necho \"$1\" >> ../ran.txt\n".getBytes(StandardCharsets.UTF_8);
		TestJars.write(jar, manifest, Map.of("update.properties", update.toByteArray(), "run.sh", script));
		return jar;
	}

	@Test
	public void runsExecuteFileInExtractFolderForMatchingTarget() throws Exception {
		Path jar = upgradeJar("");

		// The argument pos matches the POS target in install-target.
		assertEquals(0, TestJars.run(_dir, jar, "pos"));

		Path extractDir = _dir.resolve("INSTALLER.tmp");
		// Both lines, pwd and the echoed first argument, must be the extract folder, which shows
		// that ${installdir} was replaced in both places.
		assertEquals(List.of(extractDir.toString(), extractDir.toString()), Files.readAllLines(_dir.resolve("ran.txt")));
		// The extract folder is removed once the run ends.
		assertFalse(Files.exists(extractDir));
	}

	@Test
	public void skipsWithExit200ForOtherTargetOrLaterDate() throws Exception {
		Path jar = upgradeJar("");
		assertEquals(200, TestJars.run(_dir, jar, "backoffice"));

		// A date two days ahead, in the default-locale SimpleDateFormat form, is expected to make
		// the upgrader skip the package.
		String later = new SimpleDateFormat().format(new Date(System.currentTimeMillis() + 2L * 24 * 3600 * 1000));
		jar = upgradeJar(later);
		assertEquals(200, TestJars.run(_dir, jar, "pos"));

		// Neither skipped run reached the script.
		assertFalse(Files.exists(_dir.resolve("ran.txt")));
	}

	@Test
	public void failsWithExit1WithoutUpdateProperties() throws Exception {
		Path jar = upgradeJar(null);
		assertEquals(1, TestJars.run(_dir, jar, "pos"));
	}
}
