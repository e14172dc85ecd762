package de.fernausoft.jgeneric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the jGeneric server: the providers that answer remote calls, one per interface. */
public class JGenericServer {

    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void registerProvider(Class<T> type, T provider) { providers.put(type, provider); }
    public void unregisterProvider(Class<?> type) { providers.remove(type); }
    public <T> T getProvider(Class<T> type) { return type.cast(providers.get(type)); }
    public Map<Class<?>, Object> getProviders() { return Map.copyOf(providers); }
}
