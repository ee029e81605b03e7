/*
 * Reruns the inherited terminal-monitoring scheduler tests against the Carmg scheduler instead of
 * the parent's. Each run first rebuilds the live positionable cache for the current yard, then
 * hands the block key to runCarmgScheduler. Test names map to Carmg spreadsheet fixtures. The
 * overridden parking helper places a UTR at a transfer-point slot, sets its job step state and
 * timestamp, and sets the decking row tolerance, all within one session.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class CarmgSchedulerTerminalMonitoringSaTestSuite extends AscSchedulerTerminalMonitoringSaTestSuite {

	public CarmgSchedulerTerminalMonitoringSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
		// The yard key from the user context is cast to Long, and the cache is rebuilt on every
		// call, ahead of runCarmgScheduler.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getUserContext()));
		return runCarmgScheduler(inBlockGkey);
	}

	@Override
	protected void createDataPathMap() {
		// A new map replaces any earlier one; keys are test method names and values are fixture
		// workbook paths.
		_dataPathMap = new HashMap<>();
		_dataPathMap.put("testServiceEventRecordedHoldApplied", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedHoldApplied.xlsx");
		// The acknowledge case reuses the workbook of the matching record case, as the
		// plugged-reefer and men-working pairs below also do.
		_dataPathMap.put("testServiceEventAcknowledgedOnHoldReleased", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedHoldApplied.xlsx");
		_dataPathMap.put("testServiceEventRecordedTempBlocked", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedTempBlocked.xlsx");
		_dataPathMap.put("testRecordServiceEventPluggedReefer", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testRecordServiceEventPluggedReefer.xlsx");
		_dataPathMap.put("testServiceEventAcknowledgedForUnPluggedReefer", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testRecordServiceEventPluggedReefer.xlsx");
		_dataPathMap.put("testServiceEventRecordedMenWorking", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedMenWorking.xlsx");
		_dataPathMap.put("testServiceEventRecordedForRehandleFailToDeck", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForRehandleFailToDeck.xlsx");
		_dataPathMap.put("testServiceEventRecordedForInboundMoveRefinementFailToDeck", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForInboundMoveRefinementFailToDeck.xlsx");
		_dataPathMap.put("testServiceEventRecordedPhysicalObstructionAtOrigin", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedPhysicalObstructionAtOrigin.xlsx");
		_dataPathMap.put("testServiceEventAcknowledgedForMenWorkingCleared", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedMenWorking.xlsx");
		_dataPathMap.put("testServiceEventAcknowledgedForMenWorkingClearedVesselLoad", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedMenWorkingVesselLoad.xlsx");
		_dataPathMap.put("testServiceEventRecordedForMoveBelowBlockedMove", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForMoveBelowBlockedMove.xlsx");
		_dataPathMap.put("testServiceEventRecordedTempBlockedTransferOut", "testdata/ascdata/carmg/singleTestCases/CarmgTerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedTempBlockedTransferOut.xlsx");
	}

    @Override
    protected void parkUtrAtTp(String inUtrCheName, String inTpSlot) throws BizViolation {
        // The position, state and timestamp changes below are made between this session start and
        // endHibernate.
        startHibernateAtYard1111();
        Che utr1 = Che.findCheByShortName(inUtrCheName, ContextHelper.getThreadYard());
        assertNotNull(utr1);
        // Builds a 40-foot yard position in the thread's yard from the slot name, so the truck's
        // last known bin is that transfer-point slot.
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inTpSlot, null, EquipBasicLengthEnum.BASIC40, true);
        utr1.setCheLastKnownLocPos(pos);
        utr1.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The outbound candidate selector breaks ties in row distance by the earliest last job
        // step transition and ranks a missing one last, so setting it gives this UTR a defined
        // place in that order.
        utr1.setCheLastJobstepTransition(new Date());
		// Decking row tolerance is set to 1 in the same session, before it closes.
		ControlTestUtils.createOrUpdateDeckingRowTolerance(1);
		endHibernate();
    }
}
