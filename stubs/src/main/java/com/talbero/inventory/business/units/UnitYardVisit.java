package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.moves.WorkInstruction;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's unit yard visit: a unit facility visit in one yard, with its work instructions. */
public class UnitYardVisit extends HibernatingEntity implements Serializable {

    private Long _uyvGkey;
    private Long _uyvPkey;
    private UnitFacilityVisit _uyvUfv;
    private Yard _uyvYard;
    private final List<WorkInstruction> _uyvWiList = new ArrayList<>();

    /** Creates an empty yard visit. */
    public UnitYardVisit() {
    }

    /** @return the stored yard visit with the given key, or null */
    @Nullable
    public static UnitYardVisit hydrate(@Nullable final Serializable inKey) {
        return HibernateApi.getInstance().get(UnitYardVisit.class, inKey);
    }

    /** @return the stored yard visit with the given gkey, or null */
    @Nullable
    public static UnitYardVisit findByGkey(@Nullable final Long inGkey) {
        return hydrate(inGkey);
    }

    /** @return the gkey */
    public Long getUyvGkey() {
        return _uyvGkey;
    }

    /** Sets the gkey. */
    public void setUyvGkey(final Long inGkey) {
        _uyvGkey = inGkey;
    }

    /** @return the pkey */
    public Long getUyvPkey() {
        return _uyvPkey;
    }

    /** @return the unit facility visit */
    public UnitFacilityVisit getUyvUfv() {
        return _uyvUfv;
    }

    /** Sets the unit facility visit. */
    protected void setUyvUfv(final UnitFacilityVisit inUfv) {
        _uyvUfv = inUfv;
    }

    /** @return the yard */
    public Yard getUyvYard() {
        return _uyvYard;
    }

    /** Sets the yard. */
    protected void setUyvYard(final Yard inYard) {
        _uyvYard = inYard;
    }

    /** @return the work instructions of the visit (the live list) */
    public List<WorkInstruction> getUyvWiList() {
        return _uyvWiList;
    }

    /** @return the work instructions by move number */
    public List<WorkInstruction> getSortedMoveChain() {
        List<WorkInstruction> chain = new ArrayList<>(_uyvWiList);
        chain.sort((inA, inB) -> Double.compare(inA.getWiMoveNumber() == null ? 0.0 : inA.getWiMoveNumber(),
                inB.getWiMoveNumber() == null ? 0.0 : inB.getWiMoveNumber()));
        return chain;
    }

    /** @return the first incomplete instruction of the move chain, or null */
    @Nullable
    public WorkInstruction getNextWorkInstruction() {
        for (WorkInstruction wi : getSortedMoveChain()) {
            if (!wi.isWiMoveComplete()) {
                return wi;
            }
        }
        return null;
    }

    /** @return the last instruction of the move chain, or null */
    @Nullable
    public WorkInstruction getLastWorkInstruction() {
        List<WorkInstruction> chain = getSortedMoveChain();
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    /** @return the last instruction of the move chain of one of the kinds, or null */
    @Nullable
    public WorkInstruction getLastWorkInstruction(final List<WiMoveKindEnum> inMoveKinds) {
        WorkInstruction last = null;
        for (WorkInstruction wi : getSortedMoveChain()) {
            if (inMoveKinds.contains(wi.getWiMoveKind())) {
                last = wi;
            }
        }
        return last;
    }

    /** Removes the given instructions from the visit and the store. */
    public void deleteWis(final Collection<WorkInstruction> inWis) {
        for (WorkInstruction wi : new ArrayList<>(inWis)) {
            _uyvWiList.remove(wi);
            if (wi.getWiWorkQueue() != null) {
                wi.getWiWorkQueue().getWqWorkInstructions().remove(wi);
            }
            HibernateApi.getInstance().delete(wi);
        }
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _uyvGkey;
    }
}
