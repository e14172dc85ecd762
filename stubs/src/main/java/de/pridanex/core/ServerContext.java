package de.pridanex.core;

import de.fernausoft.jgeneric.JGenericServer;
import de.pridanex.core.client.ClientEngine;
import de.pridanex.core.config.ServiceConfiguration;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.dms.DmsEngine;
import de.pridanex.core.httpserver.HttpServerEngine;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the back-end server's context: the engines that a loaded service reaches, built
 * from the host's settings, and the services it has loaded.
 */
public class ServerContext implements AutoCloseable {

    private final Properties settings;
    private final DmsEngine dmsEngine;
    private final DatabaseEngine databaseEngine;
    private final HttpServerEngine httpServerEngine;
    private final CronEngine cronEngine;
    private final ClientEngine clientEngine = new ClientEngine();
    private final JGenericServer jGenericServer = new JGenericServer();
    private final Map<String, AbstractDynamicService> services = new LinkedHashMap<>();

    public ServerContext(Properties settings) {
        this.settings = settings;
        this.dmsEngine = new DmsEngine(settings);
        this.databaseEngine = new DatabaseEngine(settings);
        this.httpServerEngine = new HttpServerEngine(settings);
        this.cronEngine = new CronEngine(this);
    }

    /** Hands the service this context and its configuration, then starts it. */
    public void startService(AbstractDynamicService service) throws ServiceException {
        service.init(this, new ServiceConfiguration(settings));
        services.put(service.getId(), service);
        service.start();
    }

    public void stopService(String id) {
        AbstractDynamicService service = services.remove(id);
        if (service != null) {
            service.shutdown();
        }
    }

    public AbstractDynamicService getService(String id) { return services.get(id); }
    public DmsEngine getDmsEngine() { return dmsEngine; }
    public DatabaseEngine getDatabaseEngine() { return databaseEngine; }
    public HttpServerEngine getHttpServerEngine() { return httpServerEngine; }
    public CronEngine getCronEngine() { return cronEngine; }
    public ClientEngine getClientEngine() { return clientEngine; }
    public JGenericServer getjGenericServer() { return jGenericServer; }

    @Override
    public void close() {
        for (String id : services.keySet().toArray(String[]::new)) {
            stopService(id);
        }
        cronEngine.shutdown();
        databaseEngine.close();
    }
}
