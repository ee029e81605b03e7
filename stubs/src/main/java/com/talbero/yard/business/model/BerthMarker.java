package com.talbero.yard.business.model;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.atoms.BerthMarkerTypeEnum;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's berth marker (a bollard or other mark of a berth): only what this module calls. */
public class BerthMarker extends HibernatingEntity {

    private static final List<BerthMarker> ALL = new ArrayList<>();

    private Long _bhmGkey;
    private Berth _bhmOwningBerth;
    private String _bhmName;
    private BerthMarkerTypeEnum _bhmType;
    private Point _bhmLocation;
    private GraphVertex _bhmIngressVertex;
    private GraphVertex _bhmEgressVertex;

    private static List<BerthMarker> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    /** @return the marker of the given name and type on the berth, made (and stored) when there is none */
    public static BerthMarker findOrCreateBerthMarker(final Berth inBerth, final String inName, final BerthMarkerTypeEnum inType) {
        for (BerthMarker marker : all()) {
            if (marker._bhmOwningBerth == inBerth && Objects.equals(marker._bhmName, inName) && Objects.equals(marker._bhmType, inType)) {
                return marker;
            }
        }
        BerthMarker marker = new BerthMarker();
        marker._bhmOwningBerth = inBerth;
        marker._bhmName = inName;
        marker._bhmType = inType;
        synchronized (ALL) {
            ALL.add(marker);
        }
        HibernateApi.getInstance().save(marker);
        return marker;
    }

    /** @return the markers of the model's berths */
    public static List<BerthMarker> findBerthMarkersInYardModel(final YardBinModel inModel) {
        List<Berth> berths = Berth.findBerthsInYardModelOrderBySequence(inModel);
        List<BerthMarker> found = new ArrayList<>();
        for (BerthMarker marker : all()) {
            if (berths.contains(marker._bhmOwningBerth)) {
                found.add(marker);
            }
        }
        return found;
    }

    /** @return the marker of the given name and type in the model, or null */
    public static BerthMarker findBerthMarkerFromName(final YardBinModel inModel, final String inName, final BerthMarkerTypeEnum inType) {
        for (BerthMarker marker : findBerthMarkersInYardModel(inModel)) {
            if (Objects.equals(marker._bhmName, inName) && Objects.equals(marker._bhmType, inType)) {
                return marker;
            }
        }
        return null;
    }

    /** @return the bollard of the given name in the model, or null */
    public static BerthMarker findBollardInYardModelFromName(final YardBinModel inModel, final String inName) {
        return findBerthMarkerFromName(inModel, inName, BerthMarkerTypeEnum.BOLLARD);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _bhmGkey;
    }

    /** @return the key */
    public Long getBhmGkey() {
        return _bhmGkey;
    }

    /** Sets the key. */
    public void setBhmGkey(final Long inGkey) {
        _bhmGkey = inGkey;
    }

    /** @return the berth the marker belongs to */
    public Berth getBhmOwningBerth() {
        return _bhmOwningBerth;
    }

    /** Sets the berth the marker belongs to. */
    public void setBhmOwningBerth(final Berth inBerth) {
        _bhmOwningBerth = inBerth;
    }

    /** @return the name */
    public String getBhmName() {
        return _bhmName;
    }

    /** @return the marker type */
    public BerthMarkerTypeEnum getBhmType() {
        return _bhmType;
    }

    /** @return the location */
    public Point getBhmLocation() {
        return _bhmLocation;
    }

    /** Sets the location. */
    public void updateBhmLocation(final Point inLocation) {
        _bhmLocation = inLocation;
    }

    /** @return the vertex by which the marker is entered */
    public GraphVertex getBhmIngressVertex() {
        return _bhmIngressVertex;
    }

    /** @return the vertex by which the marker is left */
    public GraphVertex getBhmEgressVertex() {
        return _bhmEgressVertex;
    }

    /** @return the bollards of the model with the given key */
    public static List<BerthMarker> findAllBollardsInYardModel(final Serializable inModelGkey) {
        YardBinModel model = HibernateApi.getInstance().get(YardBinModel.class, inModelGkey);
        List<BerthMarker> found = new ArrayList<>();
        if (model != null) {
            for (BerthMarker marker : findBerthMarkersInYardModel(model)) {
                if (BerthMarkerTypeEnum.BOLLARD.equals(marker._bhmType)) {
                    found.add(marker);
                }
            }
        }
        return found;
    }

    /** @return the bollard of the yard closest to the quay meter mark. Not available here: it needs the host's quay geometry. */
    public static BerthMarker findClosestBollard(final long inMeterMarkCm, final Yard inYard) {
        throw new UnsupportedOperationException("finding the closest bollard needs the host's quay geometry");
    }
}
