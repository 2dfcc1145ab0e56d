/*
 * Compares files on disk against two MD5 lists in the format ListGen writes, held as an old map
 * and a new map. loadOldData and loadNewData must run first, because the other methods only read
 * those maps. validateKnownFiles rehashes every old-list file and collects failures in
 * _fileErrorList. buildDeleteList checks one file at a time and queues files the new list lacks,
 * and deleteFilesFromList then removes them.
 */
package dtv.installer.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class InstallValidate {

    private final Hashtable<String, String> _oldFileMap = new Hashtable<>();

    private final Hashtable<String, String> _newFileMap = new Hashtable<>();

    private final Vector<String> _deleteList = new Vector<>();

    private String _fileErrorList = "";

    /**
     * Returns whether the file is in the old list, so a file in neither list is both queued and
     * reported as false. The key is relativePath, a separator, then the file's own name, the shape
     * ListGen writes.
     */
    public boolean buildDeleteList(final String filename, String relativePath) {
        System.out.println("buildDeleteList - find: " + filename);

        relativePath = relativePath + File.separator + new File(filename).getName();

        Object md5o = _newFileMap.get(relativePath);
        if (md5o == null) {
            System.out.println("   ->Added delete entry for " + filename);
            _deleteList.add(filename);
        }

        md5o = _oldFileMap.get(relativePath);
        if (md5o == null) {
            System.out
                    .println("  SOFTWARE Does not MATCH, found file on disk that wasn't in original software.");
            return false;
        }

        return true;

    }

    /**
     * Delete results are ignored, so true comes back even when a file remains.
     */
    public boolean deleteFilesFromList() {
        for (int i = 0; i < _deleteList.size(); i++) {

            final String what = _deleteList.get(i);
            System.out.println("  Delete file: " + what);
            final File f = new File(what);
            f.delete();

        }

        return true;
    }

    public String getFileErrorList() {
        return _fileErrorList;
    }

    public void internalLoadData(final String xmlfile,
            final Hashtable<String, String> table) {

        ZipEntry ze = null;
        /* load entire .xml file: */
        try (InputStream in = new FileInputStream(new File(xmlfile))) {
            // The whole file is decoded at once, in the default charset ListGen writes it in.
            String fullfile = new String(in.readAllBytes());

            // Stripping oldmd5/newmd5 root tags leaves only whitespace after the last entry, so
            // after trim every md5 part ends in the three characters quote, slash and
            // greater-than.
            fullfile = fullfile.replace("<oldmd5>", "");
            fullfile = fullfile.replace("</oldmd5>", "");
            fullfile = fullfile.replace("<newmd5>", "");
            fullfile = fullfile.replace("</newmd5>", "");

            // The text before the first entry has no md5= marker, so the length check skips it.
            final String[] parts = fullfile.split("< file path=\"");

            for (final String part : parts) {
                final String subparts[] = part.split("md5=\"");
                if (subparts.length == 2) {
                    // Example: 'lib/a.jar" md5="ABC"/>' splits into 'lib/a.jar" ' and 'ABC"/>'.
                    // Trimming and dropping the quote gives 'lib/a.jar', and dropping three
                    // characters gives 'ABC'.
                    String filename = subparts[0].trim();
                    filename = filename.substring(0, filename.length() - 1);
                    String md5str = subparts[1].trim();
                    md5str = md5str.substring(0, md5str.length() - 3);

                    System.out.println("DOC: " + filename + " XXX");
                    System.out.println("MD5: " + md5str + " XXX");

                    table.put(filename, md5str);
                }
            }

        }
        catch (final Exception e) {
            System.out.println(e.toString());
            // Without its list nothing can be validated or kept, so the caller must not go on.
            throw new IllegalStateException("Cannot load " + xmlfile, e);
        }

        System.out.println(" LOADED ZIP ENTRY: " + ze);

    }

    public void loadNewData(final String xmlfile) {
        internalLoadData(xmlfile, _newFileMap);
    }

    public void loadOldData(final String xmlfile) {
        internalLoadData(xmlfile, _oldFileMap);
    }

    public boolean validateKnownFiles(final String relativePath) {
        System.out.println(" Validate known files enter.");
        final Enumeration<String> keys = _oldFileMap.keys();

        boolean passed = true;
        while (keys.hasMoreElements()) {
            final String sFile = keys.nextElement();

            // A null hash means the file could not be opened or read, so it is reported as
            // missing.
            final String localmd5 = new MD5Check().getMD5Value(relativePath
                    + File.separator + sFile);
            if (localmd5 == null) {
                System.out.println("Cannot find file: " + sFile);
                _fileErrorList += "CANNOT FIND FILE: " + sFile;
                _fileErrorList += "\n";
                passed = false;
                continue;
            }

            final Object md5o = _oldFileMap.get(sFile);

            // The comparison is case-sensitive. It matches when the list came from ListGen, since
            // both sides are MD5Check's uppercase hex.
            if (!localmd5.equals(md5o.toString())) {
                System.out.println("\n\n  ITS NO MATCH !! -->" + sFile);
                _fileErrorList += sFile;
                _fileErrorList += "\n";
                passed = false;
            }

        }

        return passed;
    }

}
