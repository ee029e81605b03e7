/*
 * Assembles an IZupModel step by step and hands it back once it is checked. The constructor
 * creates an empty model stamped with the current time and seeds it with three transfer types. The
 * add methods append resource groups, zones, periods, moves, visits and workers to the model's
 * collections. Overloads that take an object return the builder for chaining, while overloads that
 * take plain values construct a basic implementation, add it and return it. build comes last: it
 * sets a move purpose and transfer type on every visit already added, runs ZupModelAssertions and
 * returns the same model instance.
 */
package com.talbero.control.portal.optimization.zup.ilog;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.BasicZupModel;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.portal.optimization.zup.model.ZupModelAssertions;
import com.talbero.control.portal.optimization.zup.model.move.BasicZupMove;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.BasicZupPeriod;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.BasicZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.visit.VisitDirection;
import com.talbero.control.portal.optimization.zup.model.waypoint.BasicZupZone;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.BasicZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.BasicZupWorker;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ZupModelBuilder {
  /**
   * The single model that every add method writes into and that build returns, so later changes to
   * this builder also reach the returned model.
   */
  private IZupModel _model;

	public ZupModelBuilder() {
		_model = new BasicZupModel();
		_model.setSnapshotTime(ArgoUtils.timeNow());

		// AddTransferTypes
		IndexSet<IZupTransferType> transferTypes = _model.getTransferTypes();
		// These names are the keys build looks up with findByNameKey, so they must stay identical
		// to the strings used there.
		transferTypes.add(new BasicZupTransferType("NO_TRANSFER"));
		transferTypes.add(new BasicZupTransferType("DIRECT_TRANSFER"));
		transferTypes.add(new BasicZupTransferType("RACK_TRANSFER"));

	}

	public ZupModelBuilder addResourceGroup(IZupResourceGroup inResourceGroup) {
		this._model.getResourceGroups().add(inResourceGroup);
		return this;
	}

	public IZupResourceGroup addResourceGroup(String inName, CheKindEnum inCheKind) {
		BasicZupResourceGroup resourceGroup = new BasicZupResourceGroup(inName, inCheKind);
		addResourceGroup(resourceGroup);
		return resourceGroup;
	}

	public ZupModelBuilder addZone(IZupZone inZone) {
		this._model.getZones().add(inZone);
		return this;
	}

	public IZupZone addZone(String inName) {
		BasicZupZone zone = new BasicZupZone(inName);
		addZone(zone);
		return zone;
	}

	public ZupModelBuilder addPeriod(IZupPeriod inPeriod) {
		this._model.getPeriods().add(inPeriod);
		return this;
	}

	/**
	 * Creates inNum consecutive six-hour periods named "1", "2" and so on, each with inStart as
	 * its snapshot date. For example, inStart 00:00 with inNum 2 gives 00:00–06:00 and
	 * 06:00–12:00. A zero or negative inNum adds nothing and returns an empty list.
	 */
	public List<IZupPeriod> addPeriod(Date inStart, int inNum) {
		List<IZupPeriod> periods = new ArrayList<IZupPeriod>();
		Date snapshotDate = inStart;
		Calendar cal = Calendar.getInstance();
		cal.setTime(snapshotDate);
		for (int i = 0; i < inNum; i++) {
			Integer periodNumber = i + 1;
			// Calendar.getTime returns a fresh Date, so start and end remain distinct values read
			// before and after the calendar advances.
			Date start = cal.getTime();
			cal.add(Calendar.MINUTE, 360); // 6 hours
			Date end = cal.getTime();
			IZupPeriod period = new BasicZupPeriod(periodNumber.toString(), start, end, snapshotDate);
			addPeriod(period);
			periods.add(period);
		}
		return periods;
	}

	public ZupModelBuilder addMove(IZupMove inMove) {
		this._model.getMoves().add(inMove);
		return this;
	}

	public IZupMove addMove(long inNumber) {
		BasicZupMove move = new BasicZupMove(inNumber, "Move " + inNumber);
		addMove(move);
		return move;
	}

	public ZupModelBuilder addVisit(IZupVisit inVisit) {
		this._model.getVisits().add(inVisit);
		return this;
	}

	public ZupModelBuilder addWorker(IZupWorker inWorker) {
		this._model.getWorkers().add(inWorker);
		return this;
	}

	public IZupWorker addWorker(long inNumber, String inResourceGroup) {
		// The group is resolved from those already in the model, so the matching addResourceGroup
		// call has to come before this one.
		IZupResourceGroup resourceGroup = _model.getResourceGroups().findByNameKey(inResourceGroup);
		BasicZupWorker worker = new BasicZupWorker(inNumber, "Worker " + inNumber, resourceGroup);
		addWorker(worker);
		return worker;
	}

	protected IZupModel build() throws AssertionCollectorException {

		// Determine the move purpose and allowed transfer type per visit

		IndexSet<IZupTransferType> transferTypes = this._model.getTransferTypes();

		// ENTRY visits get TRANSFER_IN and EXIT visits get TRANSFER_OUT, both with
		// DIRECT_TRANSFER. Any other direction keeps INTRASTACK and NO_TRANSFER, and RACK_TRANSFER
		// is never assigned here.
		for (IZupVisit visit : this._model.getVisits()) {
			WaMovePurposeEnum movePurpose = WaMovePurposeEnum.INTRASTACK;
			IZupTransferType transferType = transferTypes.findByNameKey("NO_TRANSFER");
			if (visit.getVisitDirection() == VisitDirection.ENTRY) {
				movePurpose = WaMovePurposeEnum.TRANSFER_IN;
				transferType = transferTypes.findByNameKey("DIRECT_TRANSFER");
			}
			if (visit.getVisitDirection() == VisitDirection.EXIT) {
				movePurpose = WaMovePurposeEnum.TRANSFER_OUT;
				transferType = transferTypes.findByNameKey("DIRECT_TRANSFER");
			}
			visit.setWaMovePurpose(movePurpose);
			visit.addAllowedTransferType(transferType);
		}

		// Assert the model
		ZupModelAssertions assertions = new ZupModelAssertions(this._model);
		// Assertions run after the derivation loop so they see the purposes and transfer types it
		// set, and their failure surfaces as the AssertionCollectorException declared by build.
		assertions.doAssert();

		return this._model;
	}
}
