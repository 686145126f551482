/*
 * Abstract log sink taking messages, plain or format-style, at one of four severity levels.
 */
package rpc;

public abstract class Logger {
    public abstract void log(LogLevel lvl, String msg);

    public abstract void logf(LogLevel lvl, String format, Object... args);

    public enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
