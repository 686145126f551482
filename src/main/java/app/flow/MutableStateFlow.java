package app.flow;

/**
 * Both collectable and emittable; getValue and setValue hold the current state.
 */
public interface MutableStateFlow extends FlowCollector, FlowEmitter {
    Object getValue();
    void setValue(Object value);
}
