/* Stand-in for Atlassian's ActiveObjects service: hands on to net.java.ao.EntityManager (ActiveObjects 0.8.2)
 * over a fresh in-memory Apache Derby database. Tables and columns are named in upper case with
 * underscores (SERVER_HOST_URL), as the plug-in's DBParams expect. */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.Common;
import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import java.io.File;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActiveObjects {

    /** Held so the level stays in force: ActiveObjects logs every SQL statement at INFO. */
    private static final Logger AO_LOGGER = Logger.getLogger("net.java.ao");

    static {
        AO_LOGGER.setLevel(Level.WARNING);
        // Derby writes derby.log into the working directory unless told otherwise.
        System.setProperty("derby.stream.error.file",
                new File(System.getProperty("java.io.tmpdir"), "activeobjects-standin-derby.log").getPath());
    }

    private final EntityManager entityManager = new EntityManager(DatabaseProvider.getInstance(
            "jdbc:derby:memory:activeobjects-" + UUID.randomUUID() + ";create=true", "", "", false));
    /** AO's migrate drops the tables of types it is not given, so every migration names all known types. */
    private final Set<Class<? extends RawEntity<?>>> knownTypes = new LinkedHashSet<>();

    public ActiveObjects() {
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    /** Creates the table of an entity type on its first use, as the host does for the plug-in's declared entities. */
    @SuppressWarnings("unchecked")
    private synchronized void ensureMigrated(Class<?> entityType) {
        if (knownTypes.add((Class<? extends RawEntity<?>>) entityType)) {
            Class<? extends RawEntity<?>>[] all = knownTypes.toArray(new Class[0]);
            sql(() -> {
                entityManager.migrate(all);
                return null;
            });
        }
    }

    public <T extends RawEntity<K>, K> int count(Class<T> type) {
        ensureMigrated(type);
        return sql(() -> entityManager.count(type));
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        ensureMigrated(type);
        return sql(() -> entityManager.create(type, params));
    }

    /** The entity with this primary key, or null when there is none (AO's get answers an entity for any key). */
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        ensureMigrated(type);
        String keyField = Common.getPrimaryKeyField(type, entityManager.getFieldNameConverter());
        return sql(() -> entityManager.count(type, keyField + " = ?", key) == 0 ? null : entityManager.get(type, key));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        ensureMigrated(type);
        return sql(() -> entityManager.find(type));
    }

    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    /** Runs the callback in one database transaction: committed when it returns, rolled back when it throws
     *  (the exception is passed on). */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        RuntimeException[] failure = new RuntimeException[1];
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() throws SQLException {
                    try {
                        return callback.doInTransaction();
                    } catch (RuntimeException e) {
                        failure[0] = e;
                        throw new SQLException("rolled back"); // AO rolls back on SQLException only
                    }
                }
            }.execute();
        } catch (SQLException e) {
            throw failure[0] != null ? failure[0] : new IllegalStateException("ActiveObjects: " + e.getMessage(), e);
        }
    }

    private interface Sql<T> {
        T run() throws SQLException;
    }

    private static <T> T sql(Sql<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects: " + e.getMessage(), e);
        }
    }
}
