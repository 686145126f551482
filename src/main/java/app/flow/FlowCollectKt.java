package app.flow;

abstract class FlowCollectKt {
    /**
     * ensureSafe runs before collect; the l8.b_2.c() result passes through, anything else becomes
     * h8.r_2.a.
     */
    public static final Object collectUnsafe(FlowEmitter emitter, FlowCollector flowCollector, k8.d_2 $completion) {
        FlowKt.ensureSafe(emitter);
        Object result = flowCollector.collect(emitter, $completion);
        if (result == l8.b_2.c()) {
            return result;
        }
        return h8.r_2.a;
    }
}
