package dtv.installer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Builds package jars from the compiled classes and runs them with java -jar, as their users do.
 */
public final class TestJars {

	/** A manifest that starts the jar with the given class. */
	public static Manifest manifest(Class<?> mainClass) {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass.getName());
		return manifest;
	}

	/** Writes a jar holding the manifest, every class under dtv/ of the build and the given entries. */
	public static void write(Path jar, Manifest manifest, Map<String, byte[]> entries) throws Exception {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			for (String dir : System.getProperty("java.class.path").split(File.pathSeparator)) {
				Path classes = Path.of(dir);
				if (!Files.isDirectory(classes.resolve("dtv"))) {
					continue;
				}
				try (Stream<Path> files = Files.walk(classes.resolve("dtv"))) {
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
						Files.copy(file, out);
					}
				}
			}
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new JarEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
	}

	/** Runs java -jar in the working folder and returns the exit code; the output goes to out.txt there. */
	public static int run(Path workingDir, Path jar, String... args) throws Exception {
		return run(List.of(), workingDir, jar, args);
	}

	/** As run, with the given options ahead of -jar. */
	public static int run(List<String> javaOptions, Path workingDir, Path jar, String... args) throws Exception {
		String[] command = Stream.of(Stream.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()),
				javaOptions.stream(), Stream.of("-jar", jar.toString()), Stream.of(args)).flatMap(s -> s).toArray(String[]::new);
		Process process = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true)
				.redirectOutput(workingDir.resolve("out.txt").toFile()).start();
		return process.waitFor();
	}
}
