package app.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the bytes from start up to, not including, end.
     */
    public static byte[] readFileRange(String path, Long start, Long end) throws IOException {
        byte[] bytes = new byte[(int) (end - start)];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(start);
            file.readFully(bytes);
        }
        return bytes;
    }
}
