/*
 * Finds startup components named in a metadata Bundle and creates them, dependencies first,
 * keeping one result per class. A single shared instance is made lazily through double-checked
 * locking. discoverAndInitialize collects the matching classes, then hands each to doInitialize.
 * doInitialize works depth-first over each Initializer's dependencies and uses a set of classes in
 * progress to detect cycles. Results are cached in mInitializedComponents, so each component is
 * created at most once per instance.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.lorrinor.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The class responsible for initializing and discovering components that need to initialize when the
 * app starts.
 */
public final class AppInitializer {
    /**
     * volatile makes the unlocked first check see a fully built instance.
     */
    public static volatile AppInitializer sInstance;

    public static final Object sLock = new Object();

    public final Context mAppContext;
    public final HashSet<Class<?>> mComponentClasses;
    public final HashMap<Class<?>, Object> mInitializedComponents;

    public AppInitializer(Context context) {
        // Keeps the application context rather than the caller's, which may be shorter-lived.
        mAppContext = context.getApplicationContext();
        mComponentClasses = new HashSet<>();
        mInitializedComponents = new HashMap<>();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Discovers components listed in the given metadata and initializes them.
     */
    public final void discoverAndInitialize(Bundle metadata) {
        String startup = mAppContext.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                HashSet<Class<?>> initializing = new HashSet<>();
                Iterator<String> keys = metadata.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Entries whose value is not a String read as null and never match.
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        // An unknown class name throws ClassNotFoundException, which is rethrown
                        // as StartupException and stops discovery.
                        Class<?> clazz = Class.forName(key);
                        // Classes not implementing Initializer are skipped without error.
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            mComponentClasses.add(clazz);
                        }

                    }
                }
                // Iterates every class collected so far, including those from earlier calls;
                // already created ones are found in the cache.
                for (Class<?> component : mComponentClasses) {
                    doInitialize(component, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    public final Object doInitialize(Class<?> component, HashSet<Class<?>> initializing) {
        boolean isTracingEnabled = androidx.tracing.Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // A dependency chain that comes back to a class still in progress, such as A needing B
            // needing A, fails here. Inside a nested call, the outer catch wraps this in
            // StartupException.
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.",
                        component.getName());
                throw new IllegalStateException(message);
            }
            Object result;
            if (!mInitializedComponents.containsKey(component)) {
                initializing.add(component);
                try {
                    // Each component needs a no-argument constructor; a new instance is made only
                    // when no result is cached.
                    Initializer instance =
                            (Initializer) component.getDeclaredConstructor().newInstance();
                    List dependencies = instance.dependencies();
                    if (!dependencies.isEmpty()) {
                        // Each dependency is created before this component's create is called.
                        for (Class<?> clazz : (List<Class<?>>) dependencies) {
                            if (!mInitializedComponents.containsKey(clazz)) {
                                doInitialize(clazz, initializing);
                            }
                        }
                    }
                    result = instance.create(mAppContext);
                    // Removed once created, so a class shared by two branches, as in a diamond, is
                    // taken from the cache later rather than reported as a cycle.
                    initializing.remove(component);
                    mInitializedComponents.put(component, result);
                } catch (Throwable throwable) {
                    // Any failure, including one from a dependency, surfaces as StartupException,
                    // and nothing is cached for this component.
                    throw new StartupException(throwable);
                }
            } else {
                result = mInitializedComponents.get(component);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
