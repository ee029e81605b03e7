package com.talbero.control.business.decking.rail.model;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.rail.IRailMovePredispatcherSolveStrategy;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test suite for the rail move predispatcher: assertions and helpers that check rail transfer-zone decking
 * eligibility, candidate lists and fail-to-deck service events.
 */
public class RailMovePredispatcherSaTestSuite extends BaseControlTestCase {

    /**
     * Check whether the input RGC WI is split at a rail TZ, as expected.
     * @param inInRgcWi The RGC WI.
     * @param inFetchStageMoveAppearsBeforeRgcWi If the transfer WI appears before the RGC.
     *                                           If true, the TP is the origin position of the RGC.
     *                                           If false, the TP is the destination position of the RGC.
     * @param inIsSplitAtRailTzExpected True if the RGC is expected to be split at the rail TZ.
     * @param inExpectedRailTzStagePosName Expected origin position name of the first move of the split.
     *                                     If null, it will not be asserted.
     * @param inExpectedRailTzDecPosName Expected destination position name of the second move of the split.
     *                                   If null, the positions of a split are not asserted.
     * @return The previous (or next) WI of the RGC.
     */
    @Nullable
    protected WorkInstruction assertWiSplitAtRailTz(@NotNull WorkInstruction inInRgcWi,
                                                    boolean inFetchStageMoveAppearsBeforeRgcWi,
                                                    boolean inIsSplitAtRailTzExpected,
                                                    @Nullable String inExpectedRailTzStagePosName,
                                                    @Nullable String inExpectedRailTzDecPosName) {
        // The direction flag picks both sides of the split. If the fetch-stage move comes first,
        // the TP is the RGC's origin and the transfer is its previous WI. Otherwise the TP is the
        // RGC's destination and the transfer is its next WI.
        LocPosition tpPos = inFetchStageMoveAppearsBeforeRgcWi ?
                inInRgcWi.getWiFromPosition() : inInRgcWi.getWiToPosition();
        String tpPosDesc = inFetchStageMoveAppearsBeforeRgcWi ? " origin " : " destination ";
        WorkInstruction transferWi = inFetchStageMoveAppearsBeforeRgcWi ?
                inInRgcWi.getPreviousWorkInstruction() : inInRgcWi.getNextWorkInstruction();
        String transferBeforeOrAfterRgcWi = inFetchStageMoveAppearsBeforeRgcWi ? "before" : "after";
        if (inIsSplitAtRailTzExpected) {
            // The TP position is dereferenced just below, so it is checked first. A missing
            // position then fails with a message instead of a NullPointerException.
            assertNotNull("Transfer WI present " + transferBeforeOrAfterRgcWi + " RGC " + inInRgcWi.describeWi(), tpPos);
            assertTrue(inInRgcWi.describeWi() + tpPosDesc + tpPos + " is a rail TP", isRailTp(tpPos.getPosBin()));

            assertNotNull("Transfer WI present " + transferBeforeOrAfterRgcWi +" RGC " + inInRgcWi.describeWi(), transferWi);
            assertEquals(transferWi.describeWi() + " should be in the rail transfer WQ, found in " + transferWi.getWiWorkQueue(),
                    WqTypeEnum.YARD, transferWi.getWiWorkQueue().getWqType());

            // The transfer WI must already be sequenced, with a sequence number strictly greater
            // than 0.
            assertTrue(transferWi.describeWi() + " should have non-0 sequence #", transferWi.getWiSequence().longValue() > 0L);

            // After a split the RGC must be the imminent move, while the transfer WI is the
            // standard fetch.
            assertEquals(inInRgcWi.describeWi() + " WiEcStateFetch", WiEcStateEnum.IMMINENT_MOVE, inInRgcWi.getWiEcStateFetch());
            assertEquals(transferWi.describeWi() + " WiEcStateFetch", WiEcStateEnum.STANDARD_FETCH, transferWi.getWiEcStateFetch());

            // Split positions are checked only when a decking position name is given. The stage
            // position is checked only if it is also given, so callers can assert one end without
            // the other.
            if (inExpectedRailTzDecPosName != null) {
                if (inFetchStageMoveAppearsBeforeRgcWi) {
                    if (inExpectedRailTzStagePosName != null) {
                        assertEquals("Transfer " + transferWi.describeWi() + " should be from the specified slot ",
                                inExpectedRailTzStagePosName, transferWi.getWiFromPosition().getPosName());
                    }
                    assertEquals("RGC " + inInRgcWi.describeWi() + " should be to the specified slot ",
                            inExpectedRailTzDecPosName, inInRgcWi.getWiToPosition().getPosName());
                } else {
                    if (inExpectedRailTzStagePosName != null) {
                        assertEquals("RGC " + inInRgcWi.describeWi() + " should be from the specified slot ",
                                inExpectedRailTzStagePosName, inInRgcWi.getWiFromPosition().getPosName());
                    }
                    assertEquals("Transfer " + transferWi.describeWi() + " should be to the specified slot ",
                            inExpectedRailTzDecPosName, transferWi.getWiToPosition().getPosName());
                }

                LOGGER.debug(inInRgcWi.describeWi() + " is split at rail TZ and marked for fetch -- as expected");
            }
        } else {
            // When no split is expected, a transfer WI that may be considered complete is still
            // tolerated. Only one still in progress fails the check.
            if (transferWi != null && !transferWi.mayConsiderComplete()) {
                fail("Incomplete transfer " + transferWi.describeWi() + " present for " + inInRgcWi.describeWi());
            }

            LOGGER.debug(inInRgcWi.describeWi() + " is NOT split at rail TZ -- as expected");

            // Without a split, the RGC's own from and to positions are checked, and only when both
            // names are supplied.
            if (inExpectedRailTzStagePosName != null && inExpectedRailTzDecPosName != null) {
                assertWiFromAndToPos(inInRgcWi, inExpectedRailTzStagePosName, inExpectedRailTzDecPosName);
            }
        }

        // In the non-split case this may be null, so callers must check before using it.
        return transferWi;
    }

    protected boolean isRailTp(@NotNull AbstractBin inBin) {
        // The transfer zone is taken to be the level-2 ancestor of the bin. A bin with no such
        // ancestor is never a rail TP.
        AbstractBin tzBin = inBin.findAncestorBinAtLevel(2L);
        if (tzBin == null) {
            return false;
        }

        List<TransferZoneAssociation> tzAssociations =
                TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(tzBin.getAbnGkey());
        for (TransferZoneAssociation association : tzAssociations) {
            AbstractBin bin = association.getTzaStowageBin();
            // Only the first association whose stowage bin is a TrackPlan decides the result, and
            // the method returns right there. The transfer location is looked up for the input bin
            // itself, and only ROWHIGH or ROWLOW counts as a rail TP.
            if (AbstractBin.isBinInstanceOf(bin, TrackPlan.class)) {
                TransferLocationEnum tzaLocation = getYardUtils().findTransferLocation(inBin);
                return tzaLocation == TransferLocationEnum.ROWHIGH || tzaLocation == TransferLocationEnum.ROWLOW;
            }
        }

        return false;
    }

    protected void assertWiIsEligibleForRailTzDecking(@NotNull WorkInstruction inRgcWi) {
        assertWiEligibilityForRailTzDecking(inRgcWi, true);
    }

    protected void assertWiIsNotEligibleForRailTzDecking(@NotNull WorkInstruction inRgcWi) {
        assertWiEligibilityForRailTzDecking(inRgcWi, false);
    }

    protected void assertWiEligibilityForRailTzDecking(
            @NotNull WorkInstruction inRgcWi, boolean inExpectedToBeEligible) {
        StringBuilder reasonString = new StringBuilder();
        // The representative cross-track TZs are computed once, on the first eligibility check,
        // from the track plan of the current _data. They are then reused by every later check on
        // this suite instance, so changing _data afterwards does not refresh them.
        if (_repCrossTrackTzs == null) {
            _repCrossTrackTzs = getDefaultRailMovePredispatcherSolveStrategy().
                    getRepresentativeTzsOnSeparateTrackSides(_data.getTrackPlanGkey());
        }

        boolean isWiCandidate = getDefaultRailMovePredispatcherSolveStrategy().isWiEligibleForRailTzDecking(
                inRgcWi, _data.getTrackPlanGkey(), _defaultOriginYardPosNameForTbdu, _repCrossTrackTzs, reasonString);
        // On an unexpected false, the strategy's reason goes into the failure message. On an
        // expected false, it is only logged.
        if (inExpectedToBeEligible) {
            assertEquals("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() + ") reason: " + reasonString,
                    inExpectedToBeEligible, isWiCandidate);
            LOGGER.debug("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() + ") returning true -- as expected");
        } else {
            assertEquals("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() + ")",
                    inExpectedToBeEligible, isWiCandidate);
            LOGGER.debug("isWiEligibleForRailTzDecking(" + inRgcWi.describeWi() +
                    ") returning false -- as expected, reason: " + reasonString);
        }
    }

    protected void assertWiIsInRailTzDeckingCandidateList(@NotNull WorkInstruction inRgcWi) {
        assertWiPresenceInRailTzDeckingCandidateList(inRgcWi, true);
        LOGGER.debug("listRailTzDeckingCandidateWis() includes " + inRgcWi.describeWi() + " -- as expected");
    }

    /**
     * Check that the WI is not in the list of rail TZ decking candidates.
     *
     * @param inRgcWi The RGC to assert.
     */
    protected void assertWiIsNotInRailTzDeckingCandidateList(@NotNull WorkInstruction inRgcWi) {
        assertWiPresenceInRailTzDeckingCandidateList(inRgcWi, false);
        LOGGER.debug("listRailTzDeckingCandidateWis() excludes " + inRgcWi.describeWi() + " -- as expected");
    }

    /**
     * Makes sure no WIs of the given unit are in the list of candidates.
     *
     * @param inCtrId The id of the unit whose WIs must be absent.
     */
    protected void assertUnitIsNotInRailTzDeckingCandidateList(@NotNull String inCtrId) {
        // An empty candidate list passes trivially. Units are matched on the primary equipment id.
        for (WorkInstruction wi : listRailTzDeckingCandidateWis()) {
            assertFalse("listRailTzDeckingCandidateWis() includes " + wi.describeWi(), inCtrId.equals(wi.getPrimaryEqId()));
        }
        LOGGER.debug("listRailTzDeckingCandidateWis() excludes all WIs of " + inCtrId + " -- as expected");
    }

    /**
     * Check that the TZ Decker Fail-to-Deck service event exists for the given WI.
     *
     * @param inWi The WI to check for a service event.
     */
    protected void assertFtdServiceEventExistsForWi(WorkInstruction inWi) {
        assertFtdServiceEventExistenceForWi(inWi, true);
        LOGGER.debug("Rail TZ Decker Fail to Deck Service Event found for " + inWi.describeWi() + " -- as expected");
    }

    /**
     * Asserts TZ Decker Fail-to-Deck service event does not exist for the given WI.
     *
     * @param inWi The WI to check for a service event.
     */
    protected void assertFtdServiceEventDoesNotExistForWi(WorkInstruction inWi) {
        assertFtdServiceEventExistenceForWi(inWi, false);
        LOGGER.debug("Rail TZ Decker Fail to Deck Service Event was not found for " + inWi.describeWi() + " -- as expected");
    }

    /**
     * Asserts TZ Decker Fail-to-Deck service event, for the given WI, either does or does not lie in system, based upon
     * parameter.
     *
     * @param inWi             WI to assert the existence of service event for.
     * @param inExpectedResult If the service event should have been found to lie in system.
     */
    protected void assertFtdServiceEventExistenceForWi(WorkInstruction inWi, boolean inExpectedResult) {
        // The event type is looked up per WI, so different WIs may be checked against different
        // event types.
        EventType eventType = TransferZoneDeckerUtils.getEventTypeForTzDeckerFailToDeck(inWi);
        List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inWi.getEntityName(), inWi.getWiGkey(), eventType);
        // This compares presence rather than count, so it is the same check whether or not an
        // event is expected.
        assertEquals("TZ Decker Fail to Deck Service Event present for " + inWi.describeWi(), inExpectedResult, !events.isEmpty());

        // When an event is expected, exactly one unacknowledged event must exist. A duplicate
        // fails even though presence passed.
        if (inExpectedResult) {
            assertTrue("More than 1 (found " + events.size() + ") TZ Decker Fail to Deck Service Event present for " +
                            inWi.describeWi(), events.size() == 1);
        }
    }

    /**
     * List the WIs to split at a rail TZ, using the default strategy with this suite's current settings.
     *
     * @return the candidate WIs.
     */
    protected final List<WorkInstruction> listRailTzDeckingCandidateWis() {

        // The candidate list is rebuilt on every call from the current track plan and the current
        // override values. Overrides therefore take effect on the next call, with no reset needed.
        return getDefaultRailMovePredispatcherSolveStrategy().listRailTzDeckingCandidateWis(_data.getTrackPlanGkey(),
                _defaultOriginYardPosNameForTbdu, _maxLoadMovesPerWqToSplitAtRailTz, _maxCrossTrackMovesPerWqToSplitAtRailTz);
    }

    protected void assertWiPresenceInRailTzDeckingCandidateList(
            @NotNull WorkInstruction inWi, boolean inExpectedInTheList) {
        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        // Membership relies on WorkInstruction equality, which is applied to the freshly listed
        // WIs.
        assertEquals("listRailTzDeckingCandidateWis() includes " + inWi.describeWi(),
                inExpectedInTheList, wisToTzDeck.contains(inWi));
    }

    protected void assertCountOfRailTzDeckingCandidateWis(int inExpectedNumberOfCandidateWis) {

        List<WorkInstruction> wisToTzDeck = listRailTzDeckingCandidateWis();
        assertEquals("length of listRailTzDeckingCandidateWis() list",
                inExpectedNumberOfCandidateWis, wisToTzDeck.size());
        LOGGER.debug("length of listRailTzDeckingCandidateWis() list is " + inExpectedNumberOfCandidateWis + " -- as expected");
    }

    protected IRailMovePredispatcherSolveStrategy getDefaultRailMovePredispatcherSolveStrategy() {
        try {
            // A new strategy instance is created from the Groovy script on each call.
            return (IRailMovePredispatcherSolveStrategy) ArgoTestUtil
                    .createGroovyClassInstanceInMemClassCache(DEFAULT_RAIL_MOVE_PREDISP_STRATEGY);

        } catch (Exception e) {
            // fail() throws, so the null below is never returned. Java still needs a return
            // statement after the catch.
            fail(e.getLocalizedMessage());
        }

        return null;
    }

    protected void overrideMaxLoadMovesPerWqToSplitAtRailTz(int inMaxLoadMovesPerWqToSplitAtRailTz) {
        _maxLoadMovesPerWqToSplitAtRailTz = inMaxLoadMovesPerWqToSplitAtRailTz;
        LOGGER.info("MaxLoadMovesPerWqToSplitAtRailTz set to " + _maxLoadMovesPerWqToSplitAtRailTz);
    }

    protected void overrideMaxCrossTrackMovesPerWqToSplitAtRailTz(int inMaxCrossTrackMovesPerWqToSplitAtRailTz) {
        _maxCrossTrackMovesPerWqToSplitAtRailTz = inMaxCrossTrackMovesPerWqToSplitAtRailTz;
        LOGGER.info("MaxCrossTrackMovesPerWqToSplitAtRailTz set to " + _maxCrossTrackMovesPerWqToSplitAtRailTz);
    }

    protected void overrideDefaultOriginYardPosNameForTbdu(String inDefaultOriginYardPosNameForTbdu) {
        _defaultOriginYardPosNameForTbdu = inDefaultOriginYardPosNameForTbdu;
        LOGGER.info("DefaultOriginYardPosNameForTbdu set to " + _defaultOriginYardPosNameForTbdu);
    }

    /**
     * Indicate if the transfer queue split is dependent upon WI side.
     *
     * @param inIsTransferQueueSplitSideDependent True if side dependent, false otherwise.
     */
    public void setTransferQueueSplitSideDependent(boolean inIsTransferQueueSplitSideDependent) {
        _isTransferQueueSplitSideDependent = inIsTransferQueueSplitSideDependent;
    }


    public void setMustPlanDischargesToEcAfterSplit(boolean inMustPlanDischargesToEcAfterSplit) {
        _mustPlanDischargesToEcAfterSplit = inMustPlanDischargesToEcAfterSplit;
    }


    /**
     * Indicate if the transfer queue split is dependent upon WI move kind.
     *
     * @param inIsTransferQueueSplitMoveKindDependent True if move kind dependent, false otherwise.
     */
    public void setTransferQueueSplitMoveKindDependent(boolean inIsTransferQueueSplitMoveKindDependent) {
        _isTransferQueueSplitMoveKindDependent = inIsTransferQueueSplitMoveKindDependent;
    }

    /**
     * Indicate if the transfer queue split is dependent upon the train visit.
     *
     * @param inIsTransferQueueSplitTrainVisitDependent True if train visit dependent, false otherwise.
     */
    public void setTransferQueueSplitTrainVisitDependent(boolean inIsTransferQueueSplitTrainVisitDependent) {
        _isTransferQueueSplitTrainVisitDependent = inIsTransferQueueSplitTrainVisitDependent;
    }


    /**
     * Default cap on load moves per WQ for splitting at a rail TZ. It can be changed per test
     * through overrideMaxLoadMovesPerWqToSplitAtRailTz.
     */
    private int _maxLoadMovesPerWqToSplitAtRailTz = 10;

    /**
     * Default cross-track cap. It can be changed per test through
     * overrideMaxCrossTrackMovesPerWqToSplitAtRailTz.
     */
    private int _maxCrossTrackMovesPerWqToSplitAtRailTz = 0;

    private String _defaultOriginYardPosNameForTbdu = "";
    private boolean _isTransferQueueSplitSideDependent;
    private boolean _mustPlanDischargesToEcAfterSplit;
    private boolean _isTransferQueueSplitMoveKindDependent;
    private boolean _isTransferQueueSplitTrainVisitDependent;

    // Variables for each test
    private RgcSchedulerTestData _data;

    /**
     * Filled lazily by assertWiEligibilityForRailTzDecking and null until then.
     */
    private List<AbstractBin> _repCrossTrackTzs;

    // File names
    private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/RailMovePredispatchLayoutData.xml";
    private static final String RGC_MOVE_DATA_XML = "testdata/rgcdata/RailMovePredispatchMoveData.xml";

    // Transfer WI/RGC split
    private static final String DEFAULT_RAIL_MOVE_PREDISP_STRATEGY =
            "extension/system/rail/RailMovePredispatcherSolveStrategy.groovy";
    private static final int MAX_CROSS_TRACK_MOVES_TO_SPLIT_AT_RAIL_TZ = 10;

    // Transfer zones
    private static final String TRANSFER_ZONE_NAME_1 = "RDKTZ1";
    private static final String TRANSFER_ZONE_NAME_2 = "RDKTZ2";
    private static final String TRANSFER_ZONE_NAME_3 = "ETZ1";
    private static final String YARD_STOW_BLOCK_SIDE_1 = "RTZDB1";
    private static final String YARD_STOW_BLOCK_SIDE_2 = "RTZDB2";
    private static final String HEAP_BLOCK = "ZHEAP";
    private static final String DEFAULT_TRANSFER_WQ = "RAIL_TRANSFER";
    private static final String YARD_POS_PREFIX = "Y-YRD1111-";

    // RLOD moves
    private static final String RLOD_11_ID = "TEST040404";
    private static final String RLOD_12_ID = "TEST040405";
    private static final String RLOD_13_ID = "TEST040406";
    private static final String RLOD_TBD1_ID = "TEST_TBD1";
    private static final String RLOD_TBD2_ID = "TEST_TBD2";
    private static final String RLOD_11_ORIGIN_POS = YARD_POS_PREFIX + "RT0011.1";
    private static final String RLOD_11_DEST_POS = "R-RCRA1-1B1";
    private static final String RLOD_11_TZ_SLOT = "R001001.1";
    private static final Long RLOD_11_TZ_TIER = 2L;
    /**
     * Full yard position built from the prefix, for example "Y-YRD1111-" + "R001001.1" gives
     * "Y-YRD1111-R001001.1".
     */
    private static final String RLOD_11_TZ_POS = YARD_POS_PREFIX + RLOD_11_TZ_SLOT;
    private static final String RLOD_12_ORIGIN_POS = YARD_POS_PREFIX + "RT0012.1";
    private static final String RLOD_12_DEST_POS = "R-RCRA2-1B1";
    private static final String RLOD_12_TZ_STRADDLE_SLOT = "R006005.1";
    private static final String RLOD_12_TZ_EMPTY_SLOT = "E011001.1";
    private static final String RLOD_TBD1_SLOT = "1B1";
    private static final String RLOD_TBD1_TZ_SLOT = "R001002.1";
    private static final Long RLOD_TBD1_TZ_TIER = 1L;
    private static final String RLOD_TBD2_SLOT = "2B1";
    private static final String RLOD_TBD2_TZ_SLOT = "R001003.1";
    private static final Long RLOD_TBD2_TZ_TIER = 1L;

    // More RLOD moves
    private static final String RLOD_21_ID = "TEST040504";
    private static final String RLOD_22_ID = "TEST040505";
    private static final String RLOD_23_ID = "TEST040506";
    private static final String RLOD_WQ1_NAME = "LQ1";
    private static final String RLOD_WQ2_NAME = "LQ2";
    private static final String RLOD_TBD_WQ_NAME = "LQ_TBD";

    // RDSC moves
    private static final String RDSC_1_ID = "TEST050505";
    private static final String RDSC_1_ORIGIN_POS = "R-RCRB1-1B1";
    private static final String RDSC_1_DEST_POS = "RT0011.1";
    /**
     * This resolves to "Y-YRD1111-RT0011.1", the same position as RLOD_11_ORIGIN_POS.
     */
    private static final String RDSC_1_DEST_FULL_POS = YARD_POS_PREFIX + RDSC_1_DEST_POS;
    private static final String RDSC_1_DEST_EC = YARD_POS_PREFIX + "EQPC";
    private static final String RDSC_1_TZ_SLOT = "R001005.1";
    private static final Long RDSC_1_TZ_TIER = 1L;
    private static final String RDSC_1_TZ_POS = YARD_POS_PREFIX + RDSC_1_TZ_SLOT;
    private static final String RDSC_2_ID = "TEST050509";
    /**
     * RDSC_2 uses the same TZ slot as RLOD_12_TZ_EMPTY_SLOT ("E011001.1"), so both moves compete
     * for one slot.
     */
    private static final String RDSC_2_TZ_SLOT = RLOD_12_TZ_EMPTY_SLOT;
    private static final String RDSC_3_ID = "TEST050507";
    // RDSC WQs
    private static final String RDSC_WQ_NAME = "DQ";

    // Craneturning moves
    private static final String CRTR_11_ID = "TEST060101";
    private static final String CRTR_12_ID = "TEST060102";
    private static final String CRTR_21_ID = "TEST060201";
    private static final String CRTR_31_ID = "TEST060301";

    private static final String CRTR_11_ORIGIN_POS = YARD_POS_PREFIX + "EH1";
    private static final String CRTR_11_DEST_POS = YARD_POS_PREFIX + "RT0093.1";
    /**
     * This slot is also RLOD_12_TZ_EMPTY_SLOT, so it is shared with RLOD_12 and RDSC_2.
     */
    private static final String CRTR_11_TZ_SLOT_1 = RLOD_12_TZ_EMPTY_SLOT;
    private static final String CRTR_11_TZ_SLOT_1_LONG = YARD_POS_PREFIX + CRTR_11_TZ_SLOT_1;
	private static final Long CRTR_11_TZ_TIER_1 = 1L;
    private static final String CRTR_HEAP_DEST_BLOCK = "EH1";
    private static final String CRTR_11_TZ_SLOT_2 = "R006023.1";
    private static final String CRTR_11_TZ_SLOT_2_LONG = YARD_POS_PREFIX   + CRTR_11_TZ_SLOT_2;
	private static final Long CRTR_11_TZ_TIER_2 = 1L;
	private static final String CRTR_12_TZ_SLOT_1 = "E011002.1";
    private static final String CRTR_12_TZ_SLOT_1_LONG = YARD_POS_PREFIX + CRTR_11_TZ_SLOT_1;
	private static final Long CRTR_12_TZ_TIER_1 = 1L;

    // WQs for craneturning
    private static final String CRTR_WQ1_NAME = "CTQ1";
    private static final String CRTR_WQ2_NAME = "CTQ2";

    // Craneturning of preassigned TBD moves
    private static final String CRTR_TBDU_ORIGIN_BLOCK = "EH1";
    private static final String CRTR_TBDU_YARD_DEST_POS = "RT0093.1";
    // Not craneturnable
    private static final Collection<String> INVALID_CRTR_MOVE_IDS = ImmutableSet.of(CRTR_31_ID);

    // Rail cars used in unit tests
    private static final String RCAR_SPOTTED = "RCRA1";
    private static final String RCAR_UNSPOTTED_RLOD = "RCRA5";
    private static final String RCAR_UNSPOTTED_RDSC = "RCRB5";
    private static final String RCAR_POS = "1B1";
    private static final String RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RLOD = "RCRF1";
    private static final String RCAR_SPOTTED_ON_DIFF_TRACK_PLAN_RDSC = "RCRF2";
    private static final String RCAR_UNSPOTTED_ON_DIFF_TRACK_PLAN = "RCRF5";

    // Rail WQs
    private static final String RAIL_CROSSTRACK_WQ_EMPTY = "RAIL_TRANSFER_EMPTY";
    private static final String RAIL_CROSSTRACK_WQ_STRADDLE = "RAIL_TRANSFER_STRADDLE";

    /**
     * Static state is shared by all tests in this class rather than reset per test.
     */
    private static boolean _testEnvInitialized;
    private static RgcSchedulerTestData _initializedGlobalData;

    private static IProblemSolver _problemSolver;

    private static Long _yardKey;

    private static final Logger LOGGER = Logger.getLogger(RailMovePredispatcherSaTestSuite.class);

    static {
        // Forced to DEBUG so that the "as expected" debug messages from the assertions are always
        // written.
        LOGGER.setLevel(Level.DEBUG);
    }

    private static final String SOLVE_STRATEGY = "system.rail.RailMovePredispatcherSolveStrategy";
    private static final String SOLVE_STRATEGY_LOGGER = "com.talbero.extension.dispatch.rail";
}
