/*
 * Combines file encoding with choosing a Glide EncodeStrategy from options.
 */
package app.option;

import com.bumptech.glide.load.EncodeStrategy;

public interface EncoderProvider extends FileEncoder {
    EncodeStrategy getEncoder( Options options);
}
