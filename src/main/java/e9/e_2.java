package e9;

import c9.b2_2;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

/**
 * Coroutine that forwards every channel operation to the wrapped channel d and adds no state of
 * its own.
 */
public abstract class e_2 extends c9.a_2 implements e9.d_2 {
	private final e9.d_2 d;

	public e_2(k8.g_2 parentContext, e9.d_2 channel, boolean active, boolean cascadeCancellation) {
		super(parentContext, active, cascadeCancellation);
		this.d = channel;
	}

	protected final e9.d_2 O0() {
		return this.d;
	}

	@Override
	public final void cancel(CancellationException cancellationException) {
		// Does nothing once this coroutine is already cancelled.
		if (!this.isCancelled()) {
			if (cancellationException == null) {
				// A null cause becomes a JobCancellationException that names this coroutine as the
				// job.
				cancellationException = new JobCancellationException(b2_2.q(this), null, this);
			}

			this.E(cancellationException);
		}
	}

	// Cancels the wrapped channel, then this coroutine
	@Override
	public void E(Throwable cause) {
		// The same converted exception is given to both the channel and this coroutine.
		CancellationException exception = b2_2.D0(this, cause, null, 1, null);
		this.d.cancel(exception);
		this.C(exception);
	}

	@Override
	public Object f(Object element, k8.d_2 continuation) {
		return this.d.f(element, continuation);
	}

	@Override
	public Object g(k8.d_2 continuation) {
		return this.d.g(continuation);
	}

	@Override
	public Object k() {
		return this.d.k();
	}

	@Override
	public Object l(Object element) {
		return this.d.l(element);
	}

	@Override
	public boolean m() {
		return this.d.m();
	}

	@Override
	public f_2 iterator() {
		return this.d.iterator();
	}

	@Override
	public boolean a(Throwable cause) {
		return this.d.a(cause);
	}

	@Override
	public void i(s8.l_2 handler) {
		this.d.i(handler);
	}
}
