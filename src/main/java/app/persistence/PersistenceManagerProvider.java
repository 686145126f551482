/*
 * Gives callers the process-wide SerializationPersistenceManager singleton; getManager and
 * getInstance return the same object.
 */
package app.persistence;

public abstract class PersistenceManagerProvider {

    public static PersistenceManager getManager() {
        return SerializationPersistenceManager.getInstance();
    }

    public static PersistenceManager getInstance() {
        return getManager();
    }
}
