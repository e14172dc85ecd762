package de.pridanex.core.service;

import de.kfz3000plus.shared.service.ServiceGlobals;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ServiceConfiguration;

/**
 * Stand-in for the host's base class of a loadable service: the host hands it the server
 * context and its configuration, then starts it.
 */
public abstract class AbstractDynamicService {

    private final String id;
    private final String name;
    protected ServerContext serverContext;
    protected ServiceConfiguration configuration;

    protected AbstractDynamicService(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void init(ServerContext serverContext, ServiceConfiguration configuration) {
        this.serverContext = serverContext;
        this.configuration = configuration;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public ServerContext getServerContext() { return serverContext; }

    public abstract void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;
    public abstract Class<? extends ServiceGlobals> getConfigurationParameterClass();
    public abstract void shutdown();
    public abstract void start() throws ServiceException;
}
