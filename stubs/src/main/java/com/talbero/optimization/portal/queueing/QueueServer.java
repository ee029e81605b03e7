package com.talbero.optimization.portal.queueing;

/** Stand-in for the optimisation library's queue server (e.g. a transfer point): only what this module calls. */
public class QueueServer {

    private final String _name;
    private boolean _mayBeInvalidated;
    private Double _externalScore;

    /** Creates the server. */
    public QueueServer(final String inName) {
        _name = inName;
    }

    /** @return the name */
    public String getName() {
        return _name;
    }

    /** @return whether an external rule may invalidate this server */
    public boolean getMayBeInvalidated() {
        return _mayBeInvalidated;
    }

    /** @return the score an external rule gave this server, or null */
    public Double getExternalScore() {
        return _externalScore;
    }
}
