/*
 * Captures a throwable's printed stack trace, including its causes, as one string.
 */
package app.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
