package e9;

import java.util.concurrent.CancellationException;

/**
 * Consumer-side channel operations. m_2 cancels a consumed channel through cancel.
 */
public interface r_2 {
	Object g(k8.d_2 continuation);

	Object k();

	f_2 iterator();

	void cancel(CancellationException ce);

}
