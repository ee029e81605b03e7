/*
 * Reruns the inherited distance-based move-time tests against the Carmg setup. Each Ascid-named
 * hook is overridden to delegate to its Carmg counterpart in the superclass, so inherited tests
 * read and schedule with Carmg configuration. createDataPathMap maps test names to spreadsheet
 * inputs. The one test added here checks that, for every move in a scheduled result, switching the
 * remote-operator flag changes lift and set time by exactly that move's stored remote-operator
 * seconds.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("deprecation")
public class CarmgDistanceBasedMoveTimeCalculatorSaTestSuite extends AscDistanceBasedMoveTimeCalculatorSaTestSuite
{
    public CarmgDistanceBasedMoveTimeCalculatorSaTestSuite(String inS)
    {
        super(inS);
    }

    @SuppressWarnings("unchecked")
    protected AscTestConfigurationProvider getAscidConfigProvider()
    {
        // This provider also drives readAscidSnapshotFromDatabase with a single argument and the
        // calculator set up in the remote-operator test.
        return super.getCarmgConfigProvider();
    }

    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception
    {
        return super.runCarmgScheduler(inBlockGkey);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception
    {
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }

    @NotNull
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception
    {
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }

    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception
    {
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }

    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception
    {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }

    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception
    {
        // Passes the overridden provider explicitly, so snapshots read here use Carmg
        // configuration as well.
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }

    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception
    {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }

    public Logger getLogger()
    {
        return LOGGER;
    }

    @SuppressWarnings("unchecked")
    protected void createDataPathMap()
    {
        // The map is raw, which is why unchecked warnings are suppressed. Keys must match the
        // names passed to getDataPathForTest. The first three entries reuse spreadsheets from the
        // id data folder; only the last one points at Carmg-specific data.
        _dataPathMap = new HashMap();
        _dataPathMap.put("testRemoteOperatorLiftAndSetDelay", "testdata/ascdata/id/singleTestCases/AscDistanceBasedMoveTimeCalculatorSaTestSuite.testRemoteOperatorLiftAndSetDelay.xlsx");
        _dataPathMap.put("testValidateUnladenLadenCarryLiftAndSetTime", "testdata/ascdata/id/singleTestCases/AscDistanceBasedMoveTimeCalculatorSaTestSuite.testValidateUnladenLadenCarryLiftAndSetTime.xlsx");
        _dataPathMap.put("testValidateUnladenTimeForTwoMovesInMannedTz", "testdata/ascdata/id/singleTestCases/AscDistanceBasedMoveTimeCalculatorSaTestSuite.testValidateUnladenTimeForTwoMovesInMannedTz.xlsx");
        _dataPathMap.put("testRemoteOperatorLiftAndSetDelayWithUtrMoves", "testdata/ascdata/carmg/singleTestCases/CarmgDistanceBasedMoveTimeCalculatorSaTestSuite.testRemoteOpDelayWithUtrMoves.xlsx");
    }

    public void testRemoteOperatorLiftAndSetDelayWithUtrMoves() throws Exception
    {
        String filePath = getDataPathForTest("testRemoteOperatorLiftAndSetDelayWithUtrMoves");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // The returned block gkey is what the scheduler is run against, so the model must be
        // written before scheduling.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // Checks that scheduling succeeded first, so that a failed run is not reported as a timing
        // mismatch.
        results.assertSuccess();
        // Validate the remote operator delay for the moves in the solution.
        DistanceBasedMoveTimeCalculator moveTimeCalc = new DistanceBasedMoveTimeCalculator();
        // Initializing from the results model means the times are computed against the scheduled
        // state, not the spreadsheet input.
        moveTimeCalc.init(results.getResultsModel(), getAscidConfigProvider());

        // The same worker is used for both calculations of each move, so any difference can come
        // only from the remote-operator flag.
        IAscWorker worker = excelModel.getWorkers().getByIndex(1);

        // Keep Hibernate active while the moves are checked.
        startHibernateWithUser(getUserContext());

        try
        {
            for (IAscMove move : results.getResultsModel().getMoves())
            {
                // The original flag is saved and put back once the lift check is done, so toggling
                // it for the measurement leaves the results model as it was.
                Boolean remoteOperatorRequired = (Boolean) move.getOptionalProperty("REMOTE_OPERATOR_LIFT");
                move.setOptionalProperty("REMOTE_OPERATOR_LIFT", false);

                double liftTimeNoRO = moveTimeCalc.getLiftTime(worker, move);
                LOGGER.debug(move.getUnit().getUnitId() + " requires remote op for lift without operqator " + liftTimeNoRO);
                move.setOptionalProperty("REMOTE_OPERATOR_LIFT", true);

                double liftTimeWithRO = moveTimeCalc.getLiftTime(worker, move);
                LOGGER.debug(move.getUnit().getUnitId() + " requires remote op for lift with operqator " + liftTimeWithRO);
                // Validate the Lift Time
                Double diffTimeObj = (Double) move.getOptionalProperty("REMOTE_OPERATOR_LIFT_SECONDS");
                // A missing seconds property counts as 0, which means the flag is then expected to
                // make no difference. Example: lift times of 95 with the flag and 80 without,
                // against a stored 15, pass within 1e-3.
                double diffTime = diffTimeObj != null ? diffTimeObj.doubleValue() : 0.0;
                assertEquals("Remote op lift time should be " + diffTime + " seconds", liftTimeWithRO - liftTimeNoRO, diffTime, 1e-3);
                move.setOptionalProperty("REMOTE_OPERATOR_LIFT", remoteOperatorRequired);

                // The set time is checked with the same save, toggle, compare and restore pattern,
                // this time using the set-side properties.
                remoteOperatorRequired = (Boolean) move.getOptionalProperty("REMOTE_OPERATOR_SET");
                move.setOptionalProperty("REMOTE_OPERATOR_SET", false);

                double setTimeNoRO = moveTimeCalc.getSetTime(worker, move);
                LOGGER.debug(move.getUnit().getUnitId() + " requires remote op for set without operqator " + setTimeNoRO);
                move.setOptionalProperty("REMOTE_OPERATOR_SET", true);

                double setTimeWithRO = moveTimeCalc.getSetTime(worker, move);
                LOGGER.debug(move.getUnit().getUnitId() + " requires remote op for set with operqator " + setTimeWithRO);

                // Validate the Set Time
                diffTimeObj = (Double) move.getOptionalProperty("REMOTE_OPERATOR_SET_SECONDS");
                diffTime = diffTimeObj != null ? diffTimeObj.doubleValue() : 0.0;
                assertEquals("Remote op set time should be " + diffTime + " seconds", setTimeWithRO - setTimeNoRO, diffTime, 1e-3);
                move.setOptionalProperty("REMOTE_OPERATOR_SET", remoteOperatorRequired);
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged here and rethrown. Assertion failures are errors, so they pass through
            // and still fail the test.
            LOGGER.debug("Exception while checking results " + e);
            throw e;
        }
        finally
        {
            // This matches the earlier start, so the session ends on success and on failure alike.
            endHibernate();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CarmgDistanceBasedMoveTimeCalculatorSaTestSuite.class);
}
