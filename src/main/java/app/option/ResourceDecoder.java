package app.option;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * handles reports whether source can be decoded with these options; decode produces a Resource.
 */
public interface ResourceDecoder {
    boolean handles( Object source,  Options options) throws IOException;
    Resource decode( Object source, int width, int height,  Options options) throws IOException;
}
