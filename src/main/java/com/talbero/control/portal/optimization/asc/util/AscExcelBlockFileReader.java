package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.CoordinateAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.VesselWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for reading an Excel file that represents an ASC problem snapshot and building an ASC model
 * based on the information contained within that problem snapshot. The file provides the storage yard blocks, the
 * workers and their CHE ranges, the units, single transfer moves, double transfer (UTR) moves, housekeeping records,
 * stack status information and move step time windows. Moves may or may not have been assigned to a worker at the time
 * the snapshot is taken--this is indicated by the presence or absence of a worker name value in the cell that assigns
 * the move to a worker. Transfer types, operation types, workflows, move categories and kinematic constants are taken
 * from the model configuration.
 */
public class AscExcelBlockFileReader extends AssertionCollector {

	@NotNull
	private static final Logger LOGGER = Logger.getLogger( AscExcelBlockFileReader.class );
	private static final String WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY = "WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY";

	@NotNull
	final private String _filepath;
	@NotNull
	final private Date _snapshotTime;
	@NotNull
	final private IAscModelConfiguration _modelConfig;
	@Nullable
	private ExcelHandler _handler;

	// storing alias names for block names for consistency
	@NotNull
	private final Map<String, String> _blockNameAliasMap;

	/*
	 * the following variables are used internally to store objects that are
	 * created while reading the file
	 */
	@NotNull
	final private BasicAscProblemSnapshot _snapshot;
	@NotNull
	final private CoordinateAscLayout _layout;
	@NotNull
	final private IndexSet<IAscWaypoint> _registeredWaypoints;
	@NotNull
	final private IndexSet<BasicAscMove> _registeredMoves;
	@NotNull
	final private IndexSet<BasicAscWorker> _registeredWorkers;
	@NotNull
	final private IndexSet<BasicAscUnit> _registeredUnits;
	@NotNull
	final private IndexSet<IAscMoveStep> _registeredMoveSteps;

	/**
	 * Build a new reader.
	 * <p/>
	 *
	 * @param inFilepath           The path of a file that will be read.
	 * @param inSnapshotTime       The moment that the snapshot was taken.
	 * @param inModelConfiguration initial settings for the model that is built by this reader
	 */
	public AscExcelBlockFileReader( @NotNull final String inFilepath, @NotNull final Date inSnapshotTime,
	                                @NotNull final IAscModelConfiguration inModelConfiguration ) {
		// Registries are created once here, and every readModel call adds to them, so one reader
		// serves one read.
		super();
		_filepath = inFilepath;
		_snapshotTime = inSnapshotTime;
		_modelConfig = inModelConfiguration;

		// create the empty snapshot that will be populated
		_snapshot = new BasicAscProblemSnapshot(  );

		// bind the snapshot to its snapshot time
		_snapshot.setSnapshotTime( inSnapshotTime );

		// prepare the move registry
		_registeredMoves =  new IndexSet<BasicAscMove>( 1 );
		_snapshot.setMoves( _registeredMoves );

		// prepare the worker registry
		_registeredWorkers = new IndexSet<BasicAscWorker>( 1 );
		_snapshot.setWorkers( _registeredWorkers );

		// prepare the waypoint registry
        _registeredWaypoints =  new IndexSet<IAscWaypoint>( 1 );
        _snapshot.setWaypoints( _registeredWaypoints );

		// prepare the move step registry
		_registeredMoveSteps =  new IndexSet<IAscMoveStep>( 1 );
		_snapshot.setMoveSteps( _registeredMoveSteps );

		// prepare the unit registry
		_registeredUnits = new IndexSet<BasicAscUnit>( 1 );
		_snapshot.setUnits( _registeredUnits );

		// prepare the layout storage object
		_layout = new CoordinateAscLayout();
		_snapshot.setLayout( _layout );

		// prepare the time bucket set
		_snapshot.setTimeBuckets( new IndexSet<>( 1 ) );

		// prepare the block name alias map
		_blockNameAliasMap = new HashMap<String, String>();
	}

	/**
	 * Read the structural model from the file.
	 * <p/>
	 *
	 * @return the model
	 * @throws Exception if anything fails
	 */
	@NotNull
	public IAscModel readModel() throws Exception {


		// open the file that will be read
		_handler = ExcelHandler.open( _filepath );

		// configure the Resource catalog members of the Snapshot
		_snapshot.setTransferTypes( _modelConfig.getTransferTypes() );
		// The steps below run in dependency order. CHE ranges need workers by name, moves need
		// units and blocks, home waypoints need ranges, move steps need workflows, step windows
		// need move steps, and start times need the current move.
		_snapshot.setOperationTypes( _modelConfig.getOperationTypes() );
		_snapshot.setMoveWorkflows( _modelConfig.getWorkflows() );

		// populate the storage yard layout entities
		readBlockLayout();

		// populate the workers entities
		readWorkers();

		// read CheRanges
		readCheRanges();

		// populate the containers entities
		readUnits();

		// read single transfer moves and configure their source, destination, CHE
		// assignment, and sequence
		readMoves();

		// read double transfer moves if they are defined on the optimization input
		readUtrMoves();

		// read housekeeping records
		readHousekeeping();

		// read stack status
		readStackStatus();

		// set the home waypoints of the workers
		setWorkerHomeWaypoint();

		// bind moves to workers and containers
		linkMovesAndWorkers();
		linkMovesAndUnits();

		// bind moves and categories to the move workflows
		assignWorkflows();
		assignCategories();

		// create worker kinematic physical constants
		setWorkerKinematicConstants();

		// initialize move steps
		initializeMoveSteps();

		// read move steps
		readMoveSteps();

		// set worker start times
		setWorkerStartTimes();

		return _snapshot;
	}


    /**
     * Populate the storage yard blocks based on a structured set of values found in the file.
     * The main stowage block must be listed before its transfer zone blocks.
     *
     * @throws Exception if anything fails
     */
	private void readBlockLayout() throws Exception {
		final String sheetName = "Block";
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			// Reading stops at the first row with a blank gkey, and any rows below it are ignored.
			// A non-numeric gkey fails the Double cast and is reported with the sheet name.
			if ( null == gkey ) {
				break each_row;
			}

			try {

				// make sure the gkeys are in fact numeric
				new Long( ( (Double) gkey ).longValue() );

				// Determine the block name alias.
				String blockName = getAliasForBlockName( it.nextString() );

				// Dimensions
				int firstBayIndex = it.nextInt();
				int lastBayIndex = it.nextInt();
				int firstCellIndex = it.nextInt();
				int lastCellIndex = it.nextInt();
				int firstTierIndex = it.nextInt();
				int lastTierIndex = it.nextInt();

				// sizes
				double baySize = it.nextDouble();
				double cellSize = it.nextDouble();
				double tierSize = it.nextDouble();

				// related zone
				TZBlockAssociationEnum tzEnum = TZBlockAssociationEnum.getEnum( it.nextString() );
				Boolean areRacks = readBooleanMaybeNull( it );

				// move kind allowed
				final String moveKinds = it.nextString();

				// Associated Storage Block Name
				final String mainStowageBlockName = it.nextString();

				// TZ Type
				YardBlockTypeEnum tzBlockTypeEnum = YardBlockTypeEnum.getEnum( it.nextString() );

				// create block axes
				BasicAscBlockAxis bayAxis = new BasicAscBlockAxis( firstBayIndex, lastBayIndex, baySize );
				BasicAscBlockAxis cellAxis = new BasicAscBlockAxis(
						firstCellIndex,
						lastCellIndex,
						cellSize
				);
				BasicAscBlockAxis tierAxis = new BasicAscBlockAxis(
						firstTierIndex,
						lastTierIndex,
						tierSize
				);

				// create the new block
				IAscBlock myBlock = new BasicAscBlock( blockName, tzEnum, bayAxis, cellAxis, tierAxis );
				myBlock.setOptionalProperty( "ARE_ALL_TP_RACKS", areRacks );
				myBlock.setOptionalProperty( "MOVE_KIND_ALLOWED_COLLECTION", parseMoveKinds( moveKinds ) );
				// The main stowage block name is stored only for transfer-zone blocks. It is
				// aliased the same way as block names so that it matches a registered block.
				if ( !TZBlockAssociationEnum.NONE.equals( tzEnum ) && mainStowageBlockName != null ) {
					String mainStowageBlockNameForTz = getAliasForBlockName( mainStowageBlockName );
					myBlock.setOptionalProperty( "MAIN_STOWAGE_BLOCK_NAME", mainStowageBlockNameForTz );
				}

				myBlock.setOptionalProperty( "TZ_TYPE", tzBlockTypeEnum );

				// set block position relative to others
				if ( TZBlockAssociationEnum.NONE.equals( tzEnum ) ) {

					// this is the base case, when the block is not connected to any TP zone
					_layout.addBlock( myBlock, 0, 0 );

				} else {
					// A transfer-zone block is positioned relative to the stowage block, so the
					// stowage block's row must come earlier on the sheet.
					assertTrue(
							"main stowage block must be listed first in spreadsheet",
							_layout.getStowageBlock() != null
					);
				}

				if ( TZBlockAssociationEnum.ROWHIGH.equals( myBlock.getTzAssociation() ) ) {
					// ROWHIGH zones sit to the right of the stowage block. With a stowage block
					// 120 long on the bay axis, the zone is placed at x = 120.
					double shiftRight = _layout.getStowageBlock().getBayAxis().getTotalLength();
					_layout.addBlock( myBlock, shiftRight, 0 );
				}
				if ( TZBlockAssociationEnum.ROWLOW.equals( myBlock.getTzAssociation() ) ) {
					// ROWLOW zones are shifted by their own length so that their far edge meets
					// the stowage block's origin. A zone 20 long is placed at x = -20 and spans
					// -20 to 0.
					double shiftLeft = -myBlock.getBayAxis().getTotalLength();
					_layout.addBlock( myBlock, shiftLeft, 0 );
				}
				if ( TZBlockAssociationEnum.COLHIGH.equals( myBlock.getTzAssociation() ) ) {
					// COLHIGH zones sit above the stowage block, offset by the stowage block's
					// total cell-axis length.
					double shiftUp = _layout.getStowageBlock().getCellAxis().getTotalLength();
					_layout.addBlock( myBlock, 0, shiftUp );
				}
				if ( TZBlockAssociationEnum.COLLOW.equals( myBlock.getTzAssociation() ) ) {
					// COLLOW zones are shifted down by their own cell-axis length, so they end
					// where the stowage block begins.
					double shiftDown = -myBlock.getCellAxis().getTotalLength();
					_layout.addBlock( myBlock, 0, shiftDown );
				}

				LOGGER.debug( "created block " + myBlock );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	@NotNull
	private Collection<WiMoveKindEnum> parseMoveKinds( String inValue ) {
		Collection<WiMoveKindEnum> moveKinds = new HashSet<WiMoveKindEnum>();
		if ( inValue != null ) {
			// Commas and spaces both separate kinds, so "VeslLoad, YardMove" gives two kinds, and
			// repeated kinds collapse in the set.
			StringTokenizer t = new StringTokenizer( inValue, ", " );
			while ( t.hasMoreTokens() ) {
				moveKinds.add( parseMoveKind( t.nextToken() ) );
			}
		}
		// A blank cell, or one with no tokens, allows the seven default kinds.
		if ( moveKinds.isEmpty() ) {
			moveKinds.addAll( getDefaultMoveKindsAllowed() );
		}
		return moveKinds;
	}

	@NotNull
	private Collection<WiMoveKindEnum> getDefaultMoveKindsAllowed() {
		return Arrays.asList(
				WiMoveKindEnum.Delivery,
				WiMoveKindEnum.Receival,
				WiMoveKindEnum.VeslDisch,
				WiMoveKindEnum.VeslLoad,
				WiMoveKindEnum.RailLoad,
				WiMoveKindEnum.RailDisch,
				WiMoveKindEnum.YardMove
		);
	}

	@NotNull
	private WiMoveKindEnum parseMoveKind( String inMoveKind ) {
		WiMoveKindEnum e = WiMoveKindEnum.getEnum( inMoveKind );
		// The fallback matches declared field names case-insensitively, so "yardmove" finds the
		// field named YardMove.
		if ( e == null ) try {
			// fall back to a case-insensitive match on the enum's field names
			for ( Field f : WiMoveKindEnum.class.getDeclaredFields() ) {
				if ( f.getName().equalsIgnoreCase( inMoveKind ) ) {
					return (WiMoveKindEnum) f.get( null );
				}
			}
		} catch ( IllegalAccessException ex ) {
			fail( "cannot find WiMoveKindEnum for " + inMoveKind );
		}
		assertNotNull( "cannot find WiMoveKindEnum for " + inMoveKind, e );
		return e;
	}

	/**
	 * Populate the workers based on a structured set of values found in the file.
	 * <p/>
	 *
	 * @throws Exception if anything fails
	 */
	private void readWorkers() throws Exception {
		final String sheetName = "Worker";
		CellRangeIterator it = readSheet( sheetName );
		while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				return;
			}

			// wrap the body with exception detail
			try {

				// extract the worker description
				Long workerGkey = new Long( ( (Double) gkey ).longValue() );
				String workerName = it.nextString();

				// create the worker
				BasicAscWorker myWorker = new BasicAscWorker( workerGkey, workerName );

				// extract location of where the worker is out in the world
				myWorker.setLastKnownWaypoint( createWaypoint( it ) );

				// The working flag has no default. A blank cell fails the row, because the start
				// waypoint logic depends on it.
				Boolean workingOnFirstJob = readBooleanMaybeNull( it );
				assertNotNull(
						"must specify if worker is working on first assigned job",
						workingOnFirstJob
				);
				myWorker.setOptionalProperty(
						WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY,
						workingOnFirstJob
				);

				// Set the Che job state
				myWorker.setJobStepStateEnum( CheJobStepStateEnum.getEnum( it.nextString() ) );

				// Che Status Info
				CheStatusEnum statusEnum = CheStatusEnum.WORKING;
				String statusEnumString = it.nextString();
				// A blank status means WORKING, and any non-blank text must name a valid status.
				if ( statusEnumString != null && !statusEnumString.isEmpty() ) {
					statusEnum = CheStatusEnum.getEnum( statusEnumString );
					assertNotNull( "invalid che status enum: " + statusEnumString, statusEnum );
				}
				myWorker.setOptionalProperty(
						"CHE_STATUS_PROPERTY_KEY",
						statusEnum
				);

				// set the che ranges value to an empty list and add ranges later
				myWorker.setRanges( new LinkedList<IAscBlockRange>() );

				// Che Suspend Auto Dispatch Property
				Boolean suspendAutoDispatch = readBooleanMaybeNull( it );
				if ( suspendAutoDispatch != null ) {
					myWorker.setOptionalProperty( "CHE_SUSPEND_AUTO_DISPATCH", suspendAutoDispatch );
				}

				// Che is Twin Lift Capable property
				Boolean cheTwinLiftCapable = readBooleanMaybeNull( it );
				if ( cheTwinLiftCapable != null ) {
					myWorker.setOptionalProperty( "ASC_TWIN_LIFT_CAPABLE", cheTwinLiftCapable );
				}

				// register the worker
				_registeredWorkers.add( myWorker );

				LOGGER.debug( "created worker " + myWorker );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}

		// enforce uniqueness of worker names
		Set<String> names = new HashSet<String>();
		for ( IAscWorker worker : _registeredWorkers ) {
			names.add( worker.getNameKey() );
		}
		// Duplicate names collapse in the set, so any repeated name makes the set smaller than the
		// registry.
		assertTrue( "worker names must be unique", names.size() == _registeredWorkers.size() );
	}

	/**
	 * Read the CHE Ranges as part of the model snapshot.
	 * <p/>
	 *
	 * @throws Exception if anything fails
	 */
	private void readCheRanges() throws Exception {
		final String sheetName = "CheRange";
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}
			try {

				// define descriptions
				String workerName = it.nextString();


				String blockName = getAliasForBlockName( it.nextString() );
				int firstBayIndex = it.nextInt();
				int lastBayIndex = it.nextInt();
				int firstCellIndex = it.nextInt();
				int lastCellIndex = it.nextInt();

				// locate the block
				IAscBlock myBlock = _layout.getBlock( blockName );
				// The block must already be on the Block sheet. The range covers every tier of
				// that block.
				assertNotNull( "could not locate block: " + blockName, myBlock );

				// the range covers all tiers of the block
				BasicAscBlockRange myRange =
						new BasicAscBlockRange(
								blockName,
								firstBayIndex,
								lastBayIndex,
								firstCellIndex,
								lastCellIndex,
								myBlock.getFirstTierIndex(),
								myBlock.getLastTierIndex(),
								myBlock.getTzAssociation()
						);

				// add the range to the worker
				BasicAscWorker myWorker = _registeredWorkers.findByNameKey( workerName );
				assertNotNull( "could not located worker " + workerName, myWorker );
				// The new range goes in front of the ranges already held. A worker's ranges
				// therefore end up in reverse sheet order, and findFirstMatchingCheRange returns
				// the lowest listed row of a given transfer-zone type.
				List<IAscBlockRange> ranges = new LinkedList<IAscBlockRange>();
				ranges.add( myRange );
				ranges.addAll( myWorker.getRanges() );
				myWorker.setRanges( ranges );

				LOGGER.debug( "added che range " + myRange );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();

		}
	}

	/**
	 * Populate the units based on a structured set of values found in the file.
	 * <p/>
	 *
	 * @throws Exception if anything fails
	 */
	private void readUnits() throws Exception {
		final String sheetName = "Unit";
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}

			// wrap the body with exception detail
			try {

				// container descriptions
				Long unitGkey = new Long( ( (Double) gkey ).longValue() );
				String containerID = it.nextString();
				IAscWaypoint lastKnownWaypoint = createWaypointHandleBlanks( it );

				// create the unit
				BasicAscUnit myUnit = new BasicAscUnit( unitGkey, containerID );
				myUnit.setLastKnownWaypoint( lastKnownWaypoint );

				// iso code (optional)
				Object isoCodeObj = it.next();
				if ( isoCodeObj != null ) {
					String isoCodeStr = isoCodeObj.toString();
					// A numeric ISO cell arrives as a Double, so 2210.0 is cut back to "2210". A
					// dot at position 0 is left in place.
					int decPointPos = isoCodeStr.indexOf( '.' );
					if ( decPointPos > 0 ) {
						isoCodeStr = isoCodeStr.substring( 0, decPointPos );
					}
					myUnit.setOptionalProperty( "ISO_CODE_PROPERTY_KEY", isoCodeStr );
				}

				// register the unit
				_registeredUnits.add( myUnit );

				LOGGER.debug( "added unit " + myUnit );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	/**
	 * this is required to make the old moves sheet optional when double transfer moves are used, as well as reading the
	 * moves.
	 *
	 * @throws Exception if anything fails
	 */
	private void readMoves() throws Exception {
		final String sheetName = "Move";

		//check if sheet does not exist
		if ( !_handler.sheetExists( sheetName ) ) {
			//not required, don't read any moves
			return;
		}
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}

			// wrap the body with exception detail
			try {

				// initialise a new move
				Long moveGkey = new Long( ( (Double) gkey ).longValue() );
				// Moves are named after their gkey on both the Move and UtrMove sheets, so gkey 17
				// becomes "Move-17".
				String nameKey = "Move-" + moveGkey;
				BasicAscMove myMove = new BasicAscMove( moveGkey, nameKey );

				// container identifier
				String containerID = it.nextString();
				IAscUnit unit = _registeredUnits.findByNameKey( containerID );
				assertNotNull( "cannot locate container " + containerID, unit );
				myMove.setUnit( unit );

				// source waypoint
				IAscWaypoint startWaypoint = createWaypointHandleBlanks( it );
				if ( !AscTestUtils.isVesselBlock( startWaypoint.getNameKey() ) ) {
					assertFalse(
							"The start waypoint must be contained within the Asc Block.",
							isExternalBlock( startWaypoint.getNameKey() )
					);
				}
				myMove.setStartWaypoint( startWaypoint );

				// destination waypoint
				IAscWaypoint endWaypoint = createWaypointHandleBlanks( it );
				myMove.setEndWaypoint( endWaypoint );

				// move purpose
				WaMovePurposeEnum movePurposeEnum = WaMovePurposeEnum.getEnum( it.nextString() );
				myMove.setMovePurpose( movePurposeEnum );

				// assigned worker description
				String assignedWorkerName = (String) it.next();
				// A move counts as assigned only when the worker cell is filled. The sequence is
				// then required and truncated, so 2.9 becomes 2.
				Double assignedSequence = (Double) it.next();

				// the worker is null if not previously assigned
				if ( assignedWorkerName != null ) {
					BasicAscWorker worker = _registeredWorkers.findByNameKey( assignedWorkerName );
					assertNotNull( "could not locate worker " + assignedWorkerName, worker );
					assertNotNull(
							"assigned sequence number cannot be null if a worker is specified",
							assignedSequence
					);
					int sequence = assignedSequence.intValue();
					myMove.setAssignedWorker( worker, sequence );
				}

				// transfer mode
				ITransferType transferType = lookupTransferTypeByName( it.nextString() );
				myMove.setTransferType( transferType );

				// transport interchange time
				Date transportInterchangeTime = readRelativeDateMaybeNull( it );
				myMove.setTransportInterchangeTime( transportInterchangeTime );

				// move time horizon
				ControlAscTimeHorizonEnum timeHorizon = ControlAscTimeHorizonEnum.getEnum( it.nextString() );
				myMove.setTimeHorizon( timeHorizon );

				//Create work instruction flag
				Boolean createWorkInstruction = readBooleanMaybeNull( it );
				if ( createWorkInstruction == null ) {//if blank defaults to false
					createWorkInstruction = Boolean.FALSE;
				}
				myMove.setOptionalProperty( "CREATE_WORK_INSTRUCTION_PROPERTY_KEY", createWorkInstruction );

				//Create move entity flag
				Boolean createMoveEntity = readBooleanMaybeNull( it );
				if ( createMoveEntity == null ) {//if blank defaults to true
					createMoveEntity = Boolean.TRUE;
				}
				myMove.setOptionalProperty( "CREATE_MOVE_ENTITY_PROPERTY_KEY", createMoveEntity );

				//Truck id
				String truckId = (String) it.next();
				if ( truckId != null ) {
					myMove.setOptionalProperty( "TRUCK_ID_PROPERTY_KEY", truckId );
				}

				//Truck location
				String truckLocation = (String) it.next();
				// The text must match an enum constant name exactly, because valueOf is
				// case-sensitive. Any other text throws and is reported for this row.
				if ( truckLocation != null ) {
					myMove.setOptionalProperty( "TRUCK_LOCATION_PROPERTY_KEY",
							AscMoveTruckLocationEnum.valueOf( truckLocation ) );
				}
				// A move that starts on a vessel takes its block from the end waypoint; any other
				// move takes it from its start waypoint.
				if ( AscTestUtils.isVesselBlock( startWaypoint.getNameKey() ) ) {
					// If it is a shipside move we need to set a block name.
					myMove.setBlockGkey( endWaypoint.getCoordinates().getBlockName() );
				} else {
					// we use the move start waypoint block
					myMove.setBlockGkey( startWaypoint.getCoordinates().getBlockName() );
				}

				// Estimated Move Time
				Date estimatedMoveTime = readRelativeDateMaybeNull( it );
				if ( estimatedMoveTime != null ) {
					myMove.setOptionalProperty( "ESTIMATED_MOVE_TIME", estimatedMoveTime );

					// For INTRASTACK moves, the estimated move time also serves as the deadline.
					if ( WaMovePurposeEnum.INTRASTACK.equals( movePurposeEnum ) ) {
						myMove.setIntrastackDeadline( estimatedMoveTime );
						LOGGER.debug( "Read and set Intrastack deadline: " + myMove.getIntrastackDeadline() );
					}
				}

				// Position On Truck
				Double positionOnTruck = (Double) it.next();
				if ( positionOnTruck != null ) {
					myMove.setOptionalProperty( "POSITION_ON_TRUCK_PROPERTY_KEY", positionOnTruck.intValue() );
				}

				// Optional properties
				if ( it.getNbrCols() >= 23 ) {
					// Columns 23 to 26 are optional trailing columns. Counting from the gkey as
					// column 1, the two four-column waypoints occupy columns 3 to 10 and the
					// position on truck is column 22. A sheet with fewer columns skips these, so
					// their order must stay fixed.
					myMove.setOptionalProperty( "QC_NAME", it.nextString() );
				}

				if ( it.getNbrCols() >= 24 ) {
					String workQueueName = it.nextString();
					myMove.setOptionalProperty( "WORK_QUEUE_NAME", workQueueName );
				}

				if ( it.getNbrCols() >= 25 ) {
					String workQueueType = it.nextString();
					myMove.setOptionalProperty( "WORK_QUEUE_TYPE", workQueueType );
				}
				if ( it.getNbrCols() >= 26 ) {
					// twin unit
					String twinContainerId = it.nextString();
					if ( twinContainerId != null ) {
						IAscUnit twinUnit = _registeredUnits.findByNameKey( twinContainerId );
						myMove.setTwinUnit( twinUnit );
					}
				}

				// register the move in the problem snapshot
				_registeredMoves.add( myMove );

				LOGGER.debug( "added move " + myMove );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	/**
	 * read the moves for the double transfer scenario,
	 *
	 * @throws Exception if anything fails
	 */
	private void readUtrMoves() throws Exception {
		final String sheetName = "UtrMove";

		//check if sheet does not exist
		if ( !_handler.sheetExists( sheetName ) ) {
			//not required, don't read any moves
			return;
		}
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}

			// wrap the body with exception detail
			try {

				// initialise a new move
				Long moveGkey = new Long( ( (Double) gkey ).longValue() );
				String nameKey = "Move-" + moveGkey;
				BasicAscMove myMove = new BasicAscMove( moveGkey, nameKey );

				// container identifier
				String containerID = it.nextString();
				IAscUnit unit = _registeredUnits.findByNameKey( containerID );
				assertNotNull( "cannot locate container " + containerID, unit );
				myMove.setUnit( unit );

				// source waypoint
				IAscWaypoint startWaypoint = createWaypointHandleBlanks( it );
				if ( !AscTestUtils.isVesselBlock( startWaypoint.getNameKey() ) ) {
					assertFalse(
							"The start waypoint must be contained within the Asc Block.",
							isExternalBlock( startWaypoint.getNameKey() )
					);
				}
				myMove.setStartWaypoint( startWaypoint );

				// destination waypoint
				IAscWaypoint endWaypoint = createWaypointHandleBlanks( it );
				myMove.setEndWaypoint( endWaypoint );

				// move purpose
				WaMovePurposeEnum movePurposeEnum = WaMovePurposeEnum.getEnum( it.nextString() );
				myMove.setMovePurpose( movePurposeEnum );

				// assigned worker description
				String assignedWorkerName = (String) it.next();
				Double assignedSequence = (Double) it.next();

				// the worker is null if not previously assigned
				if ( assignedWorkerName != null ) {
					BasicAscWorker worker = _registeredWorkers.findByNameKey( assignedWorkerName );
					assertNotNull( "could not locate worker " + assignedWorkerName, worker );
					assertNotNull(
							"assigned sequence number cannot be null if a worker is specified",
							assignedSequence
					);
					int sequence = assignedSequence.intValue();
					myMove.setAssignedWorker( worker, sequence );
				}

				// transfer mode
				ITransferType transferType = lookupTransferTypeByName( it.nextString() );
				myMove.setTransferType( transferType );

				// transport interchange time
				Date transportInterchangeTime = readRelativeDateMaybeNull( it );
				myMove.setTransportInterchangeTime( transportInterchangeTime );

				// move time horizon
				ControlAscTimeHorizonEnum timeHorizon = ControlAscTimeHorizonEnum.getEnum( it.nextString() );
				myMove.setTimeHorizon( timeHorizon );

				//Create work instruction flag
				Boolean createWorkInstruction = readBooleanMaybeNull( it );
				if ( createWorkInstruction == null ) {//if blank defaults to false
					createWorkInstruction = Boolean.FALSE;
				}
				myMove.setOptionalProperty( "CREATE_WORK_INSTRUCTION_PROPERTY_KEY", createWorkInstruction );

				//Create move entity flag
				Boolean createMoveEntity = readBooleanMaybeNull( it );
				if ( createMoveEntity == null ) {//if blank defaults to true
					createMoveEntity = Boolean.TRUE;
				}
				myMove.setOptionalProperty( "CREATE_MOVE_ENTITY_PROPERTY_KEY", createMoveEntity );

				//Transport ID for UTR move
				String transportId = (String) it.next();
				if ( transportId != null ) {
					myMove.setOptionalProperty( "TRANSPORT_ID_PROPERTY_KEY", transportId );
				}

				//Transport location for UTR move
				String transportLocation = (String) it.next();
				// Unlike the Move sheet, a blank transport location here defaults to YARD.
				if ( transportLocation != null ) {
					myMove.setOptionalProperty(
							"TRANSPORT_LOCATION_PROPERTY_KEY",
							AscMoveTruckLocationEnum.valueOf( transportLocation )
					);
				} else {
					// Default to 'yard'
					myMove.setOptionalProperty(
							"TRANSPORT_LOCATION_PROPERTY_KEY",
							AscMoveTruckLocationEnum.YARD
					);
				}
				if ( AscTestUtils.isVesselBlock( startWaypoint.getNameKey() ) ) {
					// If it is a shipside move we need to set a block name.
					myMove.setBlockGkey( endWaypoint.getCoordinates().getBlockName() );
				} else {
					// we use the move start waypoint block
					myMove.setBlockGkey( startWaypoint.getCoordinates().getBlockName() );
				}

				// Position On Transport
				Double positionOnTransport = (Double) it.next();
				if ( positionOnTransport != null ) {
					myMove.setOptionalProperty(
							"POSITION_ON_TRANSPORT_PROPERTY_KEY",
							positionOnTransport.intValue()
					);
				}

				//Transport chassis for UTR move
				String chassisId = (String) it.next();
				if ( chassisId != null ) {
					myMove.setOptionalProperty( "TRANSPORT_CHASSIS_PROPERTY_KEY", chassisId );
				}

				// Estimated Move Time
				Date estimatedMoveTime = readRelativeDateMaybeNull( it );
				// The estimated time is stored even when blank, so this property may hold null.
				myMove.setOptionalProperty( "ESTIMATED_MOVE_TIME", estimatedMoveTime );

				Boolean isTruckInTp = readBooleanMaybeNull( it );
				//if blank, default to false
				if ( isTruckInTp == null ) {
					myMove.setOptionalProperty(
							"IS_TRUCK_IN_TRANSFER_POINT",
							Boolean.FALSE
					);
				} else {
					myMove.setOptionalProperty(
							"IS_TRUCK_IN_TRANSFER_POINT",
							isTruckInTp
					);
				}

				//Is Decoupled Operations flag.
				Boolean isDecoupledOperations = readBooleanMaybeNull( it );
				//if blank, default to false
				if ( isDecoupledOperations == null ) {
					myMove.setOptionalProperty(
							"IS_DECOUPLED_OPERATIONS",
							Boolean.FALSE
					);
				} else {
					myMove.setOptionalProperty(
							"IS_DECOUPLED_OPERATIONS",
							isDecoupledOperations
					);
				}

				// Optional properties
				if ( it.getNbrCols() >= 26 ) {
					// On this sheet the optional columns start at 26, because columns 19 to 25
					// hold transport, chassis, transfer point and decoupled values.
					myMove.setOptionalProperty( "WORK_QUEUE_NAME", it.nextString() );
				}

				if ( it.getNbrCols() >= 27 ) {
					String workQueueType = it.nextString();
					myMove.setOptionalProperty( "WORK_QUEUE_TYPE", workQueueType );
				}

				// register the move in the problem snapshot
				_registeredMoves.add( myMove );

				LOGGER.debug( "added move " + myMove );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	/**
	 * Read the housekeeping information
	 *
	 * @throws Exception if anything fails
	 */
	private void readHousekeeping() throws Exception {
		final String sheetName = "Housekeeping";

		//check if sheet does not exist
		if ( !_handler.sheetExists( sheetName ) ) {
			//not required, simply return
			return;
		}
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}

			// wrap the body with exception detail
			try {

				String containerID = it.nextString();
				IAscUnit unit = _registeredUnits.findByNameKey( containerID );
				assertNotNull( "cannot locate container " + containerID, unit );
				// A unit can carry at most one housekeeping record, so a second row for the same
				// container fails.
				assertFalse(
						"unit can only have one housekeeping move",
						unit.containsOptionalProperty(
								"HOUSEKEEPING_INFO_PROPERTY_KEY",
								HousekeepingInfo.class
						)
				);
				HousekeepingInfo hkInfo = new HousekeepingInfo();
				// Housekeeping slots need a full block, bay, cell and tier; blanks are not
				// accepted here.
				hkInfo.setCurrentSlot( createWaypoint( it ) );
				hkInfo.setFutureSlot( createWaypoint( it ) );
				hkInfo.setCurrentScore( it.nextInt() );
				hkInfo.setFutureScore( it.nextInt() );
				// The time stamp is a whole-second offset from the snapshot time.
				hkInfo.setTimeStamp( getAbsoluteTime( it.nextInt() ) );

				unit.setOptionalProperty( "HOUSEKEEPING_INFO_PROPERTY_KEY", hkInfo );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	/**
	 * Read the Stack Ranges with status as part of the model snapshot.
	 * <p/>
	 *
	 * @throws Exception if anything fails
	 */
	private void readStackStatus() throws Exception {
		final String sheetName = "Stack Status";

		//check if sheet does not exist
		if ( !_handler.sheetExists( sheetName ) ) {
			//not required, don't read any stack status
			return;
		}
		Collection<StackStatusInfo> stackStatusList = new LinkedList<StackStatusInfo>();
		// The list is attached before any rows are read. A present but empty sheet leaves an empty
		// list on the snapshot, while a missing sheet leaves no property at all.
		_snapshot.setOptionalProperty( "STACK_STATUS_COLLECTION", stackStatusList );
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {

			// gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}
			try {

				// define descriptions
				String blockName = getAliasForBlockName( it.nextString() );
				int firstBayIndex = it.nextInt();
				int lastBayIndex = it.nextInt();
				int firstCellIndex = it.nextInt();
				int lastCellIndex = it.nextInt();
				String status = it.nextString();

				// locate the block
				IAscBlock myBlock = _layout.getBlock( blockName );
				// The block must already be on the Block sheet, and the status range covers every
				// tier of that block.
				assertNotNull( "could not locate block: " + blockName, myBlock );

				// the range covers all tiers of the block
				BasicAscBlockRange myRange =
						new BasicAscBlockRange(
								blockName,
								firstBayIndex,
								lastBayIndex,
								firstCellIndex,
								lastCellIndex,
								myBlock.getFirstTierIndex(),
								myBlock.getLastTierIndex(),
								myBlock.getTzAssociation()
						);

				// record the status of the range
				stackStatusList.add( new StackStatusInfo( status, myRange ) );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	/**
	 * this is required to make the old Move Steps sheet optional
	 *
	 * @throws Exception if anything fails
	 */
	private void readMoveSteps() throws Exception {
		final String sheetName = "Move Step";

		//check if sheet does not exist
		if ( !_handler.sheetExists( sheetName ) ) {
			//not required, don't read any move steps
			return;
		}
		CellRangeIterator it = readSheet( sheetName );
		each_row : while ( it.hasNext() ) {


			// move step gkey
			Object gkey = it.next();
			if ( null == gkey ) {
				break each_row;
			}

			// wrap the body with exception detail
			try {

				// the move the step belongs to
				Long moveGkey = new Long( ( (Double) it.next() ).longValue() );
				// The step's own gkey only labels error messages; the step is found by move gkey
				// and operation type.
				String operationTypeString = it.nextString();

				// parse the move step description
				IAscOperationType myType = null;
				// Operation type names are matched case-insensitively.
				for ( IAscOperationType type : _snapshot.getOperationTypes() ) {
					if ( type.getNameKey().equalsIgnoreCase( operationTypeString ) ) {
						myType = type;
						break;
					}
				}
				assertNotNull( "could not locate operation type " + operationTypeString, myType );
				IAscMove myMove = _registeredMoves.getByKey( moveGkey );
				assertNotNull( "could not locate move with gkey " + moveGkey, myMove );
				IAscMoveStep myStep = null;
				// Steps exist only after initializeMoveSteps, and they are matched by identity of
				// the operation type. If a workflow lists the same type twice, only the first step
				// receives this window.
				for ( IAscMoveStep step : myMove.getMoveSteps() ) {
					if ( step.getOperationType() == myType ) {
						myStep = step;
						break;
					}
				}
				assertNotNull( "could not locate move step in the workflow for move " + myMove, myStep );

				// set the time window
				myStep.setStartTime( getAbsoluteTime( it.nextInt() ) );
				// Both times are required whole-second offsets from the snapshot time.
				myStep.setEndTime( getAbsoluteTime( it.nextInt() ) );

			} catch ( Throwable e ) {
				rethrow( sheetName, gkey, e );
			}
			it.endOfRow();
		}
	}

	/**
	 * Bind moves to workers and set the start waypoint of each worker.
	 * <p/>
	 */
	private void linkMovesAndWorkers() {
		// link moves to workers
		Comparator<BasicAscMove> sequenceComparator = new Comparator<BasicAscMove>() {
			@Override
			public int compare( BasicAscMove inMove1, BasicAscMove inMove2 ) {
				// Only moves assigned to the current worker reach this comparator, so every move
				// compared here has a sequence.
				return Integer.compare( inMove1.getAssignedSequence(), inMove2.getAssignedSequence() );
			}
		};
		for ( BasicAscWorker w : _registeredWorkers ) {
			// The TreeSet orders by assigned sequence only. Two moves with the same sequence
			// number for one worker compare as equal, and the second one is not added, so sequence
			// numbers must be distinct per worker.
			Set<BasicAscMove> set = new TreeSet<BasicAscMove>( sequenceComparator );
			for ( BasicAscMove m : _registeredMoves ) {
				if ( m.getAssignedWorker() == w ) {
					set.add( m );
				}
			}
			for ( BasicAscMove m : set ) {
				w.addNextAssignedMove( m );
			}
		}

		/*
		 * worker position: (a) this is an EXPLICIT and REQUIRED row value (b)
		 * if the worker is currently working on a move, its position is set to
		 * the current move's END point (c) if the worker is not currently
		 * working on a move, its position is its last known waypoint
		 */
		for ( BasicAscWorker worker : _registeredWorkers ) {

			// working
			boolean workerHasOngoingMove =
					(Boolean) worker.getOptionalProperty( WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY );
			// readWorkers always sets this property and asserts it is not null, so unboxing here
			// never meets a null.
			if ( workerHasOngoingMove ) {
				List<IAscMove> assignedMoves = worker.getAssignedMoves();
				assertFalse(
						"worker cannot be working on the first assigned move, because no moves are assigned " +
								worker,
						assignedMoves.isEmpty()
				);
				// The first assigned move is the one with the lowest sequence, because moves were
				// added in TreeSet order above.
				IAscMove currentMove = assignedMoves.get( 0 );

				// check that the end point is within the current asc block, i.e. not a vessel
				assertFalse(
						"The current move must have an end point within the Asc Block.",
						isExternalBlock( currentMove.getEndWaypoint().getNameKey() )
				);
				worker.setCurrentMove( currentMove );
				// A worker in the middle of a move starts from that move's end, so its first
				// planned position is where the current move leaves it, not where it was last
				// seen.
				worker.setStartWaypoint( currentMove.getEndWaypoint() );

				// not working
			} else {
				worker.setStartWaypoint( worker.getLastKnownWaypoint() );
			}
		}
	}

	/**
	 * Bind containers to moves. Invokes method in AscUnitAndMoveLinker
	 * <p/>
	 */
	private void linkMovesAndUnits() {
		new AscUnitAndMoveLinker().linkUnitsAndMoves( _registeredMoves );
	}

	/**
	 * Associate a move step to moves.
	 */
	private void initializeMoveSteps() {

		for ( BasicAscMove move : _registeredMoves ) {
			List<IAscMoveStep> moveStepsInThisMove = new LinkedList<IAscMoveStep>();
			// Each move gets one step per operation of its workflow, in workflow order, so
			// assignWorkflows must run before this.
			for ( IAscOperationType operationType : move.getMoveWorkflow().getOperations() ) {
				// Step names combine the move gkey and the operation, so gkey 17 gives "move 17
				// operation " followed by the type's name key.
				String moveStepName = "move " + move.getGkey() + " operation " + operationType.getNameKey();
				BasicAscMoveStep moveStep = new BasicAscMoveStep( moveStepName, moveStepName );
				moveStep.setMoveAndOperationType( move, operationType );
				moveStepsInThisMove.add( moveStep );
				_registeredMoveSteps.add( moveStep );
				LOGGER.trace( "added move step " + moveStep );
			}
			move.setMoveSteps( moveStepsInThisMove );
		}
	}

	/**
	 * Delegate a model a kinematic constants to all the workers.
	 */
	private void setWorkerKinematicConstants() {
		for ( BasicAscWorker worker : _registeredWorkers ) {
			// The layout is passed in, so this must run after the blocks are read.
			IAscKinematicConstants kConstants = _modelConfig.getKinematicConstants( worker, _layout );
			worker.setKinematicConstants( kConstants );
		}
	}

	/**
	 * Set the workflow for each move
	 */
	private void assignWorkflows() {
		for ( IAscMove move : _registeredMoves ) {
			AscTestUtils.assignWorkflow( move, _modelConfig );
		}
	}

	/**
	 * This method fetches all the moves categories defined from the model configuration and then assigns a move
	 * category to each move based on the predicate defined in the move category.
	 */
	private void assignCategories() {

		//Create the move categories based on the category definitions
		Map<IAscMoveCategory, MoveCategoryPredicate> categories = createCategories();

		//Assign the first matching category to each move
		for ( IAscMove move : _registeredMoves ) {
			for ( Map.Entry<IAscMoveCategory, MoveCategoryPredicate> e : categories.entrySet() ) {
				IAscMoveCategory category = e.getKey();
				MoveCategoryPredicate predicate = e.getValue();
				// Each move takes the first category whose predicate accepts it. The categories
				// keep the configured list order, so when several predicates match, the earliest
				// configured one wins. A move that matches none is left
				// without a category.
				if ( predicate.apply( move ) ) {
					move.getMutator().setMoveCategory( category );
					break;
				}
			}
		}
	}

	/**
	 * Creates categories and corresponding category definitions, i.e. predicates
	 *
	 * @return A map of IAscMoveCategory objects to MoveCategoryPredicate objects.
	 */
	@NotNull
	private Map<IAscMoveCategory, MoveCategoryPredicate> createCategories() {
		List<MoveCategoryPredicate> categoryDefinitions = _modelConfig.getMoveCategoryDefinitions();
		// A missing or empty definition list fails at once. Definitions without a name or an
		// instruction type are dropped with only a warning.
		if ( null == categoryDefinitions || categoryDefinitions.isEmpty() ) {
			throw new IllegalStateException( "At least one move category must be defined in the configuration provider" );
		}
		Map<IAscMoveCategory, MoveCategoryPredicate> categoryPredicates =
				new LinkedHashMap<IAscMoveCategory, MoveCategoryPredicate>();

		IndexSet<IAscMoveCategory> moveCategories = new IndexSet<IAscMoveCategory>( 1 );
		for ( MoveCategoryPredicate moveCategory : categoryDefinitions ) {
			String moveCategoryName = moveCategory.getName();
			CheInstructionTypeEnum instructionType = moveCategory.getInstructionType();

			if ( null == moveCategoryName || moveCategoryName.isEmpty() ) {
				LOGGER.warn( "A move category was defined without a name. Excluding it." );
				continue;
			}
			if ( instructionType == null ) {
				LOGGER.warn( "The move category " + moveCategoryName + " was defined with no instruction type. " +
						"Excluding it." );
				continue;
			}
			IAscMoveCategory ascMoveCategory = new BasicAscMoveCategory( moveCategoryName );
			ascMoveCategory.setOptionalProperty(
					"CHE_INSTRUCTION_TYPE_ENUM", instructionType
			);
			moveCategories.add( ascMoveCategory );
			categoryPredicates.put( ascMoveCategory, moveCategory );
		}
		// Only the accepted categories are published on the snapshot.
		_snapshot.setMoveCategories( moveCategories );
		return categoryPredicates;
	}

	/**
	 * Validate and set the worker's operation-fixed Home position
	 */
	private void setWorkerHomeWaypoint() {

		int nWorkers = _registeredWorkers.size();

		// more than two workers are not handled
		if ( nWorkers > 2 ) {
			// With more than two workers, no home waypoint is set and the validation below is
			// skipped as well.
			return;
		}

		// For one worker use a plausible default
		if ( nWorkers == 1 ) {
			IAscWorker myWorker = _registeredWorkers.iterator().next();
			IAscBlockRange r =
					findFirstMatchingCheRange(
							myWorker,
							TZBlockAssociationEnum.COLHIGH,
							TZBlockAssociationEnum.COLLOW,
							TZBlockAssociationEnum.ROWHIGH,
							TZBlockAssociationEnum.ROWLOW,
							TZBlockAssociationEnum.NONE
					);
			// If the single worker has no CHE range at all, r is null here, so a lone worker needs
			// at least one range.
			TZBlockAssociationEnum tzEnum = r.getTzAssociation();
			IAscWaypoint homeWaypoint;
			if ( TZBlockAssociationEnum.COLHIGH.equals( tzEnum ) ||
					TZBlockAssociationEnum.COLLOW.equals( tzEnum ) ) {
				// Column-side and plain ranges park at their first bay.
				homeWaypoint = createHomeWaypoint( r, TZBlockAssociationEnum.ROWLOW ); // One arbitrary, lower vs higher
			} else if ( TZBlockAssociationEnum.ROWHIGH.equals( tzEnum ) ||
					TZBlockAssociationEnum.ROWLOW.equals( tzEnum ) ) {
				// A row-side zone parks at its own end: ROWLOW at the first bay, ROWHIGH at the
				// last bay.
				homeWaypoint = createHomeWaypoint( r, tzEnum );
			} else {
				homeWaypoint = createHomeWaypoint( r, TZBlockAssociationEnum.ROWLOW ); // One arbitrary, lower vs higher
			}
			myWorker.getMutator().setHomeWaypoint( homeWaypoint );


			// For two workers, one parks at the low end and one at the high end
		} else if ( nWorkers == 2 ) {

			IAscWorker lowWorker = null;
			IAscWorker highWorker = null;

			// Try to definitively assign based on the TP
			for ( IAscWorker worker : _registeredWorkers ) {
				IAscWorker otherWorker = getOtherWorker( worker );
				// A worker takes the high or low role only when it alone holds a range of that
				// row-side type. If both workers or neither hold one, the role stays open.
				if ( findFirstMatchingCheRange( worker, TZBlockAssociationEnum.ROWHIGH ) != null &&
						findFirstMatchingCheRange( otherWorker, TZBlockAssociationEnum.ROWHIGH ) == null ) {
					highWorker = worker;
				} else if ( findFirstMatchingCheRange( worker, TZBlockAssociationEnum.ROWLOW ) != null &&
						findFirstMatchingCheRange( otherWorker, TZBlockAssociationEnum.ROWLOW ) == null ) {
					lowWorker = worker;
				}

			}

			// Complete TP-based assignment if possible
			if ( null != lowWorker && null == highWorker ) {
				// Once one role is fixed, the other worker takes the opposite role.
				highWorker = getOtherWorker( lowWorker );
			}
			if ( null != highWorker && null == lowWorker ) {
				lowWorker = getOtherWorker( highWorker );
			}

			// otherwise the worker with the lowest bay coordinate becomes the low worker
			if ( lowWorker == highWorker ) {
				/* both are null at this point */
				assertNull( "high worker and low worker are the same object", lowWorker );
				// Fallback: the worker whose last known waypoint has the smaller bay coordinate
				// becomes low. On a tie, the first worker in iteration order keeps the role,
				// because the comparison is strict.
				double minCoord = Double.POSITIVE_INFINITY;
				for ( IAscWorker worker : _registeredWorkers ) {
					double testCoord = worker.getLastKnownWaypoint().getCoordinates().getBayCoord();
					if ( testCoord < minCoord ) {
						minCoord = testCoord;
						lowWorker = worker;
					}
				}
				highWorker = getOtherWorker( lowWorker );
			}
			// insert/add the home waypoints
			IAscBlockRange highRange =
					findFirstMatchingCheRange(
							highWorker,
							TZBlockAssociationEnum.ROWHIGH,
							TZBlockAssociationEnum.COLHIGH,
							TZBlockAssociationEnum.COLLOW,
							TZBlockAssociationEnum.NONE,
							TZBlockAssociationEnum.ROWLOW
					);
			// A ROWLOW range is the last resort, for two cranes that both hold only ROWLOW ranges.
			// It parks at the last bay of the first range found.
			highWorker.getMutator().setHomeWaypoint( createHomeWaypoint( highRange, TZBlockAssociationEnum.ROWHIGH ) );
			IAscBlockRange lowRange =
					findFirstMatchingCheRange(
							lowWorker,
							TZBlockAssociationEnum.ROWLOW,
							TZBlockAssociationEnum.COLHIGH,
							TZBlockAssociationEnum.COLLOW,
							TZBlockAssociationEnum.NONE,
							TZBlockAssociationEnum.ROWHIGH
					);
			// A ROWHIGH range is likewise the last resort, and it parks at the first bay of that
			// range.
			lowWorker.getMutator().setHomeWaypoint( createHomeWaypoint( lowRange, TZBlockAssociationEnum.ROWLOW ) );
		}

		// validation
		for ( IAscWorker worker : _registeredWorkers ) {
			assertNotNull(
					"failed to assign home waypoint for worker: " + worker.getNameKey(),
					worker.getHomeWaypoint()
			);

			LOGGER.info( "home waypoint for worker "+worker.getNameKey()+": "+ worker.getHomeWaypoint() );
		}
	}

	/**
	 * Returns the first worker range that matches one of the supplied TP types.
	 *
	 * @param inWorker  the worker
	 * @param inValues  a list of transfer points by priority
	 *
	 * @return the block range or null if none matches
	 */
	private IAscBlockRange findFirstMatchingCheRange( IAscWorker inWorker, TZBlockAssociationEnum... inValues ) {
		// Priority follows the argument order. Within one type, the first range in the worker's
		// list wins.
		for ( TZBlockAssociationEnum e: inValues ) {
			for ( IAscBlockRange r: inWorker.getRanges() ) {
				if ( e.equals( r.getTzAssociation() ) ) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Return the first registered worker that is not the given one.
	 *
	 * @param inWorker the worker
	 * @return another worker, or null if there is none
	 */
	private IAscWorker getOtherWorker( IAscWorker inWorker ) {
		// With two workers this returns the other one; with a single worker it returns null.
		for ( IAscWorker w : _registeredWorkers ) {
			if ( w != inWorker ) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Build the worker home waypoint
	 *
	 * @param inRange  the worker range
	 * @param inTzEnum ROWLOW for the first bay of the range, otherwise the last bay
	 * @return the home waypoint
	 */
	private IAscWaypoint createHomeWaypoint( IAscBlockRange inRange, TZBlockAssociationEnum inTzEnum ) {

		// parks horizontally
		int bayIndex = TZBlockAssociationEnum.ROWLOW.equals( inTzEnum ) ?
				inRange.getFirstBayIndex() :
				inRange.getLastBayIndex();

		// Home is the chosen bay at the range's first cell and first tier. For a range over bays 3
		// to 40, ROWLOW gives bay 3 and any other value gives bay 40.
		return createWaypoint(
				inRange.getBlockName(),
				bayIndex,
				inRange.getFirstCellIndex(),
				inRange.getFirstTierIndex()
		);

	}

	/**
	 * Set the time windows for the workers.
	 */
	private void setWorkerStartTimes() {
		for ( BasicAscWorker worker : _registeredWorkers ) {
			if ( worker.isBusy() ) {
				IAscMove currentMove = worker.getCurrentMove();
				Date endTime = currentMove.getEndTime();
				assertNotNull( "ongoing move must have an end time defined for " + currentMove, endTime );
				// A busy worker becomes available when its current move ends, so that end time is
				// required.
				worker.setStartTime( endTime );
			} else {
				// Idle workers are available from the snapshot time.
				worker.setStartTime( _snapshotTime );
			}
		}
	}

	/**
	 * Read a sheet, and advance past the header.
	 * <p/>
	 *
	 * @param inSheet The name of the sheet that will be read.
	 *
	 * @return An iterator that points to the first row of the sheet.
	 *
	 * @throws Exception If anything should go wrong.
	 */
	@NotNull
	private CellRangeIterator readSheet( @NotNull final String inSheet ) throws Exception {
		// The handler is opened in readModel, so sheets can only be read after that call.
		_handler.activateSheet( inSheet );
		CellRangeIterator it = _handler.readSheet();
		// The first row is a header and is skipped, so data begins on the second row.
		it.next();
		it.endOfRow();
		return it;
	}

	/**
	 * Read waypoint info from the iterator, and return a new waypoint.
	 * <p/>
	 *
	 * @param inIterator An iterator positioned before the waypoint info.
	 *
	 * @return A waypoint.
	 * @throws Exception if anything fails
	 */
	@NotNull
	private IAscWaypoint createWaypoint( @NotNull final CellRangeIterator inIterator ) throws Exception {
		return createWaypoint(
				getAliasForBlockName( inIterator.nextString() ),
				inIterator.nextInt(),
				inIterator.nextInt(),
				inIterator.nextInt()
		);
	}

	/**
	 * Read waypoint info from the iterator, and return a new waypoint. This method handles situations where the
	 * Bay.Cell.Tier coordinate is incomplete or not applicable while the Block label is valid.
	 */
	@Nullable
	private IAscWaypoint createWaypointHandleBlanks( @NotNull final CellRangeIterator inIterator ) throws Exception {
		// All four cells are always consumed, even for vessels, so the iterator stays aligned with
		// the next column.
		String untranslatedBlockName = inIterator.nextString();
		String blockName = getAliasForBlockName( untranslatedBlockName );
		Double bayIndex = (Double) inIterator.next();
		Double cellIndex = (Double) inIterator.next();
		Double tierIndex = (Double) inIterator.next();
		if ( blockName == null ) {
			// It is not a real block name.
			return createWaypointForSpecialCases( untranslatedBlockName, bayIndex, cellIndex, tierIndex );
		} else if ( null != bayIndex && null != cellIndex && null != tierIndex ) {
			return createWaypoint( blockName, bayIndex.intValue(), cellIndex.intValue(), tierIndex.intValue() );
		}
		// A tier needs a cell and a bay, and a cell needs a bay, so only trailing coordinates may
		// be blank.
		if ( tierIndex != null ) {
			assertNotNull( "if a tier is specified, cell must also be specified", cellIndex );
			assertNotNull( "if a tier is specified, bay must also be specified", bayIndex );
		}
		if ( cellIndex != null ) {
			assertNotNull( "if a cell is specified, bay must also be specified", bayIndex );
		}
		IAscBlock block = _layout.getBlock( blockName );
		assertNotNull( "could not locate block: " + blockName, block );
		int firstTierIndex = block.getFirstTierIndex();
		int lastTierIndex = block.getLastTierIndex();
		int firstCellIndex = block.getFirstCellIndex();
		int lastCellIndex = block.getLastCellIndex();
		int firstBayIndex = block.getFirstBayIndex();
		int lastBayIndex = block.getLastBayIndex();
		// Blank axes keep the block's full extent. A row with only bay 12 yields a waypoint over
		// bay 12, all cells and all tiers, named like "A01.12.*.*".
		if ( tierIndex != null ) {
			firstTierIndex = lastTierIndex = tierIndex.intValue();
		}
		if ( cellIndex != null ) {
			firstCellIndex = lastCellIndex = cellIndex.intValue();
		}
		if ( bayIndex != null ) {
			firstBayIndex = lastBayIndex = bayIndex.intValue();
		}
		IAscBlockRange range =
				block.getSubRange(
						firstBayIndex,
						lastBayIndex,
						firstCellIndex,
						lastCellIndex,
						firstTierIndex,
						lastTierIndex
				);
		IAscCoordinates coords = new BasicAscCoordinates( range );
		return createWaypoint( coords );
	}

	/**
	 * Only vessel names are handled here; any other name that has no alias fails the assertion.
	 */
	private IAscWaypoint createWaypointForSpecialCases(
			@NotNull final String inBlockName, Double inBayIndex, Double inCellIndex, Double inTierIndex ) {
		if ( AscTestUtils.isVesselBlock( inBlockName ) ) {
			String vesselSlot =
					( inBayIndex != null ? inBayIndex.toString() : null ) +
							( inCellIndex != null ? inCellIndex.toString() : null ) +
							( inTierIndex != null ? inTierIndex.toString() : null );
			IAscWaypoint waypoint = new VesselWaypoint( vesselSlot );
			_registeredWaypoints.add( waypoint );
			return waypoint;
		} else {
			assertTrue( "Cannot create a Waypoint for the block name [" + inBlockName + "]", false );
		}
		return null;
	}

	/**
	 * Return a Waypoint of the given coordinates, within the given block.
	 * <p/>
	 *
	 * @param inBlockName A block's name.
	 * @param inBayIndex  A bay index.
	 * @param inCellIndex A cell index.
	 * @param inTierIndex A tier index.
	 *
	 * @return The Waypoint described by the input arguments.
	 */
	@NotNull
	private IAscWaypoint createWaypoint( @NotNull final String inBlockName,
	                                     final int inBayIndex,
	                                     final int inCellIndex,
	                                     final int inTierIndex ) {
		IAscBlock block = _layout.getBlock( inBlockName );
		assertNotNull( "could not locate block " + inBlockName, block );
		IAscBlockRange slot = block.getSlot( inBayIndex, inCellIndex, inTierIndex );
		IAscCoordinates c = _layout.getCoordinates( slot );
		return createWaypoint( c );
	}

	/**
	 * Return a Waypoint of the given coordinates.
	 * <p/>
	 *
	 * @param inCoord Coordinates that locate the point that is being described.
	 *
	 * @return The waypoint that describes the coordinates.
	 */
	@NotNull
	private IAscWaypoint createWaypoint( @NotNull final IAscCoordinates inCoord ) {

		// create a new waypoint index
		Long gkey = new Long( _registeredWaypoints.nextIndex() );

		// choose a descriptive name
		// (BLKNAME).(B1 or *).(C1 or *).(T1 or *)
		String nameKey =
				inCoord.getBlockName() +
						"." + ( inCoord.spansMultipleBays() ? "*" : inCoord.getBayIndex() ) +
						"." + ( inCoord.spansMultipleCells() ? "*" : inCoord.getCellIndex() ) +
						"." + ( inCoord.spansMultipleTiers() ? "*" : inCoord.getTierIndex() );

		// create a new waypoint object
        IAscWaypoint myWaypoint = new BasicAscWaypoint( gkey, nameKey, inCoord );

		// prepare the return value
        _registeredWaypoints.add( myWaypoint );
		// Each call registers a new waypoint whose gkey is the next index, so the same slot read
		// twice yields two waypoints with equal names and different gkeys. Names look like
		// "A01.5.*.2", where * marks an axis that spans more than one index.
		return myWaypoint;
	}

	/**
	 * Return the alias for a block name, or null for external blocks such as vessels.
	 */
	@Nullable
	private String getAliasForBlockName( String inBlockName ) {
		// A blank block cell fails here before any alias rule runs, so every block column must be
		// filled.
		assertNotNull( "block name cannot be null", inBlockName );
		assertFalse( "block name cannot be empty string", inBlockName.isEmpty() );
		// Vessel names yield null, which callers take to mean "not a yard block" rather than an
		// error.
		if ( !isExternalBlock( inBlockName ) ) {
			String alias = _blockNameAliasMap.get( inBlockName );
			if ( alias == null ) {
				char firstChar = inBlockName.charAt( 0 );
				if ( inBlockName.length() > 4 && Character.isDigit( firstChar ) ) {
					char lastChar = inBlockName.charAt( inBlockName.length() - 1 );
					// Names longer than four characters that start with a digit move their last
					// character to the front and drop the digit. For example, "1A05B" becomes
					// "BA05". Shorter names that start with a digit have the digit replaced by
					// 'M', so "2A" becomes "MA". All other names are kept as they are.
					alias = lastChar + inBlockName.substring( 1, inBlockName.length() - 1 );
				} else if ( Character.isDigit( firstChar ) ) {
					alias = 'M' + ( inBlockName.substring( 1 ) );
				} else {
					alias = inBlockName;
				}
				// The alias is cached per raw name, and blocks are registered under their alias.
				// Every sheet that names a block must therefore go through this method, or its
				// lookups will not find the block.
				_blockNameAliasMap.put( inBlockName, alias );
			}
			return alias;
		} else {
			return null;
		}
	}

	/**
	 * Only vessel blocks count as external.
	 */
	private boolean isExternalBlock( @NotNull final String inBlockName ) {

		if ( AscTestUtils.isVesselBlock( inBlockName ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Rethrowing makes each reported assertion error propagate. Inside a row loop it lands in the
	 * Throwable catch and is rewrapped with the sheet name and gkey.
	 */
	@Override
	protected void handleAssertionError( AssertionError inError ) {
		throw inError;
	}

	/**
	 * Look up the transfer type by either string name or enum name
	 * <p/>
	 *
	 * @param inTransferTypeName the input name
	 *
	 * @return the type
	 */
	@NotNull
	private ITransferType lookupTransferTypeByName( String inTransferTypeName ) {
		// default to the void transfer mode in case blank is supplied
		if ( inTransferTypeName == null || inTransferTypeName.isEmpty() ) {
			// A blank cell falls back to "Void", so the configuration must provide a transfer type
			// by that name or enum.
			inTransferTypeName = "Void";
		}

		// The lookup tries the name key first and then the ControlHorizTransferTypeEnum name.
		ITransferType transferType = _snapshot.getTransferTypes().findByNameKey( inTransferTypeName );
		if ( transferType == null ) {
			ControlHorizTransferTypeEnum e = ControlHorizTransferTypeEnum.getEnum( inTransferTypeName );
			if ( e != null ) {
				for ( ITransferType t : _snapshot.getTransferTypes() ) {
					if ( t.getEnum().equals( e ) ) {
						transferType = t;
						break;
					}
				}
			}
		}
		assertNotNull( "could not locate transfer type: " + inTransferTypeName, transferType );
		return transferType;
	}

	/**
	 * Will return true if next value (case-insenstive) "starts with" 'true' or 'y' or will return false if next value is
	 * non-null otherwise will return null and require default value to be used
	 * <p/>
	 *
	 * @param inIterator the iterator
	 *
	 * @return same as above
	 */
	@Nullable
	private Boolean readBooleanMaybeNull( @NotNull final CellRangeIterator inIterator ) {
		// A blank cell returns null so that each caller can choose its own default.
		Object next = inIterator.next();
		if ( next != null ) {
			String s = next.toString().toLowerCase();
			// Only the prefix counts, after lower-casing. "Yes", "y" and "TRUE" read as true,
			// while "no", "1" and a numeric cell such as 1.0 read as false.
			if ( s.startsWith( "true" ) || s.startsWith( "y" ) ) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return null;
		}
	}

	/**
	 * Read the next value as a relative date from the cell. Assume the value is an integer representing offset seconds
	 * from the snapshot time. Return the absolute date rather than the relative one.
	 *
	 * @param inIterator An iterator.
	 *
	 * @return The absolute date from the next cell, or null.
	 */
	@Nullable
	private Date readRelativeDateMaybeNull( @NotNull final CellRangeIterator inIterator ) {
		Double timeInSeconds = (Double) inIterator.next();
		if ( timeInSeconds != null ) {
			// Fractions of a second are truncated, so 12.7 becomes 12.
			return getAbsoluteTime( timeInSeconds.intValue() );
		} else {
			return null;
		}
	}

	/**
	 * Return a calculated date/time offset by an integer number of seconds from the snapshot time.
	 * <p/>
	 *
	 * @param inRelativeTimeSeconds Seconds from snapshot time.
	 *
	 * @return The date/time calculation
	 */
	private Date getAbsoluteTime( int inRelativeTimeSeconds ) {
		Calendar myCal = Calendar.getInstance();
		myCal.setTime( _snapshotTime );
		// Offsets are seconds from the snapshot time and may be negative. With a snapshot at
		// 10:00:00, 90 gives 10:01:30 and -30 gives 09:59:30.
		myCal.add( Calendar.SECOND, inRelativeTimeSeconds );
		return myCal.getTime();
	}

	/**
	 * The most recent row of input was unexpected, and will break the reader.
	 * <p/>
	 *
	 * @param inSheetName The name of the sheet that SHOULD have this row of input.
	 * @param inGkey      The non-null gkey for the unexpected row.
	 * @param inError     Anything that needs to be in the message
	 *
	 * @throws Exception in all cases
	 */
	private void rethrow( @NotNull final String inSheetName, @NotNull final Object inGkey,
	                      @NotNull final Throwable inError ) throws Exception {
		// annotate and rethrow the incoming error
		String message =
				"uncaught exception on sheet=\"" + inSheetName + "\" gkey=" + inGkey + " [" + inError.toString() +
						"]";
		// The gkey is the raw cell value, usually a Double, so a row keyed 42 is reported as
		// gkey=42.0.
		throw new Exception( message, inError );
	}
}
