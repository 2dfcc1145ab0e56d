package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * updateGoodFile merges the old file into the new file in place. A key in both files takes the old
 * value, a key only in the new file keeps its own value, and a key only in the old file is
 * commented out under an UNUSED OLD VALUES heading. That heading goes after the rest of the new
 * file, its trailing comments included.
 */
public class PropertiesFileUpgradeTest {

   @Test
   public void newFileTakesOldValuesAndCommentsOutOrphans(@TempDir Path dir) throws Exception {
      Path newFile = dir.resolve("new.properties");
      Path oldFile = dir.resolve("old.properties");
      Files.writeString(newFile, "shared=new\nonlyNew=kept\n# footer note\n");
      Files.writeString(oldFile, "shared=old\nonlyOld=gone\n");

      new PropertiesFileUpgrade().updateGoodFile(newFile, oldFile);

      String text = Files.readString(newFile);
      // The new file's key order is kept, with only shared's value replaced.
      assertTrue(text.startsWith("shared=old\nonlyNew=kept\n"), text);
      int footer = text.indexOf("# footer note");
      int unused = text.indexOf("# UNUSED OLD VALUES\n# onlyOld=gone\n");
      // footer > 0 shows the comment kept its place, and unused > footer shows the orphans were
      // appended after it.
      assertTrue(footer > 0 && unused > footer, text);
   }
}
