/*
 * Unit-tests the validator's doesMoveRequireValidation against the move-kind and move-purpose
 * pairs, using EasyMock. A partial mock stubs only getEffectiveMoveKind, so the real decision
 * logic runs on the stubbed kind and on the mocked assignment's move purpose.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.inventory.business.moves.WorkInstruction;

import junit.framework.TestCase;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class PbRangeAllocationStatusValidatorMockSaTestSuite extends TestCase {

  /**
   * Of the six pairs, only VeslLoad with ITV_DELIVER and VeslDisch with ITV_RECEIVE expect true;
   * yard moves are false for either purpose.
   */
  public void testDoesMoveRequireValidation() {
    validateDoesMoveRequireValidation(WiMoveKindEnum.VeslDisch,  WaMovePurposeEnum.ITV_DELIVER,  false);
    validateDoesMoveRequireValidation(WiMoveKindEnum.VeslLoad,   WaMovePurposeEnum.ITV_DELIVER,  true);
    validateDoesMoveRequireValidation(WiMoveKindEnum.VeslLoad,   WaMovePurposeEnum.ITV_RECEIVE,  false);
    validateDoesMoveRequireValidation(WiMoveKindEnum.VeslDisch,  WaMovePurposeEnum.ITV_RECEIVE,  true);
    validateDoesMoveRequireValidation(WiMoveKindEnum.YardMove,   WaMovePurposeEnum.ITV_RECEIVE,  false);
    validateDoesMoveRequireValidation(WiMoveKindEnum.YardMove,   WaMovePurposeEnum.ITV_DELIVER,  false);
  }

  public void validateDoesMoveRequireValidation(WiMoveKindEnum inWiMoveKindEnum, WaMovePurposeEnum inWaMovePurposeEnum, boolean inExpectedResult) {
    // Only getEffectiveMoveKind is mocked, so the real doesMoveRequireValidation runs without
    // needing InventoryUtil or a real to-position.
    PbRangeAllocationStatusValidator pbRangeAllocationStatusValidator = createMockBuilder(PbRangeAllocationStatusValidator.class).
            addMockedMethod("getEffectiveMoveKind").
            createMock();
    WorkInstruction wiMock = createMock(WorkInstruction.class);
    WorkAssignment waMock = createMock(WorkAssignment.class);
    // anyTimes allows zero or more calls, so verify passes whether or not a branch reads the
    // value.
    expect(pbRangeAllocationStatusValidator.getEffectiveMoveKind(wiMock)).andReturn(inWiMoveKindEnum).anyTimes();
    expect(waMock.getWorkassignmentMovePurposeEnum()).andReturn(inWaMovePurposeEnum).anyTimes();
    replay(wiMock, waMock, pbRangeAllocationStatusValidator);

    assertEquals(inExpectedResult, pbRangeAllocationStatusValidator.doesMoveRequireValidation(wiMock, waMock));

    verify(wiMock, waMock, pbRangeAllocationStatusValidator);

  }

}
