/*
 * Maps encoding names to compressors; the default instance knows gzip and identity.
 */
package rpc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class CompressorRegistry {
    private static final CompressorRegistry DEFAULT_INSTANCE =
            new CompressorRegistry(new Codec.Gzip(), Codec.Identity.INSTANCE);

    private final ConcurrentMap compressors = new ConcurrentHashMap();

    /**
     * Each compressor is keyed by its encoding name, so a later one with the same name replaces an
     * earlier one; a null name makes ConcurrentHashMap throw NullPointerException.
     */
    CompressorRegistry(Compressor... available) {
        for (int i = 0; i < available.length; ++i) {
            Compressor codec = available[i];
            this.compressors.put(codec.getMessageEncoding(), codec);
        }

    }

    public static CompressorRegistry getDefault() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Unknown encodings return null, for example "deflate" with the default registry.
     */
    public Compressor lookupCompressor(String messageEncoding) {
        return (Compressor) this.compressors.get(messageEncoding);
    }
}
