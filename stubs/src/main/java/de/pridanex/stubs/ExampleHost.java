// Example host: a stand-in for the back-end server's start-up. Reads the settings, starts
// HyundaiService and runs the calls read from standard input, one a line.
package de.pridanex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.fernausoft.jgeneric.JGenericRequestContext;
import de.fernausoft.jgeneric.RemoteException;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.ClaimService;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.client.Mitarbeiter;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

public class ExampleHost {

    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final ServerContext serverContext;
    private final HyundaiService service;
    private LoginSession session;
    private String windowHandle;

    private ExampleHost(ServerContext serverContext, HyundaiService service) {
        this.serverContext = serverContext;
        this.service = service;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/host.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        ServerContext serverContext = new ServerContext(settings);
        HyundaiService service = new HyundaiService();
        serverContext.startService(service);
        ExampleHost host = new ExampleHost(serverContext, service);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                host.run(line);
            }
        }
        serverContext.close();
    }

    private void run(String line) {
        String[] parts = line.split("\\s+", 2);
        String command = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        try {
            switch (command) {
                case "login" -> login(rest.split("\\s+"));
                case "logout" -> {
                    session = null;
                    windowHandle = null;
                    OUT.println("OK");
                }
                case "configChange" -> {
                    ConfigurationChangeEvent event = new ConfigurationChangeEvent();
                    service.configChange(event, true);
                    for (ConfigurationChangeEvent.TestResult result : event.getTestResults()) {
                        OUT.println(JSON.writeValueAsString(result));
                    }
                }
                case "cron" -> {
                    serverContext.getCronEngine().runCronJobsNow();
                    OUT.println("OK");
                }
                default -> call(command, rest);
            }
        } catch (RemoteException e) {
            OUT.println("RemoteException: " + firstLine(e.getMessage()) + (e.getErrorCode() != 0 ? " (Fehlercode " + e.getErrorCode() + ")" : ""));
        } catch (Exception e) {
            OUT.println(e.getClass().getSimpleName() + ": " + firstLine(e.getMessage()));
        }
    }

    private static String firstLine(String message) {
        return message == null ? null : message.lines().findFirst().orElse("");
    }

    private void login(String[] args) {
        if (args.length != 2) {
            OUT.println("Aufruf: login <Firma> <Fenster-Handle>");
            return;
        }
        session = new LoginSession(new Mitarbeiter(Integer.parseInt(args[0])));
        session.provideClientService(ClaimService.class, request -> OUT.println("Client: Claim-Prüfung für VIN " + request.vin()
                + " (Fenster-Handle " + JGenericRequestContext.getRequestCtxValue("native-window-handle") + ")"));
        windowHandle = args[1];
        OUT.println("OK");
    }

    /** Calls "Interface.method" on the registered provider with the JSON argument. */
    private void call(String name, String json) throws Exception {
        int dot = name.indexOf('.');
        Map.Entry<Class<?>, Object> provider = serverContext.getjGenericServer().getProviders().entrySet().stream()
                .filter(e -> dot > 0 && e.getKey().getSimpleName().equals(name.substring(0, dot))).findFirst().orElse(null);
        if (provider == null) {
            OUT.println("Unbekannte Schnittstelle oder Befehl: " + name);
            return;
        }
        Method method = Arrays.stream(provider.getKey().getMethods()).filter(m -> m.getName().equals(name.substring(dot + 1)))
                .findFirst().orElse(null);
        if (method == null) {
            OUT.println("Unbekannte Methode: " + name);
            return;
        }
        Object[] args = method.getParameterCount() == 0 ? new Object[0]
                : new Object[] { JSON.readValue(json.isEmpty() ? "null" : json, JSON.constructType(method.getGenericParameterTypes()[0])) };
        Map<String, Object> attributes = session == null ? Map.of() : Map.of(LoginSession.ATTRIBUTE, session);
        Map<String, Object> requestCtx = session == null ? Map.of() : Map.of("native-window-handle", windowHandle);
        Object result;
        try (var scope = JGenericRequestContext.open(attributes, requestCtx)) {
            result = method.invoke(provider.getValue(), args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw (Error) e.getCause();
        }
        OUT.println(method.getReturnType() == void.class ? "OK" : JSON.writeValueAsString(result));
    }
}
