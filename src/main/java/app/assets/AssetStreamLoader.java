/*
 * Opens a bundled Android asset for a path-like url and returns its stream, or null when it cannot
 * be opened.
 */
package app.assets;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetStreamLoader implements StreamLoader {

    private final AssetManager assets;

    public AssetStreamLoader(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public InputStream load(String url) {
        // Only the first character is dropped, so "/img/a.png" opens asset "img/a.png"; an empty
        // url makes substring(1) throw.
        String assetPath = url.substring(1);
        InputStream result = null;
        try {
            result = assets.open(assetPath);
        } catch (IOException ioe) {
            // Do nothing.
        }
        return result;
    }
}
