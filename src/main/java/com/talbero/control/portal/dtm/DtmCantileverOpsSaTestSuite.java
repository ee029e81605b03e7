/*
 * Loads ASC yard layouts from spreadsheets into the database and checks the model read back from
 * it. One test then builds the yard path matrix and checks transfer-zone path vertices, and
 * another plans an AGV move between transfer zones and checks the job step projections it
 * produces. Every test goes through initializeAscBlocksFromSpreadsheet, which purges moves and
 * CHEs, reads one spreadsheet, writes it through the shared BaseAscDataTestCase and reads the
 * stored model back. Database work is wrapped in startHibernateAtYard1111/endHibernate pairs, and
 * several tests open a fresh pair for each block. Block names are grouped under keys cut after
 * TEST_NAME_FRAGMENT before the yard is laid out.
 */
package com.talbero.control.portal.dtm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardBinPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DtmCantileverOpsSaTestSuite extends BaseControlTestCase {

	/**
	 * Sets this suite's logger and the loggers of AgvModelHelper, BinBackedDriveDataProvider and
	 * BinBackedAhtWaypoint to DEBUG, so their output appears in the test log.
	 */
	public DtmCantileverOpsSaTestSuite(@NotNull String inName) {
		super(inName);
		LOGGER.setLevel(Level.DEBUG);
		Logger.getLogger(AgvModelHelper.class.getName()).setLevel(Level.DEBUG); 
		Logger.getLogger(BinBackedDriveDataProvider.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(BinBackedAhtWaypoint.class.getName()).setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The yard model must be switched before the ASC test case is prepared. Tests that call
		// changeModelForYard1111 themselves replace this "ASCTL" model for their own run.
		changeModelForYard1111("ASCTL");
		// Because _ascTestCase is static, only the first setUp in a JVM does the purging and
		// creation. Later calls get the same instance back from prepareAndReturnBaseAscTestCase.
		_ascTestCase = prepareAndReturnBaseAscTestCase();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Simple Test for reading custom built Excel file and initializing an ASC Test case with its details for AHT ops.
	 */
	public void testAscBlockInitialization() throws Exception{
		String testSpreadSheet = TEST_SPREADSHEET_FOR_S_E_TZS;
		IAscModel dbModel = initializeAscBlocksFromSpreadsheet(testSpreadSheet);
		
		// Print all workers
		IndexSet<IAscWorker> workers = dbModel.getWorkers();
		for(IAscWorker worker : workers){
			LOGGER.debug("Worker found: " + worker);
		}
		// The base layout spreadsheet is expected to produce exactly two workers.
		assertTrue("unexpected number of workers: " + workers.size(), workers.size() == 2);

		// The block collection is read and counted between a start and an end of Hibernate.
		startHibernateAtYard1111();
		Collection<IAscBlock> blocks = dbModel.getASCLayout().getBlocks();
		assertTrue("unexpected number of blocks: " + blocks.size(), blocks.size() == 3);
		endHibernate();
	}

	/**
	 * Test used to read a test spreadsheet and building the entire model representing AscidModel Blocks, workers and their
	 * gantry tracks.
	 */
	public void testYardLayoutWithEndAndCantileverTZs() throws Exception{
		String testSpreadSheet = TEST_SPREADSHEET_FOR_FULL_TZS;
		IAscModel dbModel = initializeAscBlocksFromSpreadsheet(testSpreadSheet);
		
		// Print all workers
		IndexSet<IAscWorker> workers = dbModel.getWorkers();
		for(IAscWorker worker : workers){
			LOGGER.debug("Worker found: " + worker);
		}
		assertTrue("unexpected number of workers: " + workers.size(), workers.size() == 2);

		// Print all blocks
		Collection<IAscBlock> blocks = dbModel.getASCLayout().getBlocks();
		// Maps each group key to its bins, indexed by transfer-zone association. A stowage block
		// is stored under NONE. A second block in the same group with the same association
		// replaces the first.
		Map<String,Map<TZBlockAssociationEnum,AbstractBin>> ascBlocks = new HashMap<String,Map<TZBlockAssociationEnum,AbstractBin>>();
		for(IAscBlock block : blocks) {
			// Each block gets its own Hibernate start/end pair, so every stack block lookup runs
			// in a fresh session.
			startHibernateAtYard1111();
			String blockName = block.getBlockName();
			LOGGER.debug("Block found: " + block + " which is a TZ? " + block.isTransferZone());
			AbstractBin bin = YardTestUtils.findStackBlock(blockName);
			LOGGER.debug("Bin " + bin + " found for Block: " + block + " which is a TZ? " + block.isTransferZone());
			
			// Group TZ blocks under the name of their stowage block, cut after the name fragment.
			String key = blockName;
			if(!blockName.endsWith(TEST_NAME_FRAGMENT)){
				// Cuts the name just after the first "NV". For example, a name "AB1NVX" gives
				// indexOf 3, plus a length of 2, so the key is "AB1NV". A name without the
				// fragment gives indexOf -1 and so a one-character key.
				key = blockName.substring(0, blockName.indexOf(TEST_NAME_FRAGMENT)+ TEST_NAME_FRAGMENT.length());
			}
			Map<TZBlockAssociationEnum, AbstractBin> bins = ascBlocks.get(key);
			if(bins == null){
				bins = new HashMap<TZBlockAssociationEnum, AbstractBin>();
				ascBlocks.put(key, bins);
			}
			// A block with no matching stack block is logged and left out of the map, but its
			// group key is still created.
			if(bin!= null){
				if(block.isTransferZone()){
					TZBlockAssociationEnum associationEnum = block.getTzAssociation();
					bins.put(associationEnum, bin);
				} else {
					bins.put(TZBlockAssociationEnum.NONE, bin);
				}
			} else {
				LOGGER.error("No bin found for block: " + blockName);
			}
			endHibernate();
		}
		LOGGER.warn("Created map of blocks: " + ascBlocks);
		// The count is asserted only after every block has been looked up, so all missing-bin
		// errors are logged first.
		assertTrue("unexpected number of blocks: " + blocks.size(), blocks.size() == 5);
		startHibernateAtYard1111();
		
		// Lays out the grouped blocks, passing an empty list and two values of 10.0.
		ControlTestUtils.layoutBlocks(ascBlocks, new ArrayList<>(), 10.0, 10.0);

		endHibernate();
	}
	
	/**
	 * Test used to validate yardpathmatrix generated for a block having all TZs. This test also used the method
	 * to path matrix generation after population of Yard blocks has been completed instead of populating each block
	 * and regenerating matrix for the block before initializing next one
	 */
	public void testGeneratingYardPathMatrixForBlockWithAllTZs() throws Exception{
		// Uses its own yard model, "GENYPM1", in place of the "ASCTL" model chosen in setUp.
		changeModelForYard1111("GENYPM1");
		String[] blockDefinitionSpreadsheets = new String[]{TEST_SPREADSHEET_FOR_YARDPATH_TEST_1,
				                                            TEST_SPREADSHEET_FOR_YARDPATH_TEST_2,
				                                            TEST_SPREADSHEET_FOR_YARDPATH_TEST_3};
		
		ArrayList<IAscBlock> globalBlocks =  new ArrayList<IAscBlock>();
		for(String testSpreadSheet : blockDefinitionSpreadsheets) {
			IAscModel dbModel = initializeAscBlocksFromSpreadsheet(testSpreadSheet);
		
			// Print all workers
			IndexSet<IAscWorker> workers = dbModel.getWorkers();
			for(IAscWorker worker : workers){
				LOGGER.debug("Worker found: " + worker);
			}
			// Each of the three spreadsheets must give two workers and five blocks, which makes
			// fifteen blocks in globalBlocks.
			assertTrue("unexpected number of workers: " + workers.size(), workers.size() == 2);

			startHibernateAtYard1111();
			Collection<IAscBlock> blocks = dbModel.getASCLayout().getBlocks();
			assertTrue("unexpected number of blocks: " + blocks.size(), blocks.size() == 5);
			endHibernate();
			globalBlocks.addAll(blocks);
		}
		// Unlike the earlier test, each group is a list. Duplicates stay, and a null bin is added
		// as a null entry.
		HashMap<String,List<AbstractBin>> ascBlocks = new HashMap<String,List<AbstractBin>>();
		// Collects the transfer-zone bins so their path vertices can be checked once the yard is
		// laid out.
		List<AbstractBin> tzBlocks = new ArrayList<AbstractBin>();
		for(IAscBlock block : globalBlocks) {
			startHibernateAtYard1111();
			String blockName = block.getBlockName();
			LOGGER.debug("Block found: " + block + " which is a TZ? " + block.isTransferZone());
			AbstractBin blockBin = YardTestUtils.findStackBlock(blockName);
			LOGGER.debug("Bin " + blockBin + " found for Block: " + block + " which is a TZ? " + block.isTransferZone());
			
			// Group TZ blocks under the name of their stowage block, cut after the name fragment.
			String key = blockName;
			if(!blockName.endsWith(TEST_NAME_FRAGMENT)){
				key = blockName.substring(0, blockName.indexOf(TEST_NAME_FRAGMENT)+ TEST_NAME_FRAGMENT.length());
			}
			if(block.isTransferZone()) {
				TZBlockAssociationEnum association = block.getTzAssociation();
				tzBlocks.add(blockBin);
			}
			// The cast succeeds because every value put into this map is an ArrayList made just
			// below.
			ArrayList<AbstractBin> bins = (ArrayList<AbstractBin>)ascBlocks.get(key);
			if(bins == null){
				bins = new ArrayList<AbstractBin>();
			}
			if(blockBin == null) {
				LOGGER.error("No bin found for block: " + block);
			}
			bins.add(blockBin);
			// Putting the list back on every pass is harmless; the key then refers to the same
			// list again.
			ascBlocks.put(key, bins);
			endHibernate();
		}
		LOGGER.warn("Created map of blocks: " + ascBlocks);
		assertTrue("unexpected number of blocks: " + globalBlocks.size(), globalBlocks.size() == 15);
		startHibernateAtYard1111();
		
		// Build Yard Path Matrix here as initial Yard setup is done. 
		ControlTestUtils.layoutYard();
		
		endHibernate();
		
		// Test that all TZs created have valid ingress and egress vertices present in their YardPathMatrix entries
		startHibernateAtYard1111();
		// Runs in a session opened after layoutYard has finished, so the bin paths it reads come
		// from the built matrix.
		validateTZBlockVertices(tzBlocks);
		endHibernate();
	}
	
	/**
	 * Test used to validate inter TZ ASC move
	 */
	public void testDtmCalculationForIBMoveBetweenCantileverBlocks() throws Exception{
		changeModelForYard1111("DTMIB1");
		String[] blockDefinitionSpreadsheets = new String[]{TEST_SPREADSHEET_FOR_DTM_CALC_TEST_1,
				                                            TEST_SPREADSHEET_FOR_DTM_CALC_TEST_2,
				                                            TEST_SPREADSHEET_FOR_DTM_CALC_TEST_3};
		
		ArrayList<IAscBlock> globalBlocks =  new ArrayList<IAscBlock>();
		for(String testSpreadSheet : blockDefinitionSpreadsheets) {
			IAscModel dbModel = initializeAscBlocksFromSpreadsheet(testSpreadSheet);
		
			// Print all workers
			IndexSet<IAscWorker> workers = dbModel.getWorkers();
			for(IAscWorker worker : workers){
				LOGGER.debug("Worker found: " + worker);
			}
			// These cantilever-only spreadsheets each give one worker and three blocks, which
			// makes nine blocks in globalBlocks.
			assertTrue("unexpected number of workers: " + workers.size(), workers.size() == 1);

			startHibernateAtYard1111();
			Collection<IAscBlock> blocks = dbModel.getASCLayout().getBlocks();
			assertTrue("unexpected number of blocks: " + blocks.size(), blocks.size() == 3);
			endHibernate();
			globalBlocks.addAll(blocks);
		}
		
		// Look up the units loaded at the TZs
		startHibernateAtYard1111();
        // The units for these two equipment ids are looked up by id and their last known positions
        // logged. The same ids are purged in prepareAndReturnBaseAscTestCase.
        UnitFinder finder = (UnitFinder)Roastery.getBean("unitFinder");
        Equipment ctr1 = Equipment.findEquipment("06NV000001");
        Unit unit1 = finder.findActiveUnit(ContextHelper.getThreadComplex(), ctr1);
        LOGGER.warn("Found Unit1 - " + unit1 + " at location: " + unit1.getUnitActiveUfvNowActive().getUfvLastKnownPosition());

        Equipment ctr3 = Equipment.findEquipment("08NV000001");
        Unit unit3 = finder.findActiveUnit(ContextHelper.getThreadComplex(), ctr3);
        LOGGER.warn("Found Unit3 - " + unit3 + " at location: " + unit3.getUnitActiveUfvNowActive().getUfvLastKnownPosition());
        endHibernate();

		
		HashMap<String,List<AbstractBin>> ascBlocks = new HashMap<String,List<AbstractBin>>();
		List<AbstractBin> tzBlocks = new ArrayList<AbstractBin>();
		for(IAscBlock block : globalBlocks) {
			startHibernateAtYard1111();
			String blockName = block.getBlockName();
			LOGGER.debug("Block found: " + block + " which is a TZ? " + block.isTransferZone());
			AbstractBin blockBin = YardTestUtils.findStackBlock(blockName);
			LOGGER.debug("Bin " + blockBin + " found for Block: " + block + " which is a TZ? " + block.isTransferZone());
			
			// Group TZ blocks under the name of their stowage block, cut after the name fragment.
			String key = blockName;
			if(!blockName.endsWith(TEST_NAME_FRAGMENT)){
				key = blockName.substring(0, blockName.indexOf(TEST_NAME_FRAGMENT)+ TEST_NAME_FRAGMENT.length());
			}
			if(block.isTransferZone()) {
				TZBlockAssociationEnum association = block.getTzAssociation();
				tzBlocks.add(blockBin);
			}
			ArrayList<AbstractBin> bins = (ArrayList<AbstractBin>)ascBlocks.get(key);
			if(bins == null){
				bins = new ArrayList<AbstractBin>();
			}
			if(blockBin == null) {
				LOGGER.error("No bin found for block: " + block);
			}
			bins.add(blockBin);
			ascBlocks.put(key, bins);
			endHibernate();
		}
		LOGGER.warn("Created map of blocks: " + ascBlocks);
		assertTrue("unexpected number of blocks: " + globalBlocks.size(), globalBlocks.size() == 9);
		startHibernateAtYard1111();
		
		// Build Yard Path Matrix here as initial Yard setup is done. 
		ControlTestUtils.layoutYard();
		
		endHibernate();
		
		startHibernateAtYard1111();
		// Creates or finds the AGV used for the move; it must exist before the work assignment is
		// made from it.
		Che agvChe = ControlTestUtils.initAhtChe(TEST_CAN_AGV_ID,CheKindEnum.AGV);
		assertNotNull("AgvChe is null.", agvChe);
		// Place AGV on a TZ block S7
        agvChe.setCheLastKnownLocPos(
                LocPosition.createYardPosition(agvChe.getCheYard(), "S70031", null, EquipBasicLengthEnum.BASIC20, true));
		LOGGER.warn("Agv has been placed at: " + agvChe.getCheLastPosition());
		LOGGER.warn("Agv last LocPos is: " + agvChe.getCheLastKnownLocPos());
		// Test that all TZs created have valid ingress and egress vertices present in their YardPathMatrix entries
		validateTZBlockVertices(tzBlocks);

		// Place Container and Unit at TZ block 1 and plan a yard move to TZ block 3
		Container ctr = Container.findOrCreateContainer(TEST_CAN_CTR_ID, "2200", DataSourceEnum.TESTING);
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, CAN_BLOCK_1_CELL_POS, null);
		// The unit visit and the work instruction both get the COLLOW transfer location, so the
		// move is a yard move that starts and ends at COLLOW.
		ufv.setTransferLocation(TransferLocationEnum.COLLOW);
		LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), CAN_BLOCK_3_CELL_POS, null, EquipBasicLengthEnum.BASIC20, true);
		WorkInstruction wi = createTestWorkInstruction(ufv, WiMoveKindEnum.YardMove, wsAscTzPos);
		wi.setTransferLocation(TransferLocationEnum.COLLOW);		
				
		endHibernate();
		
		startHibernateAtYard1111();
		//Attempt Inbound CTR move between two TZs and verify that there are no NPEs
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(agvChe, wi);

		//Agv can travel to TZ Block 1.
		wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
		IAhtTaskDelegate ahtTasks = (IAhtTaskDelegate) Roastery.getBean("agvTasks");
		ahtTasks.processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
		Serializable waGkey = wa.getPrimaryKey();
		
		// Projections are found by the assignment's primary key. At least one must exist before
		// the state and duration checks.
		List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
		assertTrue("No Job step projections created", !projections.isEmpty());
		
		endHibernate();
		
		// Lists the states that must each have a projection with both start and end times. The
		// order here does not matter to the check.
		ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
		jobStepList.add(CheJobStepStateEnum.IDLE);
		jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
		jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
		validateJobStepChecklist(jobStepList, projections);
		
        // Indexes 1 and 3 depend on the order in which findAllProjections returns the projections.
        int duration1 = getProjectionDurationInSecs(projections.get(1));
        int duration3 = getProjectionDurationInSecs(projections.get(3));
        LOGGER.warn("Duration1: " + duration1);
        LOGGER.warn("Duration3: " + duration3);
        
        // Ensure that the duration is not hard-coded or 0
        assertTrue((duration1 > 1 && duration1 < 200));
        assertTrue((duration3 > 1 && duration3 < 200));
	}

    /**
     * Subtracts the start time from the end time in milliseconds and divides by 1000, truncating.
     * For example, 65900 ms gives 65 seconds. Both times must be non-null.
     */
    private int getProjectionDurationInSecs(JobStepProjection inProjection) {
        int projectionDuration =
                (int) ((inProjection.getEndTime().getTime() - inProjection.getStartTime().getTime()) / 1000);
        LOGGER.info("projection duration for state: " + inProjection.getJspJobStepState() + " is " + projectionDuration);

        return projectionDuration;

    }

    /**
     * Fails the test if any expected state has no projection with both a start and an end time.
     */
    private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList,
			List<JobStepProjection> inProjections) {
		HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<CheJobStepStateEnum, Boolean>();
		for(JobStepProjection projection : inProjections) {
			// A projection missing either time does not count, even when its state is in the
			// expected list.
			if(projection.getStartTime() != null && projection.getEndTime() != null){
				jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
			}
		}
		ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();
		for(CheJobStepStateEnum jobStep : inJobStepList) {
			if(!jobStepChecklist.containsKey(jobStep)) {
				LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
				missingEstimates.add(jobStep);
			}
			// The check sits inside the loop, so the test fails at the first missing state and the
			// message lists only that state.
			if(!missingEstimates.isEmpty()) {
				fail("Estimates are missing for the following JobSteps: " + missingEstimates);
			}
		}
	}

	/**
	 * Finds or creates the yard work queue and creates a PLANNED instruction for the unit's visit
	 * to the thread's yard. The target position is the one passed in, and the estimated move time
	 * is now.
	 */
	private WorkInstruction createTestWorkInstruction(UnitFacilityVisit inUfv, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()),
				wq, inMoveKindEnum, WiMoveStageEnum.PLANNED, inPosition);
		wi.setEstimatedMoveTime(new Date());
		// Flushes pending changes before the instruction is returned.
		_hibernateApi.flush();
		return wi;
	}

	/**
	 * Only checks bins whose stack block is a transfer zone. A missing ingress or egress vertex is
	 * logged as an error but does not fail the test.
	 */
	private void validateTZBlockVertices(List<AbstractBin> inAscBlocks) {
		for(AbstractBin blockBin : inAscBlocks) {
			StackBlock block = StackBlock.downcast(blockBin);
			if(block.isTransferZoneBlock()){
				LOGGER.debug("TransferZoneBlock: " + block.getAbnName() + "/" + block.getAbnNameAlt());
				// Finds or creates the path entry for the block, with a second argument of 0, and
				// reads its ingress and egress vertices.
				YardBinPath binPath = YardBinPath.findOrCreateYardBinPath(block, 0);
				if(binPath == null){
					LOGGER.error("No entry in binPath for block " + block.getAbnName() + "/" + block.getAbnNameAlt());
				}
				GraphVertex ingressVertex = binPath.getBphIngressVertex();
				if(ingressVertex == null){
					LOGGER.error("No ingress vertex present for the block " + block.getAbnName() + "/" + block.getAbnNameAlt());
				} else {
					LOGGER.debug("Ingress Vertex: " + ingressVertex);
				}
				GraphVertex egressVertex = binPath.getBphEgressVertex();
				if(egressVertex == null){
					LOGGER.error("No egress vertex present for the block " + block.getAbnName() + "/" + block.getAbnNameAlt());
				} else {
					LOGGER.debug("Egress Vertex: " + egressVertex);
				}
			}
		}
	}
	
	/**
	 * Creates standard unit and context etc. for test and purges existing data for specified units and CHEs.
	 */
	private BaseAscDataTestCase prepareAndReturnBaseAscTestCase() {
		// Returns the cached instance, so the purges and setup below run once for each loading of
		// the class.
		if(_ascTestCase != null){
			return _ascTestCase;
		}
		startHibernateAtYard1111();
		// The yard gkey is captured inside the session and used after it ends to set the new test
		// case's yard and user context.
		final Serializable yardGkey = ContextHelper.getThreadYard().getYrdGkey();
		// Removes units and the AGV left by earlier runs, using the ids the DTM test creates or
		// looks up.
		ControlTestUtils.purgeUnit("06NV000001");
		ControlTestUtils.purgeUnit("08NV000001");
		ControlTestUtils.purgeUnit(TEST_CAN_CTR_ID);
		ControlTestUtils.purgeChe(TEST_CAN_AGV_ID);

		endHibernate();

		final BaseAscDataTestCase ascTestCase = new BaseAscDataTestCase("ASCDUMMY");
		ascTestCase.setYardAndUserContext(yardGkey);
		AscTestUtils.setLogsMoreVerbose();

		try {
			// Purge all blocks carrying the test name fragment.
			ascTestCase.purgeTestBlocks(TEST_NAME_FRAGMENT);
		} catch (final Exception e) {
			LOGGER.error("Exception purging test data.", e);
		}
		return ascTestCase;
	}
	
	/**
	 * Builds the entire ASC model and its associated resources like worker tracks
	 * and block models.
	 */
	private IAscModel initializeAscBlocksFromSpreadsheet(String inFileName) throws Exception{
		// Must be called after setUp, because it writes and reads through the static _ascTestCase.
		startHibernateAtYard1111();

		final YardBinModel stackBinModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

		final BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
		endHibernate();
		// Purge previously existing moves, AGVs and test CHEs.
		try {
			startHibernateAtYard1111();
			// Clears moves, every AGV and the listed CHE ids before the spreadsheet is loaded. A
			// failure is logged and loading continues.
			purgeMovesAndHistory();
			ControlTestUtils.purgeAllAgvs();
			ControlTestUtils.purgeChes("C01NV","C02NV","C03NV");
			ControlTestUtils.purgeChes("C04NV","C05NV","C06NV");
			ControlTestUtils.purgeChes("C07NV","C08NV","C09NV");
			endHibernate();
		} catch (final Exception e) {
			LOGGER.error("Error purging test blocks with name fragment: " + TEST_NAME_FRAGMENT, e);
		}		
			
		// Reads the spreadsheet into a model and writes it to the database. The gkey returned by
		// the write is then used to read the model back, so callers check what was stored rather
		// than what was parsed.
		final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFileName);
		final Serializable blockGkey = _ascTestCase.writeModelToDatabase(excelModel);
		return _ascTestCase.readAscidModelFromDatabase(blockGkey);
	}

	/**
	 * Shared by all test instances of the class and set by the first setUp. It stays null until
	 * then.
	 */
	private static BaseAscDataTestCase _ascTestCase = null;

	/**
	 * Workbook paths passed to AscTestUtils.readImminentDispatchModel, one set for each test
	 * scenario.
	 */
	private static final String TEST_SPREADSHEET_FOR_S_E_TZS = "testdata/dtm/AscTransferZoneLayoutBase.xlsx";
	private static final String TEST_SPREADSHEET_FOR_FULL_TZS = "testdata/dtm/AscFullTransferZoneLayout.xlsx";
	private static final String TEST_SPREADSHEET_FOR_YARDPATH_TEST_1 = "testdata/dtm/AscMultiBlockFullTransferZoneLayout_Block1.xlsx";
	private static final String TEST_SPREADSHEET_FOR_YARDPATH_TEST_2 = "testdata/dtm/AscMultiBlockFullTransferZoneLayout_Block2.xlsx";
	private static final String TEST_SPREADSHEET_FOR_YARDPATH_TEST_3 = "testdata/dtm/AscMultiBlockFullTransferZoneLayout_Block3.xlsx";
	private static final String TEST_SPREADSHEET_FOR_DTM_CALC_TEST_1 = "testdata/dtm/AscMultiBlockCantileverTZOnly_Block1.xlsx";
	private static final String TEST_SPREADSHEET_FOR_DTM_CALC_TEST_2 = "testdata/dtm/AscMultiBlockCantileverTZOnly_Block2.xlsx";
	private static final String TEST_SPREADSHEET_FOR_DTM_CALC_TEST_3 = "testdata/dtm/AscMultiBlockCantileverTZOnly_Block3.xlsx";
	/**
	 * AGV, container id and block cell positions used by the inbound DTM test; the cell positions
	 * are the start and target of the yard move.
	 */
	private static final String TEST_CAN_AGV_ID = "AGVCAN1";
	private static final String TEST_CAN_CTR_ID = "CANU11000010";
	private static final String CAN_BLOCK_1_CELL_POS = "M60363.1";
	private static final String CAN_BLOCK_3_CELL_POS = "M80242.1";
	/**
	 * Used both to select test blocks for purging and to cut block names into group keys.
	 */
	private static final String TEST_NAME_FRAGMENT = "NV";
    private static final Logger LOGGER = LogManager.getLogger(DtmCantileverOpsSaTestSuite.class);
	/**
	 * Name of the yard work queue that createTestWorkInstruction finds or creates.
	 */
	private static final String TEST_WORK_QUEUE = "AGV_WQ";
}
