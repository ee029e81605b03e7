/*
 * Long-running timing tests for EcEvent.create with duplicate suppression switched on and off,
 * plus a check that repeated identical events built with empty strings leave no duplicate rows.
 * The efficiency test builds a weighted reference population of event kinds from
 * SAMPLE_FREQUENCIES. For each of eight table sizes it truncates the EC event table and fills it
 * with background rows without suppression. It then times a small batch of extra inserts in both
 * modes and compares the two times. Failures are collected over all partitions and reported
 * together at the end.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.EcEventTypeConsts;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Long running tests measuring the cost of the EC event duplicate suppression mechanism.
 *
 */
public class SuppressDuplicateEcEventLongTestSuite extends BaseArgoTestCase {
    /**
     * The partition sizes grow linearly from just above MIN_SAMPLE_COUNT up to exactly
     * MAX_SAMPLE_COUNT.
     */
    private static final int MIN_SAMPLE_COUNT = 20000;
    private static final int MAX_SAMPLE_COUNT = 200000;
    private static final int N_PARTITIONS = 8;
    /**
     * Used as the modulus for work queue ids and in the throughput figure; the timed batch size
     * comes from N_WORK_QUEUES, which is also 10.
     */
    private static final int TASK_HANDLER_EVENT_COUNT = 10;
    private static final int N_WORK_QUEUES = 10;
    private static final int N_CHES = 10;
    /**
     * Evaluates to 10.0 and is compared with a ratio, so a partition fails on this limit when the
     * suppressed run takes at least eleven times as long as the unsuppressed one; the percent
     * formatter shows it as 1,000%.
     */
    private static final double MAX_DUP_SUPPRESSION_COST_FACTOR = 0.1D * 100D;

    // 1 second
    private static final long MAX_DUP_SUPPRESSION_INSERTION_DELTA_MILLIS = 1000L;

    public SuppressDuplicateEcEventLongTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testEcEventDuplicateSuppressionMechanismEfficiency() {
        Che[] ches = initChes();

        List<EcEventConstructionData> referencePopulation = getEcEventConstructionData();

        AssertionCollector assertionCollector = new AssertionCollector();
        NumberFormat percentFormatter = NumberFormat.getPercentInstance();
        for (int i = 1; i <= N_PARTITIONS; i++) {
            // Integer arithmetic, for example i=1 gives 20000 + 180000*1/8 = 42500, and i=8 gives
            // 200000.
            int partitionSampleCount = MIN_SAMPLE_COUNT + ((MAX_SAMPLE_COUNT - MIN_SAMPLE_COUNT) * i) / N_PARTITIONS;
            LogUtils.forceLogAtInfo(LOGGER, String.format("initializing test data for sample size(%s)", partitionSampleCount));
            // Emptying the table first means each partition starts from exactly
            // partitionSampleCount background rows.
            purgeEcEvents();

            // Background rows are inserted without suppression; their time is only logged, not
            // checked.
            long initMillis = createEcEventsAndReturnElapsedMillis(referencePopulation, ches, partitionSampleCount, false /* inSuppressDuplicates */);

            // Times only N_WORK_QUEUES (10) extra inserts per mode on top of the background rows.
            Map<Boolean, Long> dupSuppressionTimes = getDupSuppressionTimes(ches, referencePopulation, N_WORK_QUEUES);
            Long noDupSuppressionMillis = dupSuppressionTimes.get(Boolean.FALSE);
            Long dupSuppressionMillis = dupSuppressionTimes.get(Boolean.TRUE);
            // Both keys are present because getDupSuppressionTimes always runs once per mode; the
            // Longs are unboxed here.
            long dupSuppressionDeltaMillis = dupSuppressionMillis - noDupSuppressionMillis;
            // For example, 120 ms suppressed against 100 ms unsuppressed gives 20/100 = 0.2, shown
            // as "20%"; a base of 0 ms yields Infinity or NaN in double arithmetic.
            double suppressionDeltaFactor = (double) dupSuppressionDeltaMillis / (double) noDupSuppressionMillis;

            String absSuppressionDeltaFactor = percentFormatter.format(Math.abs(suppressionDeltaFactor));
            // A negative delta means the suppressed run was faster, so the wording flips to
            // "better".
            String valueStatement = String.format("suppression is %s %s", absSuppressionDeltaFactor, dupSuppressionDeltaMillis < 0 ? "better" : "worse");
            LogUtils.forceLogAtInfo(LOGGER, String.format("for(%s) init(%s ms) times(%s) - %s", partitionSampleCount, initMillis, dupSuppressionTimes, valueStatement));
            // Comma-separated line of sample count, init ms, both times, the ratio and suppressed
            // throughput in events per second, for example 10*1000/50 ms = 200.0.
            LogUtils.forceLogAtInfo(LOGGER, String.format("parseable result: %s,%s,%s,%s,%s,%s",
                    partitionSampleCount, initMillis, noDupSuppressionMillis, dupSuppressionMillis, suppressionDeltaFactor,
                    ((double) TASK_HANDLER_EVENT_COUNT * 1000d) / (double) dupSuppressionMillis));

            // Failures are collected rather than thrown, so every partition still runs and logs
            // its figures.
            if (suppressionDeltaFactor >= MAX_DUP_SUPPRESSION_COST_FACTOR) {
                assertionCollector.fail(String.format("%s penalty exceeds max allowed(%s)", absSuppressionDeltaFactor, percentFormatter.format(MAX_DUP_SUPPRESSION_COST_FACTOR)));
            }

            // An absolute limit that is checked separately from the ratio, so a large background
            // run cannot hide a slow suppressed batch.
            if (dupSuppressionDeltaMillis > MAX_DUP_SUPPRESSION_INSERTION_DELTA_MILLIS) {
                assertionCollector.fail(String.format("%s ms delta exceeds max allowed(%s ms)",
                        dupSuppressionDeltaMillis, MAX_DUP_SUPPRESSION_INSERTION_DELTA_MILLIS));
            }

        }

        assertNoFailures(assertionCollector);
    }
    
    /**
     * Creates three events whose arguments are all identical, including the event time and the
     * empty strings, with suppression on, then asserts that no two stored rows match on every
     * property except the gkey.
     */
    public void testForOracleDbForStringEmptyVsNull() throws BizViolation {
        
        purgeEcEvents();
        
        // Create events
        Date eventTime = new Date();
        // Each create runs in its own startHibernateAtYard1111/endHibernate pair, so every later
        // insert meets the rows stored by the earlier ones.
        for(int i =0;i<3;i++){
            startHibernateAtYard1111();            
            EcEvent.create("", eventTime,Che.findOrCreateChe(1L, ContextHelper.getThreadYard() ),
                    "", "WQ", "MK", false, 1L, "1", "unitRef", "transId",
                    LocPosition.createLocPosition(LocTypeEnum.UNKNOWN, "locId1", 1L, "slot1", "orient1"), 2L, 3L, true);
            endHibernate();
        }

        startHibernateAtYard1111();
        // Collect gkeys of events equal in all properties but the gkey
        List<Serializable> duplicateGkeys = new LinkedList<>();
        // Fills duplicateGkeys with the gkeys of rows that are equal in all EcEvent properties
        // except ECEVENT_GKEY.
        ControlTestUtils.loadDuplicateGkeys(_hibernateApi, duplicateGkeys, "EcEvent",
                new MetafieldIdList(ControlTestUtils.getAllPropertyMetafieldIdsForEntityExcept("EcEvent",
                                                                                       ArgoField.ECEVENT_GKEY)));
        endHibernate();
        
        assertTrue( String.format( "duplicate ec event gkey(%s)", duplicateGkeys ), duplicateGkeys.isEmpty());
        

    }

    // ----- inner classes

    private static class EcEventConstructionData {
        /**
         * A single instance is shared by every population entry drawn from the same
         * SAMPLE_FREQUENCIES row; its fields are final, so the sharing cannot change values.
         */
        final String _description;
        final long _type;
        final long _subType;

        EcEventConstructionData(@NotNull String inDescription, long inType, long inSubType) {
            _description = inDescription;
            _type = inType;
            _subType = inSubType;
        }
    }

    /**
     * _frequency is how many times the event data is repeated in the reference population, which
     * weights random draws by it.
     */
    private static class EcEventFrequency {
        final int _frequency;
        final EcEventConstructionData _ecEventConstructionData;

        EcEventFrequency(int inFrequency, @NotNull String inDescription, long inType, long inSubType) {
            _frequency = inFrequency;
            _ecEventConstructionData = new EcEventConstructionData(inDescription, inType, inSubType);
        }
    }

    // ----- utility methods

    private static void assertNoFailures(@NotNull AssertionCollector inAssertionCollector) {
        // doAssert throws when failures were recorded, and the message is turned into a single
        // JUnit failure.
        try {
            inAssertionCollector.doAssert(LOGGER);
        } catch (AssertionCollectorException failedAssertionException) {
            fail(ExceptionUtils.getCaughtThrowableMessage(failedAssertionException, "failure"));
        }
    }

    @NotNull
    private static List<EcEventConstructionData> getEcEventConstructionData() {
        List<EcEventConstructionData> referencePopulation = new ArrayList<EcEventConstructionData>();
        for (EcEventFrequency referenceFrequency : SAMPLE_FREQUENCIES) {
            for (int i = 0; i < referenceFrequency._frequency; i++) {
                referencePopulation.add(referenceFrequency._ecEventConstructionData);
            }
        }
        LogUtils.forceLogAtDebug(LOGGER, String.format("reference population size(%s)", referencePopulation.size()));
        return referencePopulation;
    }

    @NotNull
    private Map<Boolean, Long> getDupSuppressionTimes(@NotNull Che[] inChes, @NotNull List<EcEventConstructionData> inReferencePopulation, int inPartitionSampleCount) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("measuring dup suppression times for(%s) entries", inPartitionSampleCount));
        // Picks at random which mode runs first, so the first-run position does not always fall on
        // the same mode.
        boolean suppressDuplicates = Math.random() >= 0.5d;
        Map<Boolean, Long> suppressionTimesMap = new LinkedHashMap<Boolean, Long>(2);
        // Runs exactly twice, toggling the flag after each run, so the map ends with one entry for
        // true and one for false.
        for (int j = 0; j < 2; j++) {
            long totalTimeMillis = createEcEventsAndReturnElapsedMillis(inReferencePopulation, inChes, inPartitionSampleCount, suppressDuplicates);
            suppressionTimesMap.put(suppressDuplicates, totalTimeMillis);
            suppressDuplicates = !suppressDuplicates;
        }
        return suppressionTimesMap;
    }

    @NotNull
    private Che[] initChes() {
        LogUtils.forceLogAtDebug(LOGGER, "creating test CHEs");
        // All CHEs are created within one session and reused by every insert round robin.
        startHibernateAtYard1111();
        Che[] ches = new Che[N_CHES];
        for (int i = 0; i < ches.length; i++) {
            // The names run from AGV0 to AGV9 with N_CHES = 10.
            ches[i] = ControlTestUtils.initAhtChe("AGV" + i, CheKindEnum.AGV, "testpool");
        }
        endHibernate();
        return ches;
    }

    private long createEcEventsAndReturnElapsedMillis(@NotNull List<EcEventConstructionData> inReferencePopulation, @NotNull Che[] inChes, int inSampleCount, boolean inSuppressDuplicates) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("inserting(%s) new test EC event record(s) with duplicateSuppression(%s)", inSampleCount, inSuppressDuplicates));
        }
        List<WiMoveKindEnum> wiMoveKindEnums = WiMoveKindEnum.getEnumList();
        int referenceSize = inReferencePopulation.size();
        long startTimeMillis = ArgoUtils.timeNowMillis();

        for (int i = 0; i < inSampleCount; i++) {
            // Math.random() is below 1, so the index stays within 0 to referenceSize-1 and draws
            // follow the frequency weights.
            int randomSampleIndex = (int) (Math.random() * referenceSize);
            EcEventConstructionData ecEventConstructionData = inReferencePopulation.get(randomSampleIndex);
            // Each insert opens and closes its own session, so the measured time includes session
            // handling per event.
            startHibernateAtYard1111();
            // The values cycle with i; for example i=13 uses CHE 3, work queue "WQ3" (% binds
            // before +) and move kind 13 % the enum count, while the unit, batch, reference and
            // transaction ids are unique within one call.
            EcEvent.create(ecEventConstructionData._description, // descr
                    new Date(), // eventTime
                    inChes[i % inChes.length], // inChe
                    "UNIT" + i, // inUfv Id
                    "WQ" + i % TASK_HANDLER_EVENT_COUNT, // inWorkQueueId
                    wiMoveKindEnums.get(i % wiMoveKindEnums.size()).getKey(), // inWiMoveKind
                    false, // inIsOog
                    (long) (i), // inWiSeq
                    String.valueOf((long) (i)), // inBatId
                    "unitRef" + i, // inUnitReferenceNbr
                    "transId" + i, // inTranEvent
                    LocPosition.createLocPosition(LocTypeEnum.UNKNOWN, "locId1", 1L, "slot1", "orient1"), // inLocPositionId,
                    ecEventConstructionData._type, // inEventType
                    ecEventConstructionData._subType, // inEventSubType
                    inSuppressDuplicates);
            endHibernate();
        }

        // Wall-clock time for the whole loop, including random draws and session start and end.
        long totalTimeMillis = ArgoUtils.timeNowMillis() - startTimeMillis;
        LogUtils.forceLogAtInfo(LOGGER, String.format("took(%s ms) to insert(%s) test EC event record(s) with duplicateSuppression(%s)",
                totalTimeMillis, inSampleCount, inSuppressDuplicates));
        return totalTimeMillis;
    }

    private void purgeEcEvents() {
        LogUtils.forceLogAtDebug(LOGGER, "deleting all existing EC event record(s)");
        startHibernateAtYard1111();
        // Looks up the "dbHelper" bean and truncates the xps_ecevent table, which empties it
        // without entity-level deletes.
        DatabaseHelper databaseHelper = (DatabaseHelper) Roastery.getBean("dbHelper");
        databaseHelper.truncateTable("xps_ecevent");
        endHibernate();
    }

    /**
     * The same description can appear with different type and subtype pairs, as QCFL does three
     * times; each row is still a separate kind of event.
     */
    private static final EcEventFrequency[] SAMPLE_FREQUENCIES = {
            new EcEventFrequency(14342, "SUBD", 25L, 58L),
            new EcEventFrequency(2551, "QCPL", 33L, 43L),
            new EcEventFrequency(1285, "QCFL", 33L, 42L),
            new EcEventFrequency(733, "UNAV", 25L, 7L),
            new EcEventFrequency(288, "OTSV", 25L, 58L),
            new EcEventFrequency(235, "DSPT", EcEventTypeConsts.ECEVENT_TYPE_DISPATCH, 0L),
            new EcEventFrequency(185, "QCFL", 42L, 1L),
            new EcEventFrequency(175, "QCPL", 43L, 1L),
            new EcEventFrequency(166, "QCFL", 42L, 44L),
            new EcEventFrequency(147, "SUTS", 25L, 51L),
            new EcEventFrequency(126, "TROK", 47L, 0L),
            new EcEventFrequency(126, "SUOF", 25L, 53L),
            new EcEventFrequency(75, "EXOR", EcEventTypeConsts.ECEVENT_TYPE_UNKNOWN, 0L),
            new EcEventFrequency(73, "CMPL", EcEventTypeConsts.ECEVENT_TYPE_CHE_JOB_COMPLETE, 0L),
            new EcEventFrequency(69, "AVAL", 25L, 5L),
            new EcEventFrequency(63, "UCID", 45L, 0L),
            new EcEventFrequency(63, "UCIM", 46L, 0L),
            new EcEventFrequency(63, "DSPT", EcEventTypeConsts.ECEVENT_TYPE_DISPATCH, 44L),
            new EcEventFrequency(54, "EXPB", EcEventTypeConsts.ECEVENT_TYPE_UNKNOWN, 0L),
            new EcEventFrequency(54, "ENPB", EcEventTypeConsts.ECEVENT_TYPE_UNKNOWN, 0L),
            new EcEventFrequency(52, "QCFL", 42L, 2L),
            new EcEventFrequency(43, "QCPL", 43L, 2L),
            new EcEventFrequency(40, "TVCO", 19L, 0L),
            new EcEventFrequency(39, "AVCO", 18L, 0L),
            new EcEventFrequency(32, "IDLE", EcEventTypeConsts.ECEVENT_TYPE_CHE_JOBSTEP_IDLE, 0L),
            new EcEventFrequency(29, "QCPL", 43L, 44L),
            new EcEventFrequency(19, "TYDR", 13L, 0L),
            new EcEventFrequency(19, "AYDR", 12L, 0L),
            new EcEventFrequency(14, "TYCO", 15L, 0L),
            new EcEventFrequency(12, "ERTP", 24L, 10L),
            new EcEventFrequency(11, "AYCO", 14L, 0L),
            new EcEventFrequency(9, "LRAC", 24L, 6L),
            new EcEventFrequency(9, "LRTC", 24L, 2L),
            new EcEventFrequency(8, "LRTP", 24L, 2L),
            new EcEventFrequency(5, "ERTC", 24L, 10L),
            new EcEventFrequency(4, "ERAC", 24L, 14L),
            new EcEventFrequency(1, "AVDR", 16L, 0L),
            new EcEventFrequency(1, "ABRJ", 34L, 59L),
            new EcEventFrequency(1, "RPSN", 24L, 41L),
            new EcEventFrequency(1, "TVDR", 17L, 0L)
    };

    /**
     * Static fields initialize from top to bottom, so this logger is set after SAMPLE_FREQUENCIES;
     * nothing in those initializers uses it, and the methods run only after the class is fully
     * initialized.
     */
    private static final Logger LOGGER = Logger.getLogger(SuppressDuplicateEcEventLongTestSuite.class);
}
