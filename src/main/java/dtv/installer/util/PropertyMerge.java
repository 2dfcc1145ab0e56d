/*
 * Fills in or extracts configuration values according to an XML mapping file, whose root's child
 * elements each pair a merge-property name with a target file (a path, optionally inside a JAR)
 * and either an XPath or a property key. In create mode, createProperties reads the current values
 * out of every target into a fresh PropertiesConfiguration and saves it to the property file. In
 * merge mode, mergeProperties loads that file and writes its values into the targets. Both go
 * through iterateXMLMap, which groups entries by target so each file is parsed and rewritten once,
 * and opens each JAR as a zip file system that is only written back when closed at the end.
 */
package dtv.installer.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PropertyMerge {
	static {
		// Routes commons-logging, which the configuration library logs through, to
		// java.util.logging so its output lands with LOG's.
		LogFactory.getFactory().setAttribute(Log.class.getName(), Jdk14Logger.class.getName());
	}

   private static final Logger LOG = Logger.getLogger(PropertyMerge.class.getName());
	private static final String DTV_PREFIX = "dtv";
	private static final String DTV_URI = "http://www.datavantagecorp.com/config";

	protected final Path _propFile;
	protected final Path _mappingFile;

	/**
	 * Arguments are the property file, the mapping file and the mode; Boolean.parseBoolean treats
	 * only "true" (any case) as merge, so "yes" or "1" selects create. Exit status is 0 whenever
	 * three arguments are given, because both modes log failures instead of throwing.
	 */
	public static void main(String[] args) {
		if (args.length >= 3) {
			PropertyMerge pm = new PropertyMerge(args[0], args[1]);
			if (Boolean.parseBoolean(args[2])) {
				pm.mergeProperties();
			} else {
				pm.createProperties();
			}
			 System.exit(0);
		} else {
			System.out.println("Usage:  PropertyMerge propertyfile propertymap replaceXMLValues (true|false)");
			System.exit(1);
		}
	}

	/**
	 * Only resolves the paths; neither file is opened until a mode method runs.
	 */
	public PropertyMerge(String propFile, String mappingFile) {
		_propFile = Paths.get(propFile);
		_mappingFile = Paths.get(mappingFile);
		LOG.info("Base dir: " + System.getProperty("user.dir"));
		LOG.info("Using properties from: " + _propFile);
		LOG.info("Using mappings from: " + _mappingFile);
	}

	/**
	 * A false status means some target failed, and then the property file is not written at all;
	 * Files.newOutputStream with no options creates or truncates it.
	 */
	public void createProperties() {
		try {
			PropertiesConfiguration props = new PropertiesConfiguration();
			boolean status = iterateXMLMap(props, false);
			if (status) {
				try (OutputStream stream = Files.newOutputStream(_propFile)) {
					FileHandler handler = new FileHandler(props);
					handler.save(stream);
				}
				LOG.info("CREATE PROPERTY SUCCESS [" + status + "]");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
			LOG.severe("CREATE PROPERTY SUCCESS [" + false + "]");
		}
	}

	/**
	 * The loaded values are written into the targets, but the property file itself is never saved
	 * back.
	 */
	public void mergeProperties() {
		try {
			PropertiesConfiguration props;
			try {
				props = loadProperties(_propFile);
			} catch (NoSuchFileException ex) {
				LOG.severe("File was not found " + _propFile);
				// Rethrown after the specific message so the outer catch still logs the failed
				// status.
				throw ex;
			}
			boolean status = iterateXMLMap(props, true);
			LOG.info("PROPERTY MERGE SUCCESS [" + status + "]");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
			LOG.severe("PROPERTY MERGE SUCCESS [" + false + "]");
		}
	}

	/**
	 * The target is parsed lazily on the first entry with a non-empty XPath, so a file mapped only
	 * by property keys is never read as XML. An absent xpath attribute comes back from DOM as an
	 * empty string and is skipped.
	 */
	public void readNodeValues(Path xmlFile, List<FileChange> argChanges, PropertiesConfiguration argProps) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		XPath xpath = null;
		Document doc = null;
		for (FileChange change : argChanges) {
			if (change.getMergeXpath() != null && !change.getMergeXpath().isEmpty()) {
				if (doc == null || xpath == null) {
					LOG.fine("XML file to read value: " + xmlFile);
					xpath = getXpath();
					doc = readXMLDocument(xmlFile);
				}

				String xpathquery = change.getMergeXpath();
				String mergeProp = change.getMergeProperty();

				NodeList nodes = (NodeList) xpath.evaluate(xpathquery, doc, XPathConstants.NODESET);
				if (nodes.getLength() > 0) {
					// Only the first matching node's text is kept, even when the query matches
					// several.
					String value = nodes.item(0).getTextContent();
					argProps.setProperty(mergeProp, value);
					LOG.info("XPath query [" + xpathquery + "] returned [ " + value +  "] in [" + xmlFile + "]");
				} else {
					LOG.fine("XPath query [" + xpathquery + "] didn't return any nodes in [" + xmlFile + "]");
				}
			}

		}
	}

	/**
	 * Loads the target lazily like readNodeValues; a key missing from the target leaves the merge
	 * property unset rather than blank.
	 */
	public void readPropertyValues(Path propFile, List<FileChange> argChanges, PropertiesConfiguration argProps) throws ConfigurationException, IOException {
		PropertiesConfiguration props = null;
		for (FileChange change : argChanges) {
			String propertyToChange = change.getPropertyToChange();
			if (propertyToChange != null && !propertyToChange.isEmpty()) {
				if (props == null) {
					props = loadProperties(propFile);
				}

				String mergeProp = change.getMergeProperty();

				String ret = props.getString(propertyToChange);
				if (ret != null) {
					argProps.setProperty(mergeProp, ret);
					LOG.info("Property [" + propertyToChange + "] returned [ " + ret + "] in [" + propFile + "]");
				} else {
					LOG.fine("Property [" + propertyToChange + "] does not exist in [" + propFile + "]");
				}
			}
		}
	}

	/**
	 * Only entries whose merge property had a value (isValid) are applied, and every node the
	 * XPath matches gets the same value. setTextContent replaces all of a node's children with one
	 * text node, so an element's child elements are lost.
	 */
	public void replaceNodeValues(Path xmlFile, List<FileChange> argChanges) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException, TransformerException {
		XPath xpath = null;
		Document doc = null;
		for (FileChange change : argChanges) {
			if (change.isValid() && change.getMergeXpath() != null && !change.getMergeXpath().isEmpty()) {
				if (doc == null || xpath == null) {
					LOG.fine("XML file to replace value: " + xmlFile);
					xpath = getXpath();
					doc = readXMLDocument(xmlFile);
				}
				String xpathquery = change.getMergeXpath();
				String value = change.getValue();

				NodeList nodes = (NodeList) xpath.evaluate(xpathquery, doc, XPathConstants.NODESET);
				int length = nodes.getLength();
				LOG.fine("NodeList.getLength(): " + length);
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						Node node = nodes.item(i);
						LOG.fine("Existing node: " + node.getNodeName() + ":" + node.getTextContent());
						node.setTextContent(value);
						LOG.fine("Now: " + node.getNodeName() + ":" + node.getTextContent());
					}
					LOG.fine("Replaced [" + xpathquery + "] with [" + value + "] in [" + xmlFile + "]");
				} else {
					LOG.warning("XPath query [" + xpathquery + "] didn't return any nodes in [" + xmlFile + "]");
				}
			}
		}

		// The file is written only if at least one entry caused it to be parsed.
		if (doc != null) {
			// The document is written out in full before the file is truncated, so a failed
			// transform leaves the file as it was.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			writeXMLDocument(doc, stream);
			Files.write(xmlFile, stream.toByteArray(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			FileTime now = FileTime.fromMillis(System.currentTimeMillis());
			// For a path inside a JAR this stamps the entry in the zip file system, which reaches
			// disk when iterateXMLMap closes it.
			Files.setLastModifiedTime(xmlFile, now);
		}
	}

	/**
	 * Runs before replaceNodeValues on the same file group, and applies only valid entries with a
	 * non-empty property key.
	 */
	public void replacePropertyValues(Path propFile, List<FileChange> argChanges) throws ConfigurationException, IOException {
		PropertiesConfiguration props = null;
		for (FileChange change : argChanges) {
			String propertyToChange = change.getPropertyToChange();
			if (change.isValid() && (propertyToChange != null && !propertyToChange.isEmpty())) {
				if (props == null) {
					props = loadProperties(propFile);
				}
				String value = change.getValue();
				LOG.fine("Existing property: " + propertyToChange + "=" + props.getString(propertyToChange, ""));
				props.setProperty(propertyToChange, value);
				LOG.fine("Now: " + propertyToChange + "=" + value);
			}
		}
		if (props != null) {
			// No CREATE option is given, so the target must still exist; it does, since it was
			// just loaded.
			try (OutputStream stream = Files.newOutputStream(propFile, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
				FileHandler handler = new FileHandler(props);
				handler.save(stream);
			}

			FileTime now = FileTime.fromMillis(System.currentTimeMillis());
			Files.setLastModifiedTime(propFile, now);
		}
	}

	/**
	 * Mapping XPaths can use the dtv prefix for names in DTV_URI's namespace; without it, prefixed
	 * queries against the namespace-aware documents would not resolve.
	 */
	protected XPath getXpath() {
		NamespaceContextMap context = new NamespaceContextMap();
		context.addMapping(DTV_PREFIX, DTV_URI);
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(context);
		return xpath;
	}

	/**
	 * Returns false if the mapping cannot be read or any file group or JAR save fails; one failing
	 * group does not stop the others. Groups come out of a HashMap, so the order files are
	 * processed in is unspecified.
	 */
	protected boolean iterateXMLMap(PropertiesConfiguration props, boolean bReplace) {
		boolean success = true;
		// Open JAR files for update only once
		Map<String, FileSystem> jarMap = new HashMap<>();
		try {
			Document doc;
			try {
				doc = readXMLDocument(_mappingFile);
			} catch (NoSuchFileException ex) {
				LOG.severe("Mapping file was not found " + _mappingFile);
				throw ex;
			}
			Element root = doc.getDocumentElement();

			Map<ChangeFile, List<FileChange>> changes = new HashMap<>();

			// Only element children count; text and comment nodes between them are skipped, and
			// the element's own name is not checked.
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (Node.ELEMENT_NODE == child.getNodeType()) {
					LOG.fine("Found node: " + child.getNodeName());
					Element e = (Element) child;
					// The value is looked up now from props: in merge mode from the loaded file,
					// in create mode from an empty configuration, so every value is null there.
					FileChange change = new FileChange(e, props);

					ChangeFile file = new ChangeFile(e);
					// Entries with equal location and jarfile share one list, e.g. two entries for
					// "conf/a.xml" with no jarfile mean one parse and one write.
					List<FileChange> fileChanges = changes.computeIfAbsent(file, k -> new ArrayList<>());
					fileChanges.add(change);
				}
			}

			Iterator<Entry<ChangeFile, List<FileChange>>> iterator = changes.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<ChangeFile, List<FileChange>> entry = iterator.next();
				ChangeFile file = entry.getKey();
				List<FileChange> fileChanges = entry.getValue();
				try {
					Path fileLocation;
					if (file.isJar()) {
						FileSystem jarFile = jarMap.get(file.getJarFile());
						if (jarFile == null) {
							try {
								// Open JAR for writing
								LOG.info("Opening JAR " + file.getJarFile());
								File jar = new File(file.getJarFile());
								// A "jar:" URI over the file's URI selects the zip file system
								// provider; create=false requires the JAR to exist and useTempFile
								// stages changes in a temporary file.
								URI jarUri = new URI("jar:" + jar.toURI());
								Map<String, Object> env = new HashMap<>();
								env.put("create", Boolean.FALSE);
								env.put("useTempFile", true);
								jarFile = FileSystems.newFileSystem(jarUri, env);
								jarMap.put(file.getJarFile(), jarFile);
							} catch (NoSuchFileException ex) {
								LOG.severe("Jar file was not found " + file.getJarFile());
								success = false;
								// The JAR is not cached after a failure, so a later group for the
								// same JAR tries opening it again.
								continue;
							}
						}
						fileLocation = jarFile.getPath(file.getMergeFile());

					} else {
						fileLocation = Paths.get(file.getMergeFile());
					}
					if (bReplace) {
						replacePropertyValues(fileLocation, fileChanges);
						replaceNodeValues(fileLocation, fileChanges);
					} else {
						readPropertyValues(fileLocation, fileChanges, props);
						readNodeValues(fileLocation, fileChanges, props);
					}

				} catch (NoSuchFileException ex) {
					LOG.severe("Config file was not found: " + file);
					success = false;
				} catch (Exception e) {
						LOG.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
						success = false;
				}
			}

		} catch (Exception e) {
			success = false;
			LOG.log(Level.SEVERE, "CAUGHT EXCEPTION", e);
		} finally {
			LOG.fine("Closing jar files");
			Iterator<Entry<String, FileSystem>> iterator = jarMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, FileSystem> system = iterator.next();
				try {
					LOG.info("Saving JAR " + system.getKey());
					// Closing a zip file system is what writes its changes back into the JAR, so a
					// failure here loses every edit made inside it.
					system.getValue().close();
				} catch (IOException ex) {
					success = false;
					LOG.log(Level.SEVERE, "Could not save file " + system.getKey(), ex);
				}
			}
		}
		return success;
	}

	/**
	 * Reading through a stream lets the same code load files on disk and entries inside a JAR; a
	 * missing file raises NoSuchFileException, which callers report separately.
	 */
	protected PropertiesConfiguration loadProperties(Path argPath) throws ConfigurationException, IOException {
		try (InputStream stream = Files.newInputStream(argPath)) {
			PropertiesConfiguration config = new PropertiesConfiguration();
			FileHandler handler = new FileHandler(config);
			handler.load(stream);
			return config;
		}
	}

	/**
	 * Namespace awareness is needed for the dtv-prefixed XPaths; secure processing and the two
	 * disabled features stop external entities from being resolved while parsing.
	 */
	protected Document readXMLDocument(Path xmlfile) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Do not resolve external entities
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		try (InputStream fi = new BufferedInputStream(Files.newInputStream(xmlfile))) {
			Document document = builder.parse(fi);
			// Merges adjacent text nodes so getTextContent and setTextContent see one text node
			// per element.
			document.getDocumentElement().normalize();
			return document;
		}
	}

	/**
	 * Errors are thrown, and iterateXMLMap logs them and marks the file group as failed.
	 */
	protected void writeXMLDocument(Document doc, OutputStream stream) throws TransformerException {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		tFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// A transformer without a stylesheet copies the DOM as is, with default output settings.
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(stream);
		transformer.transform(source, result);
	}

	/**
	 * Identifies one target file by its location and optional enclosing JAR; used as the grouping
	 * key in iterateXMLMap.
	 */
	private static class ChangeFile {
		private final String _mergeFile;
		private final String _jarFileLocation;

		private ChangeFile(Element argElement) {
			_mergeFile = argElement.getAttribute("location");
			_jarFileLocation = argElement.getAttribute("jarfile");
			LOG.fine("location: " + _mergeFile);
			if (_jarFileLocation != null) {
				LOG.fine("jarfile: " + _jarFileLocation);
			}
		}

		/**
		 * Equality and hashCode both use exactly the two path fields, which the HashMap grouping
		 * depends on.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ChangeFile) {
				ChangeFile otherChange = (ChangeFile) obj;
				return Objects.equals(this._mergeFile, otherChange._mergeFile) && Objects.equals(this._jarFileLocation, otherChange._jarFileLocation);
			}
			return false;
		}

		public String getJarFile() {
			return _jarFileLocation;
		}

		public String getMergeFile() {
			return _mergeFile;
		}

		@Override
		public int hashCode() {
			return Objects.hash(_mergeFile, _jarFileLocation);
		}

		/**
		 * An absent jarfile attribute is an empty string from DOM, so the emptiness check is what
		 * selects a plain file path.
		 */
		public boolean isJar() {
			return _jarFileLocation != null && !_jarFileLocation.isEmpty();
		}

		/**
		 * Formats a target as "jar/location" in log messages, or just the location.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			if (_jarFileLocation != null && !_jarFileLocation.isEmpty()) {
				builder.append(_jarFileLocation).append('/');
			}
			builder.append(_mergeFile);
			return builder.toString();
		}
	}

	/**
	 * One mapping element: the merge property name, where to read or write it (XPath or property
	 * key), and its value from the merge properties.
	 */
	private static class FileChange {
		private final String _mergeProperty;
		private final String _mergeXpath;
		private final String _propertyToChange;
		private final String _value;

		private FileChange(Element argElement, PropertiesConfiguration argProps) {
			_mergeProperty = argElement.getAttribute("name");
			_mergeXpath = argElement.getAttribute("xpath");
			_propertyToChange = argElement.getAttribute("property");
			_value = argProps.getString(_mergeProperty);

			LOG.fine("name: " + _mergeProperty);
			LOG.fine("xpath: " + _mergeXpath);
			LOG.fine("property: " + _propertyToChange);
			LOG.fine("value: " + (_value != null ? _value : "null"));
		}

		public String getMergeProperty() {
			return _mergeProperty;
		}

		public String getMergeXpath() {
			return _mergeXpath;
		}

		public String getPropertyToChange() {
			return _propertyToChange;
		}

		public String getValue() {
			return _value;
		}

		/**
		 * A change with no value in the merge properties is skipped when writing, leaving the
		 * target's current value untouched.
		 */
		private boolean isValid() {
			return _value != null;
		}
	}
}
