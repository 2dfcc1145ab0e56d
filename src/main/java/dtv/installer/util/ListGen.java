/*
 * Collects one MD5 entry line per file, then writes all of them inside a single root tag named by
 * prefix, the layout InstallValidate.internalLoadData parses.
 */
package dtv.installer.util;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

public class ListGen {

    Vector<String> _elems = new Vector<>();

    public void addEntry(final String fullPath, final String relativePath) {
        /* add relative path */
        final String filename = new File(fullPath).getName();
        final MD5Check md5 = new MD5Check();
        final String md5str = md5.getMD5Value(fullPath);
        // The space after '<' and the attribute order must match the tokens InstallValidate splits
        // on. An unreadable file is written with md5 "null".
        String entry = "< file path=\""; // space after '<'
        entry += relativePath + File.separator + filename;
        entry += "\" md5=\"" + md5str + "\"/>";
        _elems.add(entry);
    }

    /**
     * Lines end in CRLF on every platform. Any failure is printed and not rethrown.
     */
    public void writeXML(final String prefix, final String location) {
        try {
            final PrintWriter writer = new PrintWriter(new File(location));
            writer.write("<" + prefix + ">");
            writer.print("\r\n");
            for (int i = 0; i < _elems.size(); i++) {
                System.out.println(_elems.get(i));
                writer.write(_elems.get(i));
                writer.print("\r\n");
            }
            writer.write("</" + prefix + ">");
            writer.print("\r\n");
            writer.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
