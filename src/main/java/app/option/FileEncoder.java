/*
 * Contract for encoding an arbitrary object into a file under options.
 */
package app.option;

import java.io.File;

public interface FileEncoder {
    boolean encode( Object data,  File file, Options options);
}
