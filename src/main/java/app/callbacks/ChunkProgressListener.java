package app.callbacks;

/**
 * Receives the count of a chunk's bytes sent so far.
 */
public interface ChunkProgressListener {
    void onProgress(long bytes);
}
