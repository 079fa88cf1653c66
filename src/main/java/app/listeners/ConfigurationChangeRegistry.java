package app.listeners;

import android.content.res.Configuration;

import androidx.core.util.Consumer;

/**
 * Contract for adding and removing Consumer listeners that each receive a Configuration value.
 */
public interface ConfigurationChangeRegistry {

    void addOnConfigurationChangedListener(Consumer<Configuration> listener);

    void removeOnConfigurationChangedListener(Consumer<Configuration> listener);

}
