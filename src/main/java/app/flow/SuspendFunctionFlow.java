package app.flow;

final class SuspendFunctionFlow extends BaseFlow {
    private final s8.p_2 block;

    public SuspendFunctionFlow(s8.p_2 block) {
        this.block = block;
    }

    /**
     * Same result rule as BlockFlow: the l8.b_2.c() object passes through, otherwise h8.r_2.a.
     */
    @Override
    public Object invokeBlock(FlowEmitter emitter, k8.d_2 $completion) {
        Object result = block.invoke(emitter, $completion);
        if (result == l8.b_2.c()) {
            return result;
        }
        return h8.r_2.a;
    }
}
