/*
 * Holds one integer resource id constant, view_tree_lifecycle_owner.
 */
package res.ids;

public abstract class LifecycleOwnerIds {
    public static final int view_tree_lifecycle_owner = 2131231483;
}
