package app.flow;

/**
 * Static entry points; each method only delegates to a package-private helper.
 */
public abstract class FlowKt {
    /**
     * Builds a ChannelBlockFlow, whereas createFlowBuilder builds a SuspendFunctionFlow that runs
     * the block with the collecting emitter.
     */
    public static final FlowCollector createFlow(s8.p_2 block) {
        FlowCollector flowCollector = FlowBuildersKt.createBlockFlow(block);
        return flowCollector;
    }

    public static final FlowCollector transform(FlowCollector flow, s8.q_2 block) {
        FlowCollector result = FlowTransformKt.transform(flow, block);
        return result;
    }

    /**
     * Goes through FlowTransformKt; collectTo instead runs ensureSafe first and then calls collect
     * directly.
     */
    public static final Object collectFlow(FlowCollector flow, FlowEmitter emitter, k8.d_2 $completion) {
        return FlowTransformKt.collectFlow(flow, emitter, $completion);
    }

    public static final FlowCollector flowOn(FlowCollector flow, s8.p_2 context) {
        FlowCollector flowCollector = FlowOnKt.flowOn(flow, context);
        return flowCollector;
    }

    public static final Object emitChannel(FlowEmitter emitter, e9.r_2 channel, k8.d_2 $completion) {
        return FlowChannelKt.emitChannel(emitter, channel, $completion);
    }

    public static final Object collectTo(FlowEmitter emitter, FlowCollector flowCollector, k8.d_2 $completion) {
        return FlowCollectKt.collectUnsafe(emitter, flowCollector, $completion);
    }

    public static final void ensureSafe(FlowEmitter emitter) {
        FlowNoopKt.checkEmitter(emitter);
    }

    public static final Object firstValue(FlowCollector flow, k8.d_2 $completion) {
        return FlowFirstKt.firstValue(flow, $completion);
    }

    public static final FlowCollector createFlowBuilder(s8.p_2 block) {
        FlowCollector flowCollector = FlowBuildersKt.createSuspendFlow(block);
        return flowCollector;
    }
}
