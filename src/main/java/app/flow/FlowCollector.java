package app.flow;

/**
 * Pushes this flow's values into the given emitter; continuation is passed last.
 */
public interface FlowCollector {
    Object collect(FlowEmitter emitter, k8.d_2 continuation);
}
