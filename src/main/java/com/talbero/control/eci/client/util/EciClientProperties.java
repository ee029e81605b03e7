/*
 * Holds the fixed string names used for ECI client configuration. These cover the settings file
 * and its default, component and adapter keys, SQL override keys, database pool keys, JMS and TLS
 * keys, and broker-monitoring keys. Each constant carries one string, read back through
 * getProperty. The enum offers no lookup from a string back to a constant.
 */
package com.talbero.control.eci.client.util;

import org.jetbrains.annotations.NotNull;

/**
 * The enum with properties related to ECI related client configuration of {@link com.talbero.control.eci.client.EciClientService}.
 *
 */
public enum EciClientProperties {
    //Control eci eci-properties.xml properties
    ECI_SETTING_FILE("esb.settings.file"),
    /**
     * This is the only value here that carries a leading slash, so it must be kept intact wherever
     * it is joined to a path.
     */
    ECI_SETTING_FILE_NAME_DEFAULT("/eci-properties.xml"),
    ECI_COMPONENT_NAME("eci"),
    ECI_COMPONENT_ADAPTERS("adapters"),
    ECI_COMPONENT_STATUS_HEARTBEAT("statusheartbeat"),
    ECI_COMPONENT_INSTANCES("instances"),

    ECI_SETTING_ECI_SERVICE("eciService"),
    ECI_ADAPTER_PROPERTIES("adapter.properties"),
    ECI_ACTIVE_ADAPTER_TYPE("adapter.activeAdapterType"),
    ECI_ACTIVE_ADAPTER_NAME("adapter.activeAdapterName"),
    ECI_NUMBER_OF_MESSAGE_GROUPS("number_of_message_groups"),
    /**
     * The value is camelCase, while the nearby number_of_message_groups and status_heartbeat use
     * underscores, so each key must be matched exactly as written.
     */
    ECI_IS_CURRENT_NODE_A_CENTER_NODE("isCenterNode"),
    ECI_ADAPTER_COORDINATE("coordinate"),
    ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER("inboundFieldTransformer"),
    ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER("outboundFieldTransformer"),
    ECI_STATUS_HEARTBEAT("status_heartbeat"),

    // ECI override properties i.e. Sql format for command polling.
    ECI_OVERRIDDEN_SQL_QUERY_PROPERTIES("sqlOverride.properties"),
    ECI_SQL_QUERY_NAME("eciQueryName"),
    ECI_SQL_QUERY_CONTENT("eciQueryContent"),

    // ECI-database properties
    DB_PROPERTIES("database.properties"),
    DB_USER_NAME("username"),
    DB_PASSWORD("password"),
    DB_URL("url"),
    DB_DRIVER_CLASS_NAME("driverClassName"),
    DB_TYPE("dbType"),
    DB_DEFAULT_AUTO_COMMIT("defaultAutoCommit"),
    DB_MAX_ACTIVE("maxActive"),
    DB_MAX_WAIT("maxWait"),
    DB_INITIAL_SIZE("initialSize"),
    DB_TEST_ON_BORROW("testOnBorrow"),
    DB_VALIDATION_QUERY("validationQuery"),
    DB_LOG_ABANDONED("logAbandoned"),
    DB_REMOVE_ABANDONED("removeAbandoned"),
    DB_REMOVE_ABANDONED_TIMEOUT("removeAbandonedTimeout"),


    // ECI JMS properties
    JMS_PROPERTIES("jms.properties"),
    N4_JMS_BROKER_URL("brokerUrl"),
    JMS_QUEUE_NAMES("queueNames"),
    JMS_CLIENT_ID("clientId"),
    JMS_SESSION_CACHE_SIZE("sessionCacheSize"),

    // TLS-specific eci properties
    TLS_PROPERTIES("tlsjms.properties"),
    TLS_JMS_BROKER_URL("tlsJmsBrokerUrl"),
    TLS_CLIENT_ID("tlsJmsClientId"),
    TLS_JMS_SESSION_CACHE_SIZE("tlsJmsSessionCacheSize"),
    TLS_CALLBACK_INSTANCE("tls.callback.instance"),

    // TLS monitored jms broker queue properties
    TLS_BROKER_MONITORING_PROPERTIES("jms-broker-monitoring"),
    /**
     * The broker-monitoring entries use hyphenated values, unlike the camelCase keys in the groups
     * above.
     */
    TLS_BROKER_BEAN_OBJECT_NAME("broker-bean-objectname"),
    TLS_RMI_JMX_SERVER_URI("rmi-jmx-server-uri"),
    TLS_RMI_JMX_REMOTE_USERNAME("jmx-remote-username"),
    TLS_RMI_JMX_REMOTE_PASSWORD("jmx-remote-password"),
    TLS_RMI_JMX_QUEUE_HEALTH_FUNCTION("queue-health-function");

    /**
     * Set once in the constructor; no method here changes it.
     */
    private String _property;

    /**
     * Java runs this once per constant when the enum class loads, so each string is fixed for the
     * life of the program.
     */
    EciClientProperties(@NotNull String inEciClientProperty) {
        _property = inEciClientProperty;
    }

    /**
     * Returns the raw string. For example, DB_URL.getProperty() gives url and
     * TLS_CALLBACK_INSTANCE.getProperty() gives tls.callback.instance.
     */
    public String getProperty() {
        return _property;
    }
}
