/*
 * Plugin contract: the caller passes the extracted directory and a PLATFORM_TYPE code, then calls
 * install with its arguments.
 */
package dtv.installer.util;

import java.io.File;

public interface DtvInstaller {

	public class PLATFORM_TYPE {
		public static final int WINDOWS = 0;
		public static final int LINUX = 1;
	}

	void install(final String[] args);

	void setPlatformType(final int platform);

	void setExtractedDirectory(final File dir);

}
