package app.option;

import java.io.IOException;

/**
 * handles reports whether source can be decoded with these options; decode produces an i1.c_2.
 */
public interface ResourceDecoder {
    boolean handles( Object source,  Options options) throws IOException;
    i1.c_2 decode( Object source, int width, int height,  Options options) throws IOException;
}
