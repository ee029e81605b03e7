/*
 * Wraps a Che as a fact object: most accessors hand straight through to the wrapped Che, which is
 * set once in the constructor and shared by every method. Beyond plain delegation, it resolves the
 * Che's last known block bin and works out weight limits for a work instruction, with automated
 * ITVs routed to InventoryControlUtils using single or twin lift. It also asks an
 * AscGantryImpedimentFinder whether an automated yard crane's move passes over a stack where men
 * are working.
 */
package com.talbero.control.business;

import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.impediment.AscGantryImpedimentFinder;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import org.apache.log4j.Logger;

public class CheFact extends AbstractCheFact  {

    public CheFact(Che inChe) {
        _che = inChe;
    }

    public Object getFieldValue(MetafieldId inMetafieldId) {
        return _che.getField(inMetafieldId);
    }

    public boolean isItv() {
        return _che.isItv();
    }

    public CheStatusEnum getCheStatusEnum() {
        return _che.getCheStatusEnum();
    }

    public String getCheShortName() {
        return _che.getCheShortName();
    }

    public boolean isAutomatedChe() {
        return _che.isAutomatedChe();
    }

    public boolean isAutomatedYardCrane() {
        return _che.isAutomatedYardCrane();
    }

    public boolean isAutomatedItv() {
        return _che.isAutomatedItv();
    }

    public boolean isAgvOrAutoTruck() {
        return _che.isAgvOrAutoTruck();
    }

    public CheKindEnum getCheKindEnum() {
        return _che.getCheKindEnum();
    }


    /**
     * Produces the gkey and short name joined by a colon, e.g. a Che with gkey 42 and short name
     * TT01 gives Che[42:TT01].
     */
    public String toString() {
        return "Che[" + _che.getCheGkey() + ':' + _che.getCheShortName() + ']';
    }

    public Double getCheMaximumWeightInKg() {
        return _che.getCheMaximumWeightInKg();
    }

    public Double getCheTwinDiffWgtAllowanceInKg() {
        return _che.getCheTwinDiffWgtAllowanceInKg();
    }

    public CheJobStepStateEnum getCheJobStepStateEnum() {
        return _che.getCheJobStepStateEnum();
    }

    public LocPosition getCheLastKnownLocPos() {
        return _che.getCheLastKnownLocPos();
    }

    /**
     * Returns null when there is no last known position or it has no bin; otherwise walks up from
     * that bin to its ancestor at level 2.
     */
    public AbstractBin getCheLastKnownBinBlock() {
        LocPosition locPos = _che.getCheLastKnownLocPos();
        AbstractBin locBin = (locPos == null) ? null : ((locPos.getPosBin() != null) ? locPos.getPosBin() : null);
        return (locBin == null) ? null : locBin.findAncestorBinAtLevel(2L);
    }

    /**
     * Defaults to true: a null Che or work instruction, a Che with no maximum weight, or a unit
     * with no gross weight all count as within limit.
     */
    public boolean isWeightWithinLimit(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum) {
        boolean isWithinLimit = true;
        if ((_che != null) && (inWorkInstruction != null)) {
            UnitFacilityVisit ufv = inWorkInstruction.getUfv();
            // A twin UFV is taken only when the instruction is an intended twin carry and a
            // companion exists; otherwise it stays null and the check is single.
            UnitFacilityVisit twinUfv = ((inWorkInstruction.isTwinIntendedCarry()) && (inWorkInstruction.getTwinCompanion() != null)) ? inWorkInstruction.getTwinCompanion().getUfv() : null;
 
            Double unitWeight = inWorkInstruction.getWiUfvUnitGrossWeight(); // unit weight of first UFV.
            Double twinunitWeight = (twinUfv != null) ? twinUfv.getUfvUnit().getUnitGoodsAndCtrWtKg() : 0.0D; //twin carry weight

            Double weightLimit = getChe().getCheMaximumWeightInKg();

            // automated ITVs use the handling-specific weight limit check
            if (getChe().isAutomatedItv()) {
                CheKindEnum cheKind = getCheKindEnum();
                //call method with single or twin ufv
                return InventoryControlUtils.isWeightWithinLimitForHandling(cheKind, inHandlingTypeEnum, ufv, twinUfv);
            }

            if (weightLimit == null) {
                // no weight limit, default to true
                return isWithinLimit;
            }
            // Only the first unit's gross weight is compared here, e.g. 30000 kg against a 32500
            // kg limit gives true, while 33000 kg gives false.
            isWithinLimit = (unitWeight == null) || (unitWeight <= weightLimit);
        }

        return isWithinLimit;
    }

    /**
     * With a work instruction present, non-automated Ches get their own maximum weight, which may
     * be null; without one, the maximum weight is returned directly.
     */
    public Double getWeightLimitForChe(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum) {
        if ((_che != null) && (inWorkInstruction != null)) {
            UnitFacilityVisit ufv = inWorkInstruction.getUfv();
            UnitFacilityVisit twinUfv = ((inWorkInstruction.isTwinIntendedCarry()) && (inWorkInstruction.getTwinCompanion() != null)) ? inWorkInstruction.getTwinCompanion().getUfv() : null;
            CheKindEnum cheKind = getCheKindEnum();

            Double weightLimit = getChe().getCheMaximumWeightInKg();

            // automated ITVs take the limit by che kind, lift mode and nominal length
            if (getChe().isAutomatedItv()) {
                // The nominal length is read from the first UFV's primary equipment type, so an
                // automated ITV call expects a UFV with a unit, primary equipment and equipment
                // type.
                EquipNominalLengthEnum nominalLengthEnum = ufv.getUfvUnit().getPrimaryEq().getEqEquipType()
                                                                     .getEqtypNominalLength();
                // Lift mode is TWIN only when a twin companion UFV was found above, otherwise
                // SINGLE, so a 20-foot twin carry and a single lift can get different limits.
                weightLimit = InventoryControlUtils.getWeightLimitForCheKind(cheKind, inHandlingTypeEnum,
                                                                             (twinUfv != null) ? LiftModeEnum.TWIN : LiftModeEnum.SINGLE, nominalLengthEnum);
            }
            return weightLimit;
        }

        return getChe().getCheMaximumWeightInKg();
    }

    protected Che getChe() {
        return _che;
    }

    @Override
    public Double getAgvLiftCapacityInKg() {
        return _che.getCheLiftCapacityInKg();
    }

    @Override
    public CheLiftOperationalStatusEnum getCheLiftOperationalStatusEnum() {
        return _che.getCheLiftOperationalStatus();
    }

    public boolean doesAycGantryOverMenWorkingStack(IWorkInstructionFact inWorkInstructionFact) {
        // Only automated yard cranes can report this, so every other Che kind gets false without
        // building a finder.
        if (!getChe().isAutomatedYardCrane()) {
            return false;
        }
        try {
            // The finder is built from the Che and the instruction's from and to positions.
            AscGantryImpedimentFinder gantryImpedimentFinder = new AscGantryImpedimentFinder(getChe(), inWorkInstructionFact.getWiFromPosition(), inWorkInstructionFact.getWiToPosition());
            return gantryImpedimentFinder.ascGantryOverMenWorkingStatus();
        } catch (IllegalArgumentException inException) {
            LOGGER.warn("doesAycGantryOverMenWorkingStack: " + inException);
        }

        return false;
    }

    private Che _che;

    private static final Logger LOGGER = Logger.getLogger(CheFact.class);
}
