package e9;

/**
 * Public entry points that forward to m_2 and l_2.
 */
public abstract class k_2 {
    public static final void a(r_2 channel, Throwable cause) {
        m_2.a(channel, cause);
    }

    public static final Object b(s_2 channel, Object element) {
        return l_2.a(channel, element);
    }
}
