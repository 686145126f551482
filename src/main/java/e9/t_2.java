package e9;

import c9.x2_2;

/**
 * Holds one waiter, which is printed as WaiterEB(...) for debugging output.
 */
final class t_2 {
	public final x2_2 a;

	public t_2(x2_2 waiter) {
		super();
		this.a = waiter;
	}

	@Override
	public String toString() {
		return "WaiterEB(" + this.a + ')';
	}
}
