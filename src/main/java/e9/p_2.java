package e9;

import c9.j0_2;

final class p_2 extends e9.e_2 implements q_2 {
	public p_2(k8.g_2 parentContext, e9.d_2 channel) {
		super(parentContext, channel, true, true);
	}

	@Override
	public void M0(Object value) {
		// The value must be an h8.r_2, or the cast throws.
		this.P0((h8.r_2) value);
	}

	// Closes the channel on completion
	protected void P0(h8.r_2 value) {
		// Mask 1 makes close use a null cause, so completion closes the channel normally.
		s_2.a_2.a(this.O0(), null, 1, null);
	}

	@Override
	public boolean isActive() {
		return super.isActive();
	}

	// Closes the channel with the cause; reports it if neither the channel nor the caller handled it
	@Override
	protected void L0(Throwable cause, boolean handled) {
		if (!this.O0().a(cause) && !handled) {
			j0_2.a(this.getContext(), cause);
		}
	}

}
