package com.talbero.spatial.business.model.graph;

import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.spatial.business.model.AbstractBin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's graph (named vertices and paths owned by a bin model): only what this module calls. */
public class Graph extends HibernatingEntity {

    private Long _grgGkey;
    private String _grgName;
    private AbstractBin _grgOwningBin;
    private LifeCycleStateEnum _grgLifeCycleState;

    /** @return the stored graph with the given name owned by the bin, or null */
    @Nullable
    public static Graph findGraph(@Nullable final AbstractBin inOwningBin, @Nullable final String inName) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Graph"))) {
            Graph graph = (Graph) found;
            if (inOwningBin != null && inOwningBin.equals(graph.getGrgOwningBin()) && inName != null && inName.equals(graph.getGrgName())) {
                return graph;
            }
        }
        return null;
    }

    /** @return the graph with the given name owned by the bin, stored first when there is none */
    @NotNull
    public static Graph findOrCreateGraph(@NotNull final AbstractBin inOwningBin, @NotNull final String inName) {
        Graph graph = findGraph(inOwningBin, inName);
        if (graph == null) {
            graph = new Graph();
            graph.setGrgOwningBin(inOwningBin);
            graph.setGrgName(inName);
            HibernateApi.getInstance().save(graph);
        }
        return graph;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _grgGkey;
    }

    /** @return the key */
    public Long getGrgGkey() {
        return _grgGkey;
    }

    /** Sets the key. */
    public void setGrgGkey(final Long inGrgGkey) {
        _grgGkey = inGrgGkey;
    }

    /** @return the name */
    public String getGrgName() {
        return _grgName;
    }

    /** Sets the name. */
    public void setGrgName(final String inGrgName) {
        _grgName = inGrgName;
    }

    /** @return the bin that owns the graph */
    public AbstractBin getGrgOwningBin() {
        return _grgOwningBin;
    }

    /** Sets the bin that owns the graph. */
    public void setGrgOwningBin(final AbstractBin inGrgOwningBin) {
        _grgOwningBin = inGrgOwningBin;
    }

    /** @return the life cycle state */
    public LifeCycleStateEnum getGrgLifeCycleState() {
        return _grgLifeCycleState;
    }

    /** Sets the life cycle state. */
    public void setGrgLifeCycleState(final LifeCycleStateEnum inValue) {
        _grgLifeCycleState = inValue;
    }
}
