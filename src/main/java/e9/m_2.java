package e9;

import c9.j1_2;

import java.util.concurrent.CancellationException;

abstract class m_2 {
	public static final void a(r_2 channel, Throwable cause) {
		CancellationException ce = null;
		// A null cause cancels without one. A non-cancellation cause is wrapped with a fixed
		// message and kept as the cause.
		if (cause != null) {
			if (cause instanceof CancellationException) {
				ce = (CancellationException)cause;
			}
			if (ce == null) {
				ce = j1_2.a("Channel was consumed, consumer had failed", cause);
			}
		}
		channel.cancel(ce);
	}
}
