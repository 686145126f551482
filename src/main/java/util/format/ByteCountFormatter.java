/*
 * Turns a byte count into a whole-number string in the largest binary unit that gives at least 1.
 */
package util.format;

import java.io.File;
import java.nio.charset.Charset;

public abstract class ByteCountFormatter {
    public static final File[] EMPTY_FILES = new File[0];
    private static final Charset UTF8 = Charset.forName("UTF-8");


    public static String formatSize(long size) {
        // Integer division truncates: 1,610,612,736 bytes is 1.5 GB but prints "1 GB", and 1536
        // prints "1 KB". Negative sizes never pass a check and print as bytes.
        final long giga = size / (1024 * 1024 * 1024);
        if (giga > 0) {
            return String.valueOf(giga) + " GB";
        }

        final long mega = size / (1024 * 1024);
        if (mega > 0) {
            return String.valueOf(mega) + " MB";
        }

        final long kilo = size / 1024;
        if (kilo > 0) {
            return String.valueOf(kilo) + " KB";
        }

        return String.valueOf(size) + " bytes";
    }

}
