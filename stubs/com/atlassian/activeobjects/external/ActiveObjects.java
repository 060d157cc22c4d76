/* Stand-in for Atlassian's ActiveObjects service: hands on to net.java.ao.EntityManager (ActiveObjects 0.8.2)
 * over an embedded Apache Derby database (in memory unless another JDBC URL is given).
 * Tables and columns are named in upper case with underscores (SERVER_HOST_URL), as the plug-in's DBParams expect. */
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
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActiveObjects {

    /** Held so the level set below stays in force (java.util.logging keeps loggers only weakly). */
    private static final Logger AO_LOGGER = Logger.getLogger("net.java.ao");

    static {
        // ActiveObjects logs every SQL statement at INFO; keep that out of build and test output unless configured.
        if (AO_LOGGER.getLevel() == null) {
            AO_LOGGER.setLevel(Level.WARNING);
        }
        // Derby writes derby.log into the working directory unless told otherwise.
        if (System.getProperty("derby.stream.error.file") == null
                && System.getProperty("derby.stream.error.field") == null
                && System.getProperty("derby.stream.error.method") == null) {
            System.setProperty("derby.stream.error.file",
                    new File(System.getProperty("java.io.tmpdir"), "activeobjects-standin-derby.log").getPath());
        }
    }

    private final EntityManager entityManager;
    /** AO's migrate drops the tables of types it is not given, so every migration names all known types. */
    private final Set<Class<? extends RawEntity<?>>> knownTypes = new LinkedHashSet<>();
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /** Types first migrated inside the running transaction of this thread: a rollback undoes their tables too. */
    private final ThreadLocal<Set<Class<? extends RawEntity<?>>>> migratedInTransaction =
            ThreadLocal.withInitial(LinkedHashSet::new);

    /** A fresh, empty in-memory database. */
    public ActiveObjects() {
        this("jdbc:derby:memory:activeobjects-" + UUID.randomUUID() + ";create=true");
    }

    /** @param jdbcUrl e.g. "jdbc:derby:memory:name;create=true" or "jdbc:derby:/tmp/dir;create=true" */
    public ActiveObjects(String jdbcUrl) {
        DatabaseProvider provider = DatabaseProvider.getInstance(jdbcUrl, "", "", false);
        if (provider == null) {
            throw new IllegalArgumentException("No ActiveObjects database provider for " + jdbcUrl);
        }
        entityManager = new EntityManager(provider);
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    /** Creates or updates the tables of these entity types (types used before keep their tables and rows). */
    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... entityTypes) {
        for (Class<? extends RawEntity<?>> type : entityTypes) {
            if (knownTypes.add(type) && inTransaction.get()) {
                migratedInTransaction.get().add(type);
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends RawEntity<?>>[] all = knownTypes.toArray(new Class[0]);
            entityManager.migrate(all);
        } catch (SQLException e) {
            throw new IllegalStateException("ActiveObjects: migration failed", e);
        }
    }

    /** Entity types are migrated on first use, as the host does for the plug-in's declared entities. */
    @SuppressWarnings("unchecked")
    private synchronized void ensureMigrated(Class<?> entityType) {
        if (!knownTypes.contains(entityType)) {
            migrate((Class<? extends RawEntity<?>>) entityType);
        }
    }

    public <T extends RawEntity<K>, K> int count(Class<T> type) {
        ensureMigrated(type);
        try {
            return entityManager.count(type);
        } catch (SQLException e) {
            throw failure("count " + type.getSimpleName(), e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        ensureMigrated(type);
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw failure("create " + type.getSimpleName(), e);
        }
    }

    /** The entity with this primary key, or null when there is none. */
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        ensureMigrated(type);
        if (key == null) {
            return null;
        }
        try {
            String keyField = Common.getPrimaryKeyField(type, entityManager.getFieldNameConverter());
            if (entityManager.count(type, keyField + " = ?", key) == 0) {
                return null;
            }
            return entityManager.get(type, key);
        } catch (SQLException e) {
            throw failure("get " + type.getSimpleName() + " " + key, e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        ensureMigrated(type);
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw failure("find " + type.getSimpleName(), e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw failure("delete", e);
        }
    }

    /**
     * Runs the callback in one database transaction: committed when it returns, rolled back when it throws
     * (the exception is passed on). A call inside a running transaction joins it.
     */
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get()) {
            return callback.doInTransaction();
        }
        RuntimeException[] callbackFailure = new RuntimeException[1];
        Error[] callbackError = new Error[1];
        inTransaction.set(Boolean.TRUE);
        try {
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() throws SQLException {
                    try {
                        return callback.doInTransaction();
                    } catch (RuntimeException e) {
                        callbackFailure[0] = e;
                    } catch (Error e) {
                        callbackError[0] = e;
                    }
                    // AO rolls back only on SQLException
                    throw new SQLException("transaction callback failed; rolled back");
                }
            }.execute();
        } catch (SQLException e) {
            forgetTypesMigratedInTransaction();
            if (callbackFailure[0] != null) {
                throw callbackFailure[0];
            }
            if (callbackError[0] != null) {
                throw callbackError[0];
            }
            throw failure("transaction", e);
        } catch (RuntimeException | Error e) {
            forgetTypesMigratedInTransaction();
            throw e;
        } finally {
            inTransaction.remove();
            migratedInTransaction.remove();
        }
    }

    private synchronized void forgetTypesMigratedInTransaction() {
        knownTypes.removeAll(migratedInTransaction.get());
    }

    private static RuntimeException failure(String what, SQLException e) {
        return new IllegalStateException("ActiveObjects: " + what + " failed: " + e.getMessage(), e);
    }
}
