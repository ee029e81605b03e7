package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.spatial.business.model.graph.Graph;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardBinPath;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Transfer zone decking scenarios that check which transfer zone is chosen and that yard path
 * connectivity and AGV position are taken into account.
 */
public class TransferZoneDeckingSaTestSuite extends BaseTzDeckingTestCase {

	/**
	 * Tests that transfer zone decking respects the paths of the yard path model, with the position of the AGV.
	 *
	 * @throws Exception
	 */
	public void testTzDeckingRespectingYardPathModel() throws Exception {
		String equipmentId_1 = "TEST0F01";
		String equipmentId_2 = "TEST0F02";
		try {

			// remove stuff from XRay tests in other test cases
			startHibernateAtYard1121();
			ControlTestUtils.purgeAllAhts();

			// (1) create ASC and TZ that cannot decking together
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0ECMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WE", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			// This pair replaces the one filled in just above; the two earlier lookups only find
			// or create the blocks.
			blTzPair = DeckingTestUtils.findOrCreateAscBlocks("0ECMP", "WE", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
			// VE sits on the ROWLOW side of 0ECMP, opposite WE on ROWHIGH.
			StackBlock additionalTZ = findOrCreateAdditionalTZ(blTzPair._ascBlock,  "VE", 0, 1, 1, 8, TZBlockAssociationEnum.ROWLOW);

			// (1) create ASC and TZ that cannot decks together
			DeckingTestUtils.BlockTZPair blTzPairOther = DeckingTestUtils.findOrCreateAscBlocks("0FCMP", "WF", 3, 5, 2, 5, 21, false, TZBlockAssociationEnum.ROWHIGH, false);
			StackBlock additionalTZOther = findOrCreateAdditionalTZ(blTzPairOther._ascBlock,  "VF", 0, 1, 1, 8, TZBlockAssociationEnum.ROWLOW);

			// ensure X ray block exists in the yard before yard is laid out.  For Vertex routing and data load into the path matrix.
			try {
				// A layout failure is only logged; the later XRY lookup and distance checks depend
				// on this block existing.
				ControlTestUtils.initXrayBlock();
				ControlTestUtils.layoutYardWithXray();
			} catch (BizViolation bv) {
				Logger.getLogger(DeckingTestUtils.class.getName()).error(bv.getMessage());
			}

			// (2) Confirm ASC and TZ ARE cut off from each other "openly"
			YardBinModel yardBinModel = YardBinModel.downcast(getYrd1121().getYrdBinModel());
			IGraphPathMatrixManager graphPathMatrixManager = (IGraphPathMatrixManager)Roastery.getBean("graphPathMatrixManager");
			// The session is restarted so the path matrix is read after the layout and block setup
			// above is closed out.
			endHibernate();
			startHibernateAtYard1121();
			IGraphPathMatrix gpm = graphPathMatrixManager.getGraphPathMatrix(yardBinModel, "PRIMARY");

			// 1E08 is the distance expected where there is no path
			YardBinPath ybp = YardBinPath.findOrCreateYardBinPath(blTzPair._tzBlock, 0);
			GraphVertex fromVertex = ybp.getBphIngressVertex();
			ybp = YardBinPath.findOrCreateYardBinPath(additionalTZOther, 0);
			GraphVertex toVertex = ybp.getBphEgressVertex();
			double dist = gpm.getNetDistanceM(fromVertex  , toVertex);
			assertEquals(Double.valueOf(1E08), Double.valueOf(dist));
			ybp = YardBinPath.findOrCreateYardBinPath(blTzPairOther._tzBlock, 0);
			fromVertex = ybp.getBphIngressVertex();
			ybp = YardBinPath.findOrCreateYardBinPath(additionalTZ, 0);
			// Here the target is the ingress vertex, whereas the first check used the egress
			// vertex.
			toVertex = ybp.getBphIngressVertex();
			dist = gpm.getNetDistanceM(fromVertex, toVertex);
			assertEquals(Double.valueOf(1E08), Double.valueOf(dist));

			// check x-ray block path cost is LESS than INF between the blocks
			String xrayBlockName = "XRY";
			AbstractYardBlock xrayBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.downcast(yardBinModel), "XRY");
			YardBinPath ybpXRay0 = YardBinPath.findOrCreateYardBinPath(xrayBlock, 0);
			YardBinPath ybpXRay1 = YardBinPath.findOrCreateYardBinPath(xrayBlock, 1);
			GraphVertex vertexXray0 = ybpXRay0.getBphEgressVertex();
			GraphVertex vertexXray1 = ybpXRay1.getBphEgressVertex();
			// At this point fromVertex is the WF ingress and toVertex the VE ingress, from the
			// second check above.
			double dist10 = gpm.getNetDistanceM(fromVertex  , vertexXray0);
			double dist11 = gpm.getNetDistanceM(fromVertex  , vertexXray1);
			double dist20= gpm.getNetDistanceM(toVertex  , vertexXray0);
			double dist21 = gpm.getNetDistanceM(toVertex  , vertexXray1);
			// Either XRY bin path is enough; each side must reach at least one of them with less
			// than the no-path distance.
			assertTrue(dist10 < 1E08 || dist11 < 1E08);
			assertTrue(dist20 < 1E08 || dist21 < 1E08);

			//purge the bins and rows for this block for a given bin bin width
			YardTestUtils.purgeStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMinRow(), blTzPair._tzBlock.getMaxRow(), blTzPair._tzBlock.getMinColumn(), blTzPair._tzBlock.getMaxColumn());
			YardTestUtils.purgeStackStatusForRange(additionalTZ, additionalTZ.getMinRow(), additionalTZ.getMaxRow(), additionalTZ.getMinColumn(), additionalTZ.getMaxColumn());

			// TZs allow yard moves and vessel loads
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPairOther._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZOther, new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad});

			// Setup is closed out in its own session before the work instructions are created.
			endHibernate();
			startHibernateAtYard1121();

			// (3) inter block work instructions for decking
			WorkInstruction yardWi1 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0011.1", "0011.1",  equipmentId_1, null, "0F", "0E");
			assertNotNull(yardWi1);
			Serializable wiKey1 = yardWi1.getPrimaryKey();

			// Unlike the first instruction, this one starts in the WF transfer zone.
			WorkInstruction yardWi2 = DeckingTestUtils.createInterBlockWorkInstructionForDecking(_vesselVisitKey, "0411.1", "0011.2",  equipmentId_2, null, "WF", "0E");
			assertNotNull(yardWi2);
			Serializable wiKey2 = yardWi2.getPrimaryKey();

			// Need a Che to honor
			Che agv1 = ControlTestUtils.initLiftAgvChe("AGV01");
			assertNotNull(agv1);
			Serializable agv1Key = agv1.getPrimaryKey();
			String tpForChe1LNP1 = "WF0431";
			// The AGV starts in WF, on the side cut off from WE.
			agv1.setCheLastPosition(tpForChe1LNP1);
			agv1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP1, "", EquipBasicLengthEnum.BASIC40, true));

			// Remove the only WE Vertex, and assert the AGV has no path
			YardBinPath ybpXhr = YardBinPath.findOrCreateYardBinPath(blTzPair._tzBlock, 0);
			GraphVertex vertexXhr = ybpXhr.getBphEgressVertex();
			IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
			// Deleting the only WE egress vertex leaves WE with no route out.
			yardManager.deleteYardVertex(vertexXhr.getGrvGkey(), false);
			ControlTestUtils.resetDriveTimeManagerData(); // changed the yrd-model.  Throw out cache.
			assertNull(ybpXhr.getBphEgressVertex());
			endHibernate();

			// without a path no transfer solution is found
			startHibernateAtYard1121();
			// Entities are reloaded by key because the previous session has ended.
			agv1 = Che.hydrate(agv1Key);
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			wiList.add(yardWi1);
			ArrayList<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			List<StackBlock> preferredTZs = new ArrayList<StackBlock>();
			preferredTZs.add(additionalTZOther);
			// The flag makes the test fail if the call returns without raising the expected
			// violation.
			boolean caughtBizViol = false;
			try {
				// The fourth argument is 0 here, whereas the second test passes the from-bin key
				// in that position.
				_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), preferredTZs, false, null, agv1, QueueJob.JobUrgency.UNDEFINED);
			} catch(BizViolation bizViol) {
				assertEquals("TZWI_NO_SOLUTIONS_FOUND", bizViol.getMessageKey().getKey());
				caughtBizViol = true;
			}
			assertTrue(caughtBizViol);

			// Restore the removed vertex and add graph paths between the TZs
			YardBinPath ybpYhr = YardBinPath.findOrCreateYardBinPath(blTzPairOther._tzBlock, 0);
			GraphVertex vertexYhr = ybpYhr.getBphEgressVertex();
			// WE's vertices and bin paths are rebuilt against WF's egress vertex.
			ControlTestUtils.setUpVerticesAndBinPaths(blTzPair._tzBlock, vertexYhr, false);
			ybpXhr = YardBinPath.findOrCreateYardBinPath(blTzPair._tzBlock, 0);
			vertexXhr = ybpXhr.getBphEgressVertex();
			gpm = graphPathMatrixManager.getGraphPathMatrix(yardBinModel, "PRIMARY");
			Graph graph = Graph.findOrCreateGraph(yardBinModel, "PRIMARY");
			// Paths are added in both directions at 27 each; the assert below only checks WE to
			// WF.
			GraphPath.updateOrCreateGraphPath(graph, vertexXhr, vertexYhr, 27d, null);
			GraphPath.updateOrCreateGraphPath(graph, vertexYhr, vertexXhr, 27d, null);
			double distXY = gpm.getNetDistanceM(vertexXhr, vertexYhr);
			assertTrue(distXY < 1E08);

			// The AGV is moved into WE so its position is now connected.
			tpForChe1LNP1 = "WE0431";
			agv1.setCheLastPosition(tpForChe1LNP1);
			agv1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP1, "", EquipBasicLengthEnum.BASIC40, true));
			endHibernate();

			// with the path restored a transfer work instruction is found
			startHibernateAtYard1121();
			agv1 = Che.hydrate(agv1Key);
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.clear();
			wiList.add(yardWi1);
			updatedReservations.clear();
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), preferredTZs, false, null, agv1, QueueJob.JobUrgency.UNDEFINED);
			// With VF preferred and the path restored, the from-slot is expected in WF.
			assertEquals("WF0412.1", wiList.get(0).getWiFromPosition().getPosSlot());
			endHibernate();

			startHibernateAtYard1121();
			agv1 = Che.hydrate(agv1Key);
			yardWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			wiList.clear();
			wiList.add(yardWi1);
			updatedReservations.clear();
			preferredTZs.clear();
			preferredTZs.add(additionalTZ);
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getUndefinedTransferTypeRequest(), preferredTZs, false, null, agv1, QueueJob.JobUrgency.UNDEFINED);
			// With VE preferred instead, the to-slot is expected in WE.
			assertEquals("WE0412.1", wiList.get(0).getWiToPosition().getPosSlot());
			endHibernate();

			// WITH SYNCHRONOUS, IF NO AGV CHOOSES TZ NEAREST TO UNIT
			startHibernateAtYard1121();
			yardWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
			wiList.clear();
			wiList.add(yardWi2);
			updatedReservations.clear();
			preferredTZs.clear();
			preferredTZs.add(additionalTZOther);
			// No Che is passed here; despite VF being listed as preferred, the to-slot is expected
			// in WE.
			_controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null/*closeTime*/, updatedReservations, Integer.valueOf(0), QueueServerClass.getSynchronousTransferTypeRequest(false), preferredTZs, false, null, null, QueueJob.JobUrgency.UNDEFINED);
			assertEquals("WE0412.1", wiList.get(0).getWiToPosition().getPosSlot());
			endHibernate();

		} finally {
			// Units are purged by equipment id in their own session, so they are removed even when
			// an assertion fails.
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_2);
			endHibernate();
		}
	}

	/**
	 * Two outbound loads from 0GCMP with idle AGVs at WG transfer points: agv1 is full and
	 * pre-dispatched to the first load, and the second load's transfer instruction is expected in
	 * SG.
	 */
	public void testCreateOutboundMultipleTransferZoneWorkInstructionAGVsAtTPs() throws Exception {
		String equipmentId_1 = "TEST0G01";
		String equipmentId_2 = "TEST0G02";
		try {
			// (1) create ASC and TZ - TZ on one end of ASC
			startHibernateAtYard1111();
			DeckingTestUtils.BlockTZPair blTzPair = new DeckingTestUtils.BlockTZPair();
			blTzPair._ascBlock = YardTestUtils.findOrCreateStackBlock("0GCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
			blTzPair._tzBlock = YardTestUtils.findOrCreateStackBlock("WG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());

			// (2) Change assignment to be the one we want
			YardTestUtils.purgeAllTZAssociations(blTzPair._ascBlock.getAbnGkey());
			YardTestUtils.findOrCreateTransferZoneAssociation(blTzPair._ascBlock, blTzPair._tzBlock, TZBlockAssociationEnum.ROWHIGH);
			StackBlock additionalTZ = findOrCreateAdditionalTZ(blTzPair._ascBlock, "SG", 1, 9, 20, 1, TZBlockAssociationEnum.COLLOW);

			endHibernate();
			startHibernateAtYard1111();

			// SG is fetched again in the new session instead of reusing the instance from the
			// ended one.
			additionalTZ = YardTestUtils.findOrCreateStackBlock("SG", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			ControlTestUtils.initializeStackStatusForBlock("WG");
			setWSMoveKindAllowedForTZ(blTzPair._tzBlock, true);
			setWSMoveKindAllowedForTZ(additionalTZ, true);
			endHibernate();
			startHibernateAtYard1111();
			// Both transfer zones are restricted to vessel loads only.
			YardTestUtils.createOrUpdateMoveKindsAllowed(blTzPair._tzBlock, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			YardTestUtils.createOrUpdateMoveKindsAllowed(additionalTZ, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
			setTPRackStatusesForWholeEndTZRow("WG", "04");
			endHibernate();
			startHibernateAtYard1111();
			WorkInstruction loadWi1 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.01.82", _qcCheKey, "0011.1", equipmentId_1, null, "0G", Boolean.FALSE);
			WorkInstruction loadWi2 = DeckingTestUtils.createLoadWorkInstructionForDecking(_vesselVisitKey, "01.02.82", _qcCheKey, "0031.1", equipmentId_2, null, "0G", Boolean.FALSE);
			assertNotNull(loadWi1);
			assertNotNull(loadWi2);
			Serializable wiKey1 = loadWi1.getPrimaryKey();
			Serializable wiKey2 = loadWi2.getPrimaryKey();
			Serializable load2BinKey = loadWi2.getWiFromPosition().getPosBin().getPrimaryKey();

			// Two AGVs at TPs; agv1 is set to full
			String tpForChe1LNP1 = "WG0462";
			String tpForChe1LNP2 = "WG0424";
			Che agv1 = ControlTestUtils.initLiftAgvChe("AGV01");
			assertNotNull(agv1);
			// A full lift leaves agv2 as the AGV free to take the second load.
			agv1.setFieldValue(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL); // Set this lift to full
			agv1.setCheLastPosition(tpForChe1LNP1);
			agv1.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP1, "", EquipBasicLengthEnum.BASIC40, true));
			agv1.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			Che agv2 = ControlTestUtils.initLiftAgvChe("AGV02");
			Serializable agv2Key = agv2.getPrimaryKey();
			assertNotNull(agv1);
			agv2.setCheLastPosition(tpForChe1LNP2);
			agv2.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), tpForChe1LNP2, "", EquipBasicLengthEnum.BASIC40, true));
			agv2.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
			endHibernate();

			// (3) pre-dispatch the move to agv1 and create the ASC
			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			// SIMULATE CHEDISPATCHER PRE-DISPATCHING JUST LIKE IN THE UI
			ControlTestUtils.getControlDispatcher().preDispatchUnitMove(loadWi1, agv1.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getAsynchronousTransferTypeRequest(false), null, QueueServerClass.getAsynchronousTransferTypeRequest(false), new Date());
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork pow = ControlTestUtils.findOrCreatePow("ASC", chePool);
			// create the ASC Che assigned to the ASC block and the TZ
			Che cheAsc = findOrCreateAscAssignZones("AGV_BLOCK_S", chePool, pow, blTzPair._ascBlock, blTzPair._tzBlock, null);
			// The ASC must be working for the carry instruction below to be created against it.
			cheAsc.setCheStatusEnum(CheStatusEnum.WORKING);
			endHibernate();

			// TGT position should be assigned to TZ.
			startHibernateAtYard1111();
			loadWi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey1);
			LocPosition toPos1 = loadWi1.getWiToPosition();
			Serializable uyv1Key = loadWi1.getWiUyv().getPrimaryKey();
			CheUnitAssignment loadCheUnitAssignment = new CheUnitAssignment(uyv1Key, toPos1);
			WorkInstruction carryWi = _controlManager.findOrCreateWIForCheUnitAssignment(loadCheUnitAssignment, cheAsc);
			// The first load's carry is placed in WG bin WG0432.
			assertEquals("WG0432", carryWi.getWiPosition().getPosBin().getAbnName());
			// The two highest WG rows at column 4 are marked temporarily blocked, so the second
			// load is expected to fall back to SG.
			YardTestUtils.findOrCreateStackStatusForRange(blTzPair._tzBlock, blTzPair._tzBlock.getMaxRow() - 1L, blTzPair._tzBlock.getMaxRow(), 4L, 4L, StackStatusUtils.getStatusCharsForTempBlocked("      D", true));
			endHibernate();

			// (4) the transfer work instruction for the second load goes to the additional TZ
			startHibernateAtYard1111();
			loadWi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey2);
			List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
			List<QueueJob> updatedReservations = new ArrayList<QueueJob>();
			wiList.add(loadWi2);
			agv2 = Che.hydrate(agv2Key);
			// The from-bin key of the second load is passed, with a synchronous request and agv2
			// as the Che.
			List<WorkInstruction> tzWiList = _controlManager.findOrCreateRequiredTransferWorkInstruction(wiList, null, updatedReservations, load2BinKey, QueueServerClass.getSynchronousTransferTypeRequest(true), null, false, null, agv2, QueueJob.JobUrgency.UNDEFINED);
			// No existing queue reservations are expected to change for this request.
			assertTrue(updatedReservations.isEmpty());
			WorkInstruction tzWi = tzWiList.get(0);
			assertNotNull(tzWi);
			assertNotNull(tzWi.getWiPosition());
			assertNotNull(tzWi.getWiPosition().getPosBin());
			assertTrue(tzWi.getWiPosition().getPosBin().getAbnName().startsWith("SG"));
			endHibernate();
		} finally {
			startHibernateAtYard1111();
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_1);
			InventoryTestUtils.purgeUnitsByEqId(equipmentId_2);
			endHibernate();
		}
	}
}
