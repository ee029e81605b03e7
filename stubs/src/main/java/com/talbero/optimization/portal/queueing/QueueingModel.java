package com.talbero.optimization.portal.queueing;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the optimisation library's queueing model (servers plus optional properties): only what this module calls. */
public class QueueingModel {

    private static final Logger LOGGER = Logger.getLogger(QueueingModel.class);

    /** The traffic regime of a transfer zone. */
    public enum TrafficRegime {
        /** Light traffic. */
        LIGHT,
        /** Medium traffic. */
        MEDIUM,
        /** Heavy traffic. */
        HEAVY
    }

    private final List<QueueServer> _servers = new ArrayList<>();
    private final Map<String, Object> _optionalProperties = new HashMap<>();
    private boolean _serverExtInvalEnabled;
    private boolean _serverExtScoringEnabled;

    /** @return the servers (the live list) */
    public Collection<QueueServer> getServers() {
        return _servers;
    }

    /** @return the optional property of that name, or null */
    public Object getOptionalProperty(final String inName) {
        return _optionalProperties.get(inName);
    }

    /** Sets an optional property. */
    public void setOptionalProperty(final String inName, final Object inValue) {
        _optionalProperties.put(inName, inValue);
    }

    /** Writes a message to the model's log. */
    public void tempLog(final String inMessage) {
        LOGGER.debug(inMessage);
    }

    /** @return whether external rules may invalidate servers */
    public boolean getServerExtInvalEnabled() {
        return _serverExtInvalEnabled;
    }

    /** @return whether external rules may score servers */
    public boolean getServerExtScoringEnabled() {
        return _serverExtScoringEnabled;
    }

    /** Sorts the servers by their external score, highest first when descending; unscored servers come last. */
    public void sortServersByExternalScore(final boolean inDescending) {
        Comparator<Double> order = inDescending ? Comparator.reverseOrder() : Comparator.naturalOrder();
        _servers.sort(Comparator.comparing(QueueServer::getExternalScore, Comparator.nullsLast(order)));
    }
}
