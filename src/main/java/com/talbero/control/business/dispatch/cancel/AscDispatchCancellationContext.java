package com.talbero.control.business.dispatch.cancel;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ASC Dispatch Cancellation Context Class
 *
 * <p>
 * A value object to track ASC dispatch cancellation context data.
 * </p>
 */
public class AscDispatchCancellationContext {

	/**
	 * Windows are in milliseconds. Nothing is queried here: each lookup runs on first access and
	 * is then kept for the life of this object.
	 */
	public AscDispatchCancellationContext(@NotNull Long inCheGkey, @NotNull Long inCheId, @NotNull String inCheShortName, boolean inIsEtaBasedDispatchingEnabled, long inTransferOutTimeWindowInMillis, long inTransferInTimeWindowInMillis) {
		_cheGkey = inCheGkey;
		_cheId = inCheId;
		_cheShortName = inCheShortName;
		_isEtaDispEnabled = inIsEtaBasedDispatchingEnabled;
		_transfOutWindow = inTransferOutTimeWindowInMillis;
		_transfInWindow = inTransferInTimeWindowInMillis;
	}
	
	/**
	 * Get the delay time window for the ASC transfer action
	 * @return delay time in milliseconds (ms)
	 */
    public long getDelayTimeWindow() {
    	// Anything not dispatched for transfer out, including no dispatch at all, gets the
    	// transfer-in window.
    	if (isTransferOutDispatched()) {
    		return _transfOutWindow;
    	} else {
    		return _transfInWindow;
    	}
    }

    /**
     * Indicates whether ETA based dispatching is enabled
     * @return true if ETA based dispatching is enabled, false otherwise
     */
    public boolean isEtaDispatchingEnabled() {
        return _isEtaDispEnabled;
    }
    
    /**
     * Gets the ASC Gkey
     */
    public Long getCheGkey() {
        return _cheGkey;
    }
    
    /**
     * Returns true if the ASC has been dispatched for transfer out action, false if not,
     */
    public boolean isTransferOutDispatched() {
    	// The boxed Boolean is null until queried. After the first call the result, true or false,
    	// is cached.
    	if (_isTransferOut == null) {
			_isTransferOut = getControlFinder().doesWaExistForChe(_cheGkey, ACCEPTED_WA_STATUS, WaMovePurposeEnum.TRANSFER_OUT);
			LOGGER.debug("isTransferOutDispatched: " + _isTransferOut + " for " + describeChe());
		}
		return _isTransferOut;
	}
    
    /**
     * Returns true if the ASC has been dispatched for transfer in action, false if not,
     */
    public boolean isTransferInDispatched() {
    	if (_isTransferIn == null) {
			_isTransferIn = getControlFinder().doesWaExistForChe(_cheGkey, ACCEPTED_WA_STATUS, WaMovePurposeEnum.TRANSFER_IN);
			LOGGER.debug("isTransferInDispatched: " + _isTransferIn + " for " + describeChe());
		}
		return _isTransferIn;
	}

    /**
     * Gets the ASC WA if it has been dispatched
     */
	@Nullable
	public WorkAssignment getAscWa() {
		// An empty result is not cached, so each call queries again until a WA is found. Only the
		// first accepted WA is kept.
		if (_ascWa == null) {
			List<WorkAssignment> dispatchedWaList = getControlFinder().findWorkAssignmentForCheAndWis(_cheGkey, false, null, ACCEPTED_WA_STATUS, null);
			if (dispatchedWaList.isEmpty() ) {
				LOGGER.debug("getAscWa: no WA has been dispatched to " + describeChe());
				return null;
			}
			
			_ascWa = dispatchedWaList.get(0);
			LOGGER.debug("getAscWa: " + describeChe() + " has been dispatched " + _ascWa.describeWa());
		}
		
		return _ascWa;
	}
	
    /**
     * Gets the ASC WI if the WI is dispatched to it
     */
	@Nullable
	public WorkInstruction getAscWi() {
		if (_ascWi == null) {
			// Only the first WI of the WA is kept, and an empty result is looked up again next
			// time.
			List<WorkInstruction> dispatchedWiList = getControlFinder().findWorkInstructionsForWorkAssignment(getAscWa());
			if (dispatchedWiList.isEmpty() ) {
				LOGGER.debug("getAscWi: no WI references the WA " + getAscWa());
				return null;
			}
			
			_ascWi = dispatchedWiList.get(0);
			LOGGER.debug("getAscWi: " + describeChe() + " has been dispatched " + _ascWi.describeWi());
		}
		
		return _ascWi;
	}
	
    /**
     * Gets the ASC WI gkey if the WI is dispatched to it
     */
	@Nullable
	public Long getAscWiGkey() {
		// Uses the cached WI when present. Otherwise it reads only the keys and caches nothing.
		if (_ascWi == null) {
			Serializable[] dispatchedWiGkeyList = getControlFinder().findWorkInstructionKeysForWorkAssignment(getAscWa());
			if (dispatchedWiGkeyList.length == 0) {
				LOGGER.debug("getAscWi: no WI references the WA " + getAscWa());
				return null;
			}
			
			LOGGER.debug("getAscWi: " + describeChe() + " has been dispatched WI " + dispatchedWiGkeyList[0]);
			return (Long) dispatchedWiGkeyList[0];
		}
		
		return _ascWi.getWiGkey();
	}
	
	/**
	 * Indicate whether the ASC is dispatched to transfer to AGV
	 */
	public boolean isAscTransferringToAgv() {
		// True only when the ITV WI, its WA and that WA's CHE all exist and the CHE is an AGV.
		WorkInstruction itvWi = getItvWi();
		if (itvWi == null) {
			return false;
		}
	
		WorkAssignment workAssignment = itvWi.getWiItvWorkAssignment();
		if (workAssignment == null) {
			return false;
		}
	
		Che che = workAssignment.getWorkassignmentChe();
		if (che == null) {
			return false;
		}
	
		return CheKindEnum.AGV == che.getCheKindEnum();
	}
    /**
     * @return the related WI if the ITV is dispatched to the WI for the ASC dispatching, otherwise returns null
     */
	@Nullable
	public WorkInstruction getItvWi() {
		if (_itvWi == null) {
			WorkInstruction ascWi = getAscWi();
			
			if (ascWi == null) {
				LOGGER.trace("getItvWi: " + describeChe() + " has no related ITV WI, because the ASC WI is null");
				return null;
			}
			
			//get itv wi based on the transfer type
			if (isTransferOutDispatched()) {
				_itvWi = ascWi.getNextWorkInstruction();
				if (_itvWi != null) {
					LOGGER.debug("getItvWi: " + _itvWi.describeWi() + " where " + describeChe() + " is dispatched to the previous WI");
				}
			} else {
				_itvWi = ascWi.getPreviousWorkInstruction();
				if (_itvWi != null) {
					LOGGER.debug("getItvWi: " + _itvWi.describeWi() + " where " + describeChe() + " is dispatched to the next WI");
				}
			}
			
			// A null ITV WI is not cached, so later calls look again.
			if (_itvWi == null) {
				LOGGER.debug("getItvWi: " + describeChe() + " has no related ITV WI, because cannot find the next/previous WI of the ASC WI " + ascWi.getWiGkey());
			}
		}
		
		return _itvWi;
	}

    /**
     * @return the related WA if the ITV is dispatched to the WI for the ASC dispatching, otherwise returns null
     */
	public WorkAssignment getItvWa() {
		
		if (_itvWa == null) {
			WorkInstruction itvWi = getItvWi();
			if (itvWi == null) {
				LOGGER.trace("getItvWa: " + describeChe() + " has no related ITV WI");
				return null;
			}
			
			// This may store null, and a null is looked up again on the next call.
			_itvWa = itvWi.getWiItvWorkAssignment();
			LOGGER.debug("getItvWa: " + _itvWa + " is referenced by " + itvWi +" where " + describeChe() + " is dispatched to a WI in the move chain");
		}
		
		return _itvWa;
	}

    /**
     * @return the ITV dispatched to support the ASC dispatching, otherwise returns null
     */
	public Che getItv() {
		
		if (_itv == null) {
			WorkAssignment itvWa = getItvWa();
			if (itvWa == null) {
				LOGGER.trace("getItv: the ITV is null, because the ITV WA is null where " + describeChe() + " is dispatched to a WI in the move chain");
				return null;
			}

			_itv = itvWa.getWorkassignmentChe();
			LOGGER.debug("getItv: " + _itv + " is dispatched to " + itvWa +" where " + describeChe() + " is dispatched to a WI in the move chain");
		}
		
		return _itv;
	}
	
    /**
     * @return the TP to transfer the container
     */
	public LocPosition getTransferTp() {
		if (_transferTp == null) {
			WorkInstruction ascWi = getAscWi();
    		if (ascWi == null) {
				LOGGER.trace("getTransferTp: the WI is null for " + describeChe());
				return null;
	    	}
			
			// Transfer out uses the WI's to-position, transfer in its from-position.
			if (isTransferOutDispatched()) {
				_transferTp = ascWi.getWiToPosition();
			} else {//if it is dispatched for transfer in
				_transferTp = ascWi.getWiFromPosition();
			}
			
			LOGGER.debug("getTransferTp: the TP to transfer the container is " + _transferTp + " for " + describeChe());
		}
		
		return _transferTp;
	}

	/**
	 * Get the ASC dispatch time
	 * @return the dispatch time in milliseconds (ms) 
	 */
	@Nullable
	public Long getDispatchTimeInMillis() {
		if (_ascDispatchTime == null) {
			WorkAssignment ascWa = getAscWa();
	    	if (ascWa == null) {
				LOGGER.trace("getDispatchTimeInMillis: the ASC WA is null for " + describeChe());
				return null;
	    	}
	    	
	    	// Only the first DSPT event is used. With none, null is returned and nothing is
	    	// cached.
	    	List<EcEvent> dispatchEvents =  EcEvent.findByWaAndEventType(ascWa.getWorkassignmentGkey(), "DSPT");
	    	if (dispatchEvents.isEmpty()) {
				LOGGER.debug("getDispatchTimeInMillis: No DSPT Ec Event found for " + describeChe() + " and " + ascWa.describeWa());
				return null;
			}
			
			EcEvent dispatchEvent = dispatchEvents.get(0);
			_ascDispatchTime = dispatchEvent.getEceventTimestamp();
			LOGGER.debug("getDispatchTimeInMillis: The DSPT Ec Event for "  + describeChe() + " and " + ascWa.describeWa() + " has a dispatch time of " + _ascDispatchTime);
		}
		
		// The cached Date is returned as epoch milliseconds.
		return _ascDispatchTime.getTime();
	}
	
	public String describeChe() {
		return "Che[" + _cheGkey + ":" + _cheShortName + "]";
	}
	
    @NotNull
	protected IControlFinder getControlFinder() {
		// The bean is looked up on each call, not held in a field.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}
	
    /**
     * Only ACCEPTED WAs count as dispatched in every lookup here.
     */
    public static final WaStatusEnum[] ACCEPTED_WA_STATUS = {WaStatusEnum.ACCEPTED};

    private final Long _cheGkey;
    private final Long _cheId;
    private final String _cheShortName;
    
    private final boolean _isEtaDispEnabled;

    private final long _transfOutWindow;
    private final long _transfInWindow;

    private Boolean _isTransferOut;
    private Boolean _isTransferIn;
    private WorkAssignment _ascWa;
    private WorkAssignment _itvWa;

    private WorkInstruction _ascWi;
    private WorkInstruction _itvWi;
    private Che _itv;
    private LocPosition _transferTp;
    private Date _ascDispatchTime;
    
    private static final Logger LOGGER = Logger.getLogger( AscDispatchCancellationContext.class );
}
