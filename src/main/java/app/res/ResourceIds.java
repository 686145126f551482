package app.res;

/**
 * Resource ids that are referenced from code.
 */
public abstract class ResourceIds {

    /**
     * Abstract, so it cannot be instantiated directly; it only holds static constants.
     */
    public static final int view_tree_view_model_store_owner =  2131231486;
}
