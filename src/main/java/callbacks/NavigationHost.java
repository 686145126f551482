package callbacks;

/**
 * Back navigation of the host: one screen back, or back past the entry named name.
 */
public interface NavigationHost {
    void navigateBack();

    void navigateBackTo(String name);
}
