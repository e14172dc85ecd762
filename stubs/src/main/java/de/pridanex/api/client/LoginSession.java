package de.pridanex.api.client;

import de.fernausoft.jgeneric.JGenericRequestContext;
import de.fernausoft.jgeneric.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a client's login session. getRemoteService reaches a service that the client
 * provides; the call carries the outgoing context of the current request as its request context.
 */
public class LoginSession {

    public static final String ATTRIBUTE = "de.kfz3000.LoginSession";

    private final Mitarbeiter mitarbeiter;
    private final Map<Class<?>, Object> clientServices = new HashMap<>();

    public LoginSession(Mitarbeiter mitarbeiter) {
        this.mitarbeiter = mitarbeiter;
    }

    public Mitarbeiter getMitarbeiter() { return mitarbeiter; }

    public <T> void provideClientService(Class<T> type, T service) { clientServices.put(type, service); }

    public Object getRemoteService(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            Object service = clientServices.get(type);
            if (service == null) {
                throw new RemoteException("Der Client stellt " + type.getSimpleName() + " nicht bereit");
            }
            try (var scope = JGenericRequestContext.open(Map.of(), JGenericRequestContext.getOutgoingCtx())) {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public String toString() { return "LoginSession Firma " + mitarbeiter.getCompanyCode(); }
}
