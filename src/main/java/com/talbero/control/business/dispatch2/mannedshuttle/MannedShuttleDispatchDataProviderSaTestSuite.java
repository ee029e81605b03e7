/*
 * Checks that the data provider's getItvMoves leaves out a move that falls beyond the dispatch
 * cutoff. A partial EasyMock of BaseMannedShuttleDispatchDataProvider returns a mocked config
 * provider with a 60,000 ms threshold and a CHE pool gkey of 1. A SCHEDULED ItvMove whose Date is
 * 80,000 ms ahead, past that threshold, is saved in one session. A second session then runs
 * getItvMoves and collects the returned gkeys. The test asserts that the saved move's gkey is
 * absent and verifies the mocked calls.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.itv.ItvMove;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class MannedShuttleDispatchDataProviderSaTestSuite extends BaseN4Test {

  @Test
  public void testItvMoveDispatchCutoffTime() {
    // Create mock data provider, and mock necessary objects/functions
    BaseMannedShuttleDispatchDataProvider dataProvider =
            EasyMock.createMockBuilder(BaseMannedShuttleDispatchDataProvider.class)
                    .addMockedMethod("getConfigProvider")
                    .addMockedMethod("getChePoolGkeyFromSolveContext")
                    .createMock();
    BaseMannedShuttleDispatchConfigProvider configProvider =
            EasyMock.createMock(BaseMannedShuttleDispatchConfigProvider.class);
    // Each expectation is once(), so verify at the end fails if getItvMoves calls these methods a
    // different number of times.
    EasyMock.expect(dataProvider.getConfigProvider()).andReturn(configProvider).once();
    EasyMock.expect(dataProvider.getChePoolGkeyFromSolveContext()).andReturn(1L).once();
    EasyMock.expect(configProvider.getDispatchThresholdInMillis()).andReturn(60000L).once();
    // replay switches both mocks from recording to playback and must precede any use of them.
    EasyMock.replay(dataProvider, configProvider);

    // The move is saved in its own session ahead of the query session, and only its gkey is
    // carried out.
    final long itvMoveGkey = harness().session()
            .openAndGet(() -> {
              ItvMove itvMove = new ItvMove(1L,
                      1L,
                      "Test",
                      1L,
                      Date.from(Instant.now().plusMillis(80000L)),
                      ContextHelper.getThreadYard(),
                      WaMovePurposeEnum.UNKNOWN,
                      ControlItvMoveStatusEnum.SCHEDULED,
                      "TestDestination",
                      ControlItvMoveTwinCarryTypeEnum.NONE,
                      1
              );
              getHibernateApi().save(itvMove);
              return itvMove.getItvmoveGkey();
            });

    // Test GetItvMoves method, and add all moves to an empty list
    final List<Long> itvMoveGkeys = new ArrayList<>();
    harness().session()
            .openAndRun(() -> {
              // Only gkeys are kept, so the assertion runs outside the session on plain values.
              for (ItvMove move : dataProvider.getItvMoves()) {
                itvMoveGkeys.add(move.getItvmoveGkey());
              }
            });
    Assert.assertFalse(
            "List should NOT contain ItvMoveGkey of move outside of dispatch cutoff time",
            itvMoveGkeys.contains(itvMoveGkey));
    // Confirms that each expected mock call happened.
    EasyMock.verify(dataProvider, configProvider);
  }
}
