package app.flow;

import h9.e0_2;

public abstract class MutableStateFlowKt {
    /**
     * Each marker exists once and is shared by every caller.
     */
    private static final e0_2 NONE = new e0_2("NONE");
    private static final e0_2 PENDING = new e0_2("PENDING");

    /**
     * A null initial value is replaced by g9.h_2.a, so the stored value starts non-null.
     */
    public static final MutableStateFlow createStateFlow( Object value) {
        return new MutableStateFlowImpl(value == null ? g9.h_2.a : value);
    }

    public static final e0_2 getNONE() {
        return NONE;
    }

    public static final e0_2 getPENDING() {
        return PENDING;
    }
}
