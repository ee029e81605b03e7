package com.talbero.control.business;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WorkInstructionFact is a wrapper that exposes state from Work Instructions.
 *
 */
public class WorkInstructionFact extends AbstractWorkInstructionFact {

	private static final Logger LOGGER = Logger.getLogger(WorkInstructionFact.class);

	private IWorkInstructionFact _twinWiFact;
    private WorkInstruction    _wi;

    private WorkAssignment     _wa;
    private UnitYardVisit      _uyv;
    private LocPosition        _destLocPosition;

    private final String _description;


    /**
     * Constructs a proxy for the specified work instruction
     *
     * @param inWi
     */
    public WorkInstructionFact(WorkInstruction inWi) {
        // _wi and _uyv must be set before createDescription runs, because it reads the unit
        // through getUfv.
        _wi = inWi;
        _uyv = inWi.getWiUyv();
        // The destination is captured once here; getWiToPosition returns this value even if the
        // work instruction's to-position changes later.
        _destLocPosition = _wi.getWiToPosition();
        // The description is fixed at construction, so toString does not reflect later changes to
        // the work instruction or unit.
        _description = createDescription();
    }

    /**
     * Builds a fact for a unit with no work instruction; the getters that need a work instruction
     * then return null, false or WiMoveKindEnum.Other.
     */
    public WorkInstructionFact(@NotNull UnitYardVisit inUyv, @Nullable LocPosition inDestLocPosition) {
        _uyv = inUyv;
        _destLocPosition = inDestLocPosition;
        _description = createDescription();
    }

    /**
     * Constructs a proxy for the specified work instruction and its work assignment.
     *
     * @param inWorkInstruction
     * @param inWorkAssignment
     */
    public WorkInstructionFact(@NotNull WorkInstruction inWorkInstruction, @Nullable WorkAssignment inWorkAssignment) {
        // Delegating first sets the work instruction, unit, destination and description; the work
        // assignment is added afterwards.
        this(inWorkInstruction);
        _wa = inWorkAssignment;
    }

    @Override
    public Object getFieldValue(MetafieldId inMetafieldId) {
        // With a work instruction, every field is read from it; the superclass answers only for
        // unit-only facts.
        if (_wi != null) {
            return _wi.getField(inMetafieldId);
        }
        return super.getFieldValue(inMetafieldId);

    }

    /**
     * @return the ITV dispatch EC state of the referenced work instruction
     */
    public Boolean getWiEcStateItvDispatch() {
        if (_wi != null) {
            return _wi.getWiEcStateItvDispatch();
        }
        return super.getWiEcStateItvDispatch();
    }

    /**
     * @return the dispatch EC state of the referenced work instruction
     */
    public Boolean getWiEcStateDispatch() {
        if (_wi != null) {
            return _wi.getWiEcStateDispatch();
        }
        return super.getWiEcStateDispatch();
    }

    /**
     * Gets referenced work instruction's to LocPosition.
     *
     * @return the to location.
     */
    public LocPosition getWiToPosition() {
        return _destLocPosition;
    }
    /**
     * Gets referenced work instruction's from LocPosition.
     *
     * @return the from location.
     */		

    public LocPosition getWiFromPosition() {
        if (_wi != null) {
            return _wi.getWiFromPosition();
        }
        // Without a work instruction, the from position is the unit's last known position.
        if (getUfv() != null) {
            return getUfv().getUfvLastKnownPosition();
        }
        return null;
    }

    /**
     * Returns the referenced container's from bin block.
     *
     * @return
     */

    public AbstractBin getWiFromBinBlock() {
        LocPosition locPos = getWiFromPosition();
        AbstractBin locBin = (locPos == null ? null : (locPos.getPosBin() == null ? null : locPos.getPosBin()));
        // The ancestor at level 2 is treated as the block, the same level used for the stack block
        // in isReeferStowedInReeferSlot.
        return (locBin == null ? null : (AbstractBin) locBin.findAncestorBinAtLevel(2L));
    }

    /**
     * Indicates if a WI is assigned to a TBD unit
     *
     * @return true if a WI is assigned to a TBD unit
     */
    public boolean isForTbdUnit() {
        if (_wi != null) {
            return _wi.isForTbdUnit();
        }
        return false;
    }

    public String toString() {
        return _description;
    }


    private String createDescription() {
        UnitFacilityVisit ufv = getUfv();
        String eqId = ufv == null ? null : ufv.getPrimaryEqId();
        if (_wi != null) {
            return "WorkInstructionFact[" + _wi.getWiGkey() + ':' + eqId + ":" + _wi.getWiFromPosition() + ">" + _destLocPosition + ']';
        } else {
            LocPosition ufvLastKnownPosition = ufv == null ? null : ufv.getUfvLastKnownPosition();
            return "WorkInstructionFact[UFV with no WI ':'" + eqId + ":" + ufvLastKnownPosition + ">" + _destLocPosition + ']';
        }
    }

    /**
     * Checks if a reefer unit is currently stowed in a stack block slot that is a reefer slot.
     *
     * @return true if the reefer is stowed in a reefer slot, otherwise false
     */
    @Override
    public boolean isReeferStowedInReeferSlot() {
        UnitFacilityVisit ufv = getUfv();
        if (ufv == null) {
            return false;
        }
        Unit unit = ufv.getUfvUnit();
        if (unit == null) {
            return false;
        }
        if (!unit.isReefer()) {
            return false;
        }
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // A transfer zone position never counts as a reefer slot.
        if (ufvPosition == null || ufvPosition.isTransferZone()) {
            return false;
        }
        AbstractBin bin = ufvPosition.getPosBin();
        if (bin == null) {
            return false;
        }
        // Stack status is looked up per yard, using the yard of the current thread context.
        Serializable yardGkey = ContextHelper.getThreadYardKey();
        Long tier = ufvPosition.getPosTier();
        IBinCoordinateCache cache = (IBinCoordinateCache) Roastery.getBean("binCoordinateCache");
        Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
        if (equipment == null) {
            LOGGER.error("Cannot determine stowage status of " + ufv + ", equipment is null.");
            return false;
        }
        // The nominal length decides how far the container overhangs into neighbouring stacks.
        EquipNominalLengthEnum length = equipment.getEqEquipType().getEqtypNominalLength();
        AbstractBin abstractBlock = bin.findAncestorBinAtLevel(2L);
        if (abstractBlock == null) {
            LOGGER.error("Cannot determine stowage status of " + ufv + ", block not found.");
            return false;
        }
        // Only stack blocks are checked for reefer slots; any other block kind gives false.
        if (!AbstractBin.isBinInstanceOf(abstractBlock, StackBlock.class)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot determine stowage status of " + ufv + ", not stowed to stack block.");
            }
            return false;
        }
        StackBlock block = (StackBlock) Roastery.getHibernateApi().downcast(abstractBlock, StackBlock.class);
        if (block == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot determine stowage status of " + ufv + ", stack block not found.");
            }
            return false;
        }
        IBinCoordinateProvider provider = cache.getCoordinatesForBlock(block);
        // A long container may overhang into neighbouring stacks; any of them being a reefer slot counts
        ICoordinate overhang = provider.getStackCoordinateWithOverhang(bin.getAbnGkey(), length);
        // The overhang range may cover several stacks; the first one that is a reefer slot at this
        // tier gives true.
        for (Long stackGkey : provider.findStackGkeysForRange(overhang)) {
            String stackStatus = StackStatus.findStackStatusChar(stackGkey, yardGkey);
            // The tier is passed because the reefer slot status is checked per tier within the
            // stack.
            if (StackStatusUtils.isReeferSlot(stackStatus, tier)) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Checks if the reefer unit is plugged.
	 *
	 * @return true or false
	 */
	public boolean isReeferPlugged() {
        boolean reeferPlugged = false;
		// A unit that is not a reefer is never reported as plugged.
		if (getUfv() != null && getUfv().getUfvUnit() != null && getUfv().getUfvUnit().isReefer()) {
			reeferPlugged = getUfv().getUfvUnit().isReeferPlugged();
		}
		return reeferPlugged;
	}

	/**
	 * Checks if container wants to be powered.
	 *
	 * @return true or false
	 */
	public boolean isReeferWantsPower() {
        boolean reeferWantsPower = false;
        // A unit that is not a reefer never reports that it wants power.
        if (getUfv() != null && getUfv().getUfvUnit() != null && getUfv().getUfvUnit().isReefer()) {
            reeferWantsPower = getUfv().getUfvUnit().getUnitWantPowered();
        }
		return reeferWantsPower;
	}

	/**
	 * Checks if container/rack combination is suitable for an ITV work instruction assignment.
	 * @param inChe Che.
	 * @return container/rack pair is suitable for ITV work instruction assignment.
	 */
	public boolean isRackSuitable(@Nullable ICheFact inChe) {

		final UnitManager um = (UnitManager) Roastery.getBean("unitManager");

		final Map<String, Object> rackValidationProperties = new HashMap<String, Object>();

		long agvMaxLiftWeight = 0;
		// Rack properties are filled only for an ITV; a null or non-ITV CHE passes an empty map to
		// the unit manager.
		if (inChe != null && inChe.isItv()) {
			final Double agvMaxLiftWeightKg = inChe.getAgvLiftCapacityInKg();
			CheLiftOperationalStatusEnum liftOperationalStatusEnum = CheLiftOperationalStatusEnum.NONE;
			UnitFacilityVisit twinUfv = null;
			if (agvMaxLiftWeightKg != null) {
				agvMaxLiftWeight = agvMaxLiftWeightKg.longValue();
			}
			if (inChe.getCheLiftOperationalStatusEnum() != null) {
				// A CHE reporting no lift status is sent as CheLiftOperationalStatusEnum.NONE.
				liftOperationalStatusEnum = inChe.getCheLiftOperationalStatusEnum();
			}

			rackValidationProperties.put("agvLiftMode", liftOperationalStatusEnum);
			if (getTwinCompanion() != null) {
				// Twin companion facts are always built from a work instruction, so
				// getWorkInstruction is non-null here.
				rackValidationProperties.put("twinUFV", getTwinCompanion().getWorkInstruction().getWiUfv());
			}
		}

		return um.isUnitRackSuitable(getUfv(), rackValidationProperties);
	}

    /**
     * Returns the WI UFV Unit's Gross weight
     *
     * @return Unit kG weight
     */
    public Double getWiUfvUnitGrossWeight() {
        // An unknown weight is returned as 0.0, so callers cannot tell it apart from a zero
        // weight.
        Double grossWeight = 0.0d;
        if (getUfv() != null && getUfv().getUfvUnit() != null && getUfv().getUfvUnit().getUnitGoodsAndCtrWtKg() != null) {
            grossWeight = getUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
        }
        return grossWeight;
    }

    /**
     * Gets the twin companion WI.
     *
     * @return twin companion WI
     */
    public IWorkInstructionFact getTwinCompanion() {
        // A found companion is cached. When none is found, the lookup runs again on the next call.
        // Without a work instruction the result is always null.
        if (_twinWiFact == null && _wi != null) {
            WorkInstruction twinWi = findTwinCompanion();
            if (twinWi != null) {
                _twinWiFact = new WorkInstructionFact(twinWi);
            }
            return _twinWiFact;
        } else {
            return _twinWiFact;
        }
    }

    /**
     * Find the twin companion
     *
     * @return the twin companion if it is found. Otherwise null
     */
    @Nullable
    private WorkInstruction findTwinCompanion() {
        // For ASC-suitable plans, the twin carry companion is searched for from the related ITV
        // work instruction, not from this one.
        WorkInstruction ahtWi = resolveAhtWorkInstruction();
        if (ahtWi == null) {
            return null;
        }
        WorkInstruction twinCompanion = null;
        try {
            // A BizViolation is logged and treated as having no companion.
            twinCompanion = getControlFinder().findScheduledTwinCarryCompanion(ahtWi);
        } catch (BizViolation inBizViolation) {
            LOGGER.warn("Error while finding twin companion for " + ahtWi.describeWi(), inBizViolation);
        }
        return twinCompanion;
    }

    @Nullable
    private WorkInstruction resolveAhtWorkInstruction() {
        return ControlUtils.isAscSuitablePlan(_wi) ? getControlFinder().findRelatedItvWi(_wi) : _wi;
    }

    /**
     * Gets the Move stage of the referenced work instruction.
     *
     * @return the work instruction move stage.
     */
    public WiMoveStageEnum getWiMoveStage() {
        if (_wi != null) {
            return _wi.getWiMoveStage();
        }
        return null;
    }

    /**
     * Gets the work instruction work queue
     *
     * @return the work queue of the work instruction
     */
    public WorkQueue getWiWorkQueue() {
        if (_wi != null) {
            return _wi.getWiWorkQueue();
        }
        return null;
    }

    /**
     * Gets the unique key for the referenced WorkInstruction.
     *
     * @return the gkey.
     */
    public Long getWiGkey() {
        if (_wi != null) {
            return _wi.getWiGkey();
        }
        return null;
    }

    /**
     * Indicates if carried by ITV or Che
     */
    public boolean isCarriedByChe(ICheFact inCheFact) {
        if (_wi == null) {
            return false;
        }

        Serializable cheGkey = (Serializable) inCheFact.getFieldValue(ArgoField.CHE_GKEY);
        Che che = (Che) HibernateApi.getInstance().load(Che.class, cheGkey);

        if (che == null) {
            return false;
        }

        // A CHE counts as carrying this work instruction only if the work instruction is in the
        // list of those the CHE carries.
        List<WorkInstruction> wiCarriedByChe = getControlFinder().findWorkInstructionsCarriedByItvOrChe(che);

        if (wiCarriedByChe.isEmpty()) {
            return false;
        }
        return (wiCarriedByChe.contains(_wi));
    }

    /**
     * Find the next work instruction this work instruction is associated with as an ordered source.
     *
     * @return the next WorkInstructionFact, or null if none exists.
     */
    public IWorkInstructionFact getNextWorkInstruction() {
        if (_wi == null) {
            return null;
        }

        WorkInstruction nextWi = _wi.getNextWorkInstruction();
        if (nextWi == null) {
            return null;
        }

        // Each call wraps the next work instruction in a new fact, so cached state such as the
        // twin companion is not shared.
        return new WorkInstructionFact(nextWi);
    }

    /**
     * Find the previous work instruction this work instruction is associated with as an ordered source.
     *
     * @return the previous WorkInstructionFact, or null if none exists.
     */
    public IWorkInstructionFact getPreviousWorkInstruction() {
        if (_wi == null) {
            return null;
        }

        WorkInstruction prevWi = _wi.getPreviousWorkInstruction();
        if (prevWi == null) {
            return null;
        }

        return new WorkInstructionFact(prevWi);
    }

    /**
     * Returns the ITV associated to the work instruction.
     *
     * @return
     */
    public ICheFact getWiItv() {
        if (_wi == null) {
            return null;
        }

        if (_wi.getWiItv() == null) {
            return null;
        }

        return new CheFact(_wi.getWiItv());
    }

    /**
     * Retrieves the Unit Facility Visit for the referenced work instruction.
     *
     * @return the Unit Facility Visit, or null.
     */
    @Nullable
    public UnitFacilityVisit getUfv() {
        // Both constructors reach the unit facility visit through the yard visit; with no yard
        // visit, every unit-based check falls back.
        return _uyv == null ? null : _uyv.getUyvUfv();
    }

    /**
     * Determines the Unit Yard Visit for the referenced work instruction.
     *
     * @return the actual UnitYardVisit.
     */
    public UnitYardVisit getUyv() {
        return _uyv;
    }

    /**
     * Gets the Move Kind of the referenced work instruction.
     *
     * @return the work instruction move kind.
     */
    public WiMoveKindEnum getWiMoveKindEnum() {
        if (_wi == null) {
            // With no work instruction, the move kind is Other rather than null.
            return WiMoveKindEnum.Other;
        }

        return _wi.getWiMoveKind();
    }

    /**
     * Returns estimated move time for the referenced work instruction.
     *
     * @return Date
     */
    public Date getWiEstimatedMoveTime() {
        if (_wi == null) {
            return null;
        }

        IWiMoveTimeProvider moveTimeProvider = getWiMoveTimeProvider();
        return moveTimeProvider.getWiMoveTime(_wi);
    }

    public IWiMoveTimeProvider getWiMoveTimeProvider() {
        // The bean is looked up on every call.
        return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
    }

    /**
     * Returns true if this Carry or Put operation is handled by UTR.
     *
     * @return
     */
    public boolean isWorkInstructionHandledByUtr() {
        return ControlUtils.isUtrWorkInstruction(_wi);
    }

    /**
     * Gets the container number for the referenced work instruction.
     *
     * @return the container number.
     */
    public String getWiContainerNumber() {
        if (_wi == null) {
            return null;
        }
        UnitFacilityVisit ctrUfv = _wi.getWiUfv();
        if (ctrUfv != null) {
            // This expects a unit facility visit to have a unit with primary equipment.
            return ctrUfv.getUfvUnit().getPrimaryEq().getEqIdFull();
        }
        return null;
    }

    /**
     * Gets the chassis number for the referenced work instruction.
     *
     * @return the chassis number.
     */
    public String getWiChassisNumber() {
        if (_wi == null) {
            return null;
        }
        return _wi.getWiAssignedChassId();
    }

    /**
     * Find the work assignment that has this work instruction assigned to it,
     * only if the work assignment is in a "dispatched" state.
     *
     * @return the WorkAssignment, or null if none exists.
     */
    public WorkAssignment getDispatchedItvWorkAssignment() {
        if (_wi == null) {
            return null;
        }
        WorkAssignment aWa = null;
        try {
            // A BizViolation is added to the thread message collector instead of being thrown, and
            // null is returned.
            aWa = getControlFinder().findDispatchedItvWorkAssignment(_wi);
        } catch (BizViolation inBizViolation) {
            ContextHelper.getThreadMessageCollector().appendMessage(inBizViolation);
        }

        return aWa;
    }

    /**
     * Get the dispatching work assignment.
     * @return the dispatching work assignment.
     */
    @Nullable
    public WorkAssignment getWorkAssignment() {
        // This is set only through the two-argument constructor and is null otherwise.
        return _wa;
    }

    /**
     * Determines if referenced work instruction, if it is a Carry, has been marked complete
     *
     * @return true if "carry or put" operation has been completed, otherwise returns false
     */
    public boolean isCarryOrPutComplete() {
        if (_wi == null) {
            return false;
        }

        return _wi.isCarryOrPutComplete();
    }

    /**
     * Retrieves the referenced work instruction.
     *
     * @return the actual work instruction
     */
    public WorkInstruction getWorkInstruction() {
        return _wi;
    }


    /**
     * Determine whether the unit is blocked by holds.  If a work instruction has
     * an invalid move kind for a unit based on the unit's holds,
     * that work instruction should be bypassed.
     *
     * @return true if the unit is blocked.
     */
    public boolean doesUnitHaveRelevantHolds() {
        if (_wi != null) {
            UnitFacilityVisit ctrUfv = _wi.getWiUfv();
            if (ctrUfv != null) {
                Unit unit = ctrUfv.getUfvUnit();
                if (unit != null) {
                    // The work instruction's destination must be non-null here.
                    LocPosition destination = _wi.getWiToPosition();
                    // If this is a non xray TP, try using the next position instead
                    LocPosition effectiveDestination = null;
                    // For a transfer zone that is not an X-ray position, holds are checked against
                    // the next work instruction position, or against the destination when there is
                    // none.
                    if (!destination.isXray() && destination.isTransferZone()) {
                        effectiveDestination = _wi.getNextWiPosition();
                    }
                    if (effectiveDestination == null) {
                        effectiveDestination = destination;
                    }
                    // Returns true when the unit's holds do not allow this move kind to the
                    // effective destination.
                    return !InventoryUtil.isMoveKindAllowed(_wi.getWiMoveKind(), ctrUfv.getUfvUnit(), effectiveDestination);
                }
            }
        }
        return false;
    }

    /**
     * Determines if twin companion WI are attached to the same ITV
     *
     * @return true, if twin companion WI are attached to the same ITV, otherwise returns false.
     */
    public boolean isTwinWiAttachedToWa() {
        // The default is true, so having no work instruction or no twin companion counts as
        // attached.
        boolean twinAttached = true;
        if (_wi == null) {
            return twinAttached;
        }

        IWorkInstructionFact twinWiFact = getTwinCompanion();
        if (twinWiFact != null) {
            WorkInstruction twinWi = twinWiFact.getWorkInstruction();
            WorkAssignment wi1Wa = _wi.getWiItvWorkAssignment();
            Serializable wi1WaCheGkey = (Serializable) _wi.getFieldValue(ControlCompoundField.WI_ITV_WA_CHE_GKEY);
            // An aborted or rejected work assignment is treated as having no ITV.
            wi1WaCheGkey = ((wi1Wa != null && !wi1Wa.isWorkAssignmentAbortedOrRejected()) ? wi1WaCheGkey : null);

            WorkAssignment wi2Wa = twinWi.getWiItvWorkAssignment();
            Serializable wi2WaCheGkey = (Serializable) twinWi.getFieldValue(ControlCompoundField.WI_ITV_WA_CHE_GKEY);
            wi2WaCheGkey = ((wi2Wa != null && !wi2Wa.isWorkAssignmentAbortedOrRejected()) ? wi2WaCheGkey : null);

            // If both the twinCos have a work assignment, verify they are same otherwise log a message that they are not
            if (wi1WaCheGkey != null && wi2WaCheGkey != null && !wi1WaCheGkey.equals(wi2WaCheGkey)) {
                LOGGER.warn(_wi.describeWi() + " is attached to a different ITV " + wi1Wa.describeWa() +
                        " than its twin " + twinWi.describeWi() + " ITV " + wi2Wa.describeWa());
                twinAttached = false;
            }
        }
        return twinAttached;
    }

    /**
     * Determines if referenced work instruction is suspended for dispatching.
     *
     * @return true if it's suspended, otherwise returns false
     */
    public boolean isSuspended() {
        if (_wi == null) {
            return false;
        }
        return _wi.isSuspended();
    }

    /**
     * Determines if referenced work instruction is bypassed.
     *
     * @return true if it's bypassed, otherwise returns false
     */
    public boolean isBypassed() {
        if (_wi == null) {
            return false;
        }
        return _wi.isBypassed();
    }

    /**
     * Returns the work instruction suspend state.
     *
     * @return current suspend state  or null
     */
    @Nullable
    public WiSuspendStateEnum getWiSuspendStateEnum() {
        if (_wi == null) {
            return null;
        }
        return _wi.getWiSuspendState();
    }

    /**
     * True, if container's current door direction is valid (not UNKNOWN or ANY).
     *
     * @return True, if container's current door direction is valid.
     */
    public boolean isCurrentDoorDirValid() {
        return isDoorDirectionValid(getUfvCurDoorDirection());
    }

    /**
     * True, if container's planned door direction is valid (not UNKNOWN or ANY).
     *
     * @return True, if container's planned door direction is valid.
     */
    public boolean isPlannedDoorDirValid() {
        return isDoorDirectionValid(getWiPlannedDoorDirection());
    }

    /**
     * Returns current door direction known about the moving unit.
     *
     * @return current door direction, or null if there is no assigned unit.
     */
    public DoorDirectionEnum getUfvCurDoorDirection() {
        return (getUfv() != null ? getUfv().getUfvDoorDirection() : null);
    }

    /**
     * Returns planned door direction in the referenced work instruction.
     *
     * @return planned door direction, or null if there is no work instruction.
     */
    public DoorDirectionEnum getWiPlannedDoorDirection() {
        return (_wi != null ? _wi.getWiDoorDirection() : null);
    }

    /**
     * Checks if current work instruction is the second WI of the twin pair being dispatched.
     *
     * @return true if current work instruction is 2nd of the twin pair, false otherwise.
     */
    public boolean isDispatchingSecondTwin() {
        if (_wi == null) {
            return false;
        }
        // The second twin is the one twinned with the previous work instruction and having an
        // existing companion.
        boolean dispatchingSecondTwin = TwinWithEnum.PREV.equals(_wi.getWiTwinWith()) && _wi.getTwinCompanion() != null;
        if (dispatchingSecondTwin) {
            LOGGER.debug("Dispatching second twin WorkInstruction:" + _wi.describeWi());
        }
        return dispatchingSecondTwin;
    }

    /**
     * Checks if current work instruction to position is Transfer Zone(in Yard block), not of the first Tier,
     * and has no container below it.
     *
     * @return true if the container would float in the TZ, otherwise false
     */
    public boolean containerWillFloatInTz() {
        // Without a bin or tier, the container is never reported as floating.
        if (_destLocPosition == null || _destLocPosition.getPosBin() == null || _destLocPosition.getPosTier() == null) {
            return false;
        }
        // Truck in Exchange lane is not treated as a Transfer Zone here
        if (_destLocPosition.isTruckPositionInExchangeLane() || !_destLocPosition.isTransferZone() || _destLocPosition.isPosFirstTier()) {
            return false;
        }

        // The query looks for any unit in the same stack whose tier is known and below the target
        // tier. For a target tier of 3, a unit at tier 1 means the container does not float.
        final DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardStacksDq(Collections.singletonList(_destLocPosition.getPosBin().getAbnGkey()));
        dq.addDqPredicate(PredicateFactory.isNotNull(UnitField.UFV_POS_TIER))
                .addDqPredicate(PredicateFactory.lt(UnitField.UFV_POS_TIER, _destLocPosition.getPosTier()));

        // The container floats only when no such supporting unit exists.
        return !Roastery.getHibernateApi().existsByDomainQuery(dq);
    }

    /**
     * Checks if current work instruction from position is Transfer Zone(in Yard block) and has containers stowed above it.
     *
     * @return true if the origin TZ position is over stowed, otherwise false
     */
	public boolean isOverStowedInTz() {
		final LocPosition origin = _wi != null ? _wi.getWiFromPosition() : null;
		final AbstractBin posBin = origin != null ? origin.getPosBin() : null;
		final Long tier = origin != null ? origin.getPosTier() : null;
		// A tier below the bin's minimum z index is not a stack tier, so the result is false.
		if (posBin == null || tier == null || tier < posBin.getAbnZIndexMin()) {
			return false;
		}
		// Truck in Exchange lane is not treated as a Transfer Zone here
		if (origin.isTruckPositionInExchangeLane() || !origin.isTransferZone()) {
			return false;
		}

		DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardStacksDq(Collections.singletonList(posBin.getAbnGkey()));
		dq.addDqPredicate(PredicateFactory.isNotNull(UnitField.UFV_POS_TIER))
			.addDqPredicate(PredicateFactory.gt(UnitField.UFV_POS_TIER, tier));

		// The origin is over-stowed when any unit in the same stack sits at a higher tier.
		return Roastery.getHibernateApi().existsByDomainQuery(dq);
	}

    /**
     * Checks if Rack slot is occupied in a Transfer Zone(in YardBlock).
     *
     * @param inPosition position to be validated against
     * @return true if the slot is occupied by another unit, otherwise false
     */
    public boolean isSlotOccupiedInTz(@NotNull LocPosition inPosition) throws BizViolation {

        // When this configuration setting is off, the slot is never reported as occupied.
        if(!ControlConfig.CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP.isOn(ContextHelper.getThreadUserContext())) {
            LOGGER.debug("DispatchValidation:isSlotOccupiedInTz()  bypassed because CONTROL_CHE_DISPATCH_VALIDATION_TO_CONTAINER_OCCUPIED_RACK_TP is OFF");
            return false;
        }

        final AbstractBin posBin = inPosition != null ? inPosition.getPosBin() : null;
        final Long tier = inPosition != null ? inPosition.getPosTier() : null;
        if (posBin == null || tier == null || tier < posBin.getAbnZIndexMin()) {
            LOGGER.debug("Found invalid position " + posBin + " or tier " + tier + " for "  + _wi.describeWi());
            return false;
        }

        final UnitFacilityVisit wiUfv = getUfv();

        if(wiUfv == null) {
            LOGGER.error("Could not find wiUfv for "  + _wi.describeWi());
            return false;
        }

        // Truck in Exchange lane is not treated as a Transfer Zone here
        if (inPosition.isTruckPositionInExchangeLane() || !inPosition.isTransferZone()) {
            LOGGER.debug("Position is not a Tz or Truck in ExchangeLane "  + _wi.describeWi() );
            return false;
        }

        // The moving unit itself never counts as occupying its target slot.
        List<Long> ufvGkeys = new ArrayList<>();
        ufvGkeys.add(wiUfv.getUfvGkey());

        List<Serializable> stackGKeys = new ArrayList<>();
        stackGKeys.add(inPosition.getPosBin().getAbnGkey());
        YardStack yst = YardStack.downcast(inPosition.getPosBin());
        // The paired stack of the transfer zone is added to the check only in the two cases below.
        YardStack pairedStack = TransferZoneDeckerUtils.getTwinPairedStack(yst);


        // The twin companion's unit does not count as occupying the slot; its paired stack is checked too
        WorkInstruction twinWi = ControlUtils.getPairedWIConsiderCompleted(_wi, true);


        // The twin's unit is excluded from the occupancy check, and its paired stack is checked as
        // well.
        if (twinWi != null  && twinWi.getWiUfv() != null ) {
            ufvGkeys.add(twinWi.getWiUfv().getUfvGkey());
            LOGGER.debug("Found twin companion "  + twinWi.describeWi() + " for "  + _wi.describeWi());

            if (pairedStack != null) {
                stackGKeys.add(pairedStack.getPrimaryKey());
            }

        } else if(EquipBasicLengthEnum.BASIC40.equals(wiUfv.getBasicLength()) && pairedStack != null) {
                // A 40-foot unit without a twin also spans the paired stack, so that stack is
                // checked as well.
                stackGKeys.add(pairedStack.getPrimaryKey());
            }



        if(stackGKeys.isEmpty()) {
            LOGGER.debug("Could not find the wi position stack for "  + _wi.describeWi());
            return false;
        }
        DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardStacksDq(stackGKeys);
        // Any other unit at the target tier or above counts. For a target tier of 2, another unit
        // at tier 2 in the paired stack makes the slot occupied.
        dq.addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(InventoryField.UFV_GKEY, ufvGkeys)))
          .addDqPredicate(PredicateFactory.ge(UnitField.UFV_POS_TIER, tier));

        return Roastery.getHibernateApi().existsByDomainQuery(dq);

    }

    /**
     * Check if Container(work instruction) can be twin lifted by Yard Crane
     *
     * @param inChe ChE for which the work instruction is to be assigned
     * @return True if the active Work Instruction Carry and its twin companion is suitable for a YC Twin Lift
     */
    public boolean isWiTwinLiftFeasibleForYardCrane(@NotNull ICheFact inChe) throws BizViolation {
        // This requires a work instruction. With no yard crane twin companion, the lift is treated
        // as feasible and true is returned.
        Che che = Che.hydrate(inChe.getCheGkey());
        WorkInstruction wi = getWorkInstruction();
        WorkInstruction twinLiftCompanion = wi.getYcTwinCompanionWi();
        if (twinLiftCompanion == null) {
            LOGGER.info("Could not find twin lift companion wi for " + wi.describeWi());
            return true;
        }
        IYcTwinLiftFeasibilityRequest wiTwinFeasiblityReq = new YcWiTwinLiftFeasibilityRequest(che, wi, twinLiftCompanion);
        YcTwinLiftFeasibilityValidator feasibilityValidator = new YcTwinLiftFeasibilityValidator(wiTwinFeasiblityReq);
        return feasibilityValidator.isTwinLiftFeasibleForDispatch();
    }

    /**
     * Return true if twin refers to twin carry
     *
     * @return boolean
     */
    public boolean isTwinIntendedCarry() {
        if (_wi == null) {
            return false;
        }
        return _wi.getWiTwinIntendedCarry().booleanValue();
    }

    /**
     * Return the container stack height of the origin stack
     * @return stack container height of the origin stack in mm
     */
    @Override
    public long getStackHeightOfTheOriginStackMm() {
        // This requires a work instruction with a from position.
        return getStackHeightMm(_wi.getWiFromPosition());
    }

    /**
     * Return the container stack height of the destination stack plus the height of the carried container
     * @return destination stack height including the carried container in (mm)
     */
    @Override
    public long getStackHeightOfTheDestinationStackMm() {
        // The carried container is added on top. For example, a stack of 5182 mm plus a 2896 mm
        // container gives 8078 mm.
        return getStackHeightMm(_wi.getWiToPosition()) + _wi.getWiUfv().getUfvUnit().getUnitEquipment().getEqHeightMm();
    }

    private long getStackHeightMm(LocPosition inLocPosition) {
        // A transfer zone, or a bin that is not a yard stack, counts as height 0.
        if (inLocPosition.isTransferZone()) {
            return 0L;
        } else {
            final AbstractBin bin = inLocPosition.getPosBin();
            if (AbstractBin.isBinInstanceOf(bin, YardStack.class)) {
                long binGkey = bin.getAbnGkey();
                IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
                return yardUtils.getTotalHeightOfContainersInStackMm(binGkey);
            } else {
                return 0L;
            }
        }
    }

    /**
     * Null, UNKNOWN and ANY all count as invalid door directions.
     */
    private static boolean isDoorDirectionValid(@Nullable DoorDirectionEnum inDoorDirectionEnum) {
        return inDoorDirectionEnum != null &&
                DoorDirectionEnum.UNKNOWN != inDoorDirectionEnum &&
                DoorDirectionEnum.ANY != inDoorDirectionEnum;
    }

	private static IControlFinder getControlFinder() {
		// The finder bean is looked up on every call.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}


}
