/*
 * Single-method interface for objects that expose a TypeKey.
 */
package rpc;

public interface KeyProvider {

    TypeKey getKey();
}
