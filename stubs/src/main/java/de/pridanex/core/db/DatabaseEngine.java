package de.pridanex.core.db;

import de.kfz3000plus.shared.db.file.DatabaseFileServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Stand-in for the database engine: Hibernate sessions on the database named by "db.url" (H2),
 * with the schema built from the registered entity classes, and the file servers that keep
 * their files under "files.path".
 */
public class DatabaseEngine {

    private final Properties settings;
    private final List<Class<?>> annotatedClasses = new ArrayList<>();
    private final Map<String, DatabaseFileServer> fileServers = new HashMap<>();
    private SessionFactory sessionFactory;

    public DatabaseEngine(Properties settings) {
        this.settings = settings;
    }

    /** The session factory is built anew on the next session once a class is added. */
    public synchronized void addHibernateAnnotatedClass(Class<?> entityClass) {
        if (!annotatedClasses.contains(entityClass)) {
            annotatedClasses.add(entityClass);
            close();
        }
    }

    public synchronized Session openHibernateSession() {
        if (sessionFactory == null) {
            Configuration cfg = new Configuration();
            annotatedClasses.forEach(cfg::addAnnotatedClass);
            cfg.setProperty("jakarta.persistence.jdbc.url", settings.getProperty("db.url"));
            cfg.setProperty("hibernate.hbm2ddl.auto", "update");
            sessionFactory = cfg.buildSessionFactory();
        }
        return sessionFactory.openSession();
    }

    public synchronized DatabaseFileServer getFileServer(String name) {
        return fileServers.computeIfAbsent(name, n -> new DatabaseFileServer(Path.of(settings.getProperty("files.path")).resolve(n),
                Integer.parseInt(settings.getProperty("files.trace-keep-days", "30"))));
    }

    public synchronized void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }
}
