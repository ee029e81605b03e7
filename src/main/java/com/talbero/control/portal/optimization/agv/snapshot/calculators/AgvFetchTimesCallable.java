/*
 * Builds three solver input matrices: latest fetch times, earliest fetch times and lift latencies.
 * Each has one row per parking type or move and one column per AGV control action type. Parking
 * rows get fixed open values. Each move row combines crane move time estimates, backward-chained
 * planner estimates and transfer latencies, looked up through the job stage zoning and latency
 * matrices passed in. Times are in seconds relative to the snapshot time, with estimates starting
 * from a six-hour window around it. After filling, each matrix is validated against its own
 * setting and returned in a map keyed by calculator name.
 */
package com.talbero.control.portal.optimization.agv.snapshot.calculators;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class AgvFetchTimesCallable implements Callable {

    /**
     * Only stores references; call reads the current data of both matrix calculators when it runs.
     */
    public AgvFetchTimesCallable(IAhtModel inModel, AhtProblemSnapshot inSnapshot, AssertionCollector inAgvAssertionCollector,
    		BasicIntMatrixCalculator inJobStageZoneCalculator,
    		BasicDoubleMatrixCalculator inTransferLatencyCalculator,
    		ISnapshotCalculatorSetting inSettingEarly,
    		ISnapshotCalculatorSetting inSettingLate,
    		ISnapshotCalculatorSetting inSettingLift,
    		IAhtJobStepPlanner inAgvJobStepPlanner) {

    	_model = inModel;
        _snapshot = inSnapshot;
        _agvAssertionCollector = inAgvAssertionCollector;
        _jobStageZoneCalculator = inJobStageZoneCalculator;
        _transferLatencyCalculator = inTransferLatencyCalculator;
        _settingEarly = inSettingEarly;
        _settingLate = inSettingLate;
        _settingLift = inSettingLift;
        _agvJobStepPlanner = inAgvJobStepPlanner;
    }

	/**
   * EFT and LFT are considered to have seconds as time units, relative to the snapshot time.
   * Pairs of EFT and LFT are narrowed to an interval no wider than 300 seconds (5 mins).
	 *
	 * Data structure for LFT
	 * ======================
	 * Rows: (a) moves and (b) parking types
	 * Columns: all Agv control action types from the snapshot
	 *
   * Data structure for EFT
   * ======================
   * Rows: (a) moves and (b) parking types
   * Columns: all Agv control action types from the snapshot
   *
	 * @return a map of the LFT, EFT and lift latency calculators keyed by calculator name
	 */
	@Override
	public Object call() throws Exception
	{
		// Reassigned for each move and action type; the origin latency also feeds the early put
		// and early fetch offsets.
		double latencyOrigin = 0.0;
    double latencyDestination = 0.0;
		// Creating calculators that provide LFT values for a move and an action
    BasicDoubleMatrixCalculator lftCalculator = (BasicDoubleMatrixCalculator)
			_settingLate.getCalculatorDataType().createInputCalculator(_settingLate.getCalculatorName());
    BasicDoubleMatrixCalculator eftCalculator = (BasicDoubleMatrixCalculator)
			_settingEarly.getCalculatorDataType().createInputCalculator(_settingEarly.getCalculatorName());
    BasicDoubleMatrixCalculator liftLatencyCalculator = (BasicDoubleMatrixCalculator)
			_settingLift.getCalculatorDataType().createInputCalculator(_settingLift.getCalculatorName());

		// Data structures for all of the supported values
		double[][] dataLft = new double[_model.getMoves().size() + _model.getParkingTypes().size()][_model.getAgvControlActionTypes().size()];
		double[][] dataEft = new double[_model.getMoves().size() + _model.getParkingTypes().size()][_model.getAgvControlActionTypes().size()];
    double[][] dataLiftLatency = new double[_model.getMoves().size() + _model.getParkingTypes().size()]
		    [_model.getAgvControlActionTypes().size()];

		// Iterators over the moves and the control action types
		Iterator itMove;
    Iterator itControlActionType;
    // Job step zoning data
		int[][] zoningData;
		double[][] latencyData;
		// Looping over (A) all moves and (B) action types to estimate LFTs and EFTs and populate the LFT and EFT
		// matrices accordingly
	  // Setting unconstrained values for parking types in general

		// Starting with the parking zones
		for (int i = 0; i < _model.getParkingTypes().size(); i++)
		{		double valLFT = 100;
				double valEFT = 0;
				double liftValLatency = 0.0;
				for (int j = 0; j < _model.getAgvControlActionTypes().size(); j++)
				{
					dataLft[i][j] = valLFT;
					dataEft[i][j] = valEFT;
          dataLiftLatency[i][j] = liftValLatency;
				}
		}
		
		// The rest are real moves and crane models provide LFTs for the orig and dest
    latencyData =_transferLatencyCalculator.getDataAsDoubleMatrix();
		zoningData = _jobStageZoneCalculator.getDataAsIntMatrix();
		for(itMove = _model.getMoves().iterator();itMove.hasNext();)
		{
      IAhtMove move = (IAhtMove) itMove.next();
      //Clear out the planed arrival time
      move.setPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage(), null);
			for(itControlActionType = _model.getAgvControlActionTypes().iterator();itControlActionType.hasNext();)
			{
        IAhtControlActionType actionType = (IAhtControlActionType) itControlActionType.next();
        ITransferType transferOrigin;
        transferOrigin = new BasicTransferType(AhtControlAction.getTransferTypeAtOrigin(move, actionType).getName());
        // The zone the move uses at the Fetch stage comes from the zoning matrix; its zone type
        // then selects the latency column for the origin transfer type.
        IAhtZone zoneOrigin = _model.getZones().getByIndex(zoningData
            [_model.getAgvDriveStages().findByNameKey("Fetch").getZeroBasedIndex()][move.getZeroBasedIndex()]);
        latencyOrigin = latencyData[_model.getTransferTypes().findByNameKey(transferOrigin.getNameKey()).getZeroBasedIndex()]
            [_model.getZoneTypes().getByKey(zoneOrigin.getZoneType().getGkey()).getZeroBasedIndex()];

        ITransferType transferDest;
        transferDest = new BasicTransferType(AhtControlAction.getTransferTypeAtDestination(move, actionType).getName());
        IAhtZone zoneDest = _model.getZones().getByIndex(zoningData
            [_model.getAgvDriveStages().findByNameKey("Put").getZeroBasedIndex()]
				[move.getZeroBasedIndex()]);
        latencyDestination = latencyData[_model.getTransferTypes().findByNameKey(transferDest.getNameKey()).getZeroBasedIndex()]
            [_model.getZoneTypes().getByKey(zoneDest.getZoneType().getGkey()).getZeroBasedIndex()];
        // Only the origin latency goes into the lift latency matrix, with negative values clamped
        // to zero.
        dataLiftLatency[move.getIndex()][actionType.getZeroBasedIndex()] = Math.max(0.0, latencyOrigin);

        Date plannedLatePutArrivalTime;
        Date plannedEarlyPutArrivalTime;
        Date plannedLateFetchArrivalTime;
        Date plannedEarlyFetchArrivalTime;
        //Start all with the boundary values;
        Date farFuture = DateUtils.addHours(_snapshot.getSnapshotTime(), 6);
        Date farPast = DateUtils.addHours(_snapshot.getSnapshotTime(), -6);
        plannedLatePutArrivalTime = farFuture;
        plannedEarlyPutArrivalTime = farPast;
        plannedLateFetchArrivalTime = farFuture;
        plannedEarlyFetchArrivalTime = farPast;

        Collection<AhtJsmBackwardChainRequest> list = new ArrayList<AhtJsmBackwardChainRequest>();
        Date backwardEstimate = null;

        // Put side: only a move with a zone at the deliver stage has a crane move time to chain
        // back from.
        Date putCraneEmt = move.getAssociatedZone(AhtDriveStage.DELIVER_STAGE) != null ?
            move.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE) : null;
        if(putCraneEmt !=null)
        {
            // Cleared again per action type so that the value read back after the planner call,
            // even after a failed call, is not left over from the previous action type.
            move.setPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage(), null);
            AhtJsmBackwardChainRequest request = new AhtJsmBackwardChainRequest(move,
                         putCraneEmt, AhtJobStepTypeAdapter.EmptyAtOrig, actionType, null);
            list.add(request);
            // A planner failure is logged at trace level and swallowed; if no arrival time is then
            // found on the move, the put crane move time stands in as the estimate.
            try
            {
                _agvJobStepPlanner.getBackwardChainReadyTimeEstimateForJob(list);
            }
            catch (Exception exc)
            {
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("Backward chaining is not available for a combination of move[" + move.getNameKey()
                            + "and control action type[" + actionType + "] :" + exc);
                }
            }
            backwardEstimate = move.getPlannedArrivalTime(request.getProjectedJobStepTypeAdapter().getDriveStage());
            if (backwardEstimate == null)
              backwardEstimate = putCraneEmt;
        }
        if(backwardEstimate != null)
        {
            plannedLatePutArrivalTime = backwardEstimate;
			// Early put stays at the far past for ASYNC_PUT_HARD; otherwise it is the late put
			// moved back by both latencies, truncated to whole seconds, e.g. late put T with
			// origin 30 s and destination 45 s gives T minus 75 s.
			if(!ControlHorizTransferTypeEnum.ASYNC_PUT_HARD.equals(AhtControlAction.getTransferTypeAtDestination(move, actionType)))
			{
				//Consider the possibility that we are dealing with an ASYNC destination
				plannedEarlyPutArrivalTime = DateUtils.addSeconds(backwardEstimate,(int)(-1.0*(latencyDestination + latencyOrigin)));
			}
        }
        Date fetchCraneEmt =  move.getAssociatedZone(AhtDriveStage.RECEIVE_STAGE) != null ?
            move.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE) : null;
        if(fetchCraneEmt != null)
        {
            // Early fetch is the fetch crane move time less the origin latency.
            plannedEarlyFetchArrivalTime = DateUtils.addSeconds(fetchCraneEmt,(int)(-1.0*(latencyOrigin)));
            // Without braces, this condition guards the whole if/else chain below, so an
            // ASYNC_FETCH_SOFT origin leaves late fetch at the far future.
            if(!ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(AhtControlAction.getTransferTypeAtOrigin(move, actionType)))

                if(!ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(move.getPreferedCraneTransferType(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage())))
                {
                    plannedLateFetchArrivalTime = fetchCraneEmt;
                }
                else if(plannedLatePutArrivalTime.before(DateUtils.addHours(farFuture,-1)) &&  plannedLatePutArrivalTime.after(fetchCraneEmt))
                {
                    // Reached only when the preferred crane transfer is ASYNC_FETCH_SOFT and the
                    // late put is a real estimate, more than an hour before the far-future
                    // default, that falls after the fetch crane time.
                    plannedLateFetchArrivalTime = plannedLatePutArrivalTime;
                }
                else plannedLateFetchArrivalTime = fetchCraneEmt;
        }
        if(LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Projected [Put] crane estimates for the move[" + move.getNameKey() + "] and the action type[" + actionType.getNameKey()
                    +"]:\n late = " + plannedLatePutArrivalTime +"; early = " + plannedEarlyPutArrivalTime);
            LOGGER.debug("Projected [Fetch] crane estimates for the move[" + move.getNameKey() + "] and the action type[" + actionType
                + "]:\n late = " + plannedLateFetchArrivalTime +"; early = " + plannedEarlyFetchArrivalTime);
        }

        // LFT bounds are milliseconds from the snapshot time. If they differ by more than 120 s
        // and the larger is under an hour, the smaller is pulled to 120 s below the larger (min
        // 100 s, max 400 s gives 280 s). If the larger is an hour or more, as with a far-future
        // default, the smaller is kept, e.g. 600 s against 6 h stays 600 s.
        long minLFT =  Math.min(plannedLateFetchArrivalTime.getTime(), plannedLatePutArrivalTime.getTime()) -
            _snapshot.getSnapshotTime().getTime();
        long maxLFT =  Math.max(plannedLateFetchArrivalTime.getTime(), plannedLatePutArrivalTime.getTime()) -
            _snapshot.getSnapshotTime().getTime();

        if ((maxLFT - minLFT) > MAX_CRANES_LFT_DEVIATION_SECONDS * 1000)// millisecs
        {
          if(maxLFT < 3600*1000)// one hour in millisecs
          {
            long minLFTOffset = (minLFT < 3600*1000)?(MAX_CRANES_LFT_DEVIATION_SECONDS*1000):0;
            minLFT = maxLFT - minLFTOffset;
          }
          else
          {
              //Cap the max value
              maxLFT = minLFT + MAX_CRANES_LFT_DEVIATION_SECONDS*1000;
          }
        }
        // EFT mirrors this with a 180 s limit around minus one hour. When the larger bound is
        // above minus one hour, a smaller bound also above it is set to 180 s below the larger.
        // One at or below minus one hour, such as the far-past default, is raised to the larger
        // itself, e.g. minus 6 h against minus 50 s gives minus 50 s.
        long minEFT =  Math.min(plannedEarlyFetchArrivalTime.getTime(), plannedEarlyPutArrivalTime.getTime()) -
            _snapshot.getSnapshotTime().getTime();
        long maxEFT =  Math.max(plannedEarlyFetchArrivalTime.getTime(), plannedEarlyPutArrivalTime.getTime()) -
            _snapshot.getSnapshotTime().getTime();
        if((maxEFT - minEFT) > MAX_CRANES_EFT_DEVIATION_SECONDS * 1000) //ms
        {
          if(maxEFT > -3600 * 1000)// minus one hour in millisecs
          {
            long minEFTOffset = (minEFT > -3600 * 1000)?(MAX_CRANES_EFT_DEVIATION_SECONDS*1000):0;
            minEFT = maxEFT - minEFTOffset;
          }
          else
          {
              //Cap the max value
              maxEFT = minEFT + MAX_CRANES_EFT_DEVIATION_SECONDS*1000;
          }
        }
        // Integer division truncates milliseconds toward zero before the seconds are stored; EFT
        // takes the smaller of the two minima, so it never exceeds LFT in this cell.
        dataLft[move.getIndex()][actionType.getZeroBasedIndex()] = minLFT/1000; // to seconds
        dataEft[move.getIndex()][actionType.getZeroBasedIndex()] = Math.min(minEFT,minLFT)/1000;
        //Force stable intervals for EFT-LFT pairs
        if ((dataLft[move.getIndex()][actionType.getZeroBasedIndex()] <  3600.0) &&
            ((dataLft[move.getIndex()][actionType.getZeroBasedIndex()] - dataEft[move.getIndex()][actionType.getZeroBasedIndex()])>MAX_PUT_INTERVAL_WIDTH_SECONDS))
        {
            dataEft[move.getIndex()][actionType.getZeroBasedIndex()] = dataLft[move.getIndex()][actionType.getZeroBasedIndex()] - MAX_PUT_INTERVAL_WIDTH_SECONDS;
        }
        else if ((dataEft[move.getIndex()][actionType.getZeroBasedIndex()] >  -3600.0) &&
                ((dataLft[move.getIndex()][actionType.getZeroBasedIndex()] - dataEft[move.getIndex()][actionType.getZeroBasedIndex()])>MAX_FETCH_INTERVAL_WIDTH_SECONDS))
        {
            dataLft[move.getIndex()][actionType.getZeroBasedIndex()] = dataEft[move.getIndex()][actionType.getZeroBasedIndex()] + MAX_FETCH_INTERVAL_WIDTH_SECONDS;
        }



			}  // Over the action types
		}  // Over the moves
		// Each matrix is validated against its own setting before being added, and the map is
		// keyed by each calculator's own name.
		Map<String, IIlogInputCalculator> values = new HashMap<String, IIlogInputCalculator>();
		lftCalculator.setDataAsDoubleMatrix(dataLft);
        lftCalculator.validateData(_agvAssertionCollector, _settingLate);
        values.put(lftCalculator.getCalculatorName(), lftCalculator);
        eftCalculator.setDataAsDoubleMatrix(dataEft);
        eftCalculator.validateData(_agvAssertionCollector, _settingEarly);
        values.put(eftCalculator.getCalculatorName(), eftCalculator);
        liftLatencyCalculator.setDataAsDoubleMatrix(dataLiftLatency);
        liftLatencyCalculator.validateData(_agvAssertionCollector, _settingLift);
        values.put(liftLatencyCalculator.getCalculatorName(), liftLatencyCalculator);		
	    return values;
	}

	private AhtProblemSnapshot _snapshot;
	private IAhtModel _model;
	private AssertionCollector _agvAssertionCollector;
	private final BasicIntMatrixCalculator _jobStageZoneCalculator;
	private final BasicDoubleMatrixCalculator _transferLatencyCalculator;
  private final ISnapshotCalculatorSetting _settingEarly;
  private final ISnapshotCalculatorSetting _settingLate;
  private final ISnapshotCalculatorSetting _settingLift;
  /**
   * Its backward-chaining results are not returned from the call but read back from the move's
   * planned arrival times afterwards.
   */
  private final IAhtJobStepPlanner _agvJobStepPlanner;

	/**
	 * Common logger
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvFetchTimesCallable.class);
    /**
     * Limits in seconds: 250 and 300 bound the final EFT-LFT width, while 120 and 180 bound the
     * spread between the fetch and put bounds before they are combined.
     */
    public  static final int MAX_FETCH_INTERVAL_WIDTH_SECONDS = 250;
    public  static final int MAX_PUT_INTERVAL_WIDTH_SECONDS = 300;
    public  static final int MAX_CRANES_LFT_DEVIATION_SECONDS = 120;
    public static final int MAX_CRANES_EFT_DEVIATION_SECONDS = 180;
}
