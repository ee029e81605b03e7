package com.talbero.vessel.business.schedule;

import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.vividsolutions.jts.geom.Point;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's vessel visit berthing (a vessel visit's berth at a quay): only what this module calls. */
public class VesselVisitBerthing extends HibernatingEntity {

    private Long _brthgGkey;
    private VesselVisitDetails _brthgVvd;
    private Quay _brthgQuay;
    private BerthSideTypeEnum _brthgShipSideTo;
    private DataSourceEnum _brthgDataSource;
    private LocPosition _brthgPosition;
    private String _brthgAbsBollardFore;
    private String _brthgAbsBollardAft;
    private String _brthgAbsBollardForeOffset;
    private String _brthgAbsBollardAftOffset;
    private Long _brthgBerthLocationCm;
    private Long _brthgDistanceFromDockCm;

    /** @return the stored berthings */
    @NotNull
    public static List<VesselVisitBerthing> findAllBerthings() {
        List<VesselVisitBerthing> result = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("VesselVisitBerthing"))) {
            result.add((VesselVisitBerthing) found);
        }
        return result;
    }

    /** @return the stored berthing of the visit at the quay, or null */
    @Nullable
    public static VesselVisitBerthing findBerthing(@Nullable final Quay inQuay, @Nullable final VesselVisitDetails inVvd) {
        for (VesselVisitBerthing berthing : findAllBerthings()) {
            if (inVvd != null && inVvd.equals(berthing.getBrthgVvd()) && (inQuay == null || inQuay.equals(berthing.getBrthgQuay()))) {
                return berthing;
            }
        }
        return null;
    }

    /** @return a new stored berthing of the visit at the quay on the given side */
    @NotNull
    public static VesselVisitBerthing createBerthing(@Nullable final Quay inQuay, @NotNull final VesselVisitDetails inVvd,
                                                     @Nullable final BerthSideTypeEnum inShipSideTo, @Nullable final DataSourceEnum inDataSource) {
        VesselVisitBerthing berthing = new VesselVisitBerthing();
        berthing.setBrthgQuay(inQuay);
        berthing.setBrthgVvd(inVvd);
        berthing.setBrthgShipSideTo(inShipSideTo);
        berthing.setBrthgDataSource(inDataSource);
        HibernateApi.getInstance().save(berthing);
        return berthing;
    }

    /** @return the berthing of the visit at the quay, made on the given side when there is none */
    @NotNull
    public static VesselVisitBerthing findOrCreateBerthing(@Nullable final Quay inQuay, @NotNull final VesselVisitDetails inVvd,
                                                           @Nullable final BerthSideTypeEnum inShipSideTo, @Nullable final DataSourceEnum inDataSource) {
        VesselVisitBerthing berthing = findBerthing(inQuay, inVvd);
        return berthing != null ? berthing : createBerthing(inQuay, inVvd, inShipSideTo, inDataSource);
    }

    /** @return the stored berthings whose berth position's bin outline holds the point */
    @NotNull
    public static List<VesselVisitBerthing> findActiveVvbsEnclosingThePoint(@Nullable final Point inPoint) {
        List<VesselVisitBerthing> result = new ArrayList<>();
        for (VesselVisitBerthing berthing : findAllBerthings()) {
            AbstractBin bin = berthing.getBrthgPosition() == null ? null : berthing.getBrthgPosition().getPosBin();
            if (inPoint != null && bin != null && bin.getAbnPolygon() != null && bin.getAbnPolygon().contains(inPoint)) {
                result.add(berthing);
            }
        }
        return result;
    }

    /** Sets the berth location along the quay in centimetres. */
    public void updateBrthgBerthLocationCm(@Nullable final Long inLocationCm) {
        setBrthgBerthLocationCm(inLocationCm);
    }

    /** Sets the berth position. */
    public void updatePosition(@Nullable final LocPosition inPosition) {
        setBrthgPosition(inPosition);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _brthgGkey;
    }

    /** @return the brthg gkey */
    public Long getBrthgGkey() {
        return _brthgGkey;
    }

    /** Sets the brthg gkey. */
    public void setBrthgGkey(final Long inValue) {
        _brthgGkey = inValue;
    }

    /** @return the brthg vvd */
    public VesselVisitDetails getBrthgVvd() {
        return _brthgVvd;
    }

    /** Sets the brthg vvd. */
    public void setBrthgVvd(final VesselVisitDetails inValue) {
        _brthgVvd = inValue;
    }

    /** @return the brthg quay */
    public Quay getBrthgQuay() {
        return _brthgQuay;
    }

    /** Sets the brthg quay. */
    public void setBrthgQuay(final Quay inValue) {
        _brthgQuay = inValue;
    }

    /** @return the brthg ship side to */
    public BerthSideTypeEnum getBrthgShipSideTo() {
        return _brthgShipSideTo;
    }

    /** Sets the brthg ship side to. */
    public void setBrthgShipSideTo(final BerthSideTypeEnum inValue) {
        _brthgShipSideTo = inValue;
    }

    /** Sets the brthg data source. */
    public void setBrthgDataSource(final DataSourceEnum inValue) {
        _brthgDataSource = inValue;
    }

    /** @return the brthg position */
    public LocPosition getBrthgPosition() {
        return _brthgPosition;
    }

    /** Sets the brthg position. */
    public void setBrthgPosition(final LocPosition inValue) {
        _brthgPosition = inValue;
    }

    /** @return the brthg abs bollard fore */
    public String getBrthgAbsBollardFore() {
        return _brthgAbsBollardFore;
    }

    /** Sets the brthg abs bollard fore. */
    public void setBrthgAbsBollardFore(final String inValue) {
        _brthgAbsBollardFore = inValue;
    }

    /** @return the brthg abs bollard aft */
    public String getBrthgAbsBollardAft() {
        return _brthgAbsBollardAft;
    }

    /** Sets the brthg abs bollard aft. */
    public void setBrthgAbsBollardAft(final String inValue) {
        _brthgAbsBollardAft = inValue;
    }

    /** @return the brthg abs bollard fore offset */
    public String getBrthgAbsBollardForeOffset() {
        return _brthgAbsBollardForeOffset;
    }

    /** Sets the brthg abs bollard fore offset. */
    public void setBrthgAbsBollardForeOffset(final String inValue) {
        _brthgAbsBollardForeOffset = inValue;
    }

    /** @return the brthg abs bollard aft offset */
    public String getBrthgAbsBollardAftOffset() {
        return _brthgAbsBollardAftOffset;
    }

    /** Sets the brthg abs bollard aft offset. */
    public void setBrthgAbsBollardAftOffset(final String inValue) {
        _brthgAbsBollardAftOffset = inValue;
    }

    /** @return the brthg berth location cm */
    public Long getBrthgBerthLocationCm() {
        return _brthgBerthLocationCm;
    }

    /** Sets the brthg berth location cm. */
    public void setBrthgBerthLocationCm(final Long inValue) {
        _brthgBerthLocationCm = inValue;
    }

    /** @return the brthg distance from dock cm */
    public Long getBrthgDistanceFromDockCm() {
        return _brthgDistanceFromDockCm;
    }

    /** Sets the brthg distance from dock cm. */
    public void setBrthgDistanceFromDockCm(final Long inValue) {
        _brthgDistanceFromDockCm = inValue;
    }
}
