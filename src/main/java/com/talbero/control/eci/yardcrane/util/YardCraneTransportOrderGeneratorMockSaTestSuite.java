/*
 * Unit-tests static helpers of YardCraneTransportOrderGenerator with EasyMock objects only. The
 * ITV test links a crane WI to a previous (inbound) WI and a next (outbound) WI, each leading to
 * an ITV work assignment and a CHE. It switches individual links to null and checks the CHE short
 * name returned for each direction. The move direction test maps each work assignment move
 * purpose, together with a bay type for LADEN_REDIRECT, to its expected MoveDirection.
 */
package com.talbero.control.eci.yardcrane.util;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.esb.yardcrane.YcBayType;
import com.talbero.inventory.business.moves.WorkInstruction;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.junit.Test;

public class YardCraneTransportOrderGeneratorMockSaTestSuite extends TestCase {

    private static final String UTR_ID_IB = "UTR01";
    private static final String UTR_ID_OB = "UTR02";
    private static final boolean IS_TRANSFER_OUT = true;

    public void testGetItvNameFromChainedWi() {
        boolean prevWiValid = true;
        boolean nextWiValid = true;
        boolean craneItvValid = true;
        boolean utrWaIbValid = true;
        boolean utrWaObValid = true;

        // All chain links are valid and the crane WI has no ITV work assignment of its own, so the
        // names come from the chained WIs: "UTR01" inbound and "UTR02" outbound.
        doOneGetItvNameFromChainedWiTest(UTR_ID_IB, UTR_ID_OB, prevWiValid, nextWiValid, !craneItvValid, utrWaIbValid,
                utrWaObValid, UTR_ID_IB, UTR_ID_OB);

        // The previous and next WIs exist but have no ITV work assignment, so both lookups are
        // expected to return null.
        doOneGetItvNameFromChainedWiTest(UTR_ID_IB, UTR_ID_OB, prevWiValid, nextWiValid, !craneItvValid, !utrWaIbValid,
                !utrWaObValid, null, null);

        // With no previous or next WI there is no chain to follow, so both results are expected to
        // be null.
        doOneGetItvNameFromChainedWiTest(UTR_ID_IB, UTR_ID_OB, !prevWiValid, !nextWiValid, !craneItvValid, utrWaIbValid,
                utrWaObValid, null, null);

        // When the crane WI has its own ITV work assignment, the test expects null for both
        // directions even though the chain is valid.
        doOneGetItvNameFromChainedWiTest(UTR_ID_IB, UTR_ID_OB, prevWiValid, nextWiValid, craneItvValid, utrWaIbValid,
                utrWaObValid, null, null);
    }

    @SuppressWarnings("unchecked")
    private void doOneGetItvNameFromChainedWiTest(final String inUtrIdIb, final String inUtrIdOb,
                                                  final boolean inPrevWiValid, final boolean inNextWiValid, final boolean inCraneItvValid,
                                                  final boolean inUtrWaIbValid, final boolean inUtrWaObValid,
                                                  final String inExpectIdIb, final String inExpectIdOb) {
        WorkInstruction craneWi = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        WorkInstruction utrWiIb = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        WorkInstruction utrWiOb = (WorkInstruction) EasyMock.createMock(WorkInstruction.class);
        WorkAssignment utrWaIb = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        WorkAssignment utrWaOb = (WorkAssignment) EasyMock.createMock(WorkAssignment.class);
        Che utrIb = (Che) EasyMock.createMock(Che.class);
        Che utrOb = (Che) EasyMock.createMock(Che.class);

        // The previous WI stands for the inbound leg and the next WI for the outbound leg; a false
        // flag turns that link into null.
        EasyMock.expect(craneWi.getPreviousWorkInstruction()).andReturn(inPrevWiValid ? utrWiIb : null).atLeastOnce();
        EasyMock.expect(craneWi.getNextWorkInstruction()).andReturn(inNextWiValid ? utrWiOb : null).atLeastOnce();
        // anyTimes allows the generator to call this zero or more times; when the flag is true it
        // returns the inbound work assignment.
        EasyMock.expect(craneWi.getWiItvWorkAssignment()).andReturn(inCraneItvValid ? utrWaIb : null).anyTimes();

        EasyMock.expect(utrWiIb.getWiItvWorkAssignment()).andReturn(inUtrWaIbValid ? utrWaIb : null).atLeastOnce();
        EasyMock.expect(utrWiOb.getWiItvWorkAssignment()).andReturn(inUtrWaObValid ? utrWaOb : null).atLeastOnce();

        // Each work assignment leads to its CHE, and each CHE gives the short name that the
        // generator returns.
        EasyMock.expect(utrWaIb.getWorkassignmentChe()).andReturn(utrIb).atLeastOnce();
        EasyMock.expect(utrWaOb.getWorkassignmentChe()).andReturn(utrOb).atLeastOnce();

        EasyMock.expect(utrIb.getCheShortName()).andReturn(inUtrIdIb).atLeastOnce();
        EasyMock.expect(utrOb.getCheShortName()).andReturn(inUtrIdOb).atLeastOnce();

        // Switches all seven mocks from recording to replay, so later calls return the recorded
        // values.
        EasyMock.replay(craneWi, utrWiIb, utrWiOb, utrWaIb, utrWaOb, utrIb, utrOb);

        final boolean isTransferOut = true;

        // !IS_TRANSFER_OUT selects the inbound lookup, and IS_TRANSFER_OUT below selects the
        // outbound one.
        assertEquals(inExpectIdIb, YardCraneTransportOrderGenerator.getItvNameFromChainedWi(craneWi, !IS_TRANSFER_OUT));
        assertEquals(inExpectIdOb, YardCraneTransportOrderGenerator.getItvNameFromChainedWi(craneWi, IS_TRANSFER_OUT));

    }

    @Test
    public void testGetMoveDirection() {
        // The bay type is null for every purpose except LADEN_REDIRECT, because only those cases
        // are tested with a bay type.
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.OUTBOUND,
                WaMovePurposeEnum.TRANSFER_OUT, null);

        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INBOUND,
                WaMovePurposeEnum.TRANSFER_IN, null);

        // Intrastack, both split purposes, preposition, housekeeping and the two reposition
        // purposes all map to INTRASTACK.
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.INTRASTACK, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.SPLIT_TRANSFER_IN, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.SPLIT_TRANSFER_OUT, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.SPLIT_INTRASTACK, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.PREPOSITION, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.HOUSEKEEPING, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.ITV_REPOSITION, null);
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.INTRASTACK,
                WaMovePurposeEnum.CHE_REPOSITION, null);

        // For LADEN_REDIRECT the direction depends on the bay type: the high and low column and
        // row bays give OUTBOUND.
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.OUTBOUND,
                    WaMovePurposeEnum.LADEN_REDIRECT, YcBayType.HIGH_COL.getBayType());
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.OUTBOUND,
                WaMovePurposeEnum.LADEN_REDIRECT, YcBayType.HIGH_ROW.getBayType());
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.OUTBOUND,
                WaMovePurposeEnum.LADEN_REDIRECT, YcBayType.LOW_COL.getBayType());
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.OUTBOUND,
                WaMovePurposeEnum.LADEN_REDIRECT, YcBayType.LOW_ROW.getBayType());
        // The RMG and SPREADER bay types give UNSUPPORTED for LADEN_REDIRECT.
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.UNSUPPORTED,
                WaMovePurposeEnum.LADEN_REDIRECT, YcBayType.RMG.getBayType());
        checkExpectedMoveDirection(YardCraneTransportOrderGenerator.MoveDirection.UNSUPPORTED,
                WaMovePurposeEnum.LADEN_REDIRECT, YcBayType.SPREADER.getBayType());
    }

    private void checkExpectedMoveDirection(final YardCraneTransportOrderGenerator.MoveDirection inExpectedMoveDirection, final WaMovePurposeEnum inWaMovePurposeEnum, final String inBayType) {
        assertEquals(inExpectedMoveDirection, YardCraneTransportOrderGenerator.getMoveDirection(inWaMovePurposeEnum, inBayType));
    }
}
