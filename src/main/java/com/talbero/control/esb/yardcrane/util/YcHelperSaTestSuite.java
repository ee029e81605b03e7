/*
 * Unit tests for getUtrPeerWi using EasyMock mocks for RTG, RMG and ASC cranes. Each test records
 * the expected calls on a work instruction, its work assignment and its CHE, and switches the
 * mocks to replay. It then checks the peer returned for outbound and inbound transfers. Two of the
 * tests also verify the recorded calls.
 */
package com.talbero.control.esb.yardcrane.util;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.inventory.business.moves.WorkInstruction;

import junit.framework.TestCase;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class YcHelperSaTestSuite extends TestCase {

  /**
   * Passed as the transfer-out flag; its negation drives the inbound branch.
   */
  static final boolean IS_OUTBOUND = true;

  /**
   * RTG is not ASC, so the inbound call yields the previous WI. The outbound call reads only
   * getNextWorkInstruction. The inbound call walks from WI to work assignment to CHE and then
   * reads getPreviousWorkInstruction, so each atLeastOnce expectation is met when verify runs.
   */
  public void testGetUtrPeerWiMockRtgAfterAbort() {
    WorkInstruction rtgWi = createMock(WorkInstruction.class);
    WorkAssignment rtgWa = createMock(WorkAssignment.class);
    WorkInstruction utrWiPrev = createMock(WorkInstruction.class);
    WorkInstruction utrWiNext = createMock(WorkInstruction.class);
    Che craneChe = createMock(Che.class);

    expect(rtgWi.getWiCheWorkAssignment()).andReturn(rtgWa).atLeastOnce();
    expect(rtgWa.getWorkassignmentChe()).andReturn(craneChe).atLeastOnce();
    expect(craneChe.getCheKindEnum()).andReturn(CheKindEnum.RTG).atLeastOnce();
    expect(rtgWi.getPreviousWorkInstruction()).andReturn(utrWiPrev).atLeastOnce();
    expect(rtgWi.getNextWorkInstruction()).andReturn(utrWiNext).atLeastOnce();
    replay(rtgWi, rtgWa, utrWiPrev, craneChe);

    //non-ASC crane: outbound returns the next WI, inbound the previous WI
    assertEquals(utrWiNext, YcHelper.getUtrPeerWi(rtgWi, IS_OUTBOUND));
    assertEquals(utrWiPrev, YcHelper.getUtrPeerWi(rtgWi, !IS_OUTBOUND));

    verify(rtgWi, rtgWa, utrWiPrev, craneChe);
  }

  /**
   * Same expectations as the RTG case but with an RMG crane. This test does not call verify, so it
   * checks only the returned peers.
   */
  public void testGetUtrPeerWiMockRmg() {
    WorkInstruction rmgWi = createMock(WorkInstruction.class);
    WorkInstruction utrWiPrev = createMock(WorkInstruction.class);
    WorkInstruction utrWiNext = createMock(WorkInstruction.class);
    WorkAssignment wa = createMock(WorkAssignment.class);
    Che craneChe = createMock(Che.class);

    expect(rmgWi.getWiCheWorkAssignment()).andReturn(wa).atLeastOnce();
    expect(wa.getWorkassignmentChe()).andReturn(craneChe).atLeastOnce();
    expect(craneChe.getCheKindEnum()).andReturn(CheKindEnum.RMG).atLeastOnce();
    expect(rmgWi.getPreviousWorkInstruction()).andReturn(utrWiPrev).atLeastOnce();
    expect(rmgWi.getNextWorkInstruction()).andReturn(utrWiNext).atLeastOnce();
    replay(rmgWi, utrWiPrev, wa, craneChe);

    //non-ASC crane: outbound returns the next WI, inbound the previous WI
    assertEquals(utrWiNext, YcHelper.getUtrPeerWi(rmgWi, IS_OUTBOUND));
    assertEquals(utrWiPrev, YcHelper.getUtrPeerWi(rmgWi, !IS_OUTBOUND));
  }

  /**
   * For an ASC crane the inbound peer is the WI itself, so getPreviousWorkInstruction is never
   * recorded. getWorkassignmentChe is expected exactly once, matching the single inbound call,
   * because the outbound call never reaches the work assignment. A second lookup would make the
   * mock fail.
   */
  public void testGetUtrPeerWiMockAscAfterAbort() {
    WorkInstruction ascWi = createMock(WorkInstruction.class);
    WorkAssignment ascWa = createMock(WorkAssignment.class);
    WorkInstruction utrWiPrev = createMock(WorkInstruction.class);
    WorkInstruction utrWiNext = createMock(WorkInstruction.class);
    Che craneChe = createMock(Che.class);

    expect(ascWi.getWiCheWorkAssignment()).andReturn(ascWa).atLeastOnce();
    expect(ascWa.getWorkassignmentChe()).andReturn(craneChe);
    expect(craneChe.getCheKindEnum()).andReturn(CheKindEnum.ASC).atLeastOnce();
    expect(ascWi.getNextWorkInstruction()).andReturn(utrWiNext).atLeastOnce();
    replay(ascWi, ascWa, utrWiPrev, craneChe);

    //ASC: outbound returns the next WI, inbound the ASC WI itself
    assertEquals(utrWiNext, YcHelper.getUtrPeerWi(ascWi, IS_OUTBOUND));
    assertEquals(ascWi, YcHelper.getUtrPeerWi(ascWi, !IS_OUTBOUND));

    verify(ascWi, ascWa, utrWiPrev, craneChe);
  }

}
