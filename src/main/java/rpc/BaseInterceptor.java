package rpc;

/**
 * Adds no members to ClientInterceptor.
 */
abstract class BaseInterceptor implements ClientInterceptor {
}
