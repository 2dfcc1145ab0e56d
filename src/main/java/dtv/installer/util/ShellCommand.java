/*
 * Runs a command line in a given working directory, copying its stderr and stdout line by line to
 * the console and to two log files on separate threads. execute waits for the process and both
 * copier threads, then returns the exit code, or -1 after writing the stack trace to the error log
 * when launching or waiting fails.
 */
package dtv.installer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ShellCommand {
  /**
   * Relative names, so both logs land in the JVM's current directory, not the command's working
   * directory, and each run overwrites them.
   */
  private static final String SUBPROC_OUTPUT_LOG = "subproc-output.log";
  private static final String SUBPROC_ERROR_LOG = "subproc-error.log";

  private final File _workingDir;
  private final String _cmdLine;

  public ShellCommand(File argWorkingDir, String argCmdLine) {
    _workingDir = argWorkingDir;
    _cmdLine = argCmdLine;
  }

  /**
   * Runtime.exec(String) splits the command on whitespace with no shell parsing, so quoting does
   * not group arguments.
   */
  public int execute() {
    int ret = -1;
    try {
        Process proc =
          Runtime.getRuntime().exec(_cmdLine, null, _workingDir);
        StreamConsumer errorGobbler = new StreamConsumer(proc.getErrorStream(), "ERROR", new File(SUBPROC_ERROR_LOG));
        StreamConsumer outputGobbler = new StreamConsumer(proc.getInputStream(), "OUTPUT", new File(SUBPROC_OUTPUT_LOG));
        // Both streams are drained before waitFor, otherwise a child filling a pipe buffer would
        // block and never exit.
        errorGobbler.start();
        outputGobbler.start();
        int exitVal = proc.waitFor();
        // Joining ensures all output is written and the logs are closed before the exit code is
        // returned.
        outputGobbler.join();
        errorGobbler.join();
        return exitVal;
    } catch (Exception ex) {
      try (FileWriter writer = new FileWriter(SUBPROC_ERROR_LOG);
               PrintWriter printWriter = new PrintWriter(writer)) {
        ex.printStackTrace(printWriter);
        ex.printStackTrace();
      } catch (IOException ex2) {
        ex.printStackTrace();
        System.err.println("Could not write error to log.  Cause:");
        ex2.printStackTrace();
      }
    }
    return ret;
  }

  class StreamConsumer extends Thread {
    private final InputStream _is;
    private final String _type;
    private final File _outFile;

    StreamConsumer(InputStream is, String type, File outFile) {
      _is = is;
      _type = type;
      _outFile = outFile;
    }

    @Override
    public void run() {
      try (BufferedReader br =
        new BufferedReader(new InputStreamReader(_is)); PrintWriter pw = new PrintWriter(_outFile)) {
        String line = null;
        while ((line = br.readLine()) != null)
        {
            System.out.println(_type + ">" + line);
            pw.write(line + "\n");    
        }
      } catch (IOException ioe) {
        // A read error ends this stream's copying early but does not affect the returned exit
        // code.
        System.out.println(ioe.getMessage());  
      }
    }
  }
}
