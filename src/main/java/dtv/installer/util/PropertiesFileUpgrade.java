package dtv.installer.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;

/**
 * Jar for upgrading an old properties file and commenting out old/unused properties.
 * 
 */
public class PropertiesFileUpgrade {
   static {
      // Routes commons-logging, which commons-configuration uses, through java.util.logging, the
      // same as LOG below.
      LogFactory.getFactory().setAttribute(
         Log.class.getName(),
         Jdk14Logger.class.getName());
   }

   private static final Logger LOG = Logger.getLogger(PropertiesFileUpgrade.class.getName());

   private static final String CR = "\n";

   /**
    * Takes the an old properties file and updates values in the target file for any matching keys.
    * Appends, as comments, the values from the source file whose keys are not found in the target file.
    */
   public static void main(String[] args) {
      // args[0] is the new file, which gets rewritten; args[1] is the old file whose values are
      // carried over.
      if (args.length < 2) {
         System.err.println("Usage: PropertiesFileUpgrade <newfile> <existingfile>");
         System.exit(1);
      } else {
         Path targetFile = Paths.get(args[0]);
         Path sourceFile = Paths.get(args[1]);
         PropertiesFileUpgrade propertiesFileUpgrade = new PropertiesFileUpgrade();
         propertiesFileUpgrade.updateGoodFile(targetFile, sourceFile);
      }
   }

   /**
    * Create a list of keys from the passed properties.
    * 
    * @param props A PropertiesConfiguration
    * 
    * @return A List of type String
    */
   private static List<String> collectKeys(PropertiesConfiguration props) {
      // The keys are copied into a list so that updateGoodFile can set properties on the same
      // configuration while walking them.
      List<String> keys = new ArrayList<>();
      @SuppressWarnings("unchecked")
      Iterator<String> i = props.getKeys();
      while (i.hasNext()) {
         keys.add(i.next());
      }
      return keys;
   }

   /**
    * Load properties from a file.
    * 
    * @param file A Path.
    * 
    * @return A PropertiesConfiguration.
    * 
    * @throws ConfigurationException
    * 
    * @throws IOException
    */
   private static PropertiesConfiguration loadProperties(Path file)
         throws ConfigurationException, IOException {
      PropertiesConfiguration props = new PropertiesConfiguration();
      try (InputStream inStream = Files.newInputStream(file)) {
         FileHandler loader = new FileHandler(props);
         loader.load(inStream);
      }
      return props;
   }

   /**
    * Takes the an old properties file and updates values in the target file for any matching keys.
    * Appends, as comments, the values from the source file whose keys are not found in the target file.
    * 
    * @param target A Path.
    * 
    * @param source A Path.
    */
   public void updateGoodFile(Path target, Path source) {
      try {
         PropertiesConfiguration targetProperties = loadProperties(target);
         PropertiesConfiguration sourceProperties = loadProperties(source);

         LOG.info("Merging " + target + " to " + source);

         List<String> keys = collectKeys(targetProperties);
         // Only keys that already exist in the new file take old values. Keys that exist only in
         // the new file keep their new values.
         for (String key : keys) {
            if (sourceProperties.containsKey(key)) {
               // getString returns only the first value of a key that has several.
               String property = sourceProperties.getString(key);
               targetProperties.setProperty(key, property);
            }
         }

         StringBuilder oldValues = new StringBuilder();
         // find the orphans
         @SuppressWarnings("unchecked")
         Iterator<String> sourcePropsKeys = sourceProperties.getKeys();
         while (sourcePropsKeys.hasNext()) {
            String key = sourcePropsKeys.next();
            // This check runs after the merge and finds keys that the new file no longer defines.
            // Each one becomes a comment line such as "# old.key=value".
            if (!targetProperties.containsKey(key)) {
               String value = sourceProperties.getString(key);
               oldValues.append("# ").append(key).append('=').append(value).append(CR);
            }
         }
         if (oldValues.length() > 0) {
            StringBuilder sb = new StringBuilder();
            // Any existing footer is kept ahead of the orphan block. insert(0, footer) yields
            // footer + "\n".
            String footer = targetProperties.getFooter();
            if (footer != null) {
               if (!footer.isEmpty()) {
                  sb.append(CR).insert(0, footer);
               }
            }
            // write the orphaned key/values to the target file.
            sb.append(CR).append("# UNUSED OLD VALUES").append(CR);
            sb.append(oldValues);
            targetProperties.setFooter(sb.toString());
         }

         // The new file is overwritten in place. It was just read, so it exists without a CREATE
         // option.
         try (OutputStream outStream = Files.newOutputStream(target,
               StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            FileHandler out = new FileHandler(targetProperties);
            out.save(outStream);
         }
      } catch (ConfigurationException | IOException e) {
         // Errors are only logged. main still returns normally, so the process exits with 0.
         LOG.log(Level.SEVERE, "EXCEPTION CAUGHT", e);
      }
   }
}
