package de.fernausoft.jgeneric;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for jGeneric's request context of the current thread: the attributes the server sets
 * (such as the login session), the values the caller sent, and the values to send on with an
 * outgoing call.
 */
public final class JGenericRequestContext {

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private record State(Map<String, Object> attributes, Map<String, Object> requestCtx, Map<String, Object> outgoingCtx) {}

    private static final ThreadLocal<State> CURRENT = ThreadLocal.withInitial(() -> new State(Map.of(), Map.of(), new HashMap<>()));

    private JGenericRequestContext() {}

    /** Begins a request on this thread; closing the scope restores the previous one. */
    public static Scope open(Map<String, Object> attributes, Map<String, Object> requestCtx) {
        State previous = CURRENT.get();
        CURRENT.set(new State(attributes, requestCtx, new HashMap<>()));
        return () -> CURRENT.set(previous);
    }

    public static Object getAttribute(String name) { return CURRENT.get().attributes().get(name); }
    public static Object getRequestCtxValue(String key) { return CURRENT.get().requestCtx().get(key); }
    public static Map<String, Object> getOutgoingCtx() { return new HashMap<>(CURRENT.get().outgoingCtx()); }

    public static Scope withOutgoingCtx(String key, Object value) {
        Map<String, Object> outgoing = CURRENT.get().outgoingCtx();
        outgoing.put(key, value);
        return () -> outgoing.remove(key);
    }
}
