package e9;

public interface s_2 {
	boolean a(Throwable cause);

	Object f(Object element, k8.d_2 continuation);

	boolean m();

	void i(s8.l_2 handler);

	Object l(Object element);

	abstract class a_2 {
		// Applies the default cause when bit 1 of mask is set
		public static boolean a(s_2 self, Throwable cause, int mask, Object marker) {
			// A non-null marker always throws, so only null is accepted here.
			if (marker != null) {
				throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
			}

			// Bit 1 forces a null cause. For example, p_2 passes mask 1 to close without a cause.
			if ((mask & 1) != 0) {
				cause = null;
			}

			return self.a(cause);
		}
	}

}
