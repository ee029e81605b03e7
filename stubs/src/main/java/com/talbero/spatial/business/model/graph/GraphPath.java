package com.talbero.spatial.business.model.graph;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.vividsolutions.jts.geom.Geometry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's graph path (a directed edge between two vertices, with its distance): only what this module calls. */
public class GraphPath extends HibernatingEntity {

    private Long _greGkey;
    private Graph _greOwningGraph;
    private GraphVertex _greFromVertex;
    private GraphVertex _greToVertex;
    private Double _greDirectDistanceM;
    private Geometry _greGeometry;

    /** @return the stored paths of the graph */
    @NotNull
    public static List<GraphPath> findPathsOfGraph(@NotNull final Graph inGraph) {
        List<GraphPath> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("GraphPath"))) {
            if (inGraph.equals(((GraphPath) found).getGreOwningGraph())) {
                result.add((GraphPath) found);
            }
        }
        return result;
    }

    /** @return the keys of the stored paths that start or end at the vertex with the given key */
    @NotNull
    public static Serializable[] getActivePathsLinkedToVertex(@Nullable final Serializable inVertexGkey) {
        List<Serializable> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("GraphPath"))) {
            GraphPath path = (GraphPath) found;
            if (isVertex(path.getGreFromVertex(), inVertexGkey) || isVertex(path.getGreToVertex(), inVertexGkey)) {
                result.add(path.getPrimaryKey());
            }
        }
        return result.toArray(new Serializable[0]);
    }

    /**
     * @return the path of the graph from the one vertex to the other, stored first when there is none, with the given distance and
     * geometry
     */
    @NotNull
    public static GraphPath updateOrCreateGraphPath(@NotNull final Graph inGraph, @NotNull final GraphVertex inFrom, @NotNull final GraphVertex inTo,
                                                    @Nullable final Double inDirectDistanceM, @Nullable final Geometry inGeometry) {
        GraphPath path = null;
        for (GraphPath candidate : findPathsOfGraph(inGraph)) {
            if (inFrom.equals(candidate.getGreFromVertex()) && inTo.equals(candidate.getGreToVertex())) {
                path = candidate;
            }
        }
        if (path == null) {
            path = new GraphPath();
            path.setGreOwningGraph(inGraph);
            path.setGreFromVertex(inFrom);
            path.setGreToVertex(inTo);
        }
        path.setGreDirectDistanceM(inDirectDistanceM);
        path.setGreGeometry(inGeometry);
        HibernateApi.getInstance().save(path);
        return path;
    }

    private static boolean isVertex(@Nullable final GraphVertex inVertex, @Nullable final Serializable inGkey) {
        return inVertex != null && inVertex.getPrimaryKey() != null && inVertex.getPrimaryKey().equals(inGkey);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _greGkey;
    }

    /** @return the key */
    public Long getGreGkey() {
        return _greGkey;
    }

    /** Sets the key. */
    public void setGreGkey(final Long inGreGkey) {
        _greGkey = inGreGkey;
    }

    /** @return the graph */
    public Graph getGreOwningGraph() {
        return _greOwningGraph;
    }

    /** Sets the graph. */
    public void setGreOwningGraph(final Graph inGraph) {
        _greOwningGraph = inGraph;
    }

    /** @return the vertex the path starts at */
    public GraphVertex getGreFromVertex() {
        return _greFromVertex;
    }

    /** Sets the vertex the path starts at. */
    public void setGreFromVertex(final GraphVertex inVertex) {
        _greFromVertex = inVertex;
    }

    /** @return the vertex the path ends at */
    public GraphVertex getGreToVertex() {
        return _greToVertex;
    }

    /** Sets the vertex the path ends at. */
    public void setGreToVertex(final GraphVertex inVertex) {
        _greToVertex = inVertex;
    }

    /** @return the distance in metres */
    public Double getGreDirectDistanceM() {
        return _greDirectDistanceM;
    }

    /** Sets the distance in metres. */
    public void setGreDirectDistanceM(final Double inDistance) {
        _greDirectDistanceM = inDistance;
    }

    /** Sets the path's geometry. */
    public void setGreGeometry(final Geometry inGeometry) {
        _greGeometry = inGeometry;
    }
}
