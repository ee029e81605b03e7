/*
 * Runs the rail auto-stow solver on railcars that all carry one work pattern, and checks only that
 * a completion event comes back. setUp first purges the track plan in a Hibernate session, then
 * loads the layout into the shared _data. The test then loads its moves, sets the pattern on each
 * railcar visit, and builds a solve context from the RASWPTR train visit key, the 20ft unit keys
 * and the railcar visit keys. Layout must load before moves, since the train and railcar visits
 * are read from _data.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.rail.business.atoms.WorkPatternEnum;
import com.talbero.rail.business.entity.RailcarVisit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RasWorkPatternsSaTestSuite extends RasBaseTestCase {

    private static final String TRACK_PLAN_NAME = "RASTP";

    protected static final String RAS_WP_TRAIN = "RASWPTR";

    public RasWorkPatternsSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testRasWorkPatterns() {
        _data.setMoveDataDocument(WORK_PATTERNS_MOVES_1_XML);
        // Moves go into the same _data that setUp filled with the layout.
        sessionForYard1111().invokeRunnable(_data::initMoveData).throwIfError();
        setWorkPattern(WorkPatternEnum.NSBT);
        final Serializable tvGkey = _data.getTrainVisits().get(RAS_WP_TRAIN)
                .getPrimaryKey();
        final RailAutoStowSolveContext solveContext =
                new RailAutoStowSolveContext(tvGkey, _data.get20FtUfvGKeys(),
                        _data.getRailcarVisitsGKeys(), null,
                        "RAILCAR", false);
        final RailAutoStowSolveCompletionEvent event = runSolverWithDefaultConfigProvider(solveContext);
        assertNotNull(event);

    }

    /**
     * Sets the load pattern on every railcar visit in _data inside one session; throwIfError makes
     * a failure in the runnable fail the test.
     */
    private void setWorkPattern(@NotNull final WorkPatternEnum inWorkPattern) {
        sessionForYard1111().invokeRunnable(() -> {
            RailcarVisit railcarVisit = null;
            Map<String, RailcarVisit> rcarVisitMap = _data.getRailcarVisits();
            Iterator itr = rcarVisitMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry<String, RailcarVisit> pair = (Map.Entry) itr.next();
                railcarVisit = pair.getValue();
                railcarVisit.updateRcarvLoadPattern(inWorkPattern);

            }
        }).throwIfError();
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        try {
            RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        } finally {
            // finally ends the session even when the purge throws.
            endHibernate();
        }
        sessionForYard1111().invokeRunnable(_data::initLayoutData).throwIfError();
    }

    /**
     * Built without a moves document; each test supplies its own through setMoveDataDocument.
     */
    private final RgcSchedulerTestData _data = new RgcSchedulerTestData(LAYOUT_XML, null);

    private static final String LAYOUT_XML = "testdata/rasdata/RasWorkPatternsLayout.xml";
    private static final String WORK_PATTERNS_MOVES_1_XML = "testdata/rasdata/RasWorkPatternsMoves1.xml";

    private static final Logger LOGGER = Logger.getLogger(RasWorkPatternsSaTestSuite.class);
}
