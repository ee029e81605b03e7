package com.talbero.inventory.business.moves;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.atoms.DeckingHistoryRecordPhaseEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the host platform's record of a decking decision for a unit: values kept as set. */
public class DeckingHistory extends HibernatingEntity implements Serializable {

    private static final List<DeckingHistory> CREATED = new ArrayList<>();

    private Long _dhGkey;
    private UnitYardVisit _dhUyv;
    private Date _dhTime;
    private String _dhDeckingType;
    private String _dhSource;
    private Yard _dhYard;
    private String _dhToPosName;
    private Long _dhTotalScore;
    private Long _dhExecutionTime;
    private String _dhDetails;
    private DeckingHistoryRecordPhaseEnum _dhPhase;

    /** @return the dh uyv */
    public UnitYardVisit getDhUyv() {
        return _dhUyv;
    }

    /** Sets the dh uyv. */
    protected void setDhUyv(final UnitYardVisit inDhUyv) {
        _dhUyv = inDhUyv;
    }

    /** Sets the dh time. */
    protected void setDhTime(final Date inDhTime) {
        _dhTime = inDhTime;
    }

    /** @return the dh decking type */
    public String getDhDeckingType() {
        return _dhDeckingType;
    }

    /** Sets the dh decking type. */
    protected void setDhDeckingType(final String inDhDeckingType) {
        _dhDeckingType = inDhDeckingType;
    }

    /** Sets the dh source. */
    protected void setDhSource(final String inDhSource) {
        _dhSource = inDhSource;
    }

    /** Sets the dh yard. */
    protected void setDhYard(final Yard inDhYard) {
        _dhYard = inDhYard;
    }

    /** @return the dh to pos name */
    public String getDhToPosName() {
        return _dhToPosName;
    }

    /** Sets the dh to pos name. */
    public void setDhToPosName(final String inDhToPosName) {
        _dhToPosName = inDhToPosName;
    }

    /** @return the dh total score */
    public Long getDhTotalScore() {
        return _dhTotalScore;
    }

    /** Sets the dh total score. */
    protected void setDhTotalScore(final Long inDhTotalScore) {
        _dhTotalScore = inDhTotalScore;
    }

    /** @return the dh execution time */
    public Long getDhExecutionTime() {
        return _dhExecutionTime;
    }

    /** Sets the dh execution time. */
    protected void setDhExecutionTime(final Long inDhExecutionTime) {
        _dhExecutionTime = inDhExecutionTime;
    }

    /** @return the dh details */
    public String getDhDetails() {
        return _dhDetails;
    }

    /** Sets the dh details. */
    protected void setDhDetails(final String inDhDetails) {
        _dhDetails = inDhDetails;
    }

    /** @return the dh phase */
    public DeckingHistoryRecordPhaseEnum getDhPhase() {
        return _dhPhase;
    }

    /** Sets the dh phase. */
    public void setDhPhase(final DeckingHistoryRecordPhaseEnum inDhPhase) {
        _dhPhase = inDhPhase;
    }

    /** @return the gkey */
    public Long getDhGkey() {
        return _dhGkey;
    }

    /** Sets the gkey. */
    public void setDhGkey(final Long inGkey) {
        _dhGkey = inGkey;
    }

    /** @return a new stored record of the decking of the yard visit's unit to the position */
    public static DeckingHistory create(final UnitYardVisit inUyv, @Nullable final Date inTime, final String inDeckingType, @Nullable final String inSource,
                                        @Nullable final Yard inYard, @Nullable final LocPosition inToPosition, @Nullable final Long inTotalScore,
                                        @Nullable final Long inExecutionTime, @Nullable final String inDetails,
                                        @Nullable final DeckingHistoryRecordPhaseEnum inPhase) {
        DeckingHistory dh = new DeckingHistory();
        dh.setDhUyv(inUyv);
        dh.setDhTime(inTime);
        dh.setDhDeckingType(inDeckingType);
        dh.setDhSource(inSource);
        dh.setDhYard(inYard);
        dh.setDhToPosName(inToPosition == null ? null : inToPosition.getPosName());
        dh.setDhTotalScore(inTotalScore);
        dh.setDhExecutionTime(inExecutionTime);
        dh.setDhDetails(inDetails);
        dh.setDhPhase(inPhase);
        HibernateApi.getInstance().save(dh);
        synchronized (CREATED) {
            CREATED.add(dh);
        }
        return dh;
    }

    /** @return the stored record with the given key, or null */
    @Nullable
    public static DeckingHistory hydrate(@Nullable final Serializable inKey) {
        return HibernateApi.getInstance().get(DeckingHistory.class, inKey);
    }

    /** @return the stored records of the yard visit with the given gkey, in the order made */
    public static List<DeckingHistory> findDeckingHistoryForUnit(@Nullable final Serializable inUyvGkey) {
        List<DeckingHistory> found = new ArrayList<>();
        synchronized (CREATED) {
            for (DeckingHistory dh : CREATED) {
                if (inUyvGkey != null && dh.getDhUyv() != null && inUyvGkey.equals(dh.getDhUyv().getUyvGkey()) && hydrate(dh.getDhGkey()) == dh) {
                    found.add(dh);
                }
            }
        }
        return found;
    }

    /** Not available: the details text of a housekeeping decision is the host's format. */
    public static String getHousekeepingDeckingHistoryDetails(final boolean inHousekeepingDataIsCurrent, final UnitFacilityVisit inUfv) {
        throw new UnsupportedOperationException("housekeeping decking details need the host platform");
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _dhGkey;
    }
}
