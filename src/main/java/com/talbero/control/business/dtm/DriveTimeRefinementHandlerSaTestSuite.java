/*
 * Checks how AbstractDriveTimeRefinementHandler.getRefinedDriveTime scales a base drive time
 * according to the short, medium or long range it falls in. Each test builds an anonymous handler
 * that stubs the base drive time and may override one range limit or multiplier, then asserts the
 * exact refined value. The handler reads its inputs from an EasyMock context, which getMockContext
 * records and each test replays before the call. Together the tests show that default multipliers
 * leave a value unchanged and that the invalid-drive-time marker is never scaled.
 */
package com.talbero.control.business.dtm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.external.control.dtm.AbstractDriveTimeRefinementHandler;
import com.talbero.external.control.dtm.DriveTimeRefinementContext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertEquals;

/**
 * Tests that {@link AbstractDriveTimeRefinementHandler}'s default implementation is properly handling all cases.
 *
 */
public class DriveTimeRefinementHandlerSaTestSuite {
    @Test
    public void defaultShortDriveTimeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 39D;
            }
        };


        // Switching the mock to replay state makes the recorded expectations answer the handler's
        // calls; because they use anyTimes, the number of calls is not checked.
        replay(context);

        // A delta of 0 demands an exact match, which the multiplier products in these tests meet.
        assertEquals(39D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void customShortDriveTimeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 20D;
            }

            @Override
            public double getShortDriveTimeMultiplier() {
                return 2D;
            }
        };

        replay(context);

        assertEquals(40D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void customShortDriveTimeRangeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 20D;
            }

            @Override
            public double getShortDriveTimeRangeLimit() {
                return 10D;
            }

            @Override
            public double getShortDriveTimeMultiplier() {
                return 2D;
            }
        };

        replay(context);

        assertEquals(20D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void customMediumDriveTimeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 40D;
            }

            @Override
            public double getMediumDriveTimeMultiplier() {
                return 2D;
            }
        };

        replay(context);

        assertEquals(80D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void customMediumDriveTimeRangeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 90D;
            }

            @Override
            public double getMediumDriveTimeRangeLimit() {
                return 100D;
            }

            @Override
            public double getMediumDriveTimeMultiplier() {
                return 2D;
            }
        };

        replay(context);

        assertEquals(180D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void defaultLongDriveTimeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 200D;
            }
        };

        replay(context);

        assertEquals(200D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void customLongDriveTimeRefinement() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return 200D;
            }
            @Override
            public double getLongDriveTimeMultiplier() {
                return 2D;
            }
        };

        replay(context);

        assertEquals(400D, handler.getRefinedDriveTime(context), 0);
    }

    @Test
    public void noRefinementForInvalidDriveTime() {
        DriveTimeRefinementContext context = getMockContext();
        AbstractDriveTimeRefinementHandler handler = new AbstractDriveTimeRefinementHandler() {
            @Override
            protected Double getBaseDriveTime(
                @NotNull IAhtWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
                @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest
            ) {
                return IDriveModel.INVALID_DRIVE_TIME;
            }
        };


        replay(context);

        // Both sides are unboxed with doubleValue, so the comparison is on the numeric marker
        // value, not on object identity.
        assertEquals(IDriveModel.INVALID_DRIVE_TIME.doubleValue(), handler.getRefinedDriveTime(context).doubleValue(), 0);
    }

    /**
     * Builds a mock context that returns mock worker, job-step and waypoint objects and null
     * origin and destination times any number of times. The mock is returned still in record
     * state, so callers must replay it before use.
     */
    private static DriveTimeRefinementContext getMockContext() {
        DriveTimeRefinementContext context = createMock(DriveTimeRefinementContext.class);
        IAhtWorker worker = createMock(IAhtWorker.class);
        CheJobStepStateEnum jobStep = createMock(CheJobStepStateEnum.class);
        IAhtWaypoint startWp = createMock(IAhtWaypoint.class);
        IAhtWaypoint endWp = createMock(IAhtWaypoint.class);
        expect(context.getWorker()).andReturn(worker).anyTimes();
        expect(context.getJobStepState()).andReturn(jobStep).anyTimes();
        expect(context.getStartWaypoint()).andReturn(startWp).anyTimes();
        expect(context.getEndWaypoint()).andReturn(endWp).anyTimes();
        // Null times exercise the @Nullable time parameters that the handler passes to
        // getBaseDriveTime.
        expect(context.getTimeAtOrigin()).andReturn(null).anyTimes();
        expect(context.getTimeAtDestination()).andReturn(null).anyTimes();

        return context;
    }
}
