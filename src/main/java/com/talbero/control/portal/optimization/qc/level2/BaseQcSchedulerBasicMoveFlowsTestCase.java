/*
 * Runs the core twin or single asserts inside one Hibernate session at yard 1111, then any
 * flow-specific asserts that setLocalAssertMap built from the current move flow. Callers set the
 * move flow, the original move and the twin flag before running. setLocalAssertMap must be called
 * before runAsserts for any local check to run. The load-through-platform and direct-discharge
 * checks compare the first model move against the original move's arrival.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hosts shared methods for all basic move-flows.
 */
public class BaseQcSchedulerBasicMoveFlowsTestCase extends BaseQcSchedulerTestCase {
	/**
	 * Every move flow stores its assert under this one key, so the local map holds at most one
	 * entry.
	 */
	protected final String _assertKey = "assertKey";
	QcSchedulerTestResults _qcSchedulerTestResults;
	
	private static final Logger LOGGER = Logger.getLogger(BaseQcSchedulerBasicMoveFlowsTestCase.class);
	/**
	 * Null until setLocalAssertMap runs; while it is null, runAsserts skips the local asserts
	 * entirely.
	 */
	private HashMap<String, IAssert> _localAssertMap;

	/**
	 * Core asserts for the twin or single case are run, followed by the
	 * move-flow specific asserts if they have been set.
	 */
	protected void runAsserts() {
		HashMap<String, IAssert> assertMap;
		// Chooses the core map from the inherited flag that setIsTwin sets; HashMap iteration
		// gives the core asserts no fixed order.
		if(_isTwin){
			assertMap = getAssertMapWithCoreAssertForTwin();
		} else{
			assertMap = getAssertMapWithCoreAssertForSingle();
		}

		startHibernateAtYard1111();
		Iterator itr = assertMap.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry pair = (Map.Entry)itr.next();
			String key = pair.getKey().toString();
			IAssert iAsser = (IAssert)pair.getValue();
			LOGGER.info("Running: "+key);
			iAsser.runAssert();
		}
		endHibernate();
		//get Local Asserts for moveFlow 
		if(_localAssertMap != null){
			// Local asserts run after endHibernate, so they run outside the session the core
			// asserts used.
			itr = _localAssertMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry pair = (Map.Entry)itr.next();
				String key = pair.getKey().toString();
				IAssert iAsser = (IAssert)pair.getValue();
				LOGGER.info("Running: "+key);
				iAsser.runAssert();
			}
		}
	}

	public BaseQcSchedulerBasicMoveFlowsTestCase(String inStr) throws BizViolation {
		super(inStr);
	}



	private void loadThroughPlfAsserts() {
		// Takes the first move of the model; Guava's Iterables.get throws
		// IndexOutOfBoundsException when the model has no moves.
		IQcMove move = Iterables.get(_iQcModel.getMoves(), 0);
		assertEquals("unexpected move flow", _moveFlow, move.getMoveFlow());
		assertNotNull("move should have a transport", move.getTransportArrival());
		assertEquals("unexpected arrival state", _arrivalState, move.getTransportArrival().getArrivalState());
		// _origMove must already be set through setOrigMove, and the two arrival times must be
		// equal for the check to pass.
		assertEquals("incorrect arrival time", _origMove.getTransportArrival().getArrivalTime(), move.getTransportArrival().getArrivalTime());
	}

	private void directDischargeAsserts() {
		IQcMove move = Iterables.get(_iQcModel.getMoves(), 0);
		assertNotNull("move should have a transport", move.getTransportArrival());
		assertEquals("unexpected arrival state", _arrivalState, move.getTransportArrival().getArrivalState());
		assertEquals("incorrect arrival time", _origMove.getTransportArrival().getArrivalTime(), move.getTransportArrival().getArrivalTime());
	}
	
	private void loadToPlatformAsserts() {
	}
	
	private void direcLoadAsserts() {
	}
	
	private void loadFromPlatformAsserts() {
	}
	
	private void dischargeToPlatfromAsserts() {
	}
	
	private void dischargeThroughPlatformAsserts() {
	}
	
	private void dischargeFromPlatformAsserts() {
	}

	public void setResults(QcSchedulerTestResults inQcSchedulerTestResults) {
		_qcSchedulerTestResults = inQcSchedulerTestResults;
	}
	/**
	 * @param inOrigMove the original move
	 */
	@Override
	public void setOrigMove(IQcMove inOrigMove) {
		_origMove = inOrigMove;		
	}
	/**
	 * @param inIsTwin
	 */
	@Override
	protected void setIsTwin(boolean inIsTwin) {
		_isTwin = inIsTwin;		
	}
	/**
	 * Sets the local asserts according to the move flow.
	 */
	public void setLocalAssertMap(){
		// Each call replaces the previous map, so only the current move flow's assert remains.
		_localAssertMap = new HashMap<String, IAssert>();
		// _moveFlow must be set first, because a switch on a null enum value throws
		// NullPointerException.
		switch(_moveFlow){
			case LOAD_THROUGH_PLATFORM:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						loadThroughPlfAsserts();
					}
				});
				break;
			case DIRECT_DSCH:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						directDischargeAsserts();
					}
				});
				break;
			case LOAD_TO_PLATFORM:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						loadToPlatformAsserts();
					}
				});
				break;
			case DSCH_FROM_PLATFORM:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						dischargeFromPlatformAsserts();
					}
				});
				break;
			case DIRECT_LOAD:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						direcLoadAsserts();
					}
				});
				break;
			case LOAD_FROM_PLATFORM:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						loadFromPlatformAsserts();
					}
				});
				break;		
			case DSCH_TO_PLATFORM:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						dischargeToPlatfromAsserts();
					}
				});
				break;
			case DSCH_THROUGH_PLATFORM:
				_localAssertMap.put(_assertKey, new IAssert() {
					public void runAssert() {
						dischargeThroughPlatformAsserts();
					}
				});
				break;
			// Any other flow leaves the map empty but non-null, so runAsserts runs no local
			// asserts.
			default:
				break;
		}
	}
}
