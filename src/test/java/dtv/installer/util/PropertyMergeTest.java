package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PropertyMerge reads a mapping XML whose entries tie a property name to a place. The place is an
 * XPath into an XML file, a key in a properties file, or a key in a properties file inside a jar,
 * where location is the entry path and jarfile the jar. mergeProperties writes the values of a
 * properties file into those places, and createProperties reads the current values back out into a
 * new properties file. writeTargets rebuilds every target at the same starting values each time it
 * is called.
 */
public class PropertyMergeTest {

	@TempDir
	Path _dir;

	/** Writes an XML file, a .properties file, a jar holding a .properties file and a mapping of them all. */
	private Path writeTargets(String extraEntry) throws Exception {
		// The id sits in dtv-namespaced elements so that the //dtv:store/dtv:id XPath needs its
		// prefix resolved; plain and keep have no namespace.
		Files.writeString(_dir.resolve("conf.xml"), "<dtv:config xmlns:dtv=\"http://www.datavantagecorp.com/config\">"
				+ "<dtv:store><dtv:id>1</dtv:id></dtv:store><plain>old</plain><keep>same</keep></dtv:config>");
		Files.writeString(_dir.resolve("app.properties"), "host=oldhost\n");
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(_dir.resolve("app.jar")))) {
			jar.putNextEntry(new ZipEntry("conf/inner.properties"));
			jar.write("port=1\n".getBytes(StandardCharsets.UTF_8));
		}
		Path mapping = _dir.resolve("map.xml");
		// The absent entry points at keep, but no values file has an absent key, so keep must stay
		// unchanged.
		Files.writeString(mapping, "<mappings>"
				+ entry("store.id", "conf.xml", "xpath=\"//dtv:store/dtv:id\"")
				+ entry("plain", "conf.xml", "xpath=\"//plain\"")
				+ entry("absent", "conf.xml", "xpath=\"//keep\"")
				+ entry("host", "app.properties", "property=\"host\"")
				+ "<entry name=\"port\" location=\"conf/inner.properties\" jarfile=\"" + _dir.resolve("app.jar")
				+ "\" property=\"port\"/>" + extraEntry + "</mappings>");
		return mapping;
	}

	private String entry(String name, String file, String where) {
		// Each location is an absolute path under _dir.
		return "<entry name=\"" + name + "\" location=\"" + _dir.resolve(file) + "\" " + where + "/>";
	}

	private Properties read(InputStream in) throws Exception {
		// The try-with-resources closes the stream passed in, including a jar entry stream.
		try (in) {
			Properties props = new Properties();
			props.load(in);
			return props;
		}
	}

	@Test
	public void mergeSetsValuesIntoXmlPropertiesAndJar() throws Exception {
		Path mapping = writeTargets("");
		Path values = _dir.resolve("values.properties");
		Files.writeString(values, "store.id=42\nplain=new\nhost=newhost\nport=8080\n");

		new PropertyMerge(values.toString(), mapping.toString()).mergeProperties();

		String xml = Files.readString(_dir.resolve("conf.xml"));
		assertTrue(xml.contains("<dtv:id>42</dtv:id>"), xml);
		assertTrue(xml.contains("<plain>new</plain>"), xml);
		// A mapped element with no value in the values file stays as it was.
		assertTrue(xml.contains("<keep>same</keep>"), xml);
		assertEquals("newhost", read(Files.newInputStream(_dir.resolve("app.properties"))).getProperty("host"));
		try (ZipFile jar = new ZipFile(_dir.resolve("app.jar").toFile())) {
			// The port is rewritten inside the jar's conf/inner.properties entry.
			assertEquals("8080", read(jar.getInputStream(jar.getEntry("conf/inner.properties"))).getProperty("port"));
		}

		// A value that the XML writer cannot write leaves the file as it was.
		String before = Files.readString(_dir.resolve("conf.xml"));
		Files.writeString(values, "store.id=a\\uD800b\n");
		new PropertyMerge(values.toString(), mapping.toString()).mergeProperties();
		assertEquals(before, Files.readString(_dir.resolve("conf.xml")));
	}

	@Test
	public void createReadsValuesBackAndWritesNothingWhenATargetIsMissing() throws Exception {
		Path mapping = writeTargets("");
		Path created = _dir.resolve("created.properties");

		// Here the first argument is the file to create, whereas mergeProperties reads it as its
		// values.
		new PropertyMerge(created.toString(), mapping.toString()).createProperties();

		Properties props = read(Files.newInputStream(created));
		// store.id comes back through the namespaced XPath, and port comes back from the jar
		// entry.
		assertEquals("1", props.getProperty("store.id"));
		assertEquals("old", props.getProperty("plain"));
		assertEquals("oldhost", props.getProperty("host"));
		assertEquals("1", props.getProperty("port"));

		// The added entry points at a properties file that does not exist.
		Path broken = writeTargets(entry("lost", "missing.properties", "property=\"lost\""));
		Path notCreated = _dir.resolve("not-created.properties");
		new PropertyMerge(notCreated.toString(), broken.toString()).createProperties();
		// A single missing target stops the whole output, even though four values could have been
		// read.
		assertFalse(Files.exists(notCreated));
	}
}
