package app.flow;

/**
 * Receives one value per emit call; continuation is passed last.
 */
public interface FlowEmitter {
    Object emit(Object value, k8.d_2 continuation);
}
