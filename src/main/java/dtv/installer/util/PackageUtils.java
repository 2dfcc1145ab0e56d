/*
 * Helpers for packaging. One appends to an error log, one makes a path relative to a base, and one
 * decides by MD5 whether a new file differs from its old counterpart.
 */
package dtv.installer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageUtils {

    /**
     * The log opens in append mode, so each call adds one line and keeps earlier content. Failures
     * only print their message.
     */
    public static void appendErrorLog(final String log, final String content) {
        // Write out the error string to a file.
        final File f = new File(log);
        try (FileOutputStream stream = new FileOutputStream(f, true);) {
            try (PrintWriter pw = new PrintWriter(stream);) {
                pw.println(content);
            }
        }
        catch (final Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // -----------------------------------------------------------------------------
    // getRelativePath
    // -----------------------------------------------------------------------------
    public String getRelativePath(final String fullpath, final String basepath) {

        String ret = "";

        System.out.println("Strip " + basepath + " from " + fullpath);

        final File fFull = new File(fullpath);
        final String sFull = fFull.getAbsolutePath();

        final File fBase = new File(basepath);
        final String sBase = fBase.getAbsolutePath();

        System.out.println(" PATH INFO: " + sFull + "   " + sBase);

        // Quoting makes backslashes, dots and other path characters match literally.
        final String quotedBase = Pattern.quote(sBase);

        final Pattern pattern = Pattern.compile(quotedBase, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(sFull);

        // This removes the first case-insensitive match anywhere in the path, not only at its
        // start. Example: full /opt/app/lib/a.jar with base /opt/app gives /lib/a.jar, keeping the
        // leading separator.
        ret = matcher.replaceFirst("");

        System.out.println("Return: " + ret);

        return ret;

    }

    // -----------------------------------------------------------------------------
    // needFile
    // -----------------------------------------------------------------------------
    public boolean needFile(final String oldBasePath,//
            final String newFile,//
            final String relativeFile,//
            final String rawFileName) {

        // Example: oldBasePath /old, relativeFile /lib and rawFileName x/a.jar give
        // /old/lib/a.jar, since only the last part of rawFileName is used.
        final String theOld = oldBasePath + relativeFile + File.separator
                + (new File(rawFileName)).getName();

        final MD5Check checker = new MD5Check();

        final String md51 = checker.getMD5Value(theOld);
        final String md52 = checker.getMD5Value(newFile);

        System.out.println(" MD5's are : " + md51 + "  " + md52);

        if ((md51 == null) || (md52 == null)) { // one of the two could not be read.
            return true;
        }

        if (md51.equals(md52)) { // the same version of the file isn't required.
            return false;
        }

        return true;
    }

}
