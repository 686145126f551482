package app.assets;

import java.io.InputStream;

/**
 * Opens the stream a name points at.
 */
public interface StreamLoader {
    InputStream load(String url);
}
