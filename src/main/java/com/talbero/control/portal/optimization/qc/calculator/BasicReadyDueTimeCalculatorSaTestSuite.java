/*
 * Checks BasicReadyDueTimeCalculator against single-move models built with QcModelBuilder, using
 * times relative to the model in seconds. Each test adds one move with a transport arrival in the
 * transfer zone and sets its EMT. It then initialises every configured calculator against the
 * model through getCalculator and compares the ready and due times per trolley. With only one
 * move, the optimistic start sits at the reference time, so the ready time is min(EMT, 0) and the
 * due time is max(EMT, 0), each shifted by the stages that precede the trolley.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.business.qc.QcSchedulerTestUtils;
import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public class BasicReadyDueTimeCalculatorSaTestSuite extends FastQcSchedulerTestCase {
    /**
     * Builds a basic move time calculator with main crane drive times 13 and 11, portal crane
     * drive times 9 and 7, and a platform transition time of zero.
     */
    protected IQcMoveTimeCalculator getMoveTimeCalculator() {
        BasicQcMoveTimeCalculator calc = new BasicQcMoveTimeCalculator();
        calc.setMainCraneDriveTimes(13, 11);
        calc.setPortalCraneDriveTimes(9, 7);
        calc.setPlatformTransitionTime(0);
        return calc;
    }

    /**
     * Asserts that the provider returns the same calculator collection on every call. After init,
     * the ready/due calculator must hold the very move time calculator instance registered under
     * its name key, not a copy.
     */
    public void testCalculatorsCreatedOnce() {
        IQcSchedulerConfigurationProvider configProvider = QcSchedulerTestUtils.getDefaultConfigProvider();
        assertSame(configProvider.getCalculators(), configProvider.getCalculators());

        QcModelBuilder builder = new QcModelBuilder();

        for (IQcCalculator c : configProvider.getCalculators()) {
            c.init(builder, configProvider);
        }
        BasicReadyDueTimeCalculator calculator = (BasicReadyDueTimeCalculator) configProvider.getCalculators().getByName(IReadyDueTimeCalculator.NAME_KEY);
        Object moveTimeCalculator = configProvider.getCalculators().getByName(IQcMoveTimeCalculator.NAME_KEY);

        assertSame(calculator._moveTimeCalculator, moveTimeCalculator);
    }

    /**
     * The EMT of 180 is later than the optimistic start at 0, so the ready time is 0 and the due
     * time is 180.
     */
    public void testDirectLoad() {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove move = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(180));

        IReadyDueTimeCalculator calculator = getCalculator(builder);

        assertEquals("unexpected ready time", 0, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected due time", 180, builder.toRelativeTime(calculator.getDueTime(QcMoveState.MAIN, move)));
    }

    /**
     * With the EMT at -180, before the reference time, the minimum gives a ready time of -180 and
     * the maximum gives a due time of 0.
     */
    public void testDirectLoadNegativeTimes() {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove move = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -400, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(-180));

        IReadyDueTimeCalculator calculator = getCalculator(builder);

        assertEquals("unexpected ready time", -180, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected due time", 0, builder.toRelativeTime(calculator.getDueTime(QcMoveState.MAIN, move)));
    }

    public void testDirectDischarge() {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove move = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(180));

        IReadyDueTimeCalculator calculator = getCalculator(builder);

        assertEquals("unexpected ready time", 0, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected due time", 180, builder.toRelativeTime(calculator.getDueTime(QcMoveState.MAIN, move)));
    }

    /**
     * PORTAL times are the MAIN times shifted by the 13 seconds of stages that precede PORTAL in
     * this flow: ready 0+13 and due 180+13.
     */
    public void testDischargeThroughPlatform() {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove move = builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(180));

        IReadyDueTimeCalculator calculator = getCalculator(builder);

        assertEquals("unexpected ready time MAIN", 0, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected due time MAIN", 180, builder.toRelativeTime(calculator.getDueTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected ready time PORTAL", 13, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.PORTAL, move)));
        assertEquals("unexpected due time PORTAL", 193, builder.toRelativeTime(calculator.getDueTime(QcMoveState.PORTAL, move)));
    }

    /**
     * In this flow PORTAL comes first and MAIN follows it, so MAIN is shifted by 9 seconds: ready
     * 9 and due 189.
     */
    public void testLoadThroughPlatform() {
        QcModelBuilder builder = new QcModelBuilder();
        IQcMove move = builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(180));

        IReadyDueTimeCalculator calculator = getCalculator(builder);

        assertEquals("unexpected ready time MAIN", 9, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected due time MAIN", 189, builder.toRelativeTime(calculator.getDueTime(QcMoveState.MAIN, move)));
        assertEquals("unexpected ready time PORTAL", 0, builder.toRelativeTime(calculator.getReadyTime(QcMoveState.PORTAL, move)));
        assertEquals("unexpected due time PORTAL", 180, builder.toRelativeTime(calculator.getDueTime(QcMoveState.PORTAL, move)));
    }

    /**
     * Every calculator is initialised, not just the one returned, so that the ready/due calculator
     * can fetch an already-initialised move time calculator by name.
     */
    protected BasicReadyDueTimeCalculator getCalculator(IQcModel inModel) {
        IQcSchedulerConfigurationProvider configProvider = getConfigProvider();
        for (IQcCalculator c : configProvider.getCalculators()) {
            c.init(inModel, configProvider);
        }

        return (BasicReadyDueTimeCalculator) configProvider.getCalculators().getByName(IReadyDueTimeCalculator.NAME_KEY);
    }
}
