/*
 * Holds MBean object name strings for diagnostics. A template is completed with String.format by
 * putting the queue suffix in place of the %s, and the broker name is built into the template when
 * the class loads.
 */
package com.talbero.control.util.mbeans;

import com.talbero.framework.esb.server.ESBServerHelper;

/**
 * Object names and object name templates of the MBeans that the module's diagnostics query.
 */
public final class DiagnosticMBeanIdentifiers {

    /**
     * Object name template of an a4 JMS queue on the ESB's ActiveMQ broker. The %s takes the queue suffix, so
     * "asc_status" gives destinationName=a4.asc_status. The broker name is read once, when the class loads.
     */
    public static final String MBEAN_ID_TEMPLATE_ACTIVEMQ_JMSQ_S =
            "org.apache.activemq:brokerName=" + ESBServerHelper.getESBBrokerName()
            + ",destinationName=a4.%s,destinationType=Queue,type=Broker";

    /**
     * Only constants are held here, so no instance is created.
     */
    private DiagnosticMBeanIdentifiers() {
    }
}
