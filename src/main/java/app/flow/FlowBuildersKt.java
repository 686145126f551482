package app.flow;

abstract class FlowBuildersKt {
    public static final FlowCollector createBlockFlow(s8.p_2 block) {
        return new ChannelBlockFlow(block, null, 0, null, 14, null);
    }

    /**
     * The block receives the collecting emitter itself.
     */
    public static final FlowCollector createSuspendFlow(s8.p_2 block) {
        return new SuspendFunctionFlow(block);
    }
}
