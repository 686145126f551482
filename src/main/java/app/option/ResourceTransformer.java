package app.option;

import android.content.Context;

/**
 * Extends CacheKey so a transformation can feed a cache digest.
 */
public interface ResourceTransformer extends CacheKey {
    i1.c_2 transform( Context context,  i1.c_2 resource, int outWidth, int outHeight);
}
