/*
 * Pairs Compressor with gRPC's Decompressor so one object both encodes and decodes a named message
 * encoding; Gzip wraps streams in the JDK's gzip streams and Identity passes them through
 * unchanged.
 */
package rpc;

import io.grpc.Decompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public interface Codec extends Compressor, Decompressor {

    final class Gzip implements Codec {

        @Override
        public String getMessageEncoding() {
            return "gzip";
        }

        @Override
        public InputStream decompress(InputStream stream) throws IOException {
            return new GZIPInputStream(stream);
        }

        @Override
        public OutputStream compress(OutputStream stream) throws IOException {
            return new GZIPOutputStream(stream);
        }
    }


    final class Identity implements Codec {
        /**
         * Identity has no state, so one shared instance is used and the constructor is private.
         */
        public static final Codec INSTANCE = new Identity();

        private Identity(){

        }

        @Override
        public String getMessageEncoding() {
            return "identity";
        }

        @Override
        public InputStream decompress(InputStream stream) {
            return stream;
        }

        @Override
        public OutputStream compress(OutputStream stream) {
            return stream;
        }
    }
}
