/*
 * Stand-in of the ad-mediation host SDK's component registry: the host registers a component
 * under its type, and adapters look it up.
 */
package com.mitetix.admixerssp.di;

import java.util.HashMap;
import java.util.Map;

public final class ComponentRegistry {

    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    private final Map<Class<?>, Object> components = new HashMap<>();

    public static ComponentRegistry getInstance() {
        return INSTANCE;
    }

    /** A null component removes the one registered under the type. */
    public synchronized <T> void register(Class<T> type, T component) {
        if (component == null) {
            components.remove(type);
        } else {
            components.put(type, component);
        }
    }

    public synchronized Object get(Class<?> type) {
        return components.get(type);
    }
}
