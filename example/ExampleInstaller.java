import java.io.File;
import java.util.Arrays;

import dtv.installer.util.DtvInstaller;

/**
 * Example installer class of an installer package: the Extractor hands off to it once the jar is
 * extracted. It shows what it was given and lists the extracted files.
 */
public class ExampleInstaller implements DtvInstaller {

	private File _dir;

	private int _platform;

	@Override
	public void install(final String[] args) {
		System.out.println("Installing from " + _dir + " on platform " + _platform + " with "
				+ Arrays.toString(args));
		for (final String name : _dir.list()) {
			System.out.println("  " + name);
		}
	}

	@Override
	public void setPlatformType(final int platform) {
		_platform = platform;
	}

	@Override
	public void setExtractedDirectory(final File dir) {
		_dir = dir;
	}
}
