package com.talbero.control.business.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.inventory.business.moves.WorkQueue;

/**
 * Calculates the drive time of a CHE to a work queue.
 */
public interface IWqCheDriveTimeCalculator {

	/**
	 * @param inWorkQueue the work queue
	 * @param inChe the CHE
	 * @return the drive time of the CHE to the work queue, or null if it is not known
	 */
	Double getDriveTimeForCheToWorkQueue(WorkQueue inWorkQueue, Che inChe);

	/**
	 * @param inDriveTimeManager the drive time manager to calculate with
	 */
	void setDriveTimeManager(IDriveTimeManager inDriveTimeManager);
}
