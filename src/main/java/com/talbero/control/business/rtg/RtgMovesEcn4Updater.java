/*
 * Builds a job list message per RTG crane from its assignments and sends it to ECN4 as a Bento
 * message. sendUpdates calls buildBentoNode, which makes one yardCraneGroup node for each crane
 * that is not withheld: the current assignment comes first, then the queued ones, filtered and
 * capped at the per-crane maximum. Each crane node's text is hashed with SHA-256 and checked
 * against a static cache keyed by crane name and shared by all instances. An unchanged crane is
 * left out until its entry expires 60 seconds after it was written. sendMessage runs only when at
 * least one crane node survived.
 */
package com.talbero.control.business.rtg;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.ecn4.Ecn4BentoClient;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtgMovesEcn4Updater {

	/**
	 * Checked against the crane node's node count after each assignment node is added, so reaching
	 * it stops adding assignments for that crane.
	 */
	private final int _maxJobCountPerChe;

	public RtgMovesEcn4Updater(int inMaxJobCountPerChe) {
		_maxJobCountPerChe = inMaxJobCountPerChe;
	}

	public void sendUpdates(List<IRtgCrane> inRtgCranes) throws IOException {
		BentoNode updateBento = buildBentoNode(inRtgCranes);
		// The root is empty when every crane was withheld or its node matched the cached hash; in
		// that case nothing is sent.
		if (updateBento.getNodesCount() > 0) {
			sendMessage(updateBento);
		}
	}

	protected void sendMessage(BentoNode inNode) throws IOException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Sending rtg sequencer job list Bento message: " + inNode);
		}
		Message msg = new Message(8);
		inNode.writeToStream(msg);
		Ecn4BentoClient.processWithNoResponse(msg, ContextHelper.getThreadYard());
	}

	/**
	 * Returns true and stores the new hash when the crane has no cached hash (first call or
	 * expired entry) or the node text changed; returns false when the hash is the same.
	 */
	protected boolean cachedNewCraneNodedHash(String inCraneName, BentoNode inCandidateNode) {
		HashCode currentHash = Hashing.sha256().hashString(inCandidateNode.toString(), StandardCharsets.UTF_8);
		HashCode prevHash = BENTO_CACHE.asMap().containsKey(inCraneName)
				? BENTO_CACHE.asMap().get(inCraneName)
				: null;
		if (!currentHash.equals(prevHash)) {
			BENTO_CACHE.asMap().put(inCraneName, currentHash);
			return true;
		}
		return false;
	}

	@NotNull
	protected BentoNode buildBentoNode(List<IRtgCrane> inRtgCranes) {
		BentoNode rootNode = new BentoNode("YardCraneJobListUpdate");
		for (IRtgCrane crane : inRtgCranes) {
			// A crane without this resource defaults to false and is included.
			if ((Boolean) crane.findResource(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, false)) {
				LOGGER.debug("buildBentoNode() - withholding assignments for " + crane.getCheName() + " from ECN4.");
				continue;
			}
			BentoNode craneNode = new BentoNode("yardCraneGroup");
			craneNode.addString("cheNaturalKey", crane.getCheName());
			List<IRtgAssignment> assignmentsForBento = new ArrayList<>();
			// The current assignment is added ahead of the queued ones so it leads the crane's job
			// list.
			if (crane.getCurrentAssignment() != null) {
				assignmentsForBento.add(crane.getCurrentAssignment());
			}
			assignmentsForBento.addAll(crane.getAssignments());
			for (IRtgAssignment assignment : assignmentsForBento) {
				IRtgMove move = assignment.getMove();
				// Moves without a lift work instruction key are skipped, since the assignment node
				// is keyed by that value.
				if (!move.containsKey(IRtgMove.LIFT_WI_PKEY)) {
					continue;
				}
				// A move whose truck is not ready, that is not marked for priority and is not a
				// receival whose truck is in the yard is still sent only when it is flagged as a
				// different lane second twin.
				if (!isTruckReady(move) && !move.isMarkedForPriority() && !isMoveAReceivalInYard(move)) {
					if ((Boolean) move.findResource(IRtgMove.IS_DIFFERENT_LANE_SECOND_TWIN, false)) {
						LOGGER.debug("Move " + move + " is a Different Lane Second Twin, will update ECN4");
					} else {
						continue;
					}
				}
				BentoNode assignmentNode = craneNode.addNewChildNode("yardCraneAssignment");
				assignmentNode.addLong("workInstructionPKey", (Long) move.findResource(IRtgMove.LIFT_WI_PKEY));
				if (move.containsKey(IRtgMove.WAIT_FOR_CRANE_NAME)) {
					assignmentNode.addString("WaitForCrane", (String) move.findResource(IRtgMove.WAIT_FOR_CRANE_NAME));
				}
				if (craneNode.getNodesCount() >= _maxJobCountPerChe) {
					break;
				}
			}
			// The workloads are added after the assignments, so they are part of the hashed text;
			// a change in workload alone causes a resend.
			craneNode.addLong("cheWorkload", (Long) crane.findResource(IRtgCrane.WORKLOAD));
			craneNode.addLong("cheWorkloadPredeck", (Long) crane.findResource(IRtgCrane.WORKLOAD_PREDECK));
			if (cachedNewCraneNodedHash(crane.getCheName(), craneNode)) {
				rootNode.addChildNode(craneNode);
			}
		}
		return rootNode;
	}

	/**
	 * Intrastack moves count as ready whether or not a truck was dispatched.
	 */
	protected boolean isTruckReady(IRtgMove inMove) {
		return inMove.isIntrastack() || inMove.isTruckDispatched() || inMove.isReadyToExecute();
	}

	protected boolean isMoveAReceivalInYard(IRtgMove inMove) {
		if(!WiMoveKindEnum.Receival.equals(inMove.getWiMoveKind())) {
			return false;
		}
		// Looks up the carry work instruction and then its truck transaction and truck visit; any
		// missing piece is logged and the move is treated as not in yard.
		WorkInstruction carryWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inMove.getCarryWiGkey());
		if (carryWi == null || carryWi.getWiFromPosition() == null) {
			LOGGER.error("Could not find carry Wi or position for " + inMove.getContainerId());
			return false;
		} else {
			TruckTransaction truckTransaction = (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, carryWi.getWiTranGkeyOrNull());
			CarrierVisit carrierVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, carryWi.getWiTvGkey());
			TruckVisitDetails truckVisitDetails = carrierVisit == null ? null : (TruckVisitDetails) (Object) carrierVisit.getCvCvd();
			if(truckTransaction == null || truckVisitDetails == null) {
				LOGGER.error("Truck visit or truck transaction is null for gate move: " + inMove.getContainerId());
				return false;
			} else {
				return RtgUtils.isTruckConsideredInYard(truckTransaction, truckVisitDetails);
			}
		}
	}

	protected static final long BENTO_EXPIRATION_SECS = 60L;
	/**
	 * Static, so hashes persist across updater instances and calls.
	 */
	protected static final Cache<String, HashCode> BENTO_CACHE =
			CacheBuilder.newBuilder().expireAfterWrite(BENTO_EXPIRATION_SECS, TimeUnit.SECONDS).build();

	private static final Logger LOGGER = Logger.getLogger(RtgMovesEcn4Updater.class);
}
