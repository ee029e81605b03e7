package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.ArgoBerthModelUtils;
import com.talbero.yard.business.atoms.LinearOriginEnum;
import com.talbero.yard.business.atoms.YardProblemTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.BerthModel;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The berth offsets here are in centimetres along the quay's 1d axis. Ship offsets are mapped onto
 * that axis, and from there into the axis the bollards count along.
 */
public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

    private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);


    /**
     * To populate elapsed time
     *
     * @param inSlotMap
     * @param inElapsedTotalMillis
     */
    private void populateElapsedTime(final Map<Serializable, List<ChosenSlot>> inSlotMap, final long inElapsedTotalMillis) {
        // The same total is written to every slot of every key. An empty map or empty lists change
        // nothing.
        for (List<ChosenSlot> slots : inSlotMap.values()) {
            for (ChosenSlot aCSlot : slots) {
                aCSlot.setExecutionTime(inElapsedTotalMillis);
            }
        }
    }

    /**
     * Prepare solve context for automated rehandling
     *
     * @param inBlockKey
     * @param inUfvGkeyList
     * @param inMinRow
     * @param inMaxRow
     * @param inMinColumn
     * @param inMaxColumn
     * @param inExcludedStacks
     * @param inAvoidStacks
     * @param inTimeFrame
     * @param inCheHeight
     * @param inUseExtendedLogging
     * @param inCheRanges
     * @param inConsiderAllocations
     * @param inIsProximityDecking
     * @param inIsTwinDecking
     * @return
     */
    @NotNull
    private IntraBlockDeckerSolveContext prepareSolveContextForRehandle(final Serializable inBlockKey,
                                                                        final List<Serializable> inUfvGkeyList,
                                                                        final long inMinRow,
                                                                        final long inMaxRow,
                                                                        final long inMinColumn,
                                                                        final long inMaxColumn,
                                                                        final List<Serializable> inExcludedStacks,
                                                                        final List<Serializable> inAvoidStacks,
                                                                        final TimeFrame inTimeFrame,
                                                                        final double inCheHeight,
                                                                        final boolean inUseExtendedLogging,
                                                                        final List<RowColumnRange> inCheRanges,
                                                                        boolean inConsiderAllocations,
                                                                        boolean inIsProximityDecking,
                                                                        boolean inIsTwinDecking) {
        long numOfCheJobs = 0;
        // Since rehandle is true, both !rehandle flags passed to the context are false.
        boolean rehandle = true;
        // The list must not be empty, because get(0) throws. The first unit's residing block is
        // used only when no block key is given or no bin exists for that key.
        UnitFacilityVisit firstUfv = UnitFacilityVisit.hydrate(inUfvGkeyList.get(0));

        AbstractBin block = null;
        if (inBlockKey != null) {
            block = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inBlockKey);
        }

        if (block == null) {
            block = firstUfv.getResidingYardBlock();
        }

        // The flags and numOfCheJobs are positional, so their order must match the context
        // constructor. numOfCheJobs is always 0 here.
        IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(inUfvGkeyList, block.getPrimaryKey(),
                inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks,
                inAvoidStacks, inTimeFrame, !rehandle, true, false, false, !rehandle, numOfCheJobs, inCheHeight, inUseExtendedLogging, inConsiderAllocations, inIsTwinDecking);
        // A null list leaves the context's own CHE ranges untouched instead of clearing them.
        if(inCheRanges != null){
            solveContext.setCheRanges(inCheRanges);
        }
        solveContext.setIsProximityDecking(inIsProximityDecking);
        return solveContext;
    }

    /**
     * Find optimal solutions
     *
     * @param inSolveContext
     * @param inDeckingProblemType
     * @return
     */
    @Nullable
    private SlotChoiceCompletionEvent findOptimalDeckingSolution(final ISolveContext inSolveContext, final YardProblemTypeEnum inDeckingProblemType) {
        long mark = System.currentTimeMillis();
        SlotChoiceCompletionEvent e = null;
        IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(ContextHelper.getThreadUserContext(),
                inDeckingProblemType.getId(),
                inSolveContext).buildClientAndStart();
        try {
            // This waits at most 10 minutes. A timeout or interrupt cancels the solve; an
            // execution failure logs only its cause.
            ISolveStatusEvent event = client.get(10, TimeUnit.MINUTES);
            Object completionEvent = event.getCompletionEvent();
            if(completionEvent instanceof SlotChoiceCompletionEvent) {
                // Clamping at zero keeps a backward system clock step from producing a negative
                // elapsed time.
                final long elapsed = Math.max(System.currentTimeMillis() - mark, 0L);
                e = (SlotChoiceCompletionEvent) completionEvent;
                Map<Serializable, List<ChosenSlot>> cSlotMap = e.getChosenSlotMap();
                // Every chosen slot receives the whole solve duration, including queueing and
                // waiting, not a per-slot share.
                populateElapsedTime(cSlotMap, elapsed);
            }else{
                // In this case, and after any caught exception, the method returns null, so
                // callers must handle a missing solution.
                LOGGER.error("Completion event is not a SlotChoiceCompletionEvent");
            }
        } catch (ExecutionException e2) {
            LOGGER.error("exception while calling " + inDeckingProblemType, e2.getCause());
        } catch (InterruptedException e2) {
            LOGGER.info("thread is interrupted while waiting for " + inDeckingProblemType);
            client.cancel(true);

            // reset the interrupt after we handle it
            Thread.currentThread().interrupt();
        } catch (TimeoutException e2) {
            client.cancel(true);
            LOGGER.error("decker fails to complete in specified time " + inDeckingProblemType, e2);
        }


        return e;
    }

    /**
     * Get diagnostic message (for zero offset substitution)
     * @param inShipOffsetCm
     * @param inShipBerthingQuay1dOffsetCm
     * @param inVvb
     * @param inParticularDetails
     * @return
     */
    @NotNull
    private static String getDiagnosticMessageForZeroOffsetSubstitution(@Nullable final Long inShipOffsetCm,
                                                                        @NotNull final Long inShipBerthingQuay1dOffsetCm,
                                                                        @NotNull final VesselVisitBerthing inVvb,
                                                                        @NotNull final String inParticularDetails) {
        // The returned value is the berthing location itself, which is why the message reports a
        // zero cm offset.
        return String.format("using zero cm offset (instead of %s) from berth quay 1d offset(%scm) for(%s): %s",
                inShipOffsetCm,
                inShipBerthingQuay1dOffsetCm,
                inVvb,
                inParticularDetails);
    }

    @Override
    @NotNull
    public IWqBerthDetails getWqBerthDetails(@NotNull WorkQueue inWorkQueue) throws BizViolation {
        String row = inWorkQueue.getWqRow();
        // The section bin name is the deck followed by the padded row name.
        String deckRow = inWorkQueue.getWqDeck() + CellSection.calcPaddedRowName(row);
        final CarrierVisit visit = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), inWorkQueue.getWqPosLocType(), inWorkQueue.getWqPosLocId());
        // If the visit, bin model or section cannot be found, only an error is logged. The bay
        // identifier then stays as the raw WQ row, and the offsets are still computed.
        if (visit != null) {
            VesselClass vesClass = (VesselClass) visit.getCarrierVesselClass();
            BinType SECTION_BIN_TYPE = BinType.findBinType("ABM_SECTION");
            BinContext STOWAGE_BIN_CONTEXT = BinContext.findBinContext("STOWAGE_CONTAINERS");
            AbstractBin binModel = vesClass.getVesclassBinModel();
            if (binModel != null) {
                AbstractBin binWithDeckAndRow = binModel.findDescendantBinByNameAndType(deckRow, STOWAGE_BIN_CONTEXT, SECTION_BIN_TYPE);
                if (binWithDeckAndRow != null) {
                    // The section is loaded by the primary key of the bin just found, so it is the
                    // same record seen as a CellSection.
                    CellSection section = (CellSection) HibernateApi.getInstance().load(CellSection.class, binWithDeckAndRow.getPrimaryKey());
                    // use the alternate row name when the WQ has any 40s or twins
                    boolean hasAny40sOrTwins = inWorkQueue.doesWqHaveAny40sOrTwins();
                    BinNameTypeEnum binType = hasAny40sOrTwins ? BinNameTypeEnum.ALTERNATE : BinNameTypeEnum.STANDARD;
                    row = section.getUserRowName(binType);
                } else {
                    LOGGER.error("getWqBerthDetails(" + inWorkQueue + "): " +
                            binModel + " does not contain deck+row " + deckRow);
                }
            } else {
                LOGGER.error("getWqBerthDetails(" + inWorkQueue + "): vessel class " +
                        vesClass.getVesclassId() + " has no ship bin model");
            }
        } else {
            LOGGER.error("getWqBerthDetails(" + inWorkQueue + "): invalid vessel " + inWorkQueue.getWqPosLocId());
        }


        // This holds either the section's user row name or, if the lookup failed, the raw WQ row.
        final String vesselBay = row;
        final String wqName = inWorkQueue.getWqName();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has vessel bay(%s)",
                    wqName,
                    vesselBay));
        }

        // 1. ship offset
        final VesselVisitBerthing vvb = findBerthingForVesselWorkQueue(inWorkQueue);
        final long wqQuay1dOffsetCm = getQuay1dOffsetForShipOffset(vvb, inWorkQueue.getWqVesselLcg());

        // 2. quay offset to bollard
        final Yard wqYard = inWorkQueue.getWqYard();
        final BerthMarker closestBollard = BerthMarker.findClosestBollard(wqQuay1dOffsetCm, wqYard);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has closest bollard(%s) for quay 1d offset(%scm)",
                    wqName,
                    closestBollard,
                    wqQuay1dOffsetCm));
        }

        // 3. bollard name and position
        final String bollardName = closestBollard.getBhmName();
        final Point bollardLoc = (Point) closestBollard.getBhmLocation();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has closest bollard location(%s)",
                    wqName,
                    bollardLoc));
        }

        // 4. wq offset to bollard
        final Long bollardToWqOffsetInBollard1dCm;
        // With no bollard location the details still return a bay and a bollard name, but the
        // offset stays null.
        if (bollardLoc == null) {
            bollardToWqOffsetInBollard1dCm = null;
        } else {
            final ArgoBerthModelUtils argoBerthModelUtils = new ArgoBerthModelUtils();
            final double bollardQuay1dOffsetCmDbl = argoBerthModelUtils.mapYardXyTo1dOffsetCm(wqYard.getYrdBinModel(), bollardLoc);
            final LinearOriginEnum berthingBollardsLinearOrigin = getBerthingBollardsLinearOrigin(vvb);

            // what direction does the quay's berth model position (1d offset along quay in cm) increase to:
            final LinearOriginEnum berthingModelLinearOrigin = getBerthModelLinearOrigin(vvb,
                    LinearOriginEnum.LEFT,  //don't care
                    LinearOriginEnum.RIGHT //don't care
                    );

            // What direction does the bollard 1d offset in cm with origin at facility position:
            final Long bollardToWqOffsetInBollard1dCmValue;
            // The berth model origin was limited to LEFT or RIGHT, so any other origin ends up
            // here as null. A missing origin leaves the bollard offset null instead of throwing.
            if (berthingBollardsLinearOrigin == null || berthingModelLinearOrigin == null) {
                LOGGER.warn(String.format("could not determine bollardOffsetCm due to lack of linear origin information for(%s)", vvb));
                bollardToWqOffsetInBollard1dCmValue = null;
            } else {
                // The yard XY mapping returns fractional centimetres. Rounding keeps the
                // subtraction in whole cm, so 11499.6 becomes 11500.
                final long bollardQuay1dOffsetCm = Math.round(bollardQuay1dOffsetCmDbl);
                final long bollardToWqOffsetInQuay1dCm = wqQuay1dOffsetCm - bollardQuay1dOffsetCm;
                // The offset is measured in quay 1d terms, so it is negated when the bollards
                // count the other way. For example, a WQ at 12000 cm and a bollard at 11500 cm
                // give 500 with the same origin and -500 with opposite origins.
                if (berthingBollardsLinearOrigin.equals(berthingModelLinearOrigin)) {
                    bollardToWqOffsetInBollard1dCmValue = bollardToWqOffsetInQuay1dCm;
                } else {
                    bollardToWqOffsetInBollard1dCmValue = -bollardToWqOffsetInQuay1dCm;
                }
            }


           bollardToWqOffsetInBollard1dCm = bollardToWqOffsetInBollard1dCmValue;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has bollard name(%s), bollard 1d offsetCm(%s)",
                    wqName,
                    bollardName,
                    bollardToWqOffsetInBollard1dCm));
        }
        final Long bollard1dOffsetCm = bollardToWqOffsetInBollard1dCm;
        // The returned details hold the values computed in this call and do not recompute them
        // later.
        return new IWqBerthDetails() {
            @Override
            @Nullable
            public String getBayIdentifier() {
                return vesselBay;
            }

            @Override
            @Nullable
            public String getBollardName() {
                return bollardName;
            }

            @Override
            @Nullable
            public Long getBollard1dOffsetCm() {
                return bollard1dOffsetCm;
            }

            @Override
            @NotNull
            public String toString() {
                return String.format("{bayIdentifier(%s),bollardName(%s),bollard1dOffsetCm(%s)}",
                        getBayIdentifier(),
                        getBollardName(),
                        getBollard1dOffsetCm());
            }
        };
    }

    /**
     * To get Quay 1d offset
     * @param inWq
     * @return
     * @throws BizViolation
     */
    @Override
    public long findWQBayBerthLocationCm(@NotNull final WorkQueue inWq) throws BizViolation {
        // This is the same computation as step 1 of getWqBerthDetails, using the visit's last
        // berthing.
        return getQuay1dOffsetForShipOffset(findBerthingForVesselWorkQueue(inWq), inWq.getWqVesselLcg());
    }

    /**
     * To find Berthing details(VesselVisitBerthing)
     * @param inWq
     * @return
     * @throws BizViolation
     */
    @Override
    @NotNull
    public VesselVisitBerthing findBerthingForVesselWorkQueue(@NotNull final WorkQueue inWq) throws BizViolation {
        // Every missing link in the chain from WQ to visit, details and last berthing throws a
        // BizViolation, so the result is never null.
        final CarrierVisit shipVisit = inWq.getOwnerFromLocation();
        if (shipVisit == null) {
            throw dataNotFoundException("getOwnerFromLocation()", inWq.toString());
        }
        final VesselVisitDetails visitDetails = VesselVisitDetails.resolveVvdFromCv(shipVisit);
        if (visitDetails == null) {
            throw dataNotFoundException("VesselVisitDetails.resolveVvdFromCv(shipVisit)", shipVisit.toString());
        }
        final VesselVisitBerthing visitBerthing = visitDetails.getLastBerthing();
        if (visitBerthing == null) {
            throw dataNotFoundException("getLastBerthing()", visitDetails.toString());
        }
        return visitBerthing;
    }

    /**
     * To get Quay1dOffset For ShipOffset
     * @param inVvb
     * @param inXpsShipOffset
     * @return
     * @throws BizViolation
     */
    @Override
    public long getQuay1dOffsetForShipOffset(@NotNull final VesselVisitBerthing inVvb, @Nullable final Long inXpsShipOffset) throws BizViolation {
        //get the berth location of the ship along the quay:
        final Long shipBerthQuay1dOffsetCm = inVvb.getBrthgBerthLocationCm();
        if (shipBerthQuay1dOffsetCm == null) {
            throw dataNotFoundException("getBrthgBerthLocationCm()", inVvb.toString());
        }

        // All three fallbacks in this method return the berth location unchanged, which is the
        // same as a ship offset of zero.
        if (isUndefinedWqVesselBayLcgValue(inXpsShipOffset)) {
            // the vessel bay offset is undefined, so the berth location itself is used
            LOGGER.warn(getDiagnosticMessageForZeroOffsetSubstitution(inXpsShipOffset,
                    shipBerthQuay1dOffsetCm,
                    inVvb,
                    "calculated offset determined to be an 'undefined' value"));
            return shipBerthQuay1dOffsetCm;
        }

        // This relies on the undefined check above treating null as undefined. Assertions run only
        // with -ea, and without it a null would fail when unboxed in the sum below.
        assert inXpsShipOffset != null : "invariant violated";

        // next logic about whether ship is aligned left or right, and whether quay 1d increases to the left or right
        final BerthSideTypeEnum berthSideTypeEnum = inVvb.getBrthgShipSideTo(); //example values starboard or port
        if (berthSideTypeEnum == null) {
            throw dataNotFoundException("getBrthgShipSideTo()", inVvb.toString());
        }
        // A null side throws, but any other side that is not starboard or port degrades to the
        // berth location with a warning.
        if (!(BerthSideTypeEnum.STARBOARD.equals(berthSideTypeEnum) || BerthSideTypeEnum.PORTSIDE.equals(berthSideTypeEnum))) {
            LOGGER.warn(getDiagnosticMessageForZeroOffsetSubstitution(inXpsShipOffset,
                    shipBerthQuay1dOffsetCm,
                    inVvb,
                    String.format("unsupported berthing side(%s)", berthSideTypeEnum)));
            return shipBerthQuay1dOffsetCm;
        }
        // Only starboard and port get past the checks above, so false here means port.
        final boolean isVesselOffsetsIncreasingToTheRight = BerthSideTypeEnum.STARBOARD.equals(berthSideTypeEnum);

        // Only RIGHT or LEFT is accepted. Any other origin comes back as null and falls back to
        // the berth location below.
        final LinearOriginEnum linearOriginEnum = getBerthModelLinearOrigin(inVvb, LinearOriginEnum.RIGHT, LinearOriginEnum.LEFT);
        if (linearOriginEnum == null) {
            LOGGER.warn(getDiagnosticMessageForZeroOffsetSubstitution(inXpsShipOffset,
                    shipBerthQuay1dOffsetCm,
                    inVvb,
                    "unsupported quay 1d linear origin type(null)"));
            return shipBerthQuay1dOffsetCm;
        }
        final boolean isBerthModelOffsetsIncreasingToTheRight = LinearOriginEnum.RIGHT.equals(linearOriginEnum);

        // we determined ship and quay offsets increase to the left or right.

        // if they are the same direction, then add the ship's offset to the quay:
        final boolean isVesselAndBerthModelSameOffsetDirection = isVesselOffsetsIncreasingToTheRight == isBerthModelOffsetsIncreasingToTheRight;
        final long quay1dOffsetForShipOffset;
        if (isVesselAndBerthModelSameOffsetDirection) {
            // For example, a berth location of 50000 cm and a ship offset of 1200 cm give 51200
            // when the directions match and 48800 when they oppose.
            quay1dOffsetForShipOffset = shipBerthQuay1dOffsetCm + inXpsShipOffset;
        } else {
            quay1dOffsetForShipOffset = shipBerthQuay1dOffsetCm - inXpsShipOffset;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("returning quay1dOffsetForShipOffset(%s) as (shipBerthQuay1dOffsetCm(%s) %s shipOffset(%s)) from berthSideTypeEnum(%s), linearOriginEnum(%s) for(%s)",
                    quay1dOffsetForShipOffset,
                    shipBerthQuay1dOffsetCm,
                    isVesselAndBerthModelSameOffsetDirection ? "+" : "-",
                    inXpsShipOffset,
                    berthSideTypeEnum,
                    linearOriginEnum,
                    inVvb));
        }
        return quay1dOffsetForShipOffset;
    }

    /**
     * To get Linear Origin for Berth Model
     * @param inVvb
     * @param inAllowedLinearOrigins
     * @return
     * @throws BizViolation
     */
    @Override
    @Nullable
    public LinearOriginEnum getBerthModelLinearOrigin(@NotNull final VesselVisitBerthing inVvb, @NotNull final LinearOriginEnum... inAllowedLinearOrigins) throws BizViolation {
        final Quay quay = inVvb.getBrthgQuay();
        if (quay == null) {
            throw dataNotFoundException("getBrthgQuay()", inVvb.toString());
        }
        final Facility facility = quay.getQuayFacility();
        if (facility == null) {
            throw dataNotFoundException("getQuayFacility()", quay.toString());
        }
        final Complex complex = facility.getFcyComplex();
        if (complex == null) {
            throw dataNotFoundException("getFcyComplex()", facility.toString());
        }
        final Long berthModelGkey = complex.getCpxBerthModelGkey();
        if (berthModelGkey == null) {
            throw dataNotFoundException("getCpxBerthModelGkey()", complex.toString());
        }
        final BerthModel berthModel = (BerthModel) HibernateApi.getInstance().get(BerthModel.class, berthModelGkey);
        if (berthModel == null) {
            throw dataNotFoundException("HibernateApi.getInstance().get(BerthModel.class)", berthModelGkey.toString());
        }
        final LinearOriginEnum linearOriginEnum = berthModel.getBrmLinearOrigin(); //example values left or right
        // Empty varargs accept any origin, including null. With a non-empty list, an origin
        // outside it is reported as null, the same as a missing origin.
        if ((inAllowedLinearOrigins.length > 0) && !Arrays.asList(inAllowedLinearOrigins).contains(linearOriginEnum)) {
            return null;
        }
        return linearOriginEnum;
    }

    /**
     * Get diagnostic details about why bollard linear origin can't be determined
     * @param inVesselVisitBerthing
     * @return
     */
    private static String getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(
            @NotNull final VesselVisitBerthing inVesselVisitBerthing,
            @NotNull final String inDetailMessage) {
        return String.format("berthing bollard linear origin could not be determined for(%s) because %s",
                inVesselVisitBerthing,
                inDetailMessage);
    }

    /**
     * To get Berthing Bollards Linear Origin
     * @param inVesselVisitBerthing
     * @return
     */
    @Override
    @Nullable
    public LinearOriginEnum getBerthingBollardsLinearOrigin(@NotNull final VesselVisitBerthing inVesselVisitBerthing) {
        // A null indicator means the bollard direction is unknown. Unlike the quay offset path,
        // this method logs and returns null instead of throwing.
        final Boolean highBollardForwardIndicator = getHighBollardForwardIndicator(inVesselVisitBerthing);

        if (highBollardForwardIndicator == null) {
            LOGGER.error(getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(inVesselVisitBerthing,
                    "can't determine high bollard"));
            return null;
        }

        final BerthSideTypeEnum berthSideTypeEnum = inVesselVisitBerthing.getBrthgShipSideTo();
        if (berthSideTypeEnum == null) {
            LOGGER.error(getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(inVesselVisitBerthing,
                    "can't determine berthing side"));
            return null;
        }
        final boolean isStarboardBerthing = BerthSideTypeEnum.STARBOARD.equals(berthSideTypeEnum);
        if (!(isStarboardBerthing || BerthSideTypeEnum.PORTSIDE.equals(berthSideTypeEnum))) {
            LOGGER.error(getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(inVesselVisitBerthing,
                    "unsupported berthing side"));
            return null;
        }

        // we don't care whether bollards are on the quay side here:
        final LinearOriginEnum berthingBollardsLinearOrigin;
        // Starboard berthing with the high bollard forward, or port berthing with the high bollard
        // aft, counts bollards with a RIGHT origin. The other two combinations give LEFT.
        if (isStarboardBerthing == highBollardForwardIndicator) {
            berthingBollardsLinearOrigin = LinearOriginEnum.RIGHT;
        } else {
            berthingBollardsLinearOrigin = LinearOriginEnum.LEFT;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("returning berthingBollardsLinearOrigin(%s) from berthSideTypeEnum(%s) and highBollardForwardIndicator(%s)",
                    berthingBollardsLinearOrigin,
                    berthSideTypeEnum,
                    highBollardForwardIndicator));
        }
        return berthingBollardsLinearOrigin;
    }

    /**
     * To get Bollard Number
     * @param inBollardName
     * @return
     */
    @Nullable
    private static Long getBollardNumber(@Nullable final String inBollardName) {
        if (inBollardName == null) {
            LOGGER.error("can't parse bollard number for null value");
            return null;
        }
        try {
            // Only the leading run of non-digits is stripped, so "B12" parses to 12. "B12A" leaves
            // "12A", and "B" leaves an empty string; both throw and give null. A name that starts
            // with a digit is parsed unchanged.
            return Long.parseLong(inBollardName.replaceFirst("[^0-9]*", ""));
        } catch (NumberFormatException e) {
            LOGGER.error(String.format("can't parse bollard number for(%s): %s(%s)",
                    inBollardName,
                    e.getClass().getSimpleName(),
                    e.getMessage()));
            return null;
        }
    }
}
