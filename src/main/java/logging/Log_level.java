/*
 * Severity categories; each one's name prefixes the log file name it selects.
 */
package logging;

public enum Log_level {
    Error, Warning, Trace, Uncaught
}
