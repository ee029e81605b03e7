package com.talbero.yard.testharness.che;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.yard.testharness.YardModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's test model of CHEs and CHE pools: only what this module calls. A CHE is named
 * after its kind and its number in the model, for example "AGV1", and its id is that number.
 */
public class CheModel implements N4SetupModel {

    private final YardModel _yard;
    private final List<CheBuilder> _ches = new ArrayList<>();
    private final Map<String, ChePoolBuilder> _pools = new LinkedHashMap<>();
    private ChePoolBuilder _lastPool;

    /**
     * Creates a model without a yard layout.
     */
    public CheModel() {
        this(null);
    }

    /**
     * @param inYard the yard layout the CHEs work in
     */
    public CheModel(final YardModel inYard) {
        _yard = inYard;
    }

    /** @return the yard layout, or null */
    public YardModel yard() {
        return _yard;
    }

    /**
     * @param inCheKind the CHE's kind
     * @return a new CHE of the kind
     */
    public CheBuilder createChe(final CheKindEnum inCheKind) {
        final long id = _ches.size() + 1L;
        final CheBuilder che = new CheBuilder(this, inCheKind, inCheKind.getKey() + id, id);
        _ches.add(che);
        return che;
    }

    /** @return a new automated guided vehicle */
    public CheBuilder createAgv() {
        return createChe(CheKindEnum.AGV).withProperty(CheBuilder.CHE_IS_AUTOMATED, Boolean.TRUE);
    }

    /** @return a new automated stacking crane */
    public CheBuilder createAsc() {
        return createChe(CheKindEnum.ASC).withProperty(CheBuilder.CHE_IS_AUTOMATED, Boolean.TRUE);
    }

    /** @return a new automated shuttle carrier */
    public CheBuilder createAsh() {
        return createChe(CheKindEnum.ASH).withProperty(CheBuilder.CHE_IS_AUTOMATED, Boolean.TRUE);
    }

    /** @return a new automated rubber-tyred gantry */
    public CheBuilder createAutoRtg() {
        return createChe(CheKindEnum.RTG).withProperty(CheBuilder.CHE_IS_AUTOMATED, Boolean.TRUE);
    }

    /** @return a new automated truck */
    public CheBuilder createAutoTruck() {
        return createChe(CheKindEnum.ITV).withProperty(CheBuilder.CHE_IS_AUTOMATED, Boolean.TRUE);
    }

    /** @return a new manned truck */
    public CheBuilder createMannedItv() {
        return createChe(CheKindEnum.ITV).withProperty(CheBuilder.CHE_IS_AUTOMATED, Boolean.FALSE);
    }

    /** @return a new straddle carrier */
    public CheBuilder createStraddle() {
        return createChe(CheKindEnum.SC);
    }

    /** @return a new straddle carrier that can't carry twins */
    public CheBuilder createNonTwinCapableStraddle() {
        return createStraddle().withProperty(CheBuilder.CHE_IS_TWIN_CAPABLE, Boolean.FALSE);
    }

    /** @return a new quay crane with one trolley */
    public CheBuilder createQcWithSingleTrolley() {
        return createChe(CheKindEnum.QC).withProperty(CheBuilder.TROLLEY_COUNT, 1);
    }

    /** @return a new quay crane with two trolleys */
    public CheBuilder createQcWithDualTrolley() {
        return createChe(CheKindEnum.QC).withProperty(CheBuilder.TROLLEY_COUNT, 2);
    }

    /**
     * @param inPoolName the pool's name
     * @return a new pool
     */
    public ChePoolBuilder createPool(final String inPoolName) {
        final ChePoolBuilder pool = new ChePoolBuilder(inPoolName);
        _pools.put(inPoolName, pool);
        _lastPool = pool;
        return pool;
    }

    /** @return the pool of the name, made if missing */
    ChePoolBuilder findOrCreatePool(final String inPoolName) {
        final ChePoolBuilder pool = _pools.get(inPoolName);
        return pool != null ? pool : createPool(inPoolName);
    }

    /**
     * @param inIndex the CHE's place in the order of creation, from 0
     * @return the CHE
     */
    public CheBuilder che(final int inIndex) {
        return _ches.get(inIndex);
    }

    /** @return the CHEs in the order of creation */
    public List<CheBuilder> getChes() {
        return new ArrayList<>(_ches);
    }

    /** @return the CHE made last */
    public CheBuilder lastChe() {
        if (_ches.isEmpty()) {
            throw new IllegalStateException("no CHE in the model");
        }
        return _ches.get(_ches.size() - 1);
    }

    /** @return the pool made last */
    public ChePoolBuilder lastPool() {
        if (_lastPool == null) {
            throw new IllegalStateException("no CHE pool in the model");
        }
        return _lastPool;
    }

    /** @return the only automated stacking crane */
    public CheBuilder findOneAsc() {
        return findOne(CheKindEnum.ASC);
    }

    /** @return the only truck */
    public CheBuilder findOneItv() {
        return findOne(CheKindEnum.ITV);
    }

    /** @return the only rubber-tyred gantry */
    public CheBuilder findOneRtg() {
        return findOne(CheKindEnum.RTG);
    }

    /** @return the models to write before this one: the yard layout, if any */
    public Collection<N4SetupModel> getSubModels() {
        final List<N4SetupModel> subModels = new ArrayList<>();
        if (_yard != null) {
            subModels.add(_yard);
        }
        return subModels;
    }

    private CheBuilder findOne(final CheKindEnum inCheKind) {
        final List<CheBuilder> found = _ches.stream().filter(inChe -> inCheKind.equals(inChe.getCheKind())).collect(Collectors.toList());
        if (found.size() != 1) {
            throw new IllegalStateException("expected one CHE of kind " + inCheKind + " but found " + found.size());
        }
        return found.get(0);
    }
}
