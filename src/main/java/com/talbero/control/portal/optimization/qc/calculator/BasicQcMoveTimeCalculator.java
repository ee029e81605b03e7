package com.talbero.control.portal.optimization.qc.calculator;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

/**
 * Fixed trolley cycle times, with separate main trolley times for flows that skip the portal and a
 * platform transition time for flows that change trolleys.
 */
public class BasicQcMoveTimeCalculator	extends AbstractQcCalculator
										implements IQcMoveTimeCalculator {

	// /////////////
	// FIELDS
	// /////////////

	int _portalLaden;
	int _portalUnladen;
	int _mainLaden;
	int _mainUnladen;
	/**
	 * These default to the regular main times on the first setMainCraneDriveTimes call. See there.
	 */
	int _mainLadenDirect; // times for direct moves - without using the portal trolley
	int _mainUnladenDirect; // times for direct moves - without using the portal trolley

	int _platformTransitionTime; // time to pass through the platform

	/**
	 * Constructor
	 *
	 */
	public BasicQcMoveTimeCalculator(){
		
	}

	/**
	 * Constructor that assigns both portal and main trolley times to be the same
	 *
	 * @param inLadenCycleTime identical laden cycle time for all trolleys
	 * @param inUnladenCycleTime identical unladen cycle time for all trolleys
	 */
	public BasicQcMoveTimeCalculator(int inLadenCycleTime,int inUnladenCycleTime){

		// assign default values
		setPortalCraneDriveTimes(inLadenCycleTime, inUnladenCycleTime);
		setMainCraneDriveTimes(inLadenCycleTime, inUnladenCycleTime);
		
	}
	
	@Override
	public void init(IQcModel inModel, IQcSchedulerConfigurationProvider inConfigProvider) {
		super.init(inModel, inConfigProvider);
		// Validation runs at init, not in the setters, so times can be set in any order after
		// construction. A calculator left at zero fails here.
		checkValidTimes();
	}

	/**
	 * Direct main times and the platform transition time are not checked, so they may be zero.
	 */
	protected void checkValidTimes(){
		// check valid times
		Preconditions.checkState(_portalLaden > 0, "invalid portal laden time");
		Preconditions.checkState(_portalUnladen > 0, "invalid portal unladen time");
		Preconditions.checkState(_mainLaden > 0, "invalid main laden time");
		Preconditions.checkState(_mainUnladen > 0, "invalid main unladen time");
	}

	// ////////////////////////////////
	// GETTERS AND SETTERS - SET TIMES
	// ////////////////////////////////

	/**
	 * Gets the laden travel time for the specified trolley
	 *
	 * @param inTrolley to calculate for
	 * @param inMove may be null - null means not relevant
	 * @return laden cycle time
	 */
	@Override
	public int getLadenCycleTime(QcMoveState inTrolley, IQcMove inMove) {
		switch (inTrolley) {
		case PORTAL:
			return _portalLaden;
		case MAIN: // direct time when the move doesn't use the portal trolley
			// A null move or a flow through the portal uses the regular main time. Only flows
			// without the portal use the direct time.
			return inMove != null && !inMove.getMoveFlow().contains(QcMoveState.PORTAL) ? _mainLadenDirect : _mainLaden;
		case PLATFORM:
		// The platform has no cycle time, so asking for it throws like an unknown state.
		default:
			throw new IllegalStateException("unrecognized trolley: " + inTrolley);
		}
	}

	/**
	 * Gets the unladen travel time for the specified trolley
	 *
	 * @param inTrolley to calculate for
	 * @param inMove may be null - null means not relevant
	 * @return unladen cycle time
	 */
	@Override
	public int getUnladenCycleTime(QcMoveState inTrolley, IQcMove inMove) {
	    // Specific case if Skip unladen drive is checked we just consider the transitionTime for the unladen drive.
		if (inMove != null && inMove.containsOptionalProperty("NO_UNLADEN_DRIVE", String.class) &&
			    QcMoveState.MAIN.equals(inTrolley)) {
			// This check runs before the switch, so for the main trolley it replaces the normal
			// unladen time. It is 0 if the transition time was never set.
			return _platformTransitionTime;
		}
		// Default calculation
		switch (inTrolley) {
		case PORTAL:
			return _portalUnladen;
		case MAIN: // direct time when the move doesn't use the portal trolley
			return inMove != null && !inMove.getMoveFlow().contains(QcMoveState.PORTAL) ? _mainUnladenDirect : _mainUnladen;
		case PLATFORM:
		default:
			throw new IllegalStateException("unrecognized trolley: " + inTrolley);
		}
	}

	/**
	 * Sets the portal trolley travel times
	 *
	 * @param inLadenDriveTime to set
	 * @param inUnladenDriveTime to set
	 *
	 */
	public final void setPortalCraneDriveTimes(int inLadenDriveTime, int inUnladenDriveTime){
		_portalLaden = inLadenDriveTime;
		_portalUnladen = inUnladenDriveTime;
	}


	/**
	 * Sets the main trolley travel times
	 *
	 * @param inLadenDriveTime to set
	 * @param inUnladenDriveTime to set
	 *
	 */
	public final void setMainCraneDriveTimes(int inLadenDriveTime, int inUnladenDriveTime){
		_mainLaden = inLadenDriveTime;
		_mainUnladen = inUnladenDriveTime;

		// Zero means the direct times are unset, so they follow the regular ones. Example:
		// setMain(30,40) then setMain(50,60) leaves the direct times at 30 and 40.
		if(_mainLadenDirect == 0){
			_mainLadenDirect = inLadenDriveTime; // supply default via set
		}

		if(_mainUnladenDirect == 0){
			_mainUnladenDirect = inUnladenDriveTime;
		}
	}

	/**
	 * Sets the main trolley travel times for direct moves
	 *
	 * @param inLadenDriveTime to set
	 * @param inUnladenDriveTime to set
	 *
	 */
	public final void setAlternativeMainCraneDriveTimes(int inLadenDriveTime, int inUnladenDriveTime){
		// Passing 0 here lets the next setMainCraneDriveTimes overwrite them again.
		_mainLadenDirect = inLadenDriveTime;
		_mainUnladenDirect = inUnladenDriveTime;
	}

	/**
	 * Gets the platform transition times
	 *
	 * @param inMoveFlow to get for
	 * @return zero if there are no required transition times, <br /> the platform transition time if it has to pass through the platform
	 *
	 * @see IQcMoveTimeCalculator#getPlatformTransitionTime(QcMoveFlow)
	 */
	@Override
	public int getPlatformTransitionTime(QcMoveFlow inMoveFlow){

		// look for required transitions only

		if(inMoveFlow.contains(QcMoveState.PLATFORM) && Iterables.size(inMoveFlow.trolleys()) > 1){
			// Requires both the platform state and more than one trolley. A flow through the
			// platform with a single trolley gets 0.
			return _platformTransitionTime;
		}else{
			return 0;
		}

	}

	/**
	 * Gets the alternative laden cycle time
	 *
	 * @param inMove to get for
	 * @return the direct main laden time for full moves using the portal trolley, otherwise 0
	 */
	@Override
	public int getAlternativeLadenCycleTime(IQcMove inMove) {

		QcMoveFlow flow = inMove.getMoveFlow();

		// Half moves and flows without the portal get 0, meaning no alternative time.
		return !flow.isHalfMove() && flow.contains(QcMoveState.PORTAL) ? _mainLadenDirect : 0;
	}

	public void setPlatformTransitionTime(int inPlatformTransitionTime) {
		this._platformTransitionTime = inPlatformTransitionTime;
	}
}
