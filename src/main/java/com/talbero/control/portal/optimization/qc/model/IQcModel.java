package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.IndexSet;
import com.sun.istack.Nullable;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface IQcModel extends IModelTime
{

    @NotNull
    IndexSet<IQcMove> getMoves();

    @NotNull
    IndexSet<ITransportArrival> getTransportArrivals();

    @NotNull
    IndexSet<IQcActivity> getCraneActivities();

	@NotNull
	IndexSet<QcMoveState> getMoveStates();

	@NotNull
	IndexSet<QcMoveFlow> getMoveFlows();

	IQcMoveRelations getMoveRelations();

    @NotNull
    Iterable<QcMoveState> getTrolleys();


	void setReferenceTime(Date inReferenceTime);


	// //////////////////////////////////////////////////////////////////
	//  Schedule Management
	//
	//  Access to the existing schedule via getSchedule()
	//  and setSchedule to allow replanning
	// //////////////////////////////////////////////////////////////////

	IQcSchedule getSchedule();

	/**
	 * Replaces the current schedule so the model can be replanned from it.
	 */
	void setSchedule(@NotNull IQcSchedule inSchedule);

	Long getPowGkey();

	void setPowGkey(@NotNull Long inPowGkey);

	Long getQcGkey();

	void setQcGkey(@NotNull Long inQcGkey);

	boolean isSingleTrolleyCrane();

	/**
	 * One-way flag: this interface offers no way to clear it.
	 */
	void setSingleTrolleyCrane();

    /**
     * The flag selects which of the two tracked times is read; may be null when none was recorded.
     */
    @Nullable
    Date getLastTrolleyActivityTimeForCurrentWorkQueue(boolean inTwinCrane);

	void setLastTrolleyActivityTimeForCurrentWorkQueue(@NotNull Date inTime, boolean inTwinCrane);


	boolean isDoubleBanking();
	/**
	 * One-way flag, like setSingleTrolleyCrane.
	 */
	void setDoubleBanking();

	// The number of seconds from the reference schedule we care to allow for planning. The notion of "near" time
    void setModelHorizon(int inHorizon);
    int getModelHorizon( );

}
