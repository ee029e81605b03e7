package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.atoms.YardBinAccessEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's yard bin path (how a bin is entered and left on the path graph): only what this module calls. */
public class YardBinPath extends HibernatingEntity {

    private static final List<YardBinPath> ALL = new ArrayList<>();

    private Long _bphGkey;
    private AbstractBin _bphOwnerBin;
    private Integer _bphPathIndex;
    private GraphVertex _bphIngressVertex;
    private GraphVertex _bphEgressVertex;
    private YardBinAccessEnum _bphAccessLocation;
    private TrafficDirectionEnum _bphTrafficFlow;

    private static List<YardBinPath> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    /** @return the path of the bin with the given index, or null */
    public static YardBinPath findYardBinPath(final AbstractBin inBin, final int inPathIndex) {
        for (YardBinPath path : all()) {
            if (path._bphOwnerBin == inBin && path._bphPathIndex != null && path._bphPathIndex == inPathIndex) {
                return path;
            }
        }
        return null;
    }

    /** @return the path of the bin with the given index, made (and stored) when there is none */
    public static YardBinPath findOrCreateYardBinPath(final AbstractBin inBin, final int inPathIndex) {
        YardBinPath path = findYardBinPath(inBin, inPathIndex);
        if (path == null) {
            path = new YardBinPath();
            path._bphOwnerBin = inBin;
            path._bphPathIndex = inPathIndex;
            synchronized (ALL) {
                ALL.add(path);
            }
            HibernateApi.getInstance().save(path);
        }
        return path;
    }

    /** @return the paths of the bin */
    public static List<YardBinPath> findYardBinPathsForBin(final AbstractBin inBin) {
        List<YardBinPath> found = new ArrayList<>();
        for (YardBinPath path : all()) {
            if (path._bphOwnerBin == inBin) {
                found.add(path);
            }
        }
        return found;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bphGkey;
    }

    /** @return the key */
    public Long getBphGkey() {
        return _bphGkey;
    }

    /** Sets the key. */
    public void setBphGkey(final Long inGkey) {
        _bphGkey = inGkey;
    }

    /** @return the bin the path belongs to */
    public AbstractBin getBphOwnerBin() {
        return _bphOwnerBin;
    }

    /** Sets the bin the path belongs to. */
    public void setBphOwnerBin(final AbstractBin inBin) {
        _bphOwnerBin = inBin;
    }

    /** @return the path index */
    public Integer getBphPathIndex() {
        return _bphPathIndex;
    }

    /** Sets the path index. */
    public void setBphPathIndex(final Integer inIndex) {
        _bphPathIndex = inIndex;
    }

    /** @return the vertex by which the bin is entered */
    public GraphVertex getBphIngressVertex() {
        return _bphIngressVertex;
    }

    /** Sets the vertex by which the bin is entered. */
    public void setBphIngressVertex(final GraphVertex inVertex) {
        _bphIngressVertex = inVertex;
    }

    /** @return the vertex by which the bin is left */
    public GraphVertex getBphEgressVertex() {
        return _bphEgressVertex;
    }

    /** Sets the vertex by which the bin is left. */
    public void setBphEgressVertex(final GraphVertex inVertex) {
        _bphEgressVertex = inVertex;
    }

    /** @return where the bin is accessed */
    public YardBinAccessEnum getBphAccessLocation() {
        return _bphAccessLocation;
    }

    /** Sets where the bin is accessed. */
    public void setBphAccessLocation(final YardBinAccessEnum inAccess) {
        _bphAccessLocation = inAccess;
    }

    /** @return the direction of traffic along the path */
    public TrafficDirectionEnum getBphTrafficFlow() {
        return _bphTrafficFlow;
    }

    /** Sets the direction of traffic along the path. */
    public void setBphTrafficFlow(final TrafficDirectionEnum inFlow) {
        _bphTrafficFlow = inFlow;
    }
}
