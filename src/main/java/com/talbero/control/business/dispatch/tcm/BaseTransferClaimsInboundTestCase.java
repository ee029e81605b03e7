/*
 * Test helper for inbound transfer claims that loads two vessel-discharge-on-AGV moves from a data
 * file. It drives an AGV through receiving a container at the quay crane, travelling to the ASC
 * and unloading there, all through a shared AgvTasks instance. It also resolves a move's
 * transfer-zone yard slot and checks that a laden ITV dispatch yields a work assignment.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.List;

import org.junit.Assert;

public class BaseTransferClaimsInboundTestCase {
	
	public BaseTransferClaimsInboundTestCase (String inFilePath) throws BizViolation {
		ContainerMoveTestDataProvider _testdataProvider = new ContainerMoveTestDataProvider(null, inFilePath, null, null, null, null, null, null);
		List<BasicVesselDschOnAgvJobTestData> dischargeList = _testdataProvider.getVesselDischargeMoveList();
		
		// The file must yield at least two discharge moves, otherwise get(1) throws
		// IndexOutOfBoundsException; any extra moves are ignored.
		_dischMove1Data = dischargeList.get(0);
		_dischMove2Data = dischargeList.get(1);
		
	}

	/**
	 * Sets the primary equipment basic length on each carry work instruction's unit facility
	 * visit, so later steps see both moves as 20-foot containers.
	 */
	public void changeContainerLengthTo20() {
		// change carry containers to 20'
		_dischMove1Data.getCarryWi().getWiUfv().setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH,EquipBasicLengthEnum.BASIC20);
		_dischMove2Data.getCarryWi().getWiUfv().setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH,EquipBasicLengthEnum.BASIC20);
	}

	/**
	 * Complete QC receive of specified container
	 */
	public void completeAgvReceiveAtQc(BasicVesselDschOnAgvJobTestData inAgvData) throws BizViolation {
		// The carry WI is dispatched before the QC move starts, and the crane move completes
		// before the AGV load, so each step works on the assignment made by the step before it.
		WorkAssignment wa = inAgvData.dispatchCarryWi();
		WorkAssignment fetchWa = inAgvData.initiateQcMove();
		// complete crane receive
		inAgvData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
		//complete agv received
		inAgvData.completeAgvLoadedAtQc(wa);
	}

	public void processAgvToAscToUnload(WorkAssignment inWa) throws BizViolation {
		// Uses the current time as the event time for the AGV's travel to the ASC.
		_agvTasks.processAhtTravelToAscToUnload(inWa, ArgoUtils.timeNow());
	}

	
	public void completeMoveAgvToAscToUnload(WorkAssignment inWa, EciPosition inEciPosition) throws BizViolation {
		// The ECI position gives the spot at the ASC where the AGV reports arrival for unloading.
		_agvTasks.processAhtAtAscToUnload(inWa, inEciPosition, ArgoUtils.timeNow());
	}
	
	/**
	 * Resolves the yard position of the move's destination transfer zone as a 20' slot.
	 */
	public LocPosition getMoveTzPosition(BasicVesselDschOnAgvJobTestData inDschMoveData) {
		// The destination position string is read as a yard slot in the thread's current facility
		// and yard, sized as 20-foot.
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), inDschMoveData.getDestinationTzPosition(), null, EquipBasicLengthEnum.BASIC20);
	}
	
	public WorkAssignment assertLadenItvDispatchYieldsNewWa(Che inChe) throws BizViolation
	{
		// Goes through the shared control dispatcher; a null result fails the test with the
		// "dispatch by CheDispatcher" message.
		WorkAssignment newWa = BaseControlTestCase.getControlDispatcher().attemptLadenItvDispatch(inChe);
		Assert.assertNotNull("dispatch by CheDispatcher", newWa);
		return newWa;
	}
	private ContainerMoveTestDataProvider _testDataProvider;
	/**
	 * Public so that test cases can reach the two discharge moves set in the constructor directly.
	 */
	public BasicVesselDschOnAgvJobTestData _dischMove1Data;
	public BasicVesselDschOnAgvJobTestData _dischMove2Data;
		
	private AgvTasks _agvTasks  =  new AgvTasks();
	private WorkAssignment _agv1LadenDispatchToAscWa;

}
