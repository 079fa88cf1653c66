package app.listeners;

import androidx.core.util.Consumer;

/**
 * Contract for adding and removing Consumer listeners that receive an Integer value.
 */
public interface TrimMemoryRegistry {

    void addOnTrimMemoryListener(Consumer<Integer> listener);

    void removeOnTrimMemoryListener(Consumer<Integer> listener);

}
