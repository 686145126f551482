package e9;

public abstract class g_2 {

	public static final d_2 a(int capacity, a_2 onBufferOverflow, s8.l_2 onUndeliveredElement) {
		b_2 channel;
		// -2 is the default-buffered request. With SUSPEND it uses the configured default size (64
		// unless set), and other policies get one slot.
		if (capacity == -2) {
			if (onBufferOverflow == a_2.SUSPEND) {
				capacity = d_2.j.a();
				channel = new b_2(capacity, onUndeliveredElement);
			} else {
				channel = new n_2(1, onBufferOverflow, onUndeliveredElement);
			}
		} else if (capacity != -1) {
			if (capacity == 0) {
				// Rendezvous with a dropping policy gets one slot, so there is an element to drop.
				channel = onBufferOverflow == a_2.SUSPEND ? new b_2(0, onUndeliveredElement) : new n_2(1, onBufferOverflow, onUndeliveredElement);
			} else if (capacity != Integer.MAX_VALUE) {
				channel = onBufferOverflow == a_2.SUSPEND ? new b_2(capacity, onUndeliveredElement) : new n_2(capacity, onBufferOverflow, onUndeliveredElement);
			} else {
				// Integer.MAX_VALUE ignores onBufferOverflow, since such a buffer never fills.
				channel = new b_2(Integer.MAX_VALUE, onUndeliveredElement);
			}
		} else {
			// -1 (CONFLATED) is allowed only with SUSPEND, and becomes one slot that drops the
			// oldest element.
			if (onBufferOverflow != a_2.SUSPEND) {
				String message = "CONFLATED capacity cannot be used with non-default onBufferOverflow".toString();
				throw new IllegalArgumentException(message);
			}

			channel = new n_2(1, a_2.DROP_OLDEST, onUndeliveredElement);
		}

		return channel;
	}

	// Each set bit in flags replaces the matching argument with its default
	public static d_2 b(int capacity, a_2 onBufferOverflow, s8.l_2 onUndeliveredElement, int flags, Object marker) {
		// For example, flags 6 keeps the given capacity but uses SUSPEND and no undelivered
		// handler.
		if ((flags & 1) != 0) {
			capacity = 0;
		}

		if ((flags & 2) != 0) {
			onBufferOverflow = a_2.SUSPEND;
		}

		if ((flags & 4) != 0) {
			onUndeliveredElement = null;
		}

		return a(capacity, onBufferOverflow, onUndeliveredElement);
	}

}
