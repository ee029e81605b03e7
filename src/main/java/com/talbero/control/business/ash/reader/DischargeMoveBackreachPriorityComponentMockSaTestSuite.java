/*
 * Checks with mocked work instructions that the backreach priority component's
 * shouldNotConsiderForOccupancy returns false for planned, carry-ready and carry-underway moves
 * whose container is reported in backreach, and true for a carry-underway move whose container is
 * not. A private subclass replaces isContainerInBackreach with a flag fixed at construction, so
 * the move stage and that flag are the only inputs varied. Each case builds, records and replays
 * its own mock before the call.
 */
package com.talbero.control.business.ash.reader;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Test suite for {@link DischargeMoveBackreachPriorityComponent}
 *
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(value = DischargeMoveBackreachPriorityComponent.class)
public class DischargeMoveBackreachPriorityComponentMockSaTestSuite extends TestCase {

	public void testShouldNotConsiderForOccupancy() throws NoSuchMethodException {
		WorkInstruction planned = EasyMock.createMock(WorkInstruction.class);
		// anyTimes lets the component read the stage any number of times, including not at all,
		// without the mock failing verification or throwing on a repeated call.
		EasyMock.expect(planned.getWiMoveStage()).andReturn(WiMoveStageEnum.PLANNED).anyTimes();
		// Replay switches the mock from recording to answering; calling getWiMoveStage before this
		// would still be recording and would not return the expected stage.
		EasyMock.replay(planned);
		Assert.assertFalse(new TestDischargeMoveBackreachPriorityComponent(true).shouldNotConsiderForOccupancy(1L, planned));

		WorkInstruction carryReady = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(carryReady.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_READY).anyTimes();
		EasyMock.replay(carryReady);
		Assert.assertFalse(new TestDischargeMoveBackreachPriorityComponent(true).shouldNotConsiderForOccupancy(1L, carryReady));

		WorkInstruction carryUnderway1 = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(carryUnderway1.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_UNDERWAY).anyTimes();
		EasyMock.replay(carryUnderway1);
		// A carry-underway move is still expected to count for occupancy while its container is
		// reported in backreach.
		Assert.assertFalse(new TestDischargeMoveBackreachPriorityComponent(true).shouldNotConsiderForOccupancy(1L, carryUnderway1));

		WorkInstruction carryUnderway2 = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(carryUnderway2.getWiMoveStage()).andReturn(WiMoveStageEnum.CARRY_UNDERWAY).anyTimes();
		EasyMock.replay(carryUnderway2);
		// Same carry-underway stage as the previous case; only the backreach flag changes to
		// false, and the expected result flips to true.
		Assert.assertTrue(new TestDischargeMoveBackreachPriorityComponent(false).shouldNotConsiderForOccupancy(1L, carryUnderway2));
	}

	/**
	 * Stub subclass that isolates the occupancy rule from any real backreach lookup.
	 */
	private static class TestDischargeMoveBackreachPriorityComponent extends DischargeMoveBackreachPriorityComponent {

		/**
		 * Fixed answer for every isContainerInBackreach call, whatever the point of work or work
		 * instruction.
		 */
		private boolean _isContainerAtBackreach;

		private TestDischargeMoveBackreachPriorityComponent(final boolean inIsContainerAtBackreach) {
			_isContainerAtBackreach = inIsContainerAtBackreach;
		}

		/**
		 * Ignores both arguments and returns the flag, so results depend only on the constructor
		 * value.
		 */
		@Override
		protected boolean isContainerInBackreach(@NotNull final Long inPowGkey, @NotNull final WorkInstruction inWi) {
			return _isContainerAtBackreach;
		}
	}
}
