/*
 * A Provider subtype with no members of its own, used as a type marker.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProviderType extends Provider {
}
