package com.talbero.control.simulation.combined;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.CoordinateAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.simulation.agv.SimAGVControlAction;
import com.talbero.control.simulation.agv.SimAGVMove;
import com.talbero.control.simulation.agv.SimAGVWorker;
import com.talbero.control.simulation.agv.SimPOW;
import com.talbero.control.simulation.asc.SimAsc;
import com.talbero.control.simulation.asc.SimWorkInstruction;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains behavior shared between asc and agv simulation models when both are
 * present in a simulation.
 *
 */
public class SimAscAgvCombinedUtility {

	private static SimAscAgvCombinedUtility _instance;

	private SimAscAgvCombinedUtility(){
	}

	public static SimAscAgvCombinedUtility getInstance() {
		if(_instance == null){
			_instance = new SimAscAgvCombinedUtility();
		}
		return _instance;		
	}

	/**
	 * Find an AGV worker for an AGV move
	 * @param inWorldModel
	 * @param inAgvMove
	 * @return
	 */
	public IAhtWorker findAgvWorkerForAgvMove(ISimulationWorldModel inWorldModel,
			IAhtMove inAgvMove) {
		
		IAhtWorker agvWorker = null;
		
		Map<Serializable, Object> workers = (Map<Serializable, Object>) inWorldModel.get("AGVsModelAgent");
		// Returns the first worker whose assigned moves contain the move, or null when no worker
		// has it.
		for (Object worker : workers.values()) {
			if(((SimAGVWorker) worker).getAgvWorker().getAssignedMoves().contains(inAgvMove)) {
				agvWorker = ((SimAGVWorker) worker).getAgvWorker();
				break;
			}
		}
		
		return agvWorker;
	}

	/**
	 * Create ASC Move from AGV move and associate it with a SimUnit
	 * @param inWorldModel
	 */
	public void createAscMoveFromAgv(ISimulationWorldModel inWorldModel) {
		// Fetch list of AGV moves
		Map<Serializable, SimAGVMove> agvMoveMap = (Map<Serializable, SimAGVMove>) inWorldModel.get("AGVMovesModelAgent");
		
		// Without an AGV move model there is nothing to pair with ASC moves.
		if (agvMoveMap == null)  return;
		
		// Fetch ASC snapshot for each block
		Map<Serializable, Object> moveListMap = (Map<Serializable, Object>) inWorldModel.get("MoveListModelAgent");
		Map<Serializable, IAscModel> modelMap = (Map<Serializable, IAscModel>) moveListMap.get("snapshotMap");
		
		// Fetch WorkInstructions
		Map<Serializable, Object> wiModelRaw = (Map<Serializable, Object>) inWorldModel.get("WIsModelAgent");
		// Fetch InventoryModel
		Map<Serializable, Object> invModelRaw = (Map<Serializable, Object>) inWorldModel.get("InventoryModelAgent");
			
		// Iterate each AGV move
		for (SimAGVMove move : agvMoveMap.values()) {
			IAhtMove agvMove = move.getAgvMove();
			String unitId = agvMove.getNameKey();
			// Create ASC out move if required
			IAscMove outAscMove = createRelatedAscMove("FROMBLOCK", "FROMBAY", 
					"FROMCELL", "FROMTIER", modelMap, wiModelRaw,
					invModelRaw, agvMove, unitId, WaMovePurposeEnum.TRANSFER_OUT);
			IAscMove inAscMove = null;
			// Create In move if out move is not created
			if (outAscMove == null) {
				inAscMove = createRelatedAscMove("TOBLOCK", "TOBAY",
						"TOCELL", "TOTIER", modelMap, wiModelRaw,
						invModelRaw, agvMove, unitId, WaMovePurposeEnum.TRANSFER_IN);
			}
			
			// When neither ASC move is created, the unit must already be in the inventory model.
			SimUnit simUnit = (SimUnit) invModelRaw.get(unitId);
			
			// Add AGV generated ASC moves and the AGV move to the SimUnit
			if (outAscMove != null) {	
				simUnit.addMove(outAscMove);
				LOGGER.debug("ASC Out Moves created from AGV");
			}
	        simUnit.addMove(agvMove);
			if (inAscMove != null) {
				simUnit.addMove(inAscMove);
				LOGGER.debug("ASC In Moves created from AGV");
			}
		}
	}

	/**
	 * Create ASC in or out move related to AGV move
	 * @param inBlock
	 * @param inBay
	 * @param inCell
	 * @param inTier
	 * @param inModelMap
	 * @param inWiModelRaw
	 * @param inInvModelRaw
	 * @param inAgvMove
	 * @param inUnitId
	 * @param inMovePurpose
	 * @return
	 */
	@Nullable
	private IAscMove createRelatedAscMove(String inBlock, String inBay, String inCell, String inTier, 
										  Map<Serializable, IAscModel> inModelMap, Map<Serializable, Object> inWiModelRaw,
										  Map<Serializable, Object> inInvModelRaw, IAhtMove inAgvMove, String inUnitId,
										  WaMovePurposeEnum inMovePurpose) {
		String blockName = (String) inAgvMove.getOptionalProperty(inBlock);
		if (blockName  == null) {
			return null;
		}
		// Casting to int unboxes the property. Once the block property is set, bay, cell and tier
		// must also be set as integers, or this throws NullPointerException.
		int bayIndex = (int) inAgvMove.getOptionalProperty(inBay);
		int cellIndex = (int) inAgvMove.getOptionalProperty(inCell);
		int tierIndex = (int) inAgvMove.getOptionalProperty(inTier);

		// A snapshot must exist for the block named on the AGV move.
		BasicAscProblemSnapshot snapshot = (BasicAscProblemSnapshot) inModelMap.get(blockName);

		// Create associated ASC Unit if necessary
		IAscUnit ascUnit = findOrCreateUnit(snapshot, inUnitId, inUnitId, blockName, bayIndex, cellIndex, tierIndex);
		// Create SimUnit from ASC Unit if necessary
		SimUnit simUnit = findOrCreateSimUnit(inInvModelRaw, inUnitId, ascUnit);
		// Create ASC move
		IAscMove ascMove = createAscMove(snapshot, inAgvMove, simUnit, inMovePurpose);

		// Create Asc Move Work Instruction
		SimWorkInstruction simWi = new SimWorkInstruction(ascMove);
		// Work instructions are keyed by ASC move gkey. findAgvWorkerFromASC reads them back
		// through the ASC's last move gkey.
		inWiModelRaw.put(ascMove.getGkey(), simWi);

		return ascMove;
	}

	/**
	 * Find existing SimUnit or create new SimUnit
	 * @param inInvModelRaw
	 * @param inUnitId
	 * @param inAscUnit
	 * @return
	 */
	private SimUnit findOrCreateSimUnit(Map<Serializable, Object> inInvModelRaw, String inUnitId, IAscUnit inAscUnit) {
		// Get SimUnit from inventory model
		SimUnit simUnit = (SimUnit) inInvModelRaw.get(inUnitId);
		// Create SimUnit if necessary
		if (simUnit == null) {
			simUnit = new SimUnit(inAscUnit);
			// Put SimUnit in inventory model
			inInvModelRaw.put(inUnitId, simUnit);
		}
		// The position is refreshed from the ASC unit even when the SimUnit already exists.
		simUnit.setPosition(inAscUnit.getLastKnownWaypoint());

		return simUnit;
	}

	/**
	 * Find existing or create Asc Unit
	 * @param inSnapshot ASC snapshot
	 * @param inGkey
	 * @param inUnitId
	 * @param inBlockName
	 * @param inBay
	 * @param inCell
	 * @param inTier
	 * @return
	 */
	private IAscUnit findOrCreateUnit(BasicAscProblemSnapshot inSnapshot, Serializable inGkey, String inUnitId, String inBlockName,
									  int inBay, int inCell, int inTier) {

		IndexSet<IAscUnit> units = inSnapshot.getUnits();

		// Callers pass the unit id as the gkey, so the unit id is also the lookup key.
		IAscUnit ascUnit = units.getByKey(inGkey);
		if (ascUnit != null) {
			return ascUnit;
		}

		// Resolve block
		IAscBlock myBlock = inSnapshot.getASCLayout().getBlock(inBlockName);
		// Find or create waypoint
		IAscWaypoint myWayPoint = findOrCreateWaypoint(inSnapshot, myBlock, inBay, inCell, inTier);
		
		// Create Unit
		BasicAscUnit myUnit = new BasicAscUnit(inGkey, inUnitId);
		// Set initial position
		myUnit.setLastKnownWaypoint(myWayPoint);

		units.add(myUnit);

		// Update the snapshot
		inSnapshot.setUnits(units);

		return myUnit;
	}

	/**
	 * Create ASC Move from AGV Move
	 * @param inSnapshot ASC problem snapshot
	 * @param inAgvMove AGV move
	 * @param inSimUnit associated SimUnit
	 * @param inMovePurpose movePurpose
	 * @return
	 */
	private IAscMove createAscMove(BasicAscProblemSnapshot inSnapshot, 
								   IAhtMove inAgvMove,
								   SimUnit inSimUnit,
								   WaMovePurposeEnum inMovePurpose) {

		IndexSet<IAscMove> ascMoves = inSnapshot.getMoves();

		// The ASC move gkey is the block name, a dash and the AGV move gkey. For example, block
		// "B1" and AGV move 42 give "B1-42", so the same AGV move and block always give the same
		// key.
		Serializable gkey = (Serializable) (inSnapshot.getBlockName() + "-" + inAgvMove.getGkey());
		String nameKey = inSimUnit.getUnitId();

		BasicAscMove ascMove = new BasicAscMove(gkey, nameKey);

		// Set unit data
		ascMove.setUnit(inSimUnit.getUnit());
		ascMove.setMovePurpose(inMovePurpose);
		
		// TRANSFER_IN runs from the transfer zone at the AGV's end waypoint to the unit's stack
		// position. TRANSFER_OUT runs the other way, to the zone at the AGV's start waypoint. Only
		// these two purposes set waypoints and a workflow.
		if (WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose)) {
			IAscWaypoint myWayPoint = resolveTZWaypoint(inSnapshot, inAgvMove.getEndWaypoint().getNameKey());
			// Set start and end waypoint
			ascMove.setStartWaypoint(myWayPoint);
			ascMove.setEndWaypoint(inSimUnit.getPosition());
			// Set move workflow
			ascMove.setMoveWorkflow((IMoveWorkflow) inSnapshot.getMoveWorkflows().
					findByNameKey(CheInstructionTypeEnum.ASC_INBOUND.getName()));
		}
		
		if (WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurpose)) {
			ascMove.setStartWaypoint(inSimUnit.getPosition());

			IAscWaypoint myWayPoint = resolveTZWaypoint(inSnapshot, inAgvMove.getStartWaypoint().getNameKey());
			ascMove.setEndWaypoint(myWayPoint);
			// Set move workflow
			ascMove.setMoveWorkflow((IMoveWorkflow) inSnapshot.getMoveWorkflows().
					findByNameKey(CheInstructionTypeEnum.ASC_OUTBOUND.getName()));
		}

		// Create and set move steps
		createMoveStep(ascMove, inSnapshot.getMoveSteps());

		// Set block
		ascMove.setBlockGkey(inSnapshot.getBlockName());
		// Set transfer type
		// todo : read this from the AGV move when that is set
		IndexSet<ITransferType> transferTypes = inSnapshot.getTransferTypes();
		// Every new move starts with the SyncSoft transfer type. dispatchAscMoveFromAgv may
		// replace it with the type matching the AGV.
		ITransferType transferType = transferTypes.findByNameKey("SyncSoft");
		ascMove.setTransferType(transferType);
		// Set candidate horizon
		ascMove.setTimeHorizon(ControlAscTimeHorizonEnum.CANDIDATE);
		// Set move associated with AGV
		ascMove.setOptionalProperty("AGVMOVE", inAgvMove.getGkey());
		// Set movekind from AGV move
        ascMove.setOptionalProperty("AGVMOVEKIND", inAgvMove.getMoveKind());
		// Add the move to ascMove list
		ascMoves.add(ascMove);
		// Update the snapshot
		inSnapshot.setMoves(ascMoves);

		return ascMove;
	}

	/**
	 * Create ASC Move Step and put it to the associated move and move step list
	 * @param inAscMove ASC move
	 * @param inMoveSteps move steps
	 */
	private void createMoveStep(BasicAscMove inAscMove, IndexSet<IAscMoveStep> inMoveSteps) {
		LOGGER.debug("Creating Move Steps for asc move " + inAscMove.getGkey());

		List<IAscMoveStep> moveStepsInThisMove = new LinkedList<IAscMoveStep>();
			
		// Create MoveStep based on MoveWorkFlow
		for (IAscOperationType operationType : inAscMove.getMoveWorkflow().getOperations()){
			// Step gkeys come from the snapshot-wide step set, so they stay unique across all
			// moves in the block.
			long moveStepGkey = inMoveSteps.nextIndex();	
			String moveStepName = "move " + inAscMove.getNameKey() + " operation " + operationType.getNameKey();

			BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepGkey, moveStepName);
			moveStep.setMoveAndOperationType(inAscMove, operationType);
				
			moveStepsInThisMove.add(moveStep);
			inAscMove.setMoveSteps(moveStepsInThisMove);
			inMoveSteps.add(moveStep);
		}
        inAscMove.setMoveSteps(moveStepsInThisMove);
	}

	/**
	 * Find TZ waypoint from TZ name
	 * @param inSnapshot ASC problem snapshot
	 * @param inTZName TZ name
	 * @return IAscWaypoint
	 */
	private IAscWaypoint resolveTZWaypoint(BasicAscProblemSnapshot inSnapshot, String inTZName) {
		// Resolve block, bay and cell index
		int index = inTZName.indexOf('-');
		IAscBlock myBlock = inSnapshot.getASCLayout().getBlock(inTZName.substring(0, index - 1));
		int bay = myBlock.getFirstBayIndex();
		int cell = Integer.parseInt(inTZName.substring(index + 1));
		// Resolve waypoint
		return findOrCreateWaypoint(inSnapshot, myBlock, bay, cell, 1);
	}

	/**
	 * Dispatch ASC move assigned to AGV move
	 * @param inWorldModel
	 * @return
	 */
	public boolean dispatchAscMoveFromAgv(ISimulationWorldModel inWorldModel) {

		// Fetch control actions
		Map<Serializable, SimAGVControlAction> agvControlActionMap = (Map<Serializable, SimAGVControlAction>) inWorldModel.get("AGVControllerModelAgent");

		if (agvControlActionMap == null) return false;

		boolean ascDispatched = false;

		// Fetch InventoryModel
		Map<Serializable, Object> invModelRaw = (Map<Serializable, Object>) inWorldModel.get("InventoryModelAgent");
		// Fetch MoveListModel
		Map<Serializable, Object> moveListMap = (Map<Serializable, Object>) inWorldModel.get("MoveListModelAgent");
		// Fetch WorkInstructions
		Map<Serializable, Object> wiModelRaw = (Map<Serializable, Object>) inWorldModel.get("WIsModelAgent");
		// Fetch ASC snapshot for each block
		Map<Serializable, IAscModel> modelMap = (Map<Serializable, IAscModel>) moveListMap.get("snapshotMap");

		for (SimAGVControlAction action : agvControlActionMap.values()) {
			IAhtControlAction controlAction = action.getAgvControlAction();
			IAhtMove agvMove = controlAction.getMove();
			// Fetch SimUnit
			String unitId = agvMove.getNameKey();
			SimUnit simUnit = (SimUnit) invModelRaw.get(unitId);

			// Control actions for units missing from the inventory are skipped.
			if (simUnit == null) continue;

			// A unit whose only move is not an ASC move got no ASC move when the moves were
			// created. The TO properties are tried again here, so an in move can be added once
			// they are set.
			if (simUnit.getMoveList().size() == 1 && !(simUnit.getMoveList().get(0) instanceof IAscMove)) {
				// Create ASC in move
				IAscMove inAscMove = createRelatedAscMove("TOBLOCK", "TOBAY",
						"TOCELL", "TOTIER", modelMap, wiModelRaw,
						invModelRaw, agvMove, unitId, WaMovePurposeEnum.TRANSFER_IN);
				if (inAscMove != null)
					simUnit.addMove(inAscMove);
			}

			for (com.talbero.control.portal.optimization.IMove move : simUnit.getMoveList()) {
				if (move instanceof BasicAscMove) {
					BasicAscMove ascMove = (BasicAscMove) move;
					// Only a move not yet IMMINENT sets the result, so true means at least one
					// move was promoted in this pass.
					if (!ControlAscTimeHorizonEnum.IMMINENT.equals(ascMove.getTimeHorizon())) {
						ascDispatched = true;

						LOGGER.debug("ASC move " + ascMove.getGkey() + " has been promoted to Imminent Horizon");
						// Dispatch ASC move
						ascMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
					}

					IAhtJobStep jobStep = null;
					// assign TransferType
					ControlHorizTransferTypeEnum agvTransferType = null;

					// For inbound moves, the interchange time is the end of the AGV drop-container
					// step. For outbound moves it is the end of the collect-container step.
					if (WaMovePurposeEnum.TRANSFER_IN.equals(ascMove.getMovePurpose())) {
						jobStep = controlAction.getJobStepEstimate(
								new AhtJobStepType(CheJobStepStateEnum.TOROWTODROPCNTR.getName()));
						agvTransferType = action.getAgvControlAction().getTransferTypeAtDestination();
					}

					if (WaMovePurposeEnum.TRANSFER_OUT.equals(ascMove.getMovePurpose())) {
						jobStep = controlAction.getJobStepEstimate(
								new AhtJobStepType(CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getName()));
						agvTransferType = controlAction.getTransferTypeAtOrigin();
					}

					// Assign interchange time from AGV control actions
					LOGGER.debug("ASC move " + ascMove.getGkey() + " has been assigned the interchange time :" + jobStep.getEstimatedJobStepEnd() );
					ascMove.setTransportInterchangeTime(jobStep.getEstimatedJobStepEnd());


					// An UNSPECIFIED AGV transfer type keeps the transfer type already on the
					// move, SyncSoft by default, and skips to the next move.
					if (ControlHorizTransferTypeEnum.UNSPECIFIED.equals(agvTransferType)) {
						continue;
					}

					IAscModel model = modelMap.get(ascMove.getBlockGkey());
					
					// The first block transfer type whose enum equals the AGV's is used. If none
					// matches, the current one stays.
					for (ITransferType transferType : model.getTransferTypes()) {
						if (transferType.getEnum().equals(agvTransferType)) {
							ascMove.setTransferType(transferType);
							break;
						}
					}
				}
			}
		}

		return ascDispatched;
	}
	
	/**
	 * Check whether an ASC event is managed by agv system
	 * @param inWorldModel
	 * @param inEvent
	 * @param inWorkInstruction
	 * @param inAttributes 
	 * @return
	 */
	public boolean isAGVManagedEvent(
		@NotNull ISimulationWorldModel inWorldModel,
		String inEvent, 
		SimWorkInstruction inWorkInstruction,
		Map<String, Object> inAttributes) {

		boolean result = false;
		LOGGER.debug("Checking ASC event " + inEvent + " is managed by AGV");

		// Only fetch-complete and put-complete ASC events can be AGV-managed. All other events
		// return false.
		if (SimEventType.ASC_FETCH_COMPLETE.name().equals(inEvent) ||
			SimEventType.ASC_PUT_COMPLETE.name().equals(inEvent)) {

			Serializable unitId = (Serializable) inAttributes.get("DispatchUnitId");
			LOGGER.debug("isAGVManagedEvent: unitId=" + unitId);
			// DispatchUnitId on the event takes priority. The work instruction's unit id is the
			// fallback.
			if (unitId == null) {
				unitId = inWorkInstruction.getUnitId();
				LOGGER.debug("isAGVManagedEvent: finding unitId in work instruction" + unitId);
			}
			// Find AGV move
			IAhtMove agvMove = (IAhtMove) findMoveFromUnit(inWorldModel, unitId, IAhtMove.class.getName());			
			// Find AGV worker which is assigned the AGV move
			if (agvMove == null || agvMove.isComplete()) {
				return false;
			} else {
				IAhtWorker agvWorker = findAgvWorkerForAgvMove(inWorldModel, agvMove);
				WaMovePurposeEnum movePurpose = inWorkInstruction.getAscMove().getMovePurpose();

				if (agvWorker == null) {
					LOGGER.debug("Couldn't find assigned AGV worker for move[ " + agvMove.getNameKey()
						+ "] - possibly unassigned to an AGV");
					// With no AGV worker, the ASC-side handover event counts as AGV-managed: fetch
					// complete on an inbound move, put complete on an outbound move.
					if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose) &&
						SimEventType.ASC_FETCH_COMPLETE.name().equals(inEvent)) {

						return true;
					}
					if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose) &&
						SimEventType.ASC_PUT_COMPLETE.name().equals(inEvent)) {
						return true;
					}

					return false;
				}
				
				// valueOf throws IllegalArgumentException if the job step event name is not a
				// SimEventType constant.
				SimEventType agvEvent = SimEventType.valueOf(AhtJobStepTypeAdapter.getAdapter(
					agvWorker.getJobStepType()).getJobStepEventName());


				if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose) &&
					SimEventType.ASC_FETCH_COMPLETE.name().equals(inEvent)) {
						
					result = true;
				}

				if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose) &&
					SimEventType.ASC_PUT_COMPLETE.name().equals(inEvent)) {
						
					// An outbound put is left to the ASC unless the AGV's first assigned move is
					// this move and its current job step event is AGV_FETCH_COMPLETE.
					if (!agvWorker.getAssignedMoves().get(0).equals(agvMove) ||
						!SimEventType.AGV_FETCH_COMPLETE.equals(agvEvent)) {

						result = true;
					}
				}
			} 
		}

		LOGGER.debug("Result of checking " + inEvent + " = " + result);
		return result;
	}

	/**
	 * Find IMove of a given class received from a unit
	 * @param inWorldModel
	 * @param inUnitId
	 * @param inInterfaceName
	 * @return IMove
	 */
	@Nullable
	public IMove findMoveFromUnit(ISimulationWorldModel inWorldModel,
								  Serializable inUnitId,
								  String inInterfaceName) {
		return handleMoveFromUnit(inWorldModel, inUnitId, inInterfaceName, "FIND");
	}
	
	/**
	 * Delete move of a given class from a unit
	 * @param inWorldModel
	 * @param inUnitId
	 * @param inInterfaceName
	 */
	public void deleteMoveFromUnit(ISimulationWorldModel inWorldModel,
								   Serializable inUnitId,
								   String inInterfaceName) {

		handleMoveFromUnit(inWorldModel, inUnitId, inInterfaceName, "DELETE");
	}
	
	/**
	 * Handle move of a given class from a unit
	 * @param inWorldModel WorldModel
	 * @param inUnitId unit identifier
	 * @param inInterface move interface
	 * @param inAction FIND | DELETE
	 * @return IMove instance
	 */
	@Nullable
	private IMove handleMoveFromUnit(@NotNull ISimulationWorldModel inWorldModel,
								  @NotNull Serializable inUnitId, 
								  String inInterface,
								  String inAction) {

		// Fetch InventoryModel
		Map<Serializable, Object> invModelRaw = (Map<Serializable, Object>) inWorldModel.get("InventoryModelAgent");
		
		// Fetch SimUnit
		SimUnit simUnit = (SimUnit) invModelRaw.get(inUnitId);

		// An unknown unit gives null for FIND, and DELETE does nothing.
		if (simUnit == null) {
			return null;
		}

		// Get move list for the current unit
		IMove returnMove = null;

		for (com.talbero.control.portal.optimization.IMove move : simUnit.getMoveList()) {
			// getInterfaces returns only the interfaces the move's concrete class declares itself,
			// not those inherited from a superclass or superinterface, so a move matches only when
			// its own class names inInterface directly. The first matching move in the list wins.
			for (Class clazz : move.getClass().getInterfaces()) {
				if (clazz.getName().equals(inInterface)) {
					returnMove = move;
					break;
				}
			}
			if (returnMove != null) break;
		}

		// FIND returns the match. DELETE removes the first match and returns null, as does any
		// other action.
		if ("FIND".equals(inAction)) {
			return returnMove;
		} else if ("DELETE".equals(inAction)) {
			simUnit.removeMove(returnMove);
		}

		return null;
	}

	/**
	 * Find AGV move and get related ASC move for a given AGV
	 * @param inWorldModel
	 * @param inAgvGkey
	 * @return ASC move
	 */
	@Nullable
	public IAscMove findAscMoveFromAGV(@NotNull ISimulationWorldModel inWorldModel,
									   Serializable inAgvGkey) {
		// Fetch AGV move related to AGV worker
		IAhtMove agvMove = findAgvMoveForAGV(inWorldModel, inAgvGkey);

		if (agvMove == null) {
			return null;
		}

		String unitId = agvMove.getNameKey();

		// Find ASC move from unit
		IAscMove move = (IAscMove) findMoveFromUnit(inWorldModel, unitId, IAscMove.class.getName());

		if (move != null) {
			LOGGER.debug("AGV " + inAgvGkey + " related ASC move " + move.getGkey() + " found");
			return move;
		} else {
			return null;
		}
	}
	
	/**
	 * Find the first AGV move assigned to a given AGV
	 * @param inWorldModel
	 * @param inAgvGkey
	 */
	public IAhtMove findAgvMoveForAGV(ISimulationWorldModel inWorldModel, Serializable inAgvGkey) {
		// Fetch AGV model
		Map<Serializable, Object> agvMap = (Map<Serializable, Object>) inWorldModel.get("AGVsModelAgent");
		// The AGV gkey must be present in the AGV model.
		SimAGVWorker simAGVWorker = (SimAGVWorker) agvMap.get(inAgvGkey);
		
		LOGGER.debug("findAscMoveFromAGV: inAgvGkey=" + inAgvGkey);

		IAhtWorker agvWorker = simAGVWorker.getAgvWorker();
		// Verify AGV move
		if (agvWorker.getAssignedMoves().isEmpty()) {
			return null;
		}
		// Find AGV move
		return agvWorker.getAssignedMoves().get(0);
	}
	
	/**
	 * Check AGV move is yard move. If it is not a yard move, 
	 * there could be an ASC related to this AGV
	 * @param inWorldModel
	 * @param inAgvGkey
	 * @return
	 */
	public boolean isYardMove(ISimulationWorldModel inWorldModel, Serializable inAgvGkey) {
		IAhtMove agvMove = findAgvMoveForAGV(inWorldModel, inAgvGkey);
		if (agvMove == null) {
			return false;
		}
		
		// The AGV move must have a move kind.
		return "YARD".equals(agvMove.getMoveKind().getNameKey());
	}
	/**
	 * Find AGV worker for an ASC event
	 * @param inWorldModel
	 * @param inEvent
	 * @return Serializable
	 */
	@Nullable
	public Serializable findAgvWorkerFromASC(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {

		// Fetch SimASC model
		Map<Serializable, Object> simAscMap = (Map<Serializable, Object>) inWorldModel.get("ASCsModelAgent");	
		// Fetch SimAsc
		Serializable inAscGkey = (Serializable) inEvent.getAttribute("ASCGkey");
		// An ASC must be registered under the event's ASCGkey.
		SimAsc simAsc = (SimAsc) simAscMap.get(inAscGkey);
		IAscWorker ascWorker = simAsc.getAscWorker();
		// Find current atomic move
		IAscMove ascMove = ascWorker.getCurrentMove();
		
		// may be no current move instructions by the time the PUT was done.
		// get last completed move instead
		if (SimEventType.ASC_PUT_COMPLETE.name().equals(inEvent.getEventType())) {
			LOGGER.debug("no current move found. Use last completed move.");
			Map<Serializable, Object> simWIMap = (Map<Serializable, Object>) inWorldModel.get("WIsModelAgent");
			SimWorkInstruction simWI = (SimWorkInstruction) simWIMap.get(simAsc.getLastMoveGkey());
			ascMove = simWI.getAscMove();
			
		}

		// Find related unit
		String unitId = ascMove.getUnit().getUnitId();
		
		// Find AGV move for this unit
		IAhtMove agvMove = (IAhtMove) findMoveFromUnit(inWorldModel, unitId, IAhtMove.class.getName());
		
		// Return the AGV worker assigned to that move
		if (agvMove != null) {
			LOGGER.debug("ASC " + inAscGkey + " related AGV move " + agvMove.getGkey() + " found");
			IAhtWorker agvWorker = findAgvWorkerForAgvMove(inWorldModel, agvMove);
			return agvWorker != null ? agvWorker.getGkey() : null;
		} else {
			return null;
		}
		
	}

	/**
	 * Get next ASC event name
	 * @param inAgvEventName AGV event name
	 * @param inMovePurposeEnum MovePurpose
	 * @return SimEventName
	 */
	public String getNextAscEvent(String inAgvEventName, WaMovePurposeEnum inMovePurposeEnum) {

		String nextStep = null;

		// Maps an AGV handover to the ASC event that follows it: put on an inbound move leads to
		// ASC fetch, fetch on an outbound move leads to ASC put. Anything else gives null.
		if (SimEventType.AGV_PUT_COMPLETE.name().equals(inAgvEventName) &&
			WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurposeEnum)) {

			nextStep = SimEventType.ASC_FETCH_COMPLETE.name();
		}

		if (SimEventType.AGV_FETCH_COMPLETE.name().equals(inAgvEventName) &&
			WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurposeEnum)) {

			nextStep = SimEventType.ASC_PUT_COMPLETE.name();
		}

		return nextStep;
	}

	/**
	 * Get next AGV event name
	 * @param inAscEventName ASC event name
	 * @param inMovePurposeEnum MovePurpose
	 * @return SimEventName
	 */
	public String getNextAgvEvent(String inAscEventName, WaMovePurposeEnum inMovePurposeEnum) {

		String nextStep = null;

		if (SimEventType.ASC_PUT_COMPLETE.name().equals(inAscEventName) &&
			WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurposeEnum)) {

			nextStep = SimEventType.AGV_FETCH_COMPLETE.name();
		}

		// Two ASC events relative to AGV event
		if ((SimEventType.ASC_FETCH_COMPLETE.name().equals(inAscEventName)
			|| SimEventType.ASC_UNLADEN_TRAVEL_COMPLETE.name().equals(inAscEventName))
			&& WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurposeEnum)) {

			nextStep = SimEventType.AGV_PUT_COMPLETE.name();
		}

		return nextStep;
	}

	public String getNextAgvEvent(String inQcEventName, IMoveKind inMoveKind) {

		String nextStep = null;

		// A discharge QC put is followed by an AGV fetch, and a load QC fetch by an AGV put. Other
		// pairs give null.
		if (SimEventType.QC_PUT_COMPLETE.name().equals(inQcEventName) &&
			"DSCH".equals(inMoveKind.getNameKey()))  {

			nextStep = SimEventType.AGV_FETCH_COMPLETE.name();
		}

		if (SimEventType.QC_FETCH_COMPLETE.name().equals(inQcEventName) &&
			"LOAD".equals(inMoveKind.getNameKey()))  {
			
			nextStep = SimEventType.AGV_PUT_COMPLETE.name();
		}

		return nextStep;
	}

	/**
	 * Check AGV event is managed by ASC system
	 * @param inWorldModel
	 * @param inEvent
	 * @param inAttributes 
	 * @return
	 */
	public boolean isASCManagedEvent(ISimulationWorldModel inWorldModel, String inEvent, Map<String, Object> inAttributes) {
		
		boolean result = false;
		LOGGER.debug("Checking AGV event " + inEvent + " is managed by ASC");

		// The unit named by AgvUnit is tried first. The fallback is the ASC move reached through
		// the AGV's first assigned move.
		Serializable unitId = (Serializable) inAttributes.get("AgvUnit");
		IAscMove ascMove = null;
		if (unitId != null) {
			ascMove = (IAscMove) findMoveFromUnit(inWorldModel, unitId, IAscMove.class.getName());
		}
		Serializable inAgvGkey = (Serializable) inAttributes.get("AgvGkey");

		if (ascMove == null)  {
			ascMove = findAscMoveFromAGV(inWorldModel, inAgvGkey);
		}

		if (ascMove == null)  {
			LOGGER.debug("isASCManagedEvent: could not find ascMove for inAgvGkey: " + inAgvGkey + " try creating ASC Move");
			return result;
		}
		else {
			LOGGER.debug("isASCManagedEvent: found ascMove " + ascMove.getGkey() + " for inAgvGkey: " + inAgvGkey);

			// find related asc worker 
			IAscWorker ascWorker = ascMove.getAssignedWorker();

			if (ascWorker == null)  {
				LOGGER.debug("isASCManagedEvent: could not find ascWorker for inAgvGkey: " + inAgvGkey + " possibly unassigned ASC");

				// With no ASC worker, only an AGV fetch on an outbound move or an AGV put on an
				// inbound move is handed to the ASC.
				if (SimEventType.AGV_FETCH_COMPLETE.name().equals(inEvent) &&
				WaMovePurposeEnum.TRANSFER_OUT.equals(ascMove.getMovePurpose())) {
					return true;
				}
				if (SimEventType.AGV_PUT_COMPLETE.name().equals(inEvent) &&
				WaMovePurposeEnum.TRANSFER_IN.equals(ascMove.getMovePurpose())) {
					return true;
				}

				return result;
			}
			else {
				CheJobStepStateEnum ascJobStepState = ascWorker.getJobStepState();

				// Verify move state

				if(SimEventType.AGV_FETCH_COMPLETE.name().equals(inEvent) &&
				   WaMovePurposeEnum.TRANSFER_OUT.equals(ascMove.getMovePurpose()) && 
				   (!ascMove.isMoveInProgress() || !ascJobStepState.equals(CheJobStepStateEnum.LADENATROW))) {

					LOGGER.debug("VERIFIED: AGV event " + inEvent + " is managed by ASC");
					result = true;
				}
				else if (SimEventType.AGV_PUT_COMPLETE.name().equals(inEvent) &&
						WaMovePurposeEnum.TRANSFER_IN.equals(ascMove.getMovePurpose()) &&
				   (!ascMove.isMoveInProgress() || !ascJobStepState.equals(CheJobStepStateEnum.EMPTYATROW))) {

					LOGGER.debug("VERIFIED: AGV event " + inEvent + " is managed by ASC");
					LOGGER.debug("The state of the ASC move: inProgress = "
						+ ascMove.isMoveInProgress()
						+ ", ascGkey = " + ascWorker.getGkey()
						+ " jobStepState = " + ascJobStepState);
					result = true;
				}
			}
		}

		LOGGER.debug("Result of checking " + inEvent + " = " + result);

		return result;
	}

	/**
	 * Find the POW associated with the AGV move's zone
	 * @param inWorldModel
	 * @param inAgvMove
	 * @return
	 */
	public static SimPOW getPowForAgvMove(@NotNull ISimulationWorldModel inWorldModel, IAhtMove inAgvMove) {
		SimPOW thePow = null;
		
		IAhtDriveStage receive = new AhtDriveStage("Fetch");
		IAhtDriveStage deliver = new AhtDriveStage("Put");
		IAhtMove move = inAgvMove;
		IAhtZone zone = null;

		// Discharge moves use the zone of the fetch stage, and all other kinds the put stage.
		// Returns null when there is no zone or no POW under the zone gkey.
		if ("DSCH".equals(move.getMoveKind().getNameKey())) {
			// get zone of the fetch stage
			zone = move.getAssociatedZone(receive);
		} else  {
			// get zone of the put stage
			zone = move.getAssociatedZone(deliver);
		}
		
		if (zone != null) {
			return (SimPOW) ((Map) inWorldModel.get("POWsModelAgent")).get(zone.getGkey());
		}

		return thePow;
	}
	
	/**
	 * Check whether AGV plugin is included in the simulation
	 * @param inWorldModel
	 * @return boolean
	 */
	public boolean isAGVinWorldModel(@NotNull ISimulationWorldModel inWorldModel) {
		
		// The AGV plugin is present when its controller agent is in the world model.
		return inWorldModel.get("AGVControllerModelAgent") != null;
	}
	
	/**
	 * Check whether ASC plugin is included in the simulation
	 * @param inWorldModel
	 * @return boolean
	 */
	public boolean isASCinWorldModel(@NotNull ISimulationWorldModel inWorldModel) {
		
		// The ASC plugin is present when the move list agent is in the world model.
		return inWorldModel.get("MoveListModelAgent") != null;
	}
	
	/**
	 * Create a waypoint for the location defined by (inBlock, inBayIndex,
	 * inCellIndex, inTierIndex). Cell and tier are clamped to the block bounds.
	 * 
	 * @param inSnapshot snapshot
	 * @param inBlock block
	 * @param inBayIndex bay
	 * @param inCellIndex row
	 * @param inTierIndex tier
	 * @return IAscWaypoint instance
	 */
	public static IAscWaypoint findOrCreateWaypoint(BasicAscProblemSnapshot inSnapshot,
													IAscBlock inBlock, 
													int inBayIndex, 
													int inCellIndex, 
													int inTierIndex) {
		// Check if cellIndex and tierIndex is in bounding box
		if (inCellIndex < inBlock.getFirstCellIndex()) {
			inCellIndex = inBlock.getFirstCellIndex();
		} else if (inCellIndex > inBlock.getLastCellIndex()) {
			inCellIndex = inBlock.getLastCellIndex();
		}

		if (inTierIndex < inBlock.getFirstTierIndex()) {
			inTierIndex = inBlock.getFirstTierIndex();
		} else if (inTierIndex > inBlock.getLastTierIndex()) {
			inTierIndex = inBlock.getLastTierIndex();
		}

		IAscBlockRange slot = inBlock.getSlot(inBayIndex, inCellIndex, inTierIndex);

		IAscCoordinates c = ((CoordinateAscLayout) inSnapshot.getASCLayout()).getCoordinates(slot);
	
		// Fetch the waypoint set, creating it if missing
		IndexSet<IAscWaypoint> ascWaypoints = inSnapshot.getModel().getWaypoints();
		
		if(ascWaypoints == null){
			ascWaypoints = new IndexSet<IAscWaypoint>(1);
		}
		// Each call adds a new waypoint at the set's next index. The set is then written back to
		// the snapshot.
		Integer index = ascWaypoints.nextIndex();
		
		String nameKey = inBlock.getBlockName() + "." + c.getBayIndex() + "." + c.getCellIndex() + "." + c.getTierIndex();
		
		IAscWaypoint myWaypoint = new BasicAscWaypoint(index, nameKey, c);
		ascWaypoints.add(myWaypoint);
		inSnapshot.setWaypoints(ascWaypoints);
		
		return myWaypoint;

	}

	private static final Logger LOGGER = Logger.getLogger(SimAscAgvCombinedUtility.class);
}
