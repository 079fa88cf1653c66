package app.listeners;

import android.content.res.Configuration;

import app.functions.Consumer;

/**
 * Lets callers add and remove listeners that receive a Configuration.
 */
public interface ConfigurationChangeRegistry {

    void addOnConfigurationChangedListener(Consumer<Configuration> listener);

    void removeOnConfigurationChangedListener(Consumer<Configuration> listener);

}
