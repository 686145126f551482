package app.flow;

abstract class FlowNoopKt {

    /**
     * Empty body, so every emitter, including null, passes this check.
     */
    public static final void checkEmitter( FlowEmitter emitter) {

    }
}
