package com.talbero.control.business.model;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.SpreaderOrientationResolver;
import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.extension.business.IExtensibleEntity;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.spatial.business.model.block.BinModelHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CraneInstruction extends CraneInstructionHbr implements IExtensibleEntity {

    /**
     * Every new CI starts PLANNED, untwinned, without tandem links and not suspended, and
     * innerCreateCraneInstruction relies on these defaults.
     */
    public CraneInstruction() {
        setCiStatus(CraneInstructionStatusEnum.PLANNED);
        setCiSlotIsTandemWithNext(false);
        setCiSlotIsTandemWithPrevious(false);
        setCiSlotTwinWith(TwinWithEnum.NONE);
        setCiSuspendState(WiSuspendStateEnum.NONE);

    }

    /**
     * Updates the persistent attributes to indicate that the CraneInstruction is complete.
     */
    public void markCraneInstructionComplete() {
        setCiStatus(CraneInstructionStatusEnum.COMPLETE);
    }

    /**
     * Update the status of the CraneInstruction
     *
     * @param inStatusEnum the new status enum
     */
    public void updateCraneInstructionStatusEnum(CraneInstructionStatusEnum inStatusEnum) {
        setCiStatus(inStatusEnum);
    }

    /**
     * Update the QC work assignment gkey
     *
     * @param inQcWaKey the QC work assignment gkey.
     */
    public void updateCiQcWorkAssignmentGkey(final long inQcWaKey) {
        setCiQcWorkAssignmentGkey(inQcWaKey);
    }

    /**
     * Set the value of twin with enum
     *
     * @param inTwinWith twin with enum value
     */
    public void updateCiSlotTwinWith(TwinWithEnum inTwinWith) {
        setCiSlotTwinWith(inTwinWith);
    }

    /**
     * Set the value of is tandem with next for keeping track in different places. Tandem means a double shuffle or double fetch.
     *
     * @param inTandemWithNext set it to true if it is tandem with next.
     */
    public void updateCiSlotIsTandemWithNext(boolean inTandemWithNext) {
        setCiSlotIsTandemWithNext(inTandemWithNext);
    }

    /**
     * Set the value of is tandem with previous for keeping track in different places. Tandem means a double shuffle or double fetch.
     *
     * @param inTandemWithPrevious set it to true if it is tandem with previous.
     */
    public void updateCiSlotIsTandemWithPrevious(boolean inTandemWithPrevious) {
        setCiSlotIsTandemWithPrevious(inTandemWithPrevious);
    }

    /**
     * Returns true if the CraneInstruction status is complete.
     *
     * @return true if the CraneInstruction status is complete.
     */
    public boolean isComplete() {
        return CraneInstructionStatusEnum.COMPLETE.equals(getCiStatus());
    }

    /**
     * Delete the CraneInstruction.
     */
    public void delete() throws BizViolation {
        // Only a COMPLETE CI gets the active-visit check. Any other status is deleted
        // unconditionally.
        if (CraneInstructionStatusEnum.COMPLETE.equals(getCiStatus())) {
            // The slot location gkey is taken as the carrier visit. If it resolves to no visit, a
            // COMPLETE CI is still deleted.
            final CarrierVisit cv = CarrierVisit.hydrate(getCiSlotLocGkey());
            // We should not delete a complete CraneInstruction from an active vessel.
            if (cv != null && cv.isVisitPhaseActive()) {
                throw BizViolation.create(ControlPropertyKeys.CANNOT_DELETE_CI_WITH_ACTIVE_VISIT_PHASE,
                        null, getCiStatus().getName(), this);
            }
        }
        HibernateApi.getInstance().delete(this);
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("CraneInstruction[")
                .append(getCiGkey())
                .append(":")
                .append(getCiSlotSequence())
                .append(":")
                .append(getCiSlotLocId())
                .append(":")
                .append(getCiSlotName())
                .append("]")
                .toString();

    }

    /**
     * Find a crane instruction for a position
     *
     * @param inPosition the intended position
     * @return the outstanding CI found or null
     */
    @Nullable
    public static CraneInstruction findCraneInstructionForSlot(@NotNull final LocPosition inPosition) {
        if (inPosition == null) {
            LOGGER.warn("Position is null, cannot find the crane instruction.");
            return null;
        }
        return findCraneInstruction(inPosition.getPosLocId(), inPosition.getPosLocGkey(), inPosition.getPosSlot(), inPosition.getPosBin());
    }

    /**
     * Find a crane instruction for a {LocId, LocGkey, PositionSlot} tuple.
     *
     * @param inLocId    a (vessel) location id
     * @param inLocGkey  a (vessel) location gkey
     * @param inPosSlot a position slot on the vessel
     * @return the crane instruction
     */
    @Nullable
    public static CraneInstruction findCraneInstruction(@NotNull final String inLocId, @NotNull final Long inLocGkey, @NotNull final String inPosSlot, @Nullable AbstractBin inPosBin) {
        if (inLocId == null || inLocGkey == null || inPosSlot == null) {
            LOGGER.warn(String.format("Invalid input parameters; " +
                    "inLocId (%s), inLocGkey(%s), inPosSlot (%s), cannot find crane instruction", inLocId, inLocGkey, inPosSlot));
            return null;
        }
        DomainQuery dq = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_LOC_ID, inLocId))
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_LOC_GKEY, inLocGkey))
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_NAME, inPosSlot));
        // With twins, several CIs can share one slot, and ascending gkey makes the returned first
        // one stable.
        dq.addDqOrdering(Ordering.asc(ControlField.CI_GKEY));//break ties in the case of twins
        // Without a bin, the match is by location and slot name alone.
        if (inPosBin != null) {
            dq.addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_BIN, inPosBin.getAbnGkey()));
        }
        List<CraneInstruction> craneInstructions = HibernateApi
                .getInstance()
                .findEntitiesByDomainQuery(dq);
        if (craneInstructions.size() > 1) {
            //Log multiple instructions found for the same slot; the first one is used.
            LOGGER.warn(String.format("More than one crane instruction (%s) found for position (%s)", craneInstructions, inPosSlot));
        }
        // With several matches, the lowest gkey wins because of the ordering above.
        return craneInstructions.isEmpty() ? null : craneInstructions.get(0);
    }

    /**
     * Find crane instruction for work instruction
     *
     * @param inPresumedWiGkey the presumed WI gkey on the CI.
     * @return the CraneInstruction or null if not found.
     */
    @Nullable
    public static CraneInstruction findCraneInstructionForWorkInstruction(@NotNull Serializable inPresumedWiGkey) {
        if (inPresumedWiGkey == null) {
            LOGGER.warn("Presumed WI Gkey is null, cannot find the crane instruction.");
            return null;
        }
        DomainQuery dq = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_PRESUMED_WI_GKEY, inPresumedWiGkey));

        return (CraneInstruction) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
    }

    public static boolean isCraneInstructionAllowedForMoveKind(WiMoveKindEnum inMoveKindEnum) {
        return ALLOWED_MOVE_KINDS_FOR_CI.contains(inMoveKindEnum);
    }

    /**
     * Hydrate CraneInstruction by gkey.
     *
     * @param inPrimaryKey a primary key
     * @return crane instruction
     */
    @Nullable
    public static CraneInstruction hydrate(@Nullable Serializable inPrimaryKey) {
        return (CraneInstruction) HibernateApi.getInstance().load(CraneInstruction.class, inPrimaryKey);
    }


    /**
     * Find or create a CraneInstruction for a presumed WI, based on the WI's
     * from position (origin).
     * <p>
     * <p>A CraneInstruction is only allowed for
     * <ul>
     * <li>Discharges</li>
     * <li>Shuffles</li>
     * </ul>
     * <p> and whose origin is a position on board
     *
     * @param inWorkInstruction the presumed work instruction.
     * @return the found or created crane instruction.
     * @throws BizViolation if the move kind or the from position does not allow a crane instruction.
     */
    public static CraneInstruction findOrCreateCraneInstruction(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {

        LocPosition pos = inWorkInstruction.getWiFromPosition();
        // The move kind is validated before the position, so a disallowed move kind is reported
        // even when the position is also invalid.
        validateMoveKind(inWorkInstruction.getWiMoveKind());
        validatePosition(pos); //Validate that it's not null, has a bin and is a vessel position.

        //Get existing CI.
        CraneInstruction craneInstruction = findCraneInstructionForSlot(pos);
        if (craneInstruction != null) {
            LOGGER.debug(String.format("Found an existing {%s} matching the slot {%s}", craneInstruction, pos));
            return craneInstruction;
        }
        return innerCreateCraneInstruction(inWorkInstruction);
    }

    @Nullable
    public static CraneInstruction findNextPlannedCraneInstruction(@NotNull LocPosition inPosition, @NotNull SpreaderOrientation.SpreaderPositionEnum inSpreaderPositionEnum) {

        CarrierVisit cv = inPosition.resolveInboundCarrierVisit();

        // A generic carrier visit has no ship bin model to resolve slots against.
        if (cv == null || cv.isGenericCv()) {
            LOGGER.debug(String.format("Cannot resolve carrier visit (%s) from (%s), cannot find crane instruction.", cv, inPosition));
            return null;
        }

        //Determine the vvd and ship bin model that should contain the position slot *Not present in the LocPosition.
        final VisitDetails visitDetails = cv.getCvCvd();
        if (visitDetails == null) {
            LOGGER.debug(String.format("Carrier visit (%s) does not have visit details, cannot find crane instruction.", cv));
            return null;
        }

        if (visitDetails.getCarrierBinModel() == null) {
            LOGGER.debug(String.format("Visit details (%s) does not have a ship bin model, cannot find crane instruction.", visitDetails));
            return null;
        }

        String reportedSlot = inPosition.getPosSlot();
        // Fewer than 4 characters cannot hold both section and stack.
        if (reportedSlot.length() < 4) {
            LOGGER.debug(String.format("Position slot (%s) with too short name, cannot find crane instruction.", reportedSlot));
            return null;
        }

        // At most two stacks are collected: one from the position's own bin, or one per deck name
        // below.
        List<Serializable> stackGkeys = new ArrayList<>(2);

        //This should only match 1 stack
        if (reportedSlot.length() == 6 && inPosition.getPosBin() != null) {
            stackGkeys.add(inPosition.getPosBin().getAbnGkey());
        } else if (reportedSlot.length() == 4) {
            //Only bay and row are known: collect the matching stack on each deck.
            String reportedStack = reportedSlot.substring(2, 4);
            String reportedSection = reportedSlot.substring(0, 2);
            //The position on the slot is used for finding CIs overlapping with the slot created.
            LocPosition pos = LocPosition.createLocPosition(cv, reportedSlot, inPosition.getPosOrientation());
            // The same LocPosition is re-resolved for each deck name, and each resolved bin adds
            // one stack gkey.
            String[] decks = {"A", "B"};

            AbstractBin shipBinModel = (AbstractBin) visitDetails.getCarrierBinModel();
            for (String deck : decks) {
                String internalSlotName = BinModelHelper.computeModelInternalBinName(deck, reportedSection, reportedStack);
                LOGGER.debug("Vessel has ship bin model, resolving pos bin for [" + internalSlotName + "]");
                pos.updateBinAndTierFromAncestorAndInternalSlotName(shipBinModel, internalSlotName);
                if (pos.getPosBin() != null) {
                    stackGkeys.add(pos.getPosBin().getAbnGkey());
                }
            }
        }

        // Only the two bollard positions can remap stacks. Any other spreader position keeps the
        // stacks as resolved.
        if (!stackGkeys.isEmpty() && (SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPositionEnum) || SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD.equals(inSpreaderPositionEnum))) {
            Boolean isHighBollardForwardIndicator = SpreaderOrientationResolver.getHighBollardForwardIndicatorFor(cv);
            // Without a forward indicator for the visit, the stacks are left as resolved instead
            // of guessing an orientation.
            if (isHighBollardForwardIndicator == null) {
                LOGGER.debug("indeterminate container high bollard forward indicator for CarrierVisit: " + cv + ", using original stacks");
            } else {
                stackGkeys = getStacksMatchingOrientation(stackGkeys, inSpreaderPositionEnum, isHighBollardForwardIndicator);
            }
        }
        if (stackGkeys.isEmpty()) {
            return null;
        }

        // Matches any CI on this visit in the candidate stacks that is not COMPLETE. A status
        // other than PLANNED still qualifies.
        DomainQuery query = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_LOC_ID, cv.getCvId()))
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_LOC_GKEY, cv.getCvGkey()))
                .addDqPredicate(PredicateFactory.in(ControlField.CI_SLOT_BIN, stackGkeys))
                .addDqPredicate(PredicateFactory.ne(ControlField.CI_STATUS, CraneInstructionStatusEnum.COMPLETE));

        List<CraneInstruction> craneInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(query);

        if (craneInstructions.isEmpty()) {
            return null;
        }

        if (craneInstructions.size() > 1) {
            // Highest tier number first, so the CI returned is the one at the highest tier among
            // the candidates.
            craneInstructions.sort(new CraneInstructionByTierComparator());
        }

        return craneInstructions.get(0);
    }

    @NotNull
    private static List<Serializable> getStacksMatchingOrientation(@NotNull List<Serializable> inStackGkeys, @NotNull SpreaderOrientation.SpreaderPositionEnum inSpreaderPositionEnum, @NotNull Boolean inIsHighBollardForwardIndicator) {
        List<Serializable> outStackGkeys = new ArrayList<>(inStackGkeys.size());

        for (Serializable gkey : inStackGkeys) {
            AbstractStack stack = (AbstractStack) HibernateApi.getInstance().load(AbstractStack.class, gkey);
            AbstractBin sectionBin = stack.getAbnParentBin();
            // A stack without a parent section cannot be judged for orientation and passes through
            // unchanged.
            if (sectionBin == null) {
                LOGGER.debug("Could not find section for stack " + stack.getAbnGkey() + ", returning original stack as match.");
                outStackGkeys.add(gkey);
                continue;
            }

            AbstractSection section = Roastery.getHibernateApi().downcast(sectionBin, AbstractSection.class);
            Boolean isRowForwardTo = SpreaderOrientationResolver.isRowForwardToTwinRow(section.getAsnRowIndex(), section.getAsnRowPairedInto());

            SpreaderOrientation.SpreaderPositionEnum calculatedSpreaderPositionEnum = SpreaderOrientationResolver.getSpreaderPositionEnum(inIsHighBollardForwardIndicator, isRowForwardTo);

            AbstractStack pairedStack = null;
            // Only a stack whose row implies a different spreader position is swapped, for the
            // first stack it overhangs. With none, the original gkey is kept, so the result has
            // one entry per input stack, in input order.
            if (!inSpreaderPositionEnum.equals(calculatedSpreaderPositionEnum)) {
                List<AbstractStack> pairedStacks = stack.findStacksOverhungByThisStack();
                if (!pairedStacks.isEmpty()) {
                    pairedStack = pairedStacks.get(0);
                }
            }

            if (pairedStack != null) {
                outStackGkeys.add(pairedStack.getAbnGkey());
            } else {
                outStackGkeys.add(gkey);
            }
        }

        return outStackGkeys;
    }

    /**
     * Get the CraneInstruction twinned with this one in the work queue.
     *
     * @return the neighbouring CraneInstruction if both are twinned with each other. Else return null.
     */
    @Nullable
    public CraneInstruction getCiTwinCompanion() {
        CraneInstruction companionCi = null;
        // Twinning must be mutual: a NEXT link counts only if the following CI points back with
        // PREV, and a PREV link only if the preceding CI points forward with NEXT. Otherwise the
        // result is null.
        if (TwinWithEnum.NEXT.equals(getCiSlotTwinWith())) { // twin with next CI
            companionCi = getNextCiInWq();
            if (companionCi != null && !TwinWithEnum.PREV.equals(companionCi.getCiSlotTwinWith())) {//verify that CIs twinned with each other.
                companionCi = null;
            }
        } else if (TwinWithEnum.PREV.equals(getCiSlotTwinWith())) { //twin with previous CI
            companionCi = getPreviousCiInWq();
            if (companionCi != null && !TwinWithEnum.NEXT.equals(companionCi.getCiSlotTwinWith())) {//verify that CIs twinned with each other.
                companionCi = null;
            }
        }
        return companionCi;
    }

    /**
     * Gets a set of other crane instructions in one tandem set. A crane can complete one tandem set in one cycle.
     * So this is useful to identify the next dest slots.
     *
     * @return tandem set of crane instructions.
     */
    public Set<CraneInstruction> getOtherCraneInstructionsInTandemSet() {

        if (!isPartOfTandemSet()) {
            return Collections.emptySet();
        }

        // The LinkedHashSet keeps walk order and drops a CI reached twice.
        Set<CraneInstruction> tandemSet = new LinkedHashSet<>();

        CraneInstruction theCi = this;

        // Walks backward one slot sequence at a time. A step counts only when both CIs agree on
        // the link (this one tandem-with-previous, that one tandem-with-next). A one-sided link
        // ends the walk with a warning.
        while (theCi.getCiSlotIsTandemWithPrevious()) {
            CraneInstruction prevCi = theCi.getPreviousCiInWq();
            if (prevCi != null && prevCi.getCiSlotIsTandemWithNext()) {
                tandemSet.add(prevCi);
                theCi = prevCi;
                //add the non-work queue last ci in tandem set.
                if (!prevCi.getCiSlotIsTandemWithPrevious()) {
                    // When the backward walk reaches a CI with no backward link, the CI before
                    // that one is still added if it links forward only, and the walk stops there.
                    CraneInstruction lastCi = prevCi.getPreviousCiInWq();
                    if (lastCi != null && !lastCi.getCiSlotIsTandemWithPrevious() && lastCi.getCiSlotIsTandemWithNext()) {
                        tandemSet.add(lastCi);
                        break;
                    }
                }
            } else {
                String logStr = "isTandemWithPrevious is [" + theCi.getCiSlotIsTandemWithPrevious() + "] for " + this + ". But ";
                logStr += (prevCi == null ? "no next crane instruction available." : prevCi.toString() + " has isTandemWithNext as[" + prevCi.getCiSlotIsTandemWithNext() + "].");
                LOGGER.warn(logStr);
                break;
            }
        }

        theCi = this;
        // The forward walk restarts from this CI, so its members follow the backward ones in the
        // LinkedHashSet. This CI itself is never in the result.
        while (theCi.getCiSlotIsTandemWithNext()) {
            CraneInstruction nextCi = theCi.getNextCiInWq();
            if (nextCi != null && nextCi.getCiSlotIsTandemWithPrevious()) {
                tandemSet.add(nextCi);
                theCi = nextCi;
                //add the non-work queue last ci in tandem set.
                if (!nextCi.getCiSlotIsTandemWithNext()) {
                    // At the end of the forward walk, the CI looked up here is the one after
                    // nextCi. It is added only if it links backward and not
                    // forward, and the walk then stops.
                    CraneInstruction lastCi = nextCi.getNextCiInWq();
                    if (lastCi != null && !lastCi.getCiSlotIsTandemWithNext() && lastCi.getCiSlotIsTandemWithPrevious()) {
                        tandemSet.add(lastCi);
                        break;
                    }
                }
            } else {
                String logStr = "isTandemWithNext is [" + theCi.getCiSlotIsTandemWithNext() + "] for " + this + ". But ";
                logStr += (nextCi == null ? "no next crane instruction available." : nextCi.toString() + " has isTandemWithPrevious as[" + nextCi.getCiSlotIsTandemWithPrevious() + "].");
                LOGGER.warn(logStr);
                break;
            }
        }

        return tandemSet;
    }

    /**
     * Get the crane instruction in the database,  with the next CI greater than this instance's WQ seq.
     *
     * @return the next CraneInstruction in the work queue or null
     */
    public CraneInstruction getNextCiInWq() {
        // Matches only the CI at exactly sequence + 1 in this CI's work queue, so a gap in
        // sequence numbers leaves no neighbour.
        List<CraneInstruction> craneInstructions = HibernateApi
                .getInstance()
                .findEntitiesByDomainQuery(getCiForSeqInWqDomainQuery(this.getCiSlotSequence() + 1));
        return craneInstructions.isEmpty() ? null : craneInstructions.get(0);
    }

    /**
     * Get the crane instruction in the database, with the next CI less than this instance's WQ seq.
     *
     * @return the previous CraneInstruction in the work queue or null
     */
    public CraneInstruction getPreviousCiInWq() {
        // Matches only the CI at exactly sequence - 1 in this CI's work queue.
        List<CraneInstruction> craneInstructions = HibernateApi
                .getInstance()
                .findEntitiesByDomainQuery(getCiForSeqInWqDomainQuery(this.getCiSlotSequence() - 1));
        return craneInstructions.isEmpty() ? null : craneInstructions.get(0);
    }

    /**
     * @param inWorkQueue work queue
     * @return list of crane instructions. empty list if none.
     */
    @NotNull
    public static List<CraneInstruction> findCraneInstructionsForWorkQueue(@NotNull WorkQueue inWorkQueue) {
        if (inWorkQueue == null) {
            LOGGER.warn("WorkQueue is null, cannot find the crane instructions.");
            return Collections.emptyList();
        }
        DomainQuery dq = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_WORK_QUEUE, inWorkQueue.getWqGkey()))
                .addDqOrdering(Ordering.asc(ControlField.CI_SLOT_SEQUENCE));

        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    private DomainQuery getCiForSeqInWqDomainQuery(long inSequence) {
        DomainQuery query = QueryUtils.createDomainQuery("CraneInstruction")
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_WORK_QUEUE, getCiWorkQueue().getWqGkey()))
                .addDqPredicate(PredicateFactory.eq(ControlField.CI_SLOT_SEQUENCE, inSequence));
        // A unique sequence per work queue is not enforced here, so only one row is taken.
        query.setMaxResults(1);
        return query;
    }

    private static CraneInstruction innerCreateCraneInstruction(@NotNull WorkInstruction inWorkInstruction) {
        //Assemble attrs for Crane Instruction creation block
        CraneInstruction craneInstruction = new CraneInstruction();
        // The WI sequence becomes the slot sequence used by the neighbour lookups in the work
        // queue.
        craneInstruction.setCiSlotSequence(inWorkInstruction.getWiSequence());
        // The twin link is copied only for intended twin fetches. Otherwise the constructor's NONE
        // stays.
        if (inWorkInstruction.getWiTwinIntendedFetch()) {
            craneInstruction.setCiSlotTwinWith(inWorkInstruction.getWiTwinWith());//NONE is default value for non-twin moves.
        }
        craneInstruction.setCiSlotIsTandemWithPrevious(inWorkInstruction.getWiIsTandemWithPrevious());
        craneInstruction.setCiSlotIsTandemWithNext(inWorkInstruction.getWiIsTandemWithNext());
        craneInstruction.setCiPresumedWiGkey(inWorkInstruction.getWiGkey());
        craneInstruction.setCiWorkQueue(inWorkInstruction.getWiWorkQueue());
        // Asserts run only when assertions are enabled. The callers' validatePosition guards the
        // from position, but not the unit facility visit.
        assert inWorkInstruction.getWiUfv() != null;
        craneInstruction.setCiPresumedUnitId(inWorkInstruction.getWiUfv().getPrimaryEqId());

        //Origin details: the from position of the WI.
        LocPosition pos = inWorkInstruction.getWiFromPosition();
        assert pos != null;
        craneInstruction.setCiSlotLocId(pos.getPosLocId());
        craneInstruction.setCiSlotLocGkey(pos.getPosLocGkey());
        craneInstruction.setCiSlotName(pos.getPosSlot());
        craneInstruction.setCiSlotPosTier(pos.getPosTier());
        craneInstruction.setCiSlotBin(pos.getPosBin());

        //Create the domain entity in the database.
        HibernateApi.getInstance().save(craneInstruction);

        return craneInstruction;
    }

    private static void validateMoveKind(@NotNull WiMoveKindEnum inWiMoveKindEnum) throws BizViolation {
        if (!isCraneInstructionAllowedForMoveKind(inWiMoveKindEnum)) {
            throw BizViolation.create(ControlPropertyKeys.CRANE_INSTRUCTION_NOT_ALLOWED_FOR_MOVE_KIND, null, inWiMoveKindEnum);
        }
    }

    /**
     * A position must be non-null, have a bin and be on a vessel, checked in that order. The first
     * failure decides which violation is thrown.
     */
    private static void validatePosition(LocPosition inPosition) throws BizViolation {
        if (inPosition == null) {
            throw BizViolation.create(ControlPropertyKeys.CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NULL_POS, null, inPosition);
        }
        if (inPosition.getPosBin() == null) {
            throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION, null, inPosition);
        }
        if (!inPosition.isVesselPosition()) {
            throw BizViolation.create(ControlPropertyKeys.CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NON_VESSEL_POS, null, inPosition);
        }

    }

    // Orders by tier, highest tier first; slots without a name go last.
    private static class CraneInstructionByTierComparator implements Comparator<CraneInstruction> {
        @Override
        public int compare(CraneInstruction inCi1, CraneInstruction inCi2) {

            String slot1 = inCi1.getCiSlotName();
            String slot2 = inCi2.getCiSlotName();
            if (slot2 == null) {
                return -1;
            }
            if (slot1 == null) {
                return 1;
            }
            // The tier is read from characters 4-5 of the slot name, e.g. "010482" gives 82. A
            // slot shorter than 6 characters cannot be parsed here.
            String tier1 = slot1.substring(4, 6);
            String tier2 = slot2.substring(4, 6);
            long tier1Val = Long.valueOf(tier1);
            long tier2Val = Long.valueOf(tier2);

            // Reversed comparison, so higher tiers sort first and equal tiers keep their relative
            // order in the stable sort.
            return tier1Val > tier2Val ? -1 : tier2Val > tier1Val ? 1 : 0;
        }
    }

    public boolean isPartOfTandemSet() {
        return getCiSlotIsTandemWithNext() || getCiSlotIsTandemWithPrevious();
    }

    /**
     * Only on-board shifts and vessel discharges may have a CI. validateMoveKind rejects every
     * other kind, including null.
     */
    private static final Collection<WiMoveKindEnum> ALLOWED_MOVE_KINDS_FOR_CI = ImmutableSet.of(WiMoveKindEnum.ShiftOnBoard, WiMoveKindEnum.VeslDisch);
    private static final Logger LOGGER = Logger.getLogger(CraneInstruction.class);
}
