/*
 * Abstract base that wraps one non-null object as a Glide resource, with a fixed size of 1, the
 * wrapped object's runtime class, and a no-op recycle.
 */
package image.transform;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

public abstract class SimpleResource implements Resource {
    protected final Object value;

    public SimpleResource(Object value){
        // A null value fails here at construction, so get() never returns null.
        this.value = Preconditions.checkNotNull(value);
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public Class getResourceClass() {
        return this.value.getClass();
    }

    @Override
    public void recycle() {
    }

    @Override
    public final Object get() {
        return this.value;
    }

}
