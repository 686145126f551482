/*
 * Singleton resource transformer that returns the given resource unchanged, whatever the context
 * and target size, and writes nothing into the disk cache key.
 */
package image.transform;

import android.content.Context;

import app.option.ResourceTransformer;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class IdentityTransformation implements ResourceTransformer {
    private static final IdentityTransformation INSTANCE = new IdentityTransformation();

    private IdentityTransformation(){}

    public static IdentityTransformation getInstance(){
        return INSTANCE;
    }

    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        return resource;
    }

    /**
     * Adds nothing to the digest, so this transform leaves the cache key unchanged.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

}
