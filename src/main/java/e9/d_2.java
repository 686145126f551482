package e9;

import h9.f0_2;

public interface d_2 extends s_2, r_2 {
	/**
	 * Shared holder whose a() returns the configured default buffer size.
	 */
	d_2.a_2 j = d_2.a_2.a;

	final class a_2 {
		/**
		 * The only instance, since the constructor is private.
		 */
		static final d_2.a_2 a = new d_2.a_2();
		// Read from the system property, default 64, bounded to [1, 2147483646]
		private static final int b = f0_2.b("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

		private a_2() { }

		public final int a() {
			return b;
		}
	}
}
