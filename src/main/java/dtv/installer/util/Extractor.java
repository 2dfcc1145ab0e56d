package dtv.installer.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unpacks the jar this class was loaded from into an install directory, then hands off to a
 * DtvInstaller. It records what it wrote so deleteExtractedFiles can remove it.
 */
public class Extractor {

	static String MANIFEST = "META-INF/MANIFEST.MF";

	private static final Logger logger_ = Logger.getLogger(Extractor.class
			.getName());

	public static final String PLATFORM_WINDOWS = "windows";

	public static final String PLATFORM_LINUX = "linux";

	/**
	 * Only arguments of the form -d:path are read, and the last one wins. Without one, usage is
	 * printed but extraction still goes ahead into the manifest default directory.
	 */
	public static void main(final String[] args) {
		String path = null;
		/* -d:directoryName selects the extraction directory. */
		for (final String arg : args) {
			if (arg.matches("-d:(.*)")) {
				// replace removes every "-d:", not just the prefix, so "-d:a-d:b" becomes "ab".
				path = arg.replace("-d:", "");
			}
		}

		final Extractor extractor = new Extractor();

		if (path != null) {
			extractor.setExtractDirectory(path);
		} else {
			extractor.printUsage();
		}

		// All arguments, including -d:, are passed on to the installer.
		extractor.executeInstaller(args);

		System.exit(0);
	}

	private String myClassName;

	private String _requestedInstallDirectory = null;

	private String _platformType = null;

	private String _installerClass = null;

	private File _installerDir = null;

	private final List<File> _extractedFiles = new ArrayList<>();

	private final List<String> _extractedDirs = new ArrayList<>();

	private final List<String> _extractedFileList = new ArrayList<>();

	/**
	 * The platform is fixed here from os.name. On any other OS _platformType stays null, and
	 * getJarFileName, extract and getExtractDir take neither platform's branch.
	 */
	public Extractor() {
		setPlatformType();
	}

	/**
	 * Files are removed first so the directories are empty when their turn comes. A failed delete
	 * is logged and the loop continues.
	 */
	public void deleteExtractedFiles() {
		for (final File f : _extractedFiles) {
			try {
				final boolean deld = f.delete();
				if (deld) {
					logger_.fine("DELETE [" + f.toString() + "]");
				} else {
					logger_.warning("COULD NOT DELETE [" + f.toString() + "]");
				}
			} catch (final Exception e) {
				logger_.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
			}
		}

		// Delete in reverse alphabetical order so subdirs will be removed properly.
		Collections.sort(_extractedDirs);
		// For example, "a/" and "a/b/" become "a/b/", "a/", so a child always comes before its
		// parent.
		Collections.reverse(_extractedDirs);

		for (final String s : _extractedDirs) {
			logger_.fine("DELETE DIR [" + s + "]");
			try {
				final File f = new File(s);
				logger_.fine(String.valueOf(f.delete()));
			} catch (final Exception e) {
				logger_.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
			}
		}
	}

	/**
	 * Ends the process with status 1 if the directory is missing and cannot be created. An
	 * existing directory is left as is.
	 */
	public void ensurePathExists(final File outputDir) {
		try {
			if (!outputDir.exists() && !outputDir.mkdirs()) {
				logger_.log(Level.SEVERE,
						"Unable to create install directory: " + outputDir);
				logger_
						.severe("Check for correct permissions!  Try installing with -d:. for the current directory.");
				System.exit(1);
			}
		} catch (final Exception e) {
			logger_.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
		}
	}

	public void executeInstaller(final String[] args) {

		// Get file name of our jar archive.
		final String jarFileName = getJarFileName();

		// Extract the jar archive.
		extract(jarFileName);

		// A class name shorter than 4 characters counts as no installer.
		if ((_installerClass != null) && !_installerClass.equals("")
				&& (_installerClass.length() >= 4)) {
			// Run the user defined Installer class.
			final ClassLoader loader = ClassLoader.getSystemClassLoader();

			try {
				// The class must be on the system class path, have a public no-arg constructor and
				// implement DtvInstaller. Otherwise the stack trace is printed and install is
				// never called.
				final Class loadedClass = loader.loadClass(_installerClass);

				final DtvInstaller installer = (DtvInstaller) loadedClass.newInstance();

				installer.setExtractedDirectory(_installerDir);

				// If neither platform matched, setPlatformType is not called at all.
				if (PLATFORM_WINDOWS.equals(_platformType)) {
					installer.setPlatformType(DtvInstaller.PLATFORM_TYPE.WINDOWS);
				} else if (PLATFORM_LINUX.equals(_platformType)) {
					installer.setPlatformType(DtvInstaller.PLATFORM_TYPE.LINUX);
				}

				installer.install(args);
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}

	}

	// *************************************************************************
	// * Extract the contents of a file (jar, zip, etc) into the install
	// * directory.
	// *
	// * @param zipfile A String containing the filename to open for extraction.
	// *************************************************************************
	public void extract(final String zipfile) {

		logger_.info("EXTRACTING " + zipfile);

		// Check if the archive file exists.
		final File currentArchive = new File(zipfile);
		// A missing archive is only logged. executeInstaller still goes on to the installer step.
		if (!currentArchive.exists()) {
			logger_.log(Level.SEVERE, " FILE DOES NOT EXIST FOR JAR EXTRACTION ");
			return;
		}

		final byte[] buf = new byte[4096];

		try (JarFile jarFile = new JarFile(currentArchive);) {

			final int size = jarFile.size();

			logger_.fine("ZF SIZE: " + size);

			int extracted = 0;

			final File outputDir = getExtractDir(jarFile);
			// Set before anything is written, so getInstalledDirectory reports the target even if
			// extraction stops part way.
			_installerDir = outputDir;
			// The package names its DtvInstaller in the manifest; a jar without one has none.
			_installerClass = (jarFile.getManifest() == null) ? null
					: jarFile.getManifest().getMainAttributes().getValue("Installer-Class");

			ensurePathExists(outputDir);

			// Get an enumerator over the contents of the archive and
			// extract each entry.
			File outFile;
			for (final Enumeration<JarEntry> e = jarFile.entries(); e
					.hasMoreElements();) {

				final JarEntry entry = e.nextElement();

				final String pathname = entry.getName();
				outFile = new File(outputDir, pathname);

				if (entry.isDirectory()) {
					outFile.mkdirs();
					// Directories are recorded by their path under the extract directory. They
					// are not counted in extracted.
					_extractedDirs.add(outFile.getPath());
					continue;
				}

				logger_.fine("EXTRACTING " + pathname);

				// Create all of the parent directories, if
				// necessary.
				final File parent = outFile.getParentFile();
				// Parents are created here because an archive may omit directory entries or list a
				// file before its directory.
				if ((parent != null) && !parent.exists()) {
					parent.mkdirs();
				}

				// Both streams close at the end of this block, before the timestamp is set below.
				// A later flush would overwrite that time.
				try (InputStream in = jarFile.getInputStream(entry); OutputStream out = new BufferedOutputStream(
						new FileOutputStream(outFile));) {

					// Copy the contents of the current entry
					// in the archive to the filesystem.
					int nRead;
					while ((nRead = in.read(buf, 0, buf.length)) != -1) {
						out.write(buf, 0, nRead);
					}

				}

				// Set the last modified time of the file or directory to
				// that found in the archive.
				outFile.setLastModified(entry.getTime());

				// The per-entry manifest attribute "mode" is passed to chmod, and only on Linux.
				// Elsewhere it is ignored.
				if (entry.getAttributes() != null) {
					final Attributes attr = entry.getAttributes();
					if (attr != null) {
						final String mode = attr.getValue("mode");
						if (mode != null) {
							if (PLATFORM_LINUX.equals(_platformType)) {
								final String execcmd = "chmod " + mode + " " + outFile;

								logger_.fine(execcmd);
								// The array form runs chmod directly, so a path with spaces stays
								// one argument.
								final Process p = Runtime.getRuntime().exec(
										new String[] { "chmod", mode, outFile.toString() });

								try {
									// A non-zero chmod exit ends the whole process with status 1.
									// Files written so far stay on disk.
									if ((p == null) || (p.waitFor() != 0)) {
										logger_.log(Level.SEVERE,
												" Error setting file permissions for " + outFile
														+ " !");
										System.exit(1);
									}
								} catch (final Exception modechange) {
									logger_.log(Level.SEVERE, "CAUGHT EXCEPTION",
											modechange);
								}
							}
						}
					}

				}

				// Only regular files reach here, so directories are never in _extractedFiles or
				// the count.
				_extractedFiles.add(outFile);
				_extractedFileList.add(pathname);
				extracted++;

			}

			// Inform the user of the number of files extracted.
			logger_.fine("EXTRACTED "
					+ extracted
					+ " file"
					+ ((extracted > 1) ? "s" : "")
					+ " from the "
					+ zipfile
					+ " archive into the "
					+ outputDir.getPath()
					+ " directory.");

		} catch (final Exception e) {
			// Any exception stops the remaining entries and ends the process with status 1, so no
			// installer runs on a partial install. Files already written stay.
			logger_.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
			System.exit(1);
		}

	}

	// -----------------------------------------------------------------------------
	// getExtractDirectory
	// -----------------------------------------------------------------------------
	public String getExtractDirectory() {
		return _requestedInstallDirectory;
	}

	// -----------------------------------------------------------------------------
	// getExtractedDirs
	// -----------------------------------------------------------------------------
	public List<String> getExtractedDirs() {
		return _extractedDirs;
	}

	// -----------------------------------------------------------------------------
	// getExtractedFiles
	// -----------------------------------------------------------------------------
	public List<String> getExtractedFiles() {
		return _extractedFileList;
	}

	// -----------------------------------------------------------------------------
	// getInstalledDirectory
	// -----------------------------------------------------------------------------
	public File getInstalledDirectory() {
		return _installerDir;
	}

	// -----------------------------------------------------------------------------
	// getJarFileName
	// -----------------------------------------------------------------------------
	public String getJarFileName() {
		// The jar is located through this class's own .class resource. getClass() means a subclass
		// is looked up under its own name.
		myClassName = getClass().getName();

		myClassName = myClassName.replace(".", "/");

		myClassName = myClassName + ".class";

		final URL urlJar = ClassLoader.getSystemResource(myClassName);

		if (urlJar == null) {
			logger_.log(Level.SEVERE, "Internal Error!!!!");
			System.exit(1);
		}

		final String urlStr = urlJar.toString();

		// Expects a URL such as jar:file:/C:/a%20b/x.jar!/dtv/..., which yields /C:/a%20b/x.jar.
		// If the class was not loaded from a jar, indexOf gives -1 and substring throws.
		final int from = "jar:file:".length();
		final int to = urlStr.indexOf("!/");

		String retval = urlStr.substring(from, to);

		// On Windows, /C:/a%20b/x.jar becomes C:\a b\x.jar. Only %20 is decoded, on every
		// platform.
		retval = retval.replaceAll("%20", " ");
		if (PLATFORM_WINDOWS.equals(_platformType)) {
			retval = retval.replaceFirst("/", "");
			// Change filename to use windows conventions:
			retval = retval.replaceAll("/", "\\\\");
		}

		return retval;
	}

	// -----------------------------------------------------------------------------
	// getPlatformType
	// -----------------------------------------------------------------------------
	public String getPlatformType() {
		return _platformType;
	}

	// -----------------------------------------------------------------------------
	// printUsage
	// -----------------------------------------------------------------------------
	public void printUsage() {
		System.out.println("Usage options:");
		System.out.println("  -d:directoryname");
	}

	// -----------------------------------------------------------------------------
	// setExtractDirectory
	// -----------------------------------------------------------------------------
	// Allow override of where we install to.
	public void setExtractDirectory(final String dir) {
		_requestedInstallDirectory = dir;
	}

	// --------------------------------------------------------------------------------
	// setPlatformType
	// --------------------------------------------------------------------------------
	public void setPlatformType() {
		String osname = System.getProperty("os.name");
		osname = osname.toLowerCase();
		// matches must cover the whole name, so only exactly "linux" matches. For Windows,
		// anything that starts with "windows" matches.
		if (osname.matches("linux")) {
			_platformType = PLATFORM_LINUX;
		} else if (osname.matches("windows(.*)")) {
			_platformType = PLATFORM_WINDOWS;
		}
	}

	// --------------------------------------------------------------------------------
	// getExtractDir
	// --------------------------------------------------------------------------------
	private File getExtractDir(final JarFile jarFile) {
		final File extractDir;
		// An empty -d: value falls through to the manifest default.
		if ((_requestedInstallDirectory != null)
				&& (_requestedInstallDirectory.length() > 0)) {
			//A directory was explicitly supplied, so derive it from that. 
			extractDir = new File(_requestedInstallDirectory);
		} else {
			//Use the default, read from the manifest. 
			String extractPath = ".";
			try {
				String manifestExtractPath = null;
				// A jar without a manifest makes getManifest return null. The NullPointerException
				// is not caught here and reaches extract's handler, which ends the process.
				if (PLATFORM_WINDOWS.equals(_platformType)) {
					manifestExtractPath = jarFile.getManifest().getMainAttributes()
							.getValue("Default-Extract-Directory-Windows");
				} else if (PLATFORM_LINUX.equals(_platformType)) {
					manifestExtractPath = jarFile.getManifest().getMainAttributes()
							.getValue("Default-Extract-Directory-Linux");
				}
				// A missing or blank attribute keeps "."; a non-blank value is used untrimmed. A
				// relative result resolves against the working directory.
				if ((manifestExtractPath != null)
						&& (manifestExtractPath.trim().length() > 0)) {
					extractPath = manifestExtractPath;
				}
			} catch (final IOException e) {
				//Unable to parse the manifest, so the default will be used. 
			}
			extractDir = new File(extractPath);
			logger_.info("Using default directory of: "
					+ extractDir.getAbsolutePath());
		}

		return extractDir;
	}
}
