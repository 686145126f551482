/*
 * Wraps a byte array as a Glide Resource whose size is the array length. A null array is rejected
 * when the resource is built.
 */
package app.resource;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * Resource for byte[].
 */
public class ByteArrayResource
        implements Resource {

    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    /**
     * Holds no pooled or external memory, so recycling releases nothing.
     */
    @Override
    public void recycle() {
    }
}
