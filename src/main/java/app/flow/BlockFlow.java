package app.flow;

/**
 * Helper class for implementing a flow from a suspending block.
 */
abstract class BlockFlow extends g9.d_2 {

    private final s8.p_2 block;

    public BlockFlow(s8.p_2 block, k8.g_2 context, int capacity, e9.a_2 onBufferOverflow) {
        super(context, capacity, onBufferOverflow);
        this.block = block;
    }

    /**
     * If block returns the object from l8.b_2.c(), that same object is returned; any other result
     * is replaced by h8.r_2.a.
     */
    @Override
    protected Object c(e9.q_2 scope, k8.d_2 continuation) {
        Object result = block.invoke(scope, continuation);
        if (result == l8.b_2.c()) return result;
        return h8.r_2.a;
    }

    @Override
    public String toString() {
        return "block[" + block + "] -> " + super.toString();
    }
}
