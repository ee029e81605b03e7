/*
 * Supplies the RGC solver with its problem snapshot and gives subclasses helpers for building one.
 * initialize takes a snapshot already placed in the solve context or asks the subclass to load
 * one, keeps it in _snapshot and posts it to the problem solver as an event. getProblemSnapshot
 * and isSchedulingRequired read _snapshot, so initialize has to run before either. The protected
 * helpers let a subclass create a reader context around a fresh model, run the configured reader
 * components, initialise calculators and mark the model as not needing scheduling when it has no
 * workers, no included moves or no moves inside any worker's ranges.
 */
package com.talbero.control.business.rgc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.rgc.reader.IRgcModelReaderComponent;
import com.talbero.control.business.rgc.reader.IRgcModelReaderContext;
import com.talbero.control.business.rgc.reader.RgcModelMediator;
import com.talbero.control.business.rgc.reader.RgcModelReaderContext;
import com.talbero.control.portal.optimization.rgc.RgcSchedulerSolveContext;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModelMutator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.util.BizViolation;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractRgcDataProvider
		extends AbstractDataProvider {

	public void initialize() {
		// The cast assumes the solver was given an RgcSchedulerSolveContext, and fails with a
		// ClassCastException otherwise.
		RgcSchedulerSolveContext rgcSolveContext = (RgcSchedulerSolveContext)getProblemSolver().getSolveContext();

		// When the context already carries a snapshot under this key, loading is skipped entirely
		// and the configuration provider is never consulted.
		RgcProblemSnapshot snapshot = (RgcProblemSnapshot)rgcSolveContext.getProperty("PREPOPULATED_SNAPSHOT");
		if (snapshot != null) {
			_snapshot = snapshot;
		} else {
			//get configuration provider
			IRgcSchedulerConfigurationProvider configProvider = getConfigProvder();
			// Whatever the subclass returns, including null, is stored and posted as is.
			_snapshot = loadProblemSnapshot(configProvider, rgcSolveContext);
		}
		// post a snapshot event to the problem solver
		getProblemSolver().postEvent(_snapshot);
	}

	public IRgcSchedulerConfigurationProvider getConfigProvder() {
		return (IRgcSchedulerConfigurationProvider)getProblemSolver().getConfigurationProvider();
	}

	/**
	 * Only initialize assigns _snapshot, so this throws before initialize has run or when the
	 * loaded snapshot was null.
	 */
	public final IRgcProblemSnapshot getProblemSnapshot() {
		if (_snapshot == null) {
			throw new IllegalStateException("snapshot is not available until after loadProblemSnapshot() has been called");
		}
		return _snapshot;
	}

	public abstract IRgcProblemSnapshot loadProblemSnapshot(IRgcSchedulerConfigurationProvider inConfigProvider, RgcSchedulerSolveContext inSolveContext);

	public abstract IRgcModel getOriginalModel();

	public abstract IRgcProblemSnapshot getOriginalSnapshot();

	/**
	 * No null check here: calling this before initialize fails on _snapshot.
	 */
	public boolean isSchedulingRequired() {
		return _snapshot.getModel().isSchedulingRequired();
	}

	/**
	 * The model is set first so that the mediator wraps the same model instance the context holds.
	 */
	protected IRgcModelReaderContext createModelReaderContext(Long inTrackPlanGkey, IRgcSchedulerConfigurationProvider inConfigProvider) {
		RgcModelReaderContext context = new RgcModelReaderContext(inTrackPlanGkey, inConfigProvider);
		context.setModel(createRgcModel());
		context.setModelMediator(createRgcModelMediator(context.getModel()));
		return context;
	}

	/**
	 * Components run in the provider's order. After each one, whether it ran or was skipped as
	 * disabled, the loop stops as soon as the model says scheduling is not required, so later
	 * components never see that model.
	 */
	protected void runModelReaderComponents(IRgcSchedulerConfigurationProvider inConfigProvider, IRgcModelReaderContext inContext) throws BizViolation {
		for (IRgcModelReaderComponent component : inConfigProvider.getModelReaderComponents()) {
			if (component.isEnabled(inContext)) {
				component.run(inContext);
			} else {
				LOGGER.debug("skipping component: " + component);
			}
			if (!inContext.getModel().isSchedulingRequired()) {
				break;
			}
		}
	}

	protected RgcModelMediator createRgcModelMediator(IRgcModel inModel) {
		return new RgcModelMediator(inModel);
	}

	/**
	 * One RgcProblemSnapshot serves as the mutable model, stamped with the time it was created.
	 */
	protected IRgcModelMutator createRgcModel() {
		RgcProblemSnapshot model = new RgcProblemSnapshot();
		model.setSnapshotTime(ArgoUtils.timeNow());
		return model;
	}

	/**
	 * Each calculator is initialised with the context's model and provider, and the collection
	 * obtained from the provider is returned.
	 */
	protected IRgcCalculators createCalculators(IRgcModelReaderContext inModelReaderContext) {
		IRgcModel model = inModelReaderContext.getModel();
		IRgcSchedulerConfigurationProvider configProvider = inModelReaderContext.getConfigProvider();

		//initialize calculators
		IRgcCalculators calculators = configProvider.getCalculators();
		for (IRgcCalculator c : calculators) {
			c.init(model, configProvider);
		}
		return calculators;
	}

	/**
	 * Set whether this run needs to be solved, using intelligent qualification of the model.
	 * @param inModel		The RGC model
	 */
	protected void setSchedulingRequired(IRgcModelMutator inModel) {
		// The checks run in order and the first one that fails records its reason and returns. If
		// all pass, nothing is written, and the model keeps whatever scheduling flag it already
		// had. For example, two workers and five included moves with no endpoint in any worker's
		// ranges gives the third reason.
		int moveCount;

		if (inModel.getWorkers().size() < 1) {
			inModel.setSchedulingNotRequired("No workers are operational on this track plan.");
			LOGGER.warn("SCHEDULING NOT REQUIRED: No workers are operational on this track plan.");
			return;
		}
		moveCount = inModel.getIncludedRgcMoves().size();
		if (moveCount < 1) {
			inModel.setSchedulingNotRequired("No valid moves identified for this track plan");
			LOGGER.warn("SCHEDULING NOT REQUIRED: No valid moves identified for this track plan.");
			return;
		}
		if (!areMovesInRgcCheZone(inModel)) {
			inModel.setSchedulingNotRequired("No moves identified in che zones for available workers");
			LOGGER.warn("SCHEDULING NOT REQUIRED: No moves identified in che zones for available workers.");
			return;
		}
	}

	// if there are any moves within the che zones for the available workers, then we need to schedule it
	protected boolean areMovesInRgcCheZone(IRgcModelMutator inModel) {
		boolean validMoves = false;
		// Centroids from every worker's ranges are pooled, so a move qualifies if it touches any
		// worker's range.
		List<Point> cheZoneCentroids = new ArrayList<Point>();
		Point startCentroid;
		Point endCentroid;

		for (IRgcWorker rgc : inModel.getWorkers()) {
			//find worker Che Zones
			for (IRgcRange range : rgc.getAccessibleRanges()) {
				cheZoneCentroids.addAll(range.getCentroids());
			}
		}
		// With no centroids at all the result stays false and no move is examined.
		if (!cheZoneCentroids.isEmpty()) {
			for (IRgcMove move : inModel.getIncludedRgcMoves()) {
				// The start is tested first. A missing waypoint or centroid is passed over, and
				// the end is tried next.
				startCentroid = move.getStartWaypoint() != null ? move.getStartWaypoint().getCentroid() : null;
				if (startCentroid != null && doesPointExistsInList(cheZoneCentroids, startCentroid)){
					validMoves = true;
					break;
				}
				endCentroid = move.getEndWaypoint() != null ? move.getEndWaypoint().getCentroid() : null;
				if (endCentroid != null && doesPointExistsInList(cheZoneCentroids, endCentroid)){
					validMoves = true;
					break;
				}
			}
		}
		return validMoves;
	}

	/**
	 * A linear scan that matches on distance within EPSILON, not on equality. For example, points
	 * 0.0000005 apart match, while points 0.00001 apart do not.
	 */
	protected boolean doesPointExistsInList(List<Point> inTzCentroids, Point inPoint) {
		for (Point tzPoint : inTzCentroids) {
			if (tzPoint.distance(inPoint) <= EPSILON) {
				return true;
			}
		}
		return false;
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractRgcDataProvider.class);
	protected IRgcProblemSnapshot _snapshot;
	/**
	 * The tolerance is in the coordinate units of the points compared.
	 */
	private static double EPSILON = 0.000001;
}
