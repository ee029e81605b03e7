package com.talbero.framework.persistence.util;

import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.jetbrains.annotations.NotNull;

import javax.sql.DataSource;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Map;

/** Stand-in for the host platform's factory of Tomcat pool data sources copied from another with some properties changed. */
public final class ReconfiguredTomcatDataSourceFactory implements IReconfiguredDataSourceFactory {

    private ReconfiguredTomcatDataSourceFactory() {
    }

    /** @return a factory */
    @NotNull
    public static IReconfiguredDataSourceFactory getInstance() {
        return new ReconfiguredTomcatDataSourceFactory();
    }

    @NotNull
    @Override
    public DataSource newDataSource(@NotNull final DataSource inSourceDataSource, @NotNull final Map<String, Object> inOverridePropertyValues)
            throws ReflectiveOperationException {
        if (!(inSourceDataSource instanceof org.apache.tomcat.jdbc.pool.DataSource)) {
            throw new IllegalArgumentException("wrong type of data source; expected(" + org.apache.tomcat.jdbc.pool.DataSource.class.getName()
                                               + ") but received(" + inSourceDataSource.getClass().getName() + ")");
        }
        PoolConfiguration source = ((org.apache.tomcat.jdbc.pool.DataSource) inSourceDataSource).getPoolProperties();
        PoolProperties target = new PoolProperties();
        try {
            BeanInfo info = Introspector.getBeanInfo(PoolConfiguration.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                if (property.getReadMethod() != null && property.getWriteMethod() != null) {
                    Object value = inOverridePropertyValues.containsKey(property.getName())
                                   ? inOverridePropertyValues.get(property.getName()) : property.getReadMethod().invoke(source);
                    if (value != null || !property.getPropertyType().isPrimitive()) {
                        property.getWriteMethod().invoke(target, value);
                    }
                }
            }
        } catch (java.beans.IntrospectionException e) {
            throw new ReflectiveOperationException(e);
        }
        return new org.apache.tomcat.jdbc.pool.DataSource(target);
    }
}
