package app.listeners;

import app.functions.Consumer;

/**
 * Lets callers add and remove listeners that receive an Integer value.
 */
public interface TrimMemoryRegistry {

    void addOnTrimMemoryListener(Consumer<Integer> listener);

    void removeOnTrimMemoryListener(Consumer<Integer> listener);

}
