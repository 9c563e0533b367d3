/*
 * Tests Logger's static API inside a temporary folder by reading back the per-level log files it
 * writes. Logger's state is static, so each test calls initialize on its own folder before
 * logging.
 */
package logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Finds the log file whose name starts with the level's name and a semicolon. The assertion
     * fails unless exactly one such file exists.
     */
    private static String read_log(File folder, Log_level ll) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(ll + ";") && name.endsWith(".log"));
        assertTrue("no " + ll + " log in " + folder, files != null && files.length == 1);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void initialize_creates_folder_and_logs_version() throws IOException {
        // Neither "out" nor "logs" exists yet, so the isDirectory check shows that initialize
        // creates missing parent folders.
        File folder = new File(temp.getRoot(), "out/logs");
        Logger.initialize(folder.getPath(), LoggerTest.class);
        assertTrue(folder.isDirectory());
        assertTrue(read_log(folder, Log_level.Trace).contains("initialized version: "));
    }

    @Test
    public void add_log_writes_console_and_file_of_its_level() throws IOException {
        File folder = temp.getRoot();
        Logger.initialize(folder.getPath());
        // System.out is swapped to capture console output and restored in finally, so later tests
        // print normally even if add_log throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Logger.add_log("plain text");
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("plain text"));
        Logger.add_log("careful", Log_level.Warning);
        Logger.add_log(new IllegalStateException("boom"));
        Logger.add_log("with cause", new RuntimeException("inner"), Log_level.Warning);

        String trace = read_log(folder, Log_level.Trace);
        // A trace entry shows the message, then " (" and the calling class with its line number.
        assertTrue(trace.contains("plain text ("));
        assertTrue(trace.contains(", logging.LoggerTest line "));
        String warning = read_log(folder, Log_level.Warning);
        assertTrue(warning.contains("careful"));
        // The cause's toString follows the message after the platform line separator.
        assertTrue(warning.contains("with cause" + System.lineSeparator() + "java.lang.RuntimeException: inner"));
        String error = read_log(folder, Log_level.Error);
        assertTrue(error.contains("java.lang.IllegalStateException: boom"));
        // The error entry includes stack frames, and one of them names this test method.
        assertTrue(error.contains("at logging.LoggerTest.add_log_writes_console_and_file_of_its_level"));
    }

    @Test
    public void log_calling_method_logs_caller_class() throws IOException {
        File folder = temp.getRoot();
        Logger.initialize(folder.getPath());
        Logger.log_calling_method();
        assertTrue(read_log(folder, Log_level.Trace).contains(": logging.LoggerTest ("));
    }

    @Test
    public void uncaught_exception_lands_in_uncaught_log() throws Exception {
        File folder = temp.getRoot();
        Logger.initialize(folder.getPath());
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("caught by nobody");
        });
        thread.start();
        // join waits until the thread has died, so its exception has been handled before the log
        // is read.
        thread.join();
        assertTrue(read_log(folder, Log_level.Uncaught).contains("caught by nobody"));
    }

    @Test
    public void delete_old_logs_removes_only_old_log_files() throws IOException {
        File log = temp.newFile("old.log");
        File other = temp.newFile("notes.txt");
        // With the default age limit, a file created just now is kept.
        Logger.delete_old_logs(temp.getRoot().getPath());
        assertTrue(log.exists());

        int days = Logger.DELETE_LOGS_OLDER_THAN_DAYS;
        // Setting zero days makes every log file old enough to delete. The static field is
        // restored in finally because other tests share it.
        Logger.DELETE_LOGS_OLDER_THAN_DAYS = 0;
        try {
            Logger.delete_old_logs(temp.getRoot().getPath());
        } finally {
            Logger.DELETE_LOGS_OLDER_THAN_DAYS = days;
        }
        assertFalse(log.exists());
        assertTrue(other.exists());
        // A folder that does not exist must not throw, or the test fails.
        Logger.delete_old_logs(new File(temp.getRoot(), "missing").getPath());
    }
}
