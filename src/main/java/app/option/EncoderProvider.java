package app.option;

/**
 * Adds choosing an encoding strategy from options on top of file encoding.
 */
public interface EncoderProvider extends FileEncoder {
    EncodingStrategy getEncoder( Options options);
}
