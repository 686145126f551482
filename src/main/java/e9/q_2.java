package e9;

import c9.k0_2;

/**
 * Combines k0_2 with s_2 and adds no members of its own.
 */
public interface q_2 extends k0_2, s_2 {
}
