package dtv.installer;

import dtv.installer.util.ShellCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * 
 * The main program portion of the code / the code entry point. Responsible for kicking
 * off the upgrade on any of the platforms supported.
 * 
 */
public class UpgraderMain {
	
	public static final String PLATFORM_WINDOWS = "windows";
	public static final String PLATFORM_LINUX = "linux";
	
	public static final String PROP_FILE = "/update.properties";
	
	private final String _extractDir;
	private final Properties _props;
			
	public UpgraderMain(String argExtractDir, Properties argProps) {
		_extractDir = argExtractDir;
		_props = argProps;
	}

	
	/**
	 * Returns true when the command ran or there was nothing to run. Returns false when the
	 * install date is still ahead or the caller's argument is not part of install-target. main
	 * maps these to exit codes 0 and 200.
	 */
	private boolean runUpgrade(String[] args) {
		String installtarget = _props.getProperty("install-target");
		String installDate = _props.getProperty("install-date");
		String executefile = _props.getProperty("execute-file");
		
		log("Install-date: " + installDate);
		log("Execute-file: " + executefile);
		log("Install-target: " + installtarget);
		
		// A date that fails to parse is logged and then ignored, so the upgrade goes ahead as if
		// no date were set.
		if (installDate != null && !installDate.isEmpty()) {
			// The no-argument SimpleDateFormat uses the default locale's short date and time
			// pattern, so install-date must be written in that pattern.
			SimpleDateFormat df = new SimpleDateFormat();
			df.setLenient(true);
			Date d = null;
			try {
				d = df.parse(installDate);
			} catch (Exception itsok){
				log("Issue parsing execution date!");
				itsok.printStackTrace();
			}
			if (d != null) {
				log("Instructed to execute anytime after date / time: " + d.toString());
				Date nowdate = new Date();
				// A date equal to now also counts as not yet due; the date must lie strictly in
				// the past.
				if (d.compareTo(nowdate) >= 0) {
					log("Execution date is not scheduled until: " + d.toString());
					return false;
				}
			}
		}
		
		// This is a case-insensitive substring test: argument "pos" passes for install-target
		// "POS,OTHER". With no argument, or an empty install-target, any caller runs.
		if (args.length > 0 && installtarget != null && installtarget.length() > 0) {
			log("Called with args: " + args[0]);
			String callerTarget = args[0].toLowerCase();
			installtarget = installtarget.toLowerCase();
			if (installtarget.indexOf(callerTarget) < 0) {
				log("Will not execute, called from target: " + callerTarget + " need target : " + installtarget);
				return false;
			}
		}
		
		if (executefile == null || "".equals(executefile)) {
			log("Nothing to execute!");
		} else {
			
			executefile = getParsedExecString(_extractDir, executefile);
			
			log("Execute: " + executefile);
			File workingDir = new File(_extractDir);
			
			// The command runs in the extract directory, and main deletes that directory once
			// runUpgrade returns.
			ShellCommand cmd = new ShellCommand(workingDir, executefile);
			cmd.execute();
		}
		return true;
	}

	/**
	 * Main method that starts everything off.
	 * @param args	the command line arguments.  If an argument is specified it will more particularly
	 * 				determine what should be done.  If not, the upgrade will be run if all installation
	 * 				criteria is met.
	 */
	public static void main(String[] args) {
		log("Upgrader main called.");
		// Stays 1 if any exception escapes, such as a missing manifest value, an unknown OS or a
		// missing update.properties.
		int exitCode = 1;
		
		try {
			File thisJar = getInstallerJar();
			
			String extractDir = getExtractDir(thisJar);
			File realExtractDir = new File(extractDir);
			Properties props = loadProperties();
			
			try {
				log("Extraction started.");
				extractJar(thisJar, realExtractDir);
				
				log("Upgrader started.");
				UpgraderMain upgrader = new UpgraderMain(extractDir, props);
				if (upgrader.runUpgrade(args)) {
					exitCode = 0; 
				} else {
					exitCode = 200;
				}
			} finally {
				// Cleanup runs even when extraction or the upgrade throws. A failed delete is only
				// logged and leaves the exit code unchanged.
				if (deleteRecursive(realExtractDir) == false) {
					log("Could not successfully remove extracted files from " + realExtractDir);
				}
			}

		} catch (Exception ex) {
			log("Installtion failed " + ex.getMessage());
			ex.printStackTrace();
		}
		System.exit(exitCode);
	}

	/**
	 * Logs a message to standard out and to a log file if one is available.
	 * @param message the message you will be logging.
	 */
	protected static void log(String message) {
		System.out.println(message);
		try {
			// The path is relative, so the log lands in the process's working directory. Each call
			// reopens the file and appends to it.
			File f = new File("dtv-upgrader.log");
			f.createNewFile();
			try (PrintWriter pw = new PrintWriter(new FileOutputStream(f, true))) {
				pw.append(new Date().toString() + " -> " + message + '\n');
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Deletes the file, or the directory together with everything below it.
	private static boolean deleteRecursive(File argFile) {
		if(argFile.isDirectory()) {
			for(File inner : argFile.listFiles()) {
				deleteRecursive(inner);
			}
		} 
		return argFile.delete();
	}
	  
	/**
	 * Extracts all of the files from the jar for installation.
	 * @param argJar the jar file
	 * @param argDest the destination where they should go.
	 * @throws IOException if things are not as they would ideally be.
	 */
	private static void extractJar(File argJar, File argDest) throws FileNotFoundException, IOException {
		byte[] buffer = new byte[8192];
		
		try (JarInputStream stream = new JarInputStream(new FileInputStream(argJar))) {
			JarEntry entry;
			while ((entry = stream.getNextJarEntry()) != null) {
				File outFile = new File(argDest, entry.getName());
				
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				} else {
					// Parent directories are created for every file, because a jar need not list a
					// directory entry before the files inside it.
					outFile.getParentFile().mkdirs();
				}
				
				try (FileOutputStream outStream = new FileOutputStream(outFile)) {
					int len;
					// JarInputStream.read returns -1 at the end of the current entry, so each pass
					// copies exactly one entry.
					while((len = stream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
				}
			}
		}
	}

	/**
	 * Reads the name of the jar / extract directory from the manifest.
	 * @param thisJar the jar file.
	 * @return the name of the directory
	 * @throws IOException
	 */
	private static String getExtractDir(File thisJar) throws IOException {
		// Falls back to the current directory when the manifest has no non-blank value for this
		// platform. INSTALLER.tmp is appended either way, so "/opt/app" becomes
		// "/opt/app/INSTALLER.tmp".
		String extractPath = ".";
		try (JarFile jar = new JarFile(thisJar)) {
			String osType = getOsType();
			String manifestExtractPath = null;
			Manifest manifest = jar.getManifest();
			
			if (osType.equals(PLATFORM_WINDOWS)) {
				manifestExtractPath = manifest.getMainAttributes().getValue("Default-Extract-Directory-Windows");
			}else if (osType.equals(PLATFORM_LINUX)) {
				manifestExtractPath = manifest.getMainAttributes().getValue("Default-Extract-Directory-Linux");
			}
			if (manifestExtractPath != null && manifestExtractPath.trim().length() > 0) {
				extractPath = manifestExtractPath;
			}
		}
		extractPath += "/INSTALLER.tmp";
		return extractPath;
	}

	/**
	 * Returns a reference to this program's jar. 
	 * @return a reference to this program's jar
	 * @throws URISyntaxException if something is out of line.
	 */
	private static File getInstallerJar() throws URISyntaxException {
		// When launched from a jar, this is the jar itself, which is then reopened for its
		// manifest and its entries.
		URL thisJar = UpgraderMain.class.getProtectionDomain().getCodeSource().getLocation();
		return new File(thisJar.toURI());
		
	}

	/**
	 * Returns the OS type that the user is running.
	 * @return the OS type that the user is running.
	 */
	private static String getOsType() {
		String osname = System.getProperty("os.name");
		osname = osname.toLowerCase();
		// matches must cover the whole name, so only a lower-cased "linux" passes here, while any
		// name starting with "windows" passes below. Any other OS throws, and main exits with 1.
		if (osname.matches("linux")) {
			return PLATFORM_LINUX;
		} else if (osname.matches("windows(.*)")) {
			return PLATFORM_WINDOWS;
		} else { // give up...
			throw new RuntimeException("Unrecognized platform: " + osname);
		}
	}

	/**
	 * Reads the string that is entered within update.properties as a property 'execute-file'.
	 * @param argExtractDir the current directory that this is being extracted to.
	 * @param argCmd the command that's set with in update.properties
	 * @return the actual and real execution string.  Replaces any ${}'s within the execute-file property.
	 */
	private static String getParsedExecString(String argExtractDir, String argCmd) {
		
		// Backslashes become forward slashes so that every substituted path has one form. On
		// Windows, the last step then turns every slash in the command into a backslash, including
		// slashes written in the template.
		String thepath = argExtractDir.replace('\\', '/');
		String cmd = argCmd.replaceAll("\\$\\{installdir\\}", thepath);
		log("RAW CMD: " + cmd);
		
		String javahome = System.getProperties().getProperty("java.home");
		javahome = javahome + File.separator;
		javahome += "bin" + File.separator + "java";
		
		log("Java home: " + javahome);
		
		String javapath = javahome.replace('\\', '/');
		// For example, java.home C:\jre gives C:/jre/bin/java, which becomes C:\jre\bin\java on
		// Windows.
		cmd = cmd.replaceAll("\\$\\{javaruntime\\}", javapath);
		// Inserts ';' on Windows and ':' on Linux. The slash conversion does not affect it.
		cmd = cmd.replaceAll("\\$\\{path.separator\\}", File.pathSeparator);
		
		if (getOsType().equals(PLATFORM_WINDOWS)) {
			cmd = cmd.replace('/', '\\');
		}

		log("Actual cmd: " + cmd);
		
		return cmd;
	}
	
	private static Properties loadProperties() throws IOException {
		Properties props;
		try (InputStream stream = UpgraderMain.class.getResourceAsStream(PROP_FILE)) {
			// getResourceAsStream gives null when update.properties is not at the classpath root.
			// The exception that follows ends main with exit code 1.
			if (stream == null) {
				throw new IllegalStateException("Upgrade failed!  Unable to load properties ");
			}
			props = new Properties();
			props.load(stream);
		}
		return props;
	}
	
}
