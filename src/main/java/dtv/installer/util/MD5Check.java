/*
 * Computes a file's MD5 digest as a hex string, and main hashes two fixed paths as a manual test.
 * needFile and validateKnownFiles treat a null result as a file that could not be read.
 */
package dtv.installer.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.bind.DatatypeConverter;

public class MD5Check {

    // *****************************************************************
    // * test main
    // * @param args
    // *****************************************************************
    public static void main(final String[] args) {
        final MD5Check md5Checker = new MD5Check();
        String out;
        out = md5Checker.getMD5Value("/home/jsample/temp/dev.tar.gz");
        System.out.println("String 1 = " + out);
        out = md5Checker.getMD5Value("/home/jsample/temp/opt/tmpFile");
        System.out.println("String 2 = " + out);
    }

    // *****************************************************************
    // * Get MD5 value of a file
    // * @param inputFile
    // * @return the hex MD5 string, or null if it could not be computed
    // *****************************************************************
    public String getMD5Value(final String inputFile) {
        // The fixed 1024-byte buffer keeps memory flat, so a file of any size is hashed chunk by
        // chunk.
        byte[] buffer = new byte[1024];
        String md5String = null;
        try (InputStream fis = new FileInputStream(inputFile);) {

            final MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;

            // The loop runs until read returns -1, and a zero-length read adds nothing to the
            // digest.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            final byte[] digest = complete.digest();
            // printHexBinary gives 32 uppercase hex characters for the 16-byte digest. A lowercase
            // copy of the same hash would fail String.equals against it.
            md5String = DatatypeConverter.printHexBinary(digest);
            System.out.println("md5 = " + md5String);
        }
        catch (final IOException ex) {
            // A missing or unreadable file ends here and leaves md5String null.
            System.out.println("Error reading input file.");
        }
        catch (final NoSuchAlgorithmException ex) {
            System.out.println("No such algorithm exception thrown creatin MessageDigest object.");
        }

        return md5String;

    }

}
