/*
 * Serves as one mutable ASC problem snapshot that is both the model and the calculator registry:
 * getModel and getCalculators both return this object. The constructor starts every entity
 * collection empty. Callers then fill it through the IAscModelMutator setters, each of which
 * replaces a whole collection with the one passed in. Calculator methods forward to an internal
 * BasicAscCalculators, and monitoring events go to an internal BasicMonitoringEventCollection. The
 * layout and snapshot time stay null until their setters run, so getBlockName and
 * setSchedulingNotRequired need setLayout to have been called first.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.BasicAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.monitor.BasicMonitoringEventCollection;
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicAscProblemSnapshot extends BasicOptionalProperties implements IAscProblemSnapshot, IAscCalculators, IAscModelMutator, Serializable {

	/**
	 * Start each model collection empty so its getter never returns null, even when a caller never
	 * calls the matching setter; the layout and snapshot time get no default here.
	 */
	public BasicAscProblemSnapshot() {
		_moves = new IndexSet<IAscMove>(1);
		_workers = new IndexSet<IAscWorker>(1);
		_waypoints = new IndexSet<IAscWaypoint>(1);
		_moveCategories = new IndexSet<IAscMoveCategory>(1);
		_moveWorkflows = new IndexSet<IMoveWorkflow>(1);
		_operationTypes = new IndexSet<IAscOperationType>(1);
		_transferTypes = new IndexSet<ITransferType>(1);
		_units = new IndexSet<IAscUnit>(1);
		_moveSteps = new IndexSet<IAscMoveStep>(1);
		_timeBuckets = new IndexSet<IAscTimeBucket>(1);
		// The calculators and the event collection are final and created only here, so unlike the
		// model collections they are never replaced; only their contents change, through the
		// forwarding methods below.
		_calculators = new BasicAscCalculators();
		_eventCollector = new BasicMonitoringEventCollection();
	}

	@Override
	@NotNull
	public IAscCalculators getCalculators() {
		// The snapshot acts as its own calculator registry, and every IAscCalculators method below
		// forwards to _calculators, so the returned object always reflects the same calculators.
		return this;
	}

	@Override
	@NotNull
	public IAscModel getModel() {
		// Returns this object as the model, so changes made later through the IAscModelMutator
		// setters show up in any model reference callers already hold.
		return this;
	}

	@Override
	public String getBlockName() {
		// Goes from layout to stowage block to its name; this throws NullPointerException if
		// setLayout has not been called, because _layout starts null.
		return getASCLayout().getStowageBlock().getBlockName();
	}

	@Override
	@NotNull
	public IAscLayout getASCLayout() {
		return _layout;
	}

	@Override
	@NotNull
	public IndexSet<IAscMove> getMoves() {
		return _moves;
	}

	@Override
	@NotNull
	public IndexSet<IAscWaypoint> getWaypoints() {
		return _waypoints;
	}

	@Override
	@NotNull
	public IndexSet<IAscWorker> getWorkers() {
		return _workers;
	}

	@Override
	@NotNull
	public IndexSet<IAscMoveCategory> getMoveCategories() {
		return _moveCategories;
	}

	@Override
	@NotNull
	public IndexSet<IAscOperationType> getOperationTypes() {
		return _operationTypes;
	}

	@Override
	@NotNull
	public IndexSet<IAscMoveStep> getMoveSteps() {
		return _moveSteps;
	}

	@Override
	@NotNull
	public Date getSnapshotTime() {
		return _snapshotTime;
	}

	@Override
	@NotNull
	public IndexSet<IAscUnit> getUnits() {
		return _units;
	}

	@Override
	public void setLayout(@NotNull IAscLayout inLayout) {
		_layout = inLayout;
	}

	@Override
	public void setMoveCategories(@NotNull IndexSet<? extends IAscMoveCategory> inMoveCategories) {
		// The set passed in is stored as is, not copied, so later changes made through the
		// caller's reference show in this model. The cast only lets the wildcard-typed set be held
		// as IndexSet<IAscMoveCategory>, and generic casts are not checked at runtime. The other
		// setters below follow the same pattern.
		_moveCategories = (IndexSet<IAscMoveCategory>)inMoveCategories;
	}

	@Override
	public void setMoves(@NotNull IndexSet<? extends IAscMove> inMoves) {
		_moves = (IndexSet<IAscMove>)inMoves;
	}

	@Override
	public void setOperationTypes(@NotNull IndexSet<? extends IAscOperationType> inOperationTypes) {
		_operationTypes = (IndexSet<IAscOperationType>)inOperationTypes;
	}

	@Override
	public void setMoveSteps(@NotNull IndexSet<? extends IAscMoveStep> inMoveSteps) {
		_moveSteps = (IndexSet<IAscMoveStep>)inMoveSteps;
	}

	@Override
	public void setWaypoints(@NotNull IndexSet<? extends IAscWaypoint> inWaypoints) {
		_waypoints = (IndexSet<IAscWaypoint>)inWaypoints;
	}

	@Override
	public void setWorkers(@NotNull IndexSet<? extends IAscWorker> inWorkers) {
		_workers = (IndexSet<IAscWorker>)inWorkers;
	}

	@Override
	public void setUnits(@NotNull IndexSet<? extends IAscUnit> inUnits) {
		_units = (IndexSet<IAscUnit>)inUnits;
	}

	@Override
	public void setSnapshotTime(@NotNull Date inSnapshotTime) {
		_snapshotTime = inSnapshotTime;
	}

	@Override
	@NotNull
	public IndexSet<IMoveWorkflow> getMoveWorkflows() {
		return _moveWorkflows;
	}

	@Override
	public void setMoveWorkflows(@NotNull IndexSet<? extends IMoveWorkflow> inMoveWorkflows) {
		_moveWorkflows = (IndexSet<IMoveWorkflow>)inMoveWorkflows;
	}

	@Override
	@NotNull
	public IndexSet<ITransferType> getTransferTypes() {
		return _transferTypes;
	}

	@Override
	public void setTransferTypes(@NotNull IndexSet<? extends ITransferType> inTransferTypes) {
		_transferTypes = (IndexSet<ITransferType>)inTransferTypes;
	}

	@Override
	public void setTimeBuckets(@NotNull IndexSet<? extends IAscTimeBucket> inTimeBuckets) {
		_timeBuckets = (IndexSet<IAscTimeBucket>)inTimeBuckets;
	}

	@Override
	public IndexSet<IAscTimeBucket> getTimeBuckets() {
		return _timeBuckets;
	}

	@Override
	@Nullable
	public IAscMove findFirstMoveForUnit(String inUnitId) {
		// Looks the unit up by name key using the unit ID. An ID with no matching unit and a unit
		// with an empty move list both end at the null return below, while a unit whose moves are
		// [A, B] yields A.
		IAscUnit unit = (getUnits().findByNameKey(inUnitId));
		if (unit != null) {
			List<IAscMove> moves = unit.getMoves();
			if (!moves.isEmpty()) {
				return moves.get(0);
			}
		}

		return null;
	}

	@Override
	@NotNull
	public IMonitoringEventCollection getMonitoringEventCollector() {
		return _eventCollector;
	}

	@Override
	public boolean isSchedulingRequired() {
		return _schedulingRequired;
	}

	@Override
	public void setSchedulingNotRequired(String inReason) {
		// The flag is cleared before logging, so it stays cleared even if getBlockName throws
		// because no layout has been set.
		_schedulingRequired = false;
		LogUtils.forceLogAtInfo(LOGGER, "scheduling is not required for block " + getBlockName() + ": " + inReason);
	}

	@Override
	public void addCalculator(String inNameKey, @NotNull IAscCalculator inCalculator) {
		// Registers a calculator under a name key; the Class-keyed overload further down is a
		// second way to register, and both write into the same _calculators.
		_calculators.addCalculator(inNameKey, inCalculator);
	}

	@Override
	public Map<String, IAscCalculator> asMap() {
		return _calculators.asMap();
	}

	@Override
	@Nullable
	public <T extends IAscCalculator> T getByName(String inNameKey) {
		return _calculators.<T>getByName(inNameKey);
	}

	@Override
	public boolean containsCalculator(String inNameKey, Class<? extends IAscCalculator> inExpectedClass) {
		return _calculators.containsCalculator(inNameKey, inExpectedClass);
	}

	@Override
	public Iterator<IAscCalculator> iterator() {
		return _calculators.iterator();
	}

	@Override
	public <S extends IAscCalculator> boolean replaceCalculator(String inNameKey, Class<S> inExpectedClass, S inReplacement) {
		return _calculators.replaceCalculator(inNameKey, inExpectedClass, inReplacement);
	}

	@Override
	public <S extends IAscCalculator> S getByClass(Class<S> inClass) {
		return _calculators.getByClass(inClass);
	}

	@Override
	public <S extends IAscCalculator> void addCalculator(Class<S> inClass, S inCalculator) {
		_calculators.addCalculator(inClass, inCalculator);
	}

	@Override
	public String toString() {
		// Prints only the snapshot time, which shows as null until setSnapshotTime has been
		// called; the collections are left out of the string.
		return "BasicAscProblemSnapshot{" +
				"_snapshotTime=" + _snapshotTime +
				'}';
	}

// ------------------------ PRIVATE CONSTANTS

	private static final Logger LOGGER = Logger.getLogger(BasicAscProblemSnapshot.class);

// ------------------------ PRIVATE DATA MEMBERS

	// Time of the snapshot taken.
	private Date _snapshotTime;

	// The block layout of the problem.
	private IAscLayout _layout;

	// List of all the moves in this model.
	private IndexSet<IAscMove> _moves;

	// List of all the workers in this model.
	private IndexSet<IAscWorker> _workers;

	// List of all the waypoints in this model.
	private IndexSet<IAscWaypoint> _waypoints;

	// List of all the move categories in this model.
	private IndexSet<IAscMoveCategory> _moveCategories;

	// List of all the move workflows in this model.
	private IndexSet<IMoveWorkflow> _moveWorkflows;

	// List of all the operation types in this model.
	private IndexSet<IAscOperationType> _operationTypes;

	// List of all the transfer types in this model.
	private IndexSet<ITransferType> _transferTypes;

	// List of all the units in this model.
	private IndexSet<IAscUnit> _units;

	// List of the time buckets in this model.
	private IndexSet<IAscTimeBucket> _timeBuckets;

	// List of all individual move steps in this model.
	private IndexSet<IAscMoveStep> _moveSteps;

	/**
	 * One-way flag: it starts true, and its only writer, setSchedulingNotRequired, sets it to
	 * false.
	 */
	private boolean _schedulingRequired = true;

	/**
	 * Holds the real calculators; outside code reaches them only through the forwarding
	 * IAscCalculators methods, since getCalculators returns this object.
	 */
	private final IAscCalculators _calculators;

	/**
	 * Created once in the constructor and returned directly by getMonitoringEventCollector, so
	 * events recorded through any holder of that reference stay with this snapshot.
	 */
	private final IMonitoringEventCollection _eventCollector;
}
