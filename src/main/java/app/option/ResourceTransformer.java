package app.option;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Extends Key so a transformation can feed a cache digest.
 */
public interface ResourceTransformer extends Key {
    Resource transform( Context context,  Resource resource, int outWidth, int outHeight);
}
