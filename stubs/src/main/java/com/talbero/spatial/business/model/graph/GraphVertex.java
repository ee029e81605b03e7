package com.talbero.spatial.business.model.graph;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.vividsolutions.jts.geom.Point;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's graph vertex (a named point of a graph): only what this module calls. */
public class GraphVertex extends HibernatingEntity {

    private Long _grvGkey;
    private Graph _grvOwningGraph;
    private String _grvName;
    private Point _grvLocation;

    /** @return the stored vertices of the graph */
    @NotNull
    public static List<GraphVertex> findVerticesOfGraph(@NotNull final Graph inGraph) {
        List<GraphVertex> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("GraphVertex"))) {
            if (inGraph.equals(((GraphVertex) found).getGrvOwningGraph())) {
                result.add((GraphVertex) found);
            }
        }
        return result;
    }

    /** @return the vertex of the graph with the given name, stored first when there is none, at the given location */
    @NotNull
    public static GraphVertex updateOrCreateGraphVertex(@NotNull final Graph inGraph, @NotNull final String inName, final Point inLocation) {
        GraphVertex vertex = null;
        for (GraphVertex candidate : findVerticesOfGraph(inGraph)) {
            if (inName.equals(candidate.getGrvName())) {
                vertex = candidate;
            }
        }
        if (vertex == null) {
            vertex = new GraphVertex();
            vertex.setGrvOwningGraph(inGraph);
            vertex.setGrvName(inName);
        }
        vertex.setGrvLocation(inLocation);
        HibernateApi.getInstance().save(vertex);
        return vertex;
    }

    /** @return the vertex id as shown to users: its name */
    public String getGrvIdUiValue() {
        return _grvName;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _grvGkey;
    }

    /** @return the key */
    public Long getGrvGkey() {
        return _grvGkey;
    }

    /** Sets the key. */
    public void setGrvGkey(final Long inGrvGkey) {
        _grvGkey = inGrvGkey;
    }

    /** @return the graph */
    public Graph getGrvOwningGraph() {
        return _grvOwningGraph;
    }

    /** Sets the graph. */
    public void setGrvOwningGraph(final Graph inGraph) {
        _grvOwningGraph = inGraph;
    }

    /** @return the name */
    public String getGrvName() {
        return _grvName;
    }

    /** Sets the name. */
    public void setGrvName(final String inName) {
        _grvName = inName;
    }

    /** @return the location */
    public Point getGrvLocation() {
        return _grvLocation;
    }

    /** Sets the location. */
    public void setGrvLocation(final Point inLocation) {
        _grvLocation = inLocation;
    }
}
