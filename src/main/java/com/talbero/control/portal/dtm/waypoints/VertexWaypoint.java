/*
 * Abstract waypoint holding ingress and egress vertex gkeys that subclasses fill in and expose
 * through the two abstract getters. The keyed constructor passes the gkey and name key up and
 * starts both vertex keys as null.
 */
package com.talbero.control.portal.dtm.waypoints;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public abstract class VertexWaypoint extends AhtWaypoint {

    protected Serializable _egressVertexGkey;
    protected Serializable _ingressVertexGkey;

    protected VertexWaypoint() {
    }

    public VertexWaypoint(@NotNull final Serializable inGkey, @NotNull final String inNameKey) {
        super(inGkey, inNameKey);
        _egressVertexGkey = null;
        _ingressVertexGkey = null;
    }

    public abstract Serializable getEgressVertexGkey();

    public abstract Serializable getIngressVertexGkey();
}
