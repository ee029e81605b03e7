package com.talbero.yard.testharness.paths;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlockRange;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's test model of yard paths: only what this module calls. It keeps its vertices and
 * edges. Keys and the map positions of block vertices are given when the model is written to the host's database,
 * which is not part of this build; until then they are null.
 */
public class PathModel implements N4SetupModel {

    private final String _name;
    private final Map<Object, Vertex> _vertices = new LinkedHashMap<>();
    private final List<Vertex[]> _illegalEdges = new ArrayList<>();
    private final List<Vertex[]> _requiredEdges = new ArrayList<>();

    /**
     * @param inName the name of the path set
     */
    public PathModel(final String inName) {
        _name = inName;
    }

    /** @return a path model of the default yard crane paths */
    public static PathModel createDefaultYardCranePaths() {
        return new PathModel("defaultYardCranePaths");
    }

    /** @return the name of the path set */
    public String getName() {
        return _name;
    }

    /** @return the vertex of the range, made if missing */
    public Vertex vertex(final IBlockRange inRange) {
        return _vertices.computeIfAbsent(inRange, inKey -> new Vertex(inRange, null));
    }

    /** @return the vertex at the map position, made if missing */
    public Vertex vertex(final double inX, final double inY) {
        final Coordinate coordinate = new Coordinate(inX, inY);
        return _vertices.computeIfAbsent(coordinate, inKey -> new Vertex(null, coordinate));
    }

    /** Forbids travel between the vertices, both ways. */
    public void addIllegalEdge(final Vertex inFrom, final Vertex inTo) {
        addIllegalEdgeDirected(inFrom, inTo);
        addIllegalEdgeDirected(inTo, inFrom);
    }

    /** Forbids travel from the one vertex to the other. */
    public void addIllegalEdgeDirected(final Vertex inFrom, final Vertex inTo) {
        _illegalEdges.add(new Vertex[]{inFrom, inTo});
    }

    /** Requires travel from the one vertex to the other to take this edge. */
    public void addRequiredEdgeDirected(final Vertex inFrom, final Vertex inTo) {
        _requiredEdges.add(new Vertex[]{inFrom, inTo});
    }

    /** A vertex of the paths: a block range or a map position. */
    public static class Vertex extends BasePropertyBuilder<Vertex> {

        /** The vertex's key, once written. */
        public static final TypedKey<Long> VERTEX_GKEY = TypedKey.longKey("VERTEX_GKEY");

        private final IBlockRange _range;
        private final Coordinate _coordinate;

        /**
         * @param inRange the vertex's block range, or null
         * @param inCoordinate the vertex's map position, or null while not known
         */
        public Vertex(final IBlockRange inRange, final Coordinate inCoordinate) {
            _range = inRange;
            _coordinate = inCoordinate;
        }

        /** @return the vertex's block range, or null */
        public IBlockRange getRange() {
            return _range;
        }

        /** @return the vertex's map position, or null while not known */
        public Coordinate getCoordinate() {
            return _coordinate;
        }

        /** @return the vertex's key, or null before it is written */
        public Long getGkey() {
            return findResource(VERTEX_GKEY, null);
        }
    }
}
