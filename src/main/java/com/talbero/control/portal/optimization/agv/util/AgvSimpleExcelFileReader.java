/*
 * Builds an AGV scheduling problem snapshot from a simple spreadsheet and a configuration provider
 * loaded from a script, then derives the numeric matrices a solver reads. The base reader drives
 * the process and calls the overridden hooks here. The create methods fill type registries from
 * the provider's name lists, while the move, AGV and POW readers turn each row's second offsets
 * into absolute dates relative to the snapshot time. Once the base readAgvModel returns, four
 * matrices are computed in a fixed order: late fetch, early fetch, completion and transition
 * times. createCalculator later hands one of these, or data from the provider, to a named
 * calculator. Drive times come from a drive time manager built from a second spreadsheet.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.ExcelBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralType;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.AhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.BasicAgvJSMPredicateBuilder;
import com.talbero.control.portal.optimization.agv.model.IAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.Period;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.util.BasicCellRangeCalculatorFeeder;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.util.excel.CellRangeIterator;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvSimpleExcelFileReader extends AbstractAgvExcelReader{

	private static final Logger LOGGER = Logger.getLogger(AgvSimpleExcelFileReader.class);	
	
	/**
	 * Supplies every list, matrix and default that the create methods and matrix builders read. It
	 * stays null if the script fails to load, and most hooks then fail when they dereference it.
	 */
	IAgvSimpleExcelFileConfigProvider _configProvider;

	private static final String CONFIG_PROVIDER = "testdata/groovy/agv/SimAgvSimpleExcelFileConfigProvider.groovy";
	
	/**
	 * Path of the spreadsheet that backs the drive time manager; the constructor reads it once.
	 */
	private String _dtmSpreadsheetName;
	/**
	 * Pattern handed to every Excel-backed waypoint that findOrCreateWaypoint returns, and also
	 * used when building the drive time manager.
	 */
	protected String _waypointNamePattern;

	
	/**
	 * Used only by calcCheJobMatrix; stays null if the constructor could not build it.
	 */
	private IDriveTimeManager _dtm = null;
	
	/**
	 * Snapshot time set through overrideSnapshotTime; when it is null, the provider's time is used
	 * instead.
	 */
	private Date _snapshotTime = null;
	
	/**
	 * The four matrices stay null until readAgvModel runs, and createCalculator returns them by
	 * name.
	 */
	Double[][] _earlyFetchTimes = (Double[][])null;
	Double[][] _lateFetchTimes = (Double[][])null;
	Double[][] _completionTimes = (Double[][])null;
	Double[][] _transitionTimes = (Double[][])null;

	/**
	 * Failures loading the provider or the drive time manager are only logged at debug level, so
	 * construction always succeeds and any problem shows up later when the null field is used.
	 */
	private AgvSimpleExcelFileReader(String inFile, String inDTMSpreadsheetName, String inWaypointNamePattern){
		super(new File(inFile), true);
		this._dtmSpreadsheetName = inDTMSpreadsheetName;
		this._waypointNamePattern = inWaypointNamePattern;
		try {
			this._configProvider = (IAgvSimpleExcelFileConfigProvider)ArgoTestUtil.createGroovyClassInstance(CONFIG_PROVIDER);			
		}
		catch (Exception e) {
			LOGGER.debug(new String("Cannot load model configuration provider groovy."));
		}
		// Set up the DTM
		try
        {
            final File dtmFile = new File(this._dtmSpreadsheetName);
            this._dtm = AbstractAgvExcelReader.getNewDriveTimeManagerInstanceWithExcelProvider( dtmFile, inWaypointNamePattern );
        }
        catch( Exception ex )
        {
        	LOGGER.debug( "Failed to get DTM bean." );
        }

	}
	
	/**
	 * The only way to construct the reader. It takes the model spreadsheet path, the drive time
	 * spreadsheet path and the waypoint name pattern.
	 */
	public static AgvSimpleExcelFileReader getInstance(String inFilePath, String inDTMSpreadsheetPath, String inWaypointNamePattern){
		return new AgvSimpleExcelFileReader( inFilePath, inDTMSpreadsheetPath, inWaypointNamePattern);
	}
	
	@Override
	public void overrideSnapshotTime(Date inSnapshotTime){
		this._snapshotTime  = inSnapshotTime;
	}
	
	/**
	 * An override set beforehand always wins. For example, with an override of 10:00:00 the
	 * provider's time is never consulted.
	 */
	@Override
	protected void setSnapShotTime() {
		Date date = this._snapshotTime;
		if (date == null){
			date = this._configProvider.getSnapshotTime();
		}
		this._snapshot.setSnapshotTime(date);
	}

	/**
	 * Each create method here follows the same pattern: wrap every provider name in its model
	 * type, in the provider's order, and append it to the matching registry.
	 */
	@Override
	protected void createMoveKinds() {
		Collection<String> moveKinds = _configProvider.getMoveKinds();
		for (String k: moveKinds){
			this._registeredMoveKinds.add(new MoveKind(k));
		}
		
	}

	@Override
	protected void createAgvDriveStages() {
		Collection<String> driveStages = _configProvider.getDriveStages();
		for (String s: driveStages){
			this._registeredDriveStages.add(new AhtDriveStage(s));
		}
		
	}

	@Override
	protected void createTransferTypes() {
		Collection<String> transferTypes = _configProvider.getTransferTypes();
		for (String s: transferTypes){
			this._registeredTransferTypes.add(new BasicTransferType(s));
		}
		
	}

	@Override
	protected void createJobStepTypes() {
		Collection<String> jobStepTypes = _configProvider.getJobStepTypes();
		for (String s: jobStepTypes){
			this._registeredJobStepTypes.add(new AhtJobStepType(s));
		}
		
	}

	/**
	 * Fills slot 0 of each output list, because there is a single job step model. All three
	 * provider structures must agree in size with what the solver expects.
	 */
	@Override
	protected void gatherJobStepModelVariables(ArrayList<String[]> inOutWorkflowNamesArray, // WorkflowNames
			ArrayList<Map<IMoveKind, IAhtControlActionPredicate>> inOutPredicatesArray, 
			ArrayList<Integer[]> inOutWorkflowAssignmentsArray, // WorkflowAssignment
			ArrayList<Integer[][]> inOutValuesArray) {
		
		ArrayList<String> modelNames = this._configProvider.getJobStepModelNames();
		// This is strictly a single model solution, we therefore use hard-coded 0 to populate slot 0.
		inOutWorkflowNamesArray.add(new String[modelNames.size()]);

		// Copies model names into the array just added at index 0. An empty name list gives an
		// empty array.
		for(int i = 0; i < modelNames.size(); i++) {
			inOutWorkflowNamesArray.get(0)[i] = modelNames.get(i);
		}
		
		// The predicates are built from the move kinds already registered, so createMoveKinds must
		// have run before this.
		inOutPredicatesArray.add(BasicAgvJSMPredicateBuilder.buildPredicates(_registeredMoveKinds));
		

		// WORK FLOW ASSIGNMENTS
    	ArrayList<Integer> workflowAssignments = this._configProvider.getWorkflowAssignments();
		inOutWorkflowAssignmentsArray.add(new Integer[workflowAssignments.size()]);
		
		for(int i = 0; i < workflowAssignments.size(); i++) {
			inOutWorkflowAssignmentsArray.get(0)[i] = workflowAssignments.get(i);
		}		
		
		ArrayList<ArrayList<Integer>> configMatrix = this._configProvider.getJobStepModelConfiguration();
		
	
		// Row 0's width sets the width for every row. The matrix must therefore be rectangular,
		// and an empty matrix throws on get(0).
		inOutValuesArray.add(new Integer[configMatrix.size()][configMatrix.get(0).size()]);
		
		for(int i = 0; i < configMatrix.size(); i++) {
			for(int j = 0; j < configMatrix.get(0).size(); j++) {
				inOutValuesArray.get(0)[i][j] = configMatrix.get(i).get(j);
			}
		}
	}

	@Override
	protected void createControlActionTypes() {
		Collection<String> controlActionTypes = this._configProvider.getControlActionTypes();
		for (String s: controlActionTypes) {
			this._registeredControlActionTypes.add(new AhtControlActionType(s));
		}
	}

	@Override
	protected void createZoneTypes() {
		Collection<String> zoneTypes = this._configProvider.getZoneTypes();
		for (String s: zoneTypes){
			this._registeredZoneTypes.add(new ZoneType(s));
		}
	}

	@Override
	protected void createPeriods() {
		Collection<String> periods = this._configProvider.getPeriods();
		for (String s: periods) {
			this._registeredPeriods.add(new Period(s));
		}
	}

	@Override
	protected void createParkingTypes() {
		Collection<String> parkingTypes = this._configProvider.getParkingTypes();
		for (String s: parkingTypes) {
			this._registeredParkingTypes.add(new AhtInstructionType(s));
		}
	}

	@Override
	protected void createDeferralTypes() {
		Collection<String> deferralTypes = this._configProvider.getDeferralTypes();
		for (String s: deferralTypes) {
			this._registeredDeferralTypes.add(new AhtDeferralType(s));
		}
	}

	@Override
	protected void createProfileNames() {
		Collection<String> profileNames = this._configProvider.getProfileNames();
		for (String s: profileNames){
			this._registeredProfileNames.add(new AhtSchedulerParameterProfile(s));
		}
	}

	@Override
	protected void createTrafficRegimeNames() {
		Collection<String> regimeNames = this._configProvider.getTrafficRegimeNames();
		for (String s: regimeNames) {
			this._registeredTrafficRegimeNames.add(new AhtTrafficRegime(s));
		}
	}

	/**
	 * The provider's speed characteristics form a two-row table, with row 0 for empty and row 1
	 * for laden, and one column per drive operation.
	 */
	@Override
	protected void createManeuverCharacteristics() {
		ArrayList<String> maneuvers = this._configProvider.getDriveOperations();
		ArrayList<ArrayList<Double>> characteristics = this._configProvider.getSpeedCharacteristics();
		
		for(int i = 0; i < maneuvers.size(); i++) {
			String maneuver = maneuvers.get(i);
			// For example, with operations [A, B], column 1 holds B's empty and laden values. Each
			// row needs at least as many entries as there are operations.
			Double characteristicEmpty = characteristics.get(0).get(i);
			Double characteristicLaden = characteristics.get(1).get(i);
			this._registeredEmptyManeuverCharacteristics.put(maneuver, characteristicEmpty);
			this._registeredLadenManeuverCharacteristics.put(maneuver, characteristicLaden);
		}
		
	}

	/**
	 * Reads the WI sheet, turns each row's latest fetch offset into an absolute time, registers
	 * the moves, then attaches their optional positions. The snapshot time must already be set.
	 */
	@Override
	protected void registerMoves() {
		CellRangeIterator moveJobIdIterator = this.getPRJobIdRange();
		Collection<ExcelAgvMoveRecord> moveRecords = AgvExcelFileReaderUtil.readSimpleWIStats(this.getExcelHandler(),moveJobIdIterator);
		
		// POPULATE SNAPSHOT TIME FIELDS FOR WI RECORDS
		LOGGER.debug("Overriding stored time with snapshot + offset time for WI records");
		DateFormat dateFormat;
		for(ExcelAgvMoveRecord record: moveRecords) {
			// A new formatter is built for each record. It only formats the debug message.
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			LOGGER.debug("Setting LFT for " + record._jobID + " to " + dateFormat.format(addTime(this._snapshot.getSnapshotTime(),record._latestFetchTimeOffset,Calendar.SECOND)));
			// For example, snapshot 10:00:00 with offset 300 gives 10:05:00. A negative offset
			// gives an earlier time.
			record._latestFetchTime = addTime(this._snapshot.getSnapshotTime(),record._latestFetchTimeOffset,Calendar.SECOND);
		}
		
		
		// Moves must be registered before updateOptionalAscPosition, because that method looks
		// each move up by its key.
		this.processMoveRecords(moveRecords);
		this.updateOptionalAscPosition(moveRecords);
	}
	
	/**
	 * Copies block, bay, cell and tier onto each registered move as optional properties. The from
	 * and to groups sit in separate try blocks, so a failure in one group does not skip the other.
	 * Exceptions are swallowed, and any properties set before the failure stay set.
	 */
	private void updateOptionalAscPosition(
			Collection<ExcelAgvMoveRecord> inMoveRecords) {

		for (ExcelAgvMoveRecord moveRecord : inMoveRecords) {
			IAhtMove move = this._registeredMoves.getByKey(moveRecord._ufvKey);
			try{
				move.setOptionalProperty("FROMBLOCK", moveRecord._fromBlock);
				move.setOptionalProperty("FROMBAY", moveRecord._fromBay);
				move.setOptionalProperty("FROMCELL", moveRecord._fromCell);
				move.setOptionalProperty("FROMTIER", moveRecord._fromTier);
			}
			catch(Exception ex){
			}
			try{
				move.setOptionalProperty("TOBLOCK", moveRecord._toBlock);
				move.setOptionalProperty("TOBAY", moveRecord._toBay);
				move.setOptionalProperty("TOCELL", moveRecord._toCell);
				move.setOptionalProperty("TOTIER", moveRecord._toTier);
			}
			catch(Exception ex){
			}
		}

	}
	
	/**
	 * Shifts a date by a signed amount of the given calendar field, using the default time zone.
	 * For example, 10:00:00 plus -90 seconds gives 09:58:30.
	 */
	private static Date addTime(Date inDate, int inTimeDelta, int inCalendarConstant) {
		  Calendar myCal = Calendar.getInstance(); 
		  myCal.setTime(inDate);
		  myCal.add(inCalendarConstant, inTimeDelta);
		  return myCal.getTime();
	}

	/**
	 * Iterates the job id column of the sheet named AGV WI.
	 */
	@Override
	protected CellRangeIterator getPRJobIdRange() {
		return AgvExcelFileReaderUtil.createCellRangeIteratorFromSheet(
				this.getExcelHandler(), "AGV WI");
	}	
	
	/**
	 * Converts each AGV row's completion-time and last-position offsets into absolute dates
	 * against the snapshot time, then hands the records to processAgvRecords.
	 */
	@Override
	protected void registerWorkers(){

		Collection<ExcelAgvAGVStatsRecord> agvRecords = AgvExcelFileReaderUtil.readSimpleAGVStats(this.getExcelHandler());
		
		// POPULATE SNAPSHOT TIME FIELDS FOR AGV
		LOGGER.debug("Overriding stored time with snapshot + offset time for AGV records");
		DateFormat dateFormat;
		for(ExcelAgvAGVStatsRecord record: agvRecords) {
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			LOGGER.debug("Setting fields for " + record._agvId + " ECT to " 
					+ dateFormat.format(addTime(this._snapshot.getSnapshotTime(),record._ectOffset,Calendar.SECOND))
					+ " and lastKnownPosTime to "
					+ dateFormat.format(addTime(this._snapshot.getSnapshotTime(),record._lastKnownPosTimeOffset,Calendar.SECOND)));
			// Both dates have to be set before processAgvRecords, which copies the completion time
			// onto the worker.
			record._estimatedCompletionTimeOfInProgressJob = addTime(this._snapshot.getSnapshotTime(),record._ectOffset,Calendar.SECOND);
			record._timeAtLastKnownPos = addTime(this._snapshot.getSnapshotTime(),record._lastKnownPosTimeOffset,Calendar.SECOND);
		}
		this.processAgvRecords(agvRecords);


	}

	/**
	 * Each waypoint name in the sheet is resolved through findOrCreateWaypoint, so it also gets
	 * the name pattern, and is then added to the transfer zone waypoints.
	 */
	@Override
	protected void loadAscTransferZoneWayPoints() {
		Collection<String> waypoints = AgvExcelFileReaderUtil.readSimpleWaypoints(this.getExcelHandler());
		for (String s: waypoints) {
			IAhtWaypoint ascTZwaypoint = this.findOrCreateWaypoint(s);
			this._registeredAscTZWaypoints.add(ascTZwaypoint);
		}
		
	}

	@Override
	protected void loadPowWaypoints() {
		// For now this is just for completeness sake.
		//	Implementation for cases where the POWs are different from the TZ waypoints. Should we deem this necessary.
	}

	/**
	 * Reads the POW sheet and turns its last-access and busiest-hour offsets into absolute dates
	 * against the snapshot time.
	 */
	@Override
	protected Collection<ExcelAgvPOWStatsRecord> gatherPOWRecords() {

		Collection<ExcelAgvPOWStatsRecord> powRecords = AgvExcelFileReaderUtil.readSimplePOWStats(this.getExcelHandler(), "POW");
			
		// POPULATE SNAPSHOT TIME FIELDS FOR POW
		LOGGER.debug("Overriding stored time with snapshot + offset time for POW records");
		for(ExcelAgvPOWStatsRecord record: powRecords) {

			//Check that the powname gets added to _registeredWaypoints
			findOrCreateWaypoint(record._powName);

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			LOGGER.debug("Setting fields for " + record._powName + " lastPowAccess to " 
					+ dateFormat.format(addTime(this._snapshot.getSnapshotTime(),record._lastPowAccessOffset,Calendar.SECOND))
					+ " and highestHourlyStartTime to "
					+ dateFormat.format(addTime(this._snapshot.getSnapshotTime(),record._highestHourlyStartOffset,Calendar.SECOND)));
			record._lastPowAccessBeforeStartDate = addTime(this._snapshot.getSnapshotTime(),record._lastPowAccessOffset,Calendar.SECOND);
			record._highestHourlyActivityStartTime = addTime(this._snapshot.getSnapshotTime(),record._highestHourlyStartOffset,Calendar.SECOND);
		}
		
		return powRecords;
	}
	
	/**
	 * Data from the provider is tried first. A failure is only logged and leaves the data null.
	 */
	@NotNull
	@Override
	public IIlogInputCalculator createCalculator(@NotNull String inCalculatorName,
		@NotNull SnapshotCalculatorDataTypeEnum inDataType, @NotNull String inRangeName) throws BizViolation
	{
		Object[][] calculatorData = (Object[][])null;
		
		try {
			calculatorData = this._configProvider.getDataForCalculator(inCalculatorName);
		}
		catch (Exception e) {
			LOGGER.debug(new String("Cannot load calculator: " + inCalculatorName));
		}
		BasicCellRangeCalculatorFeeder cellRangeCalculatorFeeder = null;

		// These four names always take the matrices computed in readAgvModel and ignore the
		// provider's data. Before readAgvModel runs they are null, so the check below throws for
		// them.
		switch (inCalculatorName) {
		        	
			case "earlyFetchTimes":
				calculatorData = this._earlyFetchTimes;
				break;
			case "lateFetchTimes":
				calculatorData = this._lateFetchTimes;
	        	break;
			case "completionTimes":
				calculatorData = this._completionTimes;
	        	break;
			case "transitionTimes":
				calculatorData = this._transitionTimes;
				break;
		}
		
		// Any other name with no provider data also ends up here, which raises
		// IllegalArgumentException.
		if(calculatorData == null){
			throw new IllegalArgumentException("Can't find calculator data: " + inCalculatorName + "; " + inRangeName);
		}
		
		cellRangeCalculatorFeeder = new BasicCellRangeCalculatorFeeder(calculatorData);

		// pass calculator data to calculator
		IIlogInputCalculator inputCalculator = inDataType.createInputCalculator(inCalculatorName);
		inputCalculator.acceptCellRangeFeeder(cellRangeCalculatorFeeder);

		return inputCalculator;
	}
	
	
	/**
	 * Matrices are computed from the fully built snapshot and stored in fields rather than in the
	 * returned snapshot.
	 */
	@Override
	public AhtProblemSnapshot readAgvModel() throws BizViolation 
	{
		AhtProblemSnapshot returnVal = super.readAgvModel();
		
		// The snapshot has been built, now use the information to generate calculator matrix and data types
		// EFT, LFT and completion times are all vectors, and as such their dimensions are (1, numJobs + 1) and (1, numWorkers + 1) respectively
		this.calcJobLft(this._snapshot);
		// Early fetch times are derived from the late fetch row, so calcJobLft has to run first.
		// Otherwise _lateFetchTimes is null and this call throws.
		this.calcJobEft(this._snapshot);
		this.calcAgvCompleteTimes(this._snapshot);
		this.calcCheJobMatrix(this._snapshot);
		
		return returnVal;
	}
	
	/**
	 * The base method creates the workers first, and only then can each worker be found by its AGV
	 * id to receive the estimated completion time.
	 */
	@Override
	protected void processAgvRecords(Collection<ExcelAgvAGVStatsRecord> inAgvStatsRecords) {
		super.processAgvRecords(inAgvStatsRecords);
		
		for( final ExcelAgvAGVStatsRecord r : inAgvStatsRecords )
		{
			try
			{
				final String agvId = r._agvId;
				final AhtWorker worker = (AhtWorker) this._snapshot.getWorkers().findByNameKey(agvId);
				
				if (worker == null){
					throw  new IllegalArgumentException("Worker should have already been created: " + agvId);
				}
				
				// This date was filled in by registerWorkers from the snapshot time plus the row's
				// offset.
				worker.setEstimatedCompletionTime(r._estimatedCompletionTimeOfInProgressJob);
			}
			catch( final RuntimeException ex )
            {
                // The failing record is logged and the exception rethrown, so one bad row stops
                // the whole read.
                AgvSimpleExcelFileReader.LOGGER.error("while processing agv stats / agv worker record: "
                    + r);
                throw ex;
            }
		}
	}

	/**
	 * Column 0 is a fixed 0.0 slot. Columns 1 to numJobs hold the move at the same index. Values
	 * are seconds from the snapshot's own time, which may be an overridden one. Both times are
	 * cut to whole seconds before subtracting, so a crane move at 10:05:00 with snapshot 10:00:00
	 * gives 300.0.
	 */
	public void calcJobLft(AhtProblemSnapshot inSnapshot) {
		int numJobs = this._snapshot.getMoves().size();
		this._lateFetchTimes = new Double[1][numJobs+1];									
		
		for (int i = 0; i < numJobs+1; i++) {
			if (i == 0){
				this._lateFetchTimes[0][i] = 0.0;
			}
			else{
				IAhtMove mv = this._snapshot.getMoves().getByIndex(i);
				this._lateFetchTimes[0][i] = (double)(mv.getEstimatedCraneMoveTime().getTime()/1000 - this._snapshot.getSnapshotTime().getTime()/1000);
			}
		}
	}

	
	/**
	 * Each move's early fetch time is its late fetch time minus the latency of the transfer type
	 * used in its fetch zone, with negative results clamped to 0. Column 0 copies the late fetch
	 * row's fixed 0.0.
	 */
	public void calcJobEft(AhtProblemSnapshot inSnapshot){
		int numJobs = this._snapshot.getMoves().size();
		double mvEft = 0.0;
		int mvFetchZone = 0;
		int mvFetchZoneTransferType = 0;
		double mvFetchZoneLatency = 0.0;
		
		this._earlyFetchTimes = new Double[1][numJobs+1];
				
		for (int i = 0; i < numJobs+1; i++) {
		    
		    if (i == 0){
		    	this._earlyFetchTimes[0][i] = this._lateFetchTimes[0][i];    	
		    }
		    
		    else {
				mvEft = this._lateFetchTimes[0][i];
				IAhtMove mv = this._snapshot.getMoves().getByIndex(i);
				// LOAD and YARD moves are fetched in the zone type named ASC, and every other kind
				// in Quay. If that name is not in the provider's zone types, indexOf gives -1 and
				// the next lookup throws.
				if ("LOAD".equals(mv.getMoveKind().getNameKey()) || "YARD".equals(mv.getMoveKind().getNameKey())){
					mvFetchZone = this._configProvider.getZoneTypes().indexOf("ASC");
				}
				else{
					mvFetchZone = this._configProvider.getZoneTypes().indexOf("Quay");
				}
				
				int mvKindIdx = this._configProvider.getMoveKinds().indexOf(mv.getMoveKind().getNameKey());
				// The assignment table is indexed by move kind position and then zone position.
				// Its values are 1-based transfer type numbers, which is why the next line
				// subtracts 1.
				mvFetchZoneTransferType  = (Integer)((ArrayList)this._configProvider.getZoneTransferTypeAssignment().get(mvKindIdx)).get(mvFetchZone);
				// The latency table is indexed by transfer type and then zone.
				mvFetchZoneLatency = ((Integer)((ArrayList)this._configProvider.getTransferTypeLatency().get(mvFetchZoneTransferType-1)).get(mvFetchZone)).intValue();	
				
				// For example, a late fetch time of 300 with latency 60 gives 240, while latency
				// 400 gives max(-100, 0) = 0.
				this._earlyFetchTimes[0][i] = Math.max(mvEft - mvFetchZoneLatency, 0.0);
		    }
		}
	}
	
	/**
	 * Column 0 is 0.0. An idle AGV gets 0.0. A busy AGV gets whole seconds from the snapshot's
	 * own time to its estimated completion time.
	 */
	public void calcAgvCompleteTimes(AhtProblemSnapshot inSnapshot){
		int numWorkers = inSnapshot.getWorkers().size();			
		this._completionTimes = new Double[1][(numWorkers+1)];    
		this._completionTimes[0][0] = 5.0 * 60.0;
		for (int i = 0; i < numWorkers+1; i++) {
			if(i == 0){
				this._completionTimes[0][i] = 0.0;
			}
			else{
				IAhtWorker agv = this._snapshot.getWorkers().getByIndex(i);
				if(!agv.isBusy()){
					this._completionTimes[0][i] = 0.0;
				}
				else{
					this._completionTimes[0][i] = (double)(agv.getEstimatedCompletionTime().getTime()/1000 - this._snapshot.getSnapshotTime().getTime()/1000);
				}
			}
		}
	}
	
	
	/**
	 * Fills a matrix with one row per worker plus row 0, and one column per move plus column 0, in
	 * seconds.
	 */
	public void calcCheJobMatrix(AhtProblemSnapshot inSnapshot)
		throws BizViolation
	{
		int numJobs = inSnapshot.getMoves().size();
		AgvSimpleExcelFileReader.LOGGER.debug( "Snapshot has " + numJobs + " moves." );
		int numWorkers = inSnapshot.getWorkers().size();
		
		int xJOBLIMIT = numJobs + 1;
		this._transitionTimes = new Double[numWorkers+1][xJOBLIMIT];
		
		for(int c = 0; c < numWorkers+1; c++){
			for(int j = 0; j < xJOBLIMIT; j++){
				// Row 0 holds the provider's deferral value for each move's kind, with 0.0 at
				// column 0.
				if(c == 0){
					if (j == 0){
						this._transitionTimes[c][j] = 0.0;
					}
					else{
						IAhtMove mv = inSnapshot.getMoves().getByIndex(j);
						this._transitionTimes[c][j] = this._configProvider.getDeferralValForMoveKind(mv.getMoveKind().getNameKey());
					}
				}
				else{
					IAhtWorker agv = inSnapshot.getWorkers().getByIndex(c);
					if (j == 0){
						if (!agv.isBusy()){
							this._transitionTimes[c][j] = 0.0;
						}
						else{
							// Column 0 is 0.0 for an idle AGV and a fixed 75.0 for a busy one.
							this._transitionTimes[c][j] = 75.0;
						}
					}
					else {
						IAhtWaypoint agvLastKnownPos = agv.getLastKnownWaypoint();
						IAhtMove mv = inSnapshot.getMoves().getByIndex(j);
						IAhtWaypoint mvStartPos = mv.getStartWaypoint();
						
						double time = 0.0;

			            // A busy AGV needs at least one assigned move, because the drive is
			            // measured from the end of its first assigned move.
			            if (agv.isBusy()) {
			            	IAhtMove agvCurrentJob = agv.getAssignedMoves().get(0);
			            	// The milliseconds are subtracted before dividing, so any sub-second
			            	// remainder is dropped. For example, 90,700 ms gives 90, and the drive
			            	// time is then added on top.
			            	time = (agv.getEstimatedCompletionTime().getTime() - inSnapshot.getSnapshotTime().getTime())/1000;
			            	time += this._dtm.getDriveTime(agv, agvCurrentJob.getEndWaypoint(), mv.getStartWaypoint(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR, mv.getEstimatedCraneMoveTime(), mv.getEstimatedCraneMoveTime());
			            } else if (agvLastKnownPos != null) {
			            	// An idle AGV drives from its last known waypoint. When that waypoint
			            	// is unknown, the cost stays 0.0.
			            	time = this._dtm.getDriveTime(agv, agvLastKnownPos, mvStartPos, CheJobStepStateEnum.TOROWTOCOLLECTCNTR, mv.getEstimatedCraneMoveTime(), mv.getEstimatedCraneMoveTime());
			            } else {
			            	time = 0.0;
			            }

						this._transitionTimes[c][j] = time;
					}
				}
			}
		}
	}
	
	/**
	 * The name pattern is set on every call, so a waypoint that already exists also takes the
	 * current pattern. Waypoints of other types are returned unchanged.
	 */
	@Override
	protected AhtWaypoint findOrCreateWaypoint(String inName)
    {
        final AhtWaypoint wp = super.findOrCreateWaypoint( inName );
        
        if (wp instanceof ExcelBackedAhtWaypoint){
        	final ExcelBackedAhtWaypoint ebaWaypoint = (ExcelBackedAhtWaypoint)wp;
        	ebaWaypoint.setWaypointNamePattern(_waypointNamePattern);
        }
        
        return wp;
    }
}
