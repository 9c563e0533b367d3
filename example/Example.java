/*
 * Writes one log entry at each of several levels, then lets a worker thread die from an exception
 * nothing catches.
 */
import logging.Log_level;
import logging.Logger;

public class Example {
    public static void main(String[] args) throws InterruptedException {
        // Logs go to the folder given as the first argument, or to "logs" when none is given.
        Logger.initialize(args.length > 0 ? args[0] : "logs", Example.class);
        Logger.add_log("a trace");
        Logger.add_log("a warning", Log_level.Warning);
        Logger.add_log("an error", new IllegalStateException("something failed"));
        Logger.log_calling_method();

        // The uncaught-exception test expects an exception like this to end up in the Uncaught
        // log.
        Thread thread = new Thread(() -> {
            throw new RuntimeException("caught by nobody");
        });
        thread.start();
        thread.join();
    }
}
