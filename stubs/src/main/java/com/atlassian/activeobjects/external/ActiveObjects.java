/* Stand-in for Atlassian's API: only the members the Jira connector calls (see README). */
package com.atlassian.activeobjects.external;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.CamelCaseFieldNameConverter;
import net.java.ao.schema.CamelCaseTableNameConverter;
import net.java.ao.schema.DefaultIndexNameConverter;
import net.java.ao.schema.DefaultSequenceNameConverter;
import net.java.ao.schema.DefaultTriggerNameConverter;
import net.java.ao.schema.DefaultUniqueNameConverter;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.h2.jdbcx.JdbcDataSource;

/** The plug-in's ActiveObjects: net.java.ao's EntityManager on an H2 database. */
public class ActiveObjects {

    private final EntityManager entityManager;

    /**
     * Unlike Atlassian's ActiveObjects, an interface the product hands to a plug-in, this stub is
     * a class that builds its own net.java.ao EntityManager on an H2 database at the given JDBC
     * URL.
     */
    public ActiveObjects(final String jdbcUrl) {
        final JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(jdbcUrl);
        final DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {DisposableDataSource.class},
                (proxy, method, args) -> {
                    try {
                        return "dispose".equals(method.getName()) ? null : method.invoke(h2, args);
                    } catch (final InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        this.entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new Configuration());
    }

    @SafeVarargs
    public final void migrate(final Class<? extends RawEntity<?>>... entities) {
        try {
            entityManager.migrate(entities);
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(final Class<T> type, final DBParam... params) {
        try {
            return entityManager.create(type, params);
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(final Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <K> int deleteWithSQL(final Class<? extends RawEntity<K>> type, final String criteria,
                                 final Object... parameters) {
        try {
            return entityManager.deleteWithSQL(type, criteria, parameters);
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Configuration implements EntityManagerConfiguration, NameConverters {
        @Override
        public boolean useWeakCache() {
            return false;
        }

        @Override
        public NameConverters getNameConverters() {
            return this;
        }

        @Override
        public SchemaConfiguration getSchemaConfiguration() {
            return new DefaultSchemaConfiguration();
        }

        @Override
        public EntityInfoResolverFactory getEntityInfoResolverFactory() {
            return new SimpleEntityInfoResolverFactory();
        }

        @Override
        public TableNameConverter getTableNameConverter() {
            return new TableAnnotationTableNameConverter(new CamelCaseTableNameConverter());
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return new CamelCaseFieldNameConverter();
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return new DefaultSequenceNameConverter();
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return new DefaultTriggerNameConverter();
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return new DefaultIndexNameConverter();
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return new DefaultUniqueNameConverter();
        }
    }
}
