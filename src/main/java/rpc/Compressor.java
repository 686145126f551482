/*
 * Wraps an output stream in a named encoding; the name keys CompressorRegistry.
 */
package rpc;

import java.io.IOException;
import java.io.OutputStream;

public interface Compressor {

    OutputStream compress(OutputStream outputStream) throws IOException;

    String getMessageEncoding();
}
