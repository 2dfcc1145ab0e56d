/*
 * Fetches a URL's text as one string through java.net.URL and echoes each line to standard output.
 */
package dtv.installer.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class UrlReader {

    public String readUrl(final String url) {

        System.out.println("Read url-> " + url);

        String ret = "";

        try {
            final URL local = new URL(url);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(local
                    .openStream()));) {
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    System.out.println("output-> " + inputLine);
                    // Line breaks are dropped, so the lines are joined end to end.
                    ret += inputLine;
                }
            }

            return ret;
        }
        catch (final Exception e) {
            System.out.println("Printing stack trace");
            e.printStackTrace();
            System.out.println("DONE Printing stack trace");
            System.out.println(e);
            // Null signals failure, while an empty resource returns an empty string.
            return null;
        }

    }

}
