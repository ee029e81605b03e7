/*
 * Splits carry work instructions at transfer points on a background thread. The caller passes a
 * map from carry WI gkey to transfer-point coordinate. Each entry becomes a Callable, wrapped in a
 * transaction under the caller's user context and submitted to a fresh single-thread executor, so
 * the splits run one after another in the map's iteration order, off the caller's thread. A split
 * loads the carry WI, builds the transfer-zone position, and sends the carry WI's changed fields
 * to XPS. It then takes a TZ_DECKING lock on the block and creates a transfer WI unless a matching
 * one already follows the carry WI.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.AsyncTemplates;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.bento.XpsWiPosUpdater;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtgWiSplitterAsync {
	private static final Logger LOGGER = Logger.getLogger(RtgWiSplitterAsync.class);


	/**
	 * @param inMovesAndTps   keys are WI gkeys; values are TP coords
	 */
	public void performSplitting(@NotNull Map<Long, ICoordinate> inMovesAndTps) {
		makeAndSubmitSplitTasks(inMovesAndTps);
	}

	protected void makeAndSubmitSplitTasks(@NotNull Map<Long, ICoordinate> inMoveSplitInfo) {
		// The user context is read on the calling thread and handed to every task, because the
		// tasks run on the executor's thread.
		UserContext userContext = ContextHelper.getThreadUserContext();
		List<Callable<Object>> tasks = new ArrayList<>(inMoveSplitInfo.size());
		inMoveSplitInfo.entrySet().forEach(entry -> tasks.add(createSplitCallable(userContext, entry)));

		// A new executor is made per call; shutdown in finally lets the submitted tasks finish but
		// accepts no more, and this method returns without waiting or keeping the futures.
		ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedThreadFactory("RtgWiSplitter"));
		try {
			tasks.forEach(t -> executorService.submit(t));
		} finally {
			executorService.shutdown();
		}
	}

	protected Callable<Object> createSplitCallable(UserContext inUserContext, final Map.Entry<Long, ICoordinate> inSplitEntry) {
		// Executors.callable adapts the Runnable to a Callable that returns null.
		return AsyncTemplates.wrapInTransaction(inUserContext, Executors.callable(new Runnable() {
			@Override
			public void run() {
				LOGGER.debug("start split callable for WI " + inSplitEntry.getKey() + " to TP " + inSplitEntry.getValue());
				splitOneMove(inSplitEntry.getKey(), inSplitEntry.getValue());
				LOGGER.debug("end split callable for WI " + inSplitEntry.getKey() + " to TP " + inSplitEntry.getValue());
			}}), true);
	}

	/**
	 * Defaults to sending the position update to XPS.
	 */
	protected void splitOneMove(Long inCarryWiGkey, ICoordinate inTpCoordinate) {
		splitOneMove(inCarryWiGkey, inTpCoordinate, false);
	}

	/**
	 * Splits the carry WI at the given transfer point and creates the transfer WI.
	 *
	 * @param inCarryWiGkey
	 * @param inTpCoordinate
	 * @param inSkipXpsUpdate whether to skip sending the position update to XPS
	 */
	protected void splitOneMove(Long inCarryWiGkey, ICoordinate inTpCoordinate, boolean inSkipXpsUpdate) {
		WorkInstruction carryWi = HibernateApi.getInstance().get(WorkInstruction.class, inCarryWiGkey);

		// The TP position uses the stack found by the coordinate's bin gkey, the carry unit's
		// basic length, and the coordinate's first tier index.
		LocPosition tpPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
														   HibernateApi.getInstance().get(YardStack.class, inTpCoordinate.getBinGkey()),
														   null,
														   carryWi.getWiUfv().getBasicLength(),
														   Long.valueOf(inTpCoordinate.getFirstTierIndex()));

		// The original door direction, definite flag and to-position are read before the split
		// changes are computed, and are passed unchanged to makeXferWiForSplit.
		DoorDirectionEnum origCarryWiDd = carryWi.getWiDoorDirection();
		boolean carryWiDef = carryWi.getWiIsDefiniteMove();
		boolean insertBeforeCarryWi = false;
		LOGGER.debug("Start carry wi processing for WI " + carryWi.describeWi());
		LocPosition origToPos = carryWi.getWiToPosition();

		// On IOException or BizViolation from the XPS update, the split is logged and abandoned
		// before any lock is taken or transfer WI is created.
		FieldChanges contextFcs = TransferZoneWorkInstructionProvider.calcCarryWiFieldChangesForSplit(carryWi, tpPos, false);
		try {
			if (!inSkipXpsUpdate)
				new XpsWiPosUpdater(carryWi.getWiPkey(), contextFcs, carryWi.getWiUfv().getBasicLength()).sendUpdate();
		} catch (IOException inE) {
			LOGGER.error("Splitting carry WI " + carryWi.describeWi() + " aborted due to " + inE.getMessage());
			return;
		} catch (BizViolation inBv) {
			LOGGER.error("Splitting carry WI " + carryWi.describeWi() + " aborted due to " + inBv.getMessage());
			return;
		}



		LOGGER.debug("End carry wi processing");
		// create new xfer instruction
		WorkQueue xferQ = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());




		LOGGER.debug("Start creation of xfer WI for carry WI " + carryWi.describeWi());
		try {
			// If the lock fails, the method returns after the XPS update has already been sent,
			// and no transfer WI is created.
			ArgoLockProvider.setLock(LockTypeEnum.TZ_DECKING, tpPos.getBlockName());
		} catch (BizViolation inBizViolation) {
			LOGGER.error("Splitting carry WI " + carryWi.describeWi() + " aborted due to " + inBizViolation.getMessage());
			return;
		}

		// A next WI whose to-position equals the carry WI's original destination is taken as the
		// transfer WI from an earlier split, so running again for the same WI creates no
		// duplicate.
		WorkInstruction existingXferWi = carryWi.getNextWorkInstruction();
		if (existingXferWi != null && origToPos.equals(existingXferWi.getWiToPosition())) {
			LOGGER.debug("Found existing xfer wi. Skip creating a new one." + existingXferWi.describeWi());
		} else {

			WorkInstruction xferWi = TransferZoneWorkInstructionProvider.makeXferWiForSplit(carryWi,
					xferQ,
					tpPos,
					insertBeforeCarryWi,
					carryWiDef,
					origCarryWiDd, origToPos);
			// The new transfer WI takes the carry WI's move kind and original from-qualifier.
			xferWi.updateWiMoveKind(carryWi.getWiMoveKind());
			xferWi.updateWiOriginalFromQual(carryWi.getWiOriginalFromQual());

			LOGGER.debug("The newly created xfer plan is " + xferWi.describeWi());
		}
	}
}
