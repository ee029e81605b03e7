/*
 * Upgrade step 350001 removes the zone use planner setup: its system-provided problem solution,
 * its four extensions and its problem type. Everything runs in one system-user transaction and
 * goes through a ProblemTypeRemovalUpgradeHelper. The helper is created at the start of
 * upgradeTask, so the private delete methods depend on that call. The removal is skipped entirely
 * if any matching solution is not system-provided, so a setup that users have changed keeps its
 * seeded records. Errors are logged and rethrown inside the callback, and the returned collector
 * gives them to the caller.
 */
package com.talbero.control.upgrade.actions;

import com.google.common.collect.Sets;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.business.model.ProblemSolution;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Upgrade done to Delete System provided zone usage planner problem type, problem solution and extensions.
 *
 */
public class ControlUpgradeAction350001 extends AbstractUpgradeAction {

	/**
	 * getBuildNumber returns this number, and the log lines at the start and end of the upgrade
	 * show it.
	 */
	private static final Integer BUILD_NUMBER = 350001;
	private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction350001.class);

	/**
	 * Set at the start of upgradeTask; the private delete and query methods use it and would fail
	 * if they ran before that.
	 */
	ProblemTypeRemovalUpgradeHelper _helper;

	String _zupConfigProvider = "ZoneUsePlannerConfigProvider";
	String _zupDataProvider = "ZoneUsePlannerDataProvider";
	String _zupSolveStrategy = "ZoneUsePlannerSolveStrategy";
	String _zupStatusHandler = "ZoneUsePlannerSolveStatusHandler";
	String _zupProblemType = "ZONE_USE_PLANNER";

	@Override
	public Integer getBuildNumber() {
		return BUILD_NUMBER;
	}

	@Nullable
	@Override
	public MessageCollector upgradeTask() {
		LOGGER.info("Upgrade " + BUILD_NUMBER + " has begun: ");
		HibernateApi hibernateApi = HibernateApi.getInstance();
		_helper = new ProblemTypeRemovalUpgradeHelper(hibernateApi);
		PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
		MessageCollector messageCollector =
				pt.invoke(new CarinaPersistenceCallback() {

					@Override
					protected void doInTransaction() {
						try {
							List<ProblemSolution> problemSolutions = getProblemSolutions();
							// The loop stops at the first solution that is not system-provided;
							// until then it keeps the last system-provided solution it has seen.
							boolean containsCustomProblemSolution = false;
							ProblemSolution systemSeededProblemSolution = null;
							for (ProblemSolution ps : problemSolutions) {
								if (!ps.getSolutionSystemProvided()) {
									containsCustomProblemSolution = true;
									break;
								} else {
									systemSeededProblemSolution = ps;
								}
							}
							// If no custom solution was found, the deletion runs. With two seeded
							// solutions A and B in that order, only B is passed to
							// deleteZupProblemSolution.
							if (!containsCustomProblemSolution) {
								if (systemSeededProblemSolution != null)
									deleteZupProblemSolution(systemSeededProblemSolution);
								// Extensions and the problem type are deleted even when no
								// matching solution was found, for example when the query returned
								// nothing.
								deleteZupExtensions();
								deleteZupProblemType();
							}
						} catch (Exception deleteException) {
							// Errors are logged here and rethrown, so the failure reaches the returned collector.
							LOGGER.error("Throws exception while updating code extension " + deleteException, deleteException);
							throw new RuntimeException(deleteException);
						}
					}
				});
		LOGGER.info("Upgrade " + BUILD_NUMBER + " finished ");
		return messageCollector;
	}

	@NotNull
	private List<ProblemSolution> getProblemSolutions() {
		// Each single name is wrapped in a list, one per role: configuration, status handler,
		// solve strategy, data provider and problem type.
		return _helper.getProblemSolutions(Arrays.asList(_zupConfigProvider),
																				Arrays.asList(_zupStatusHandler),
																				Arrays.asList(_zupSolveStrategy),
																				Arrays.asList(_zupDataProvider),
																				Arrays.asList(_zupProblemType));
	}

	private void deleteZupExtensions() {
		// All four extension names go to the helper in one set, so one call covers every zone use
		// planner extension.
		Set<String> zupExtensions = Sets.newHashSet(_zupConfigProvider, _zupDataProvider, _zupSolveStrategy, _zupStatusHandler);
		_helper.deleteSystemSeededExtensions(zupExtensions);
	}

	private void deleteZupProblemType() {
		_helper.deleteSystemSeededProblemType(Sets.newHashSet(_zupProblemType));
	}

	private void deleteZupProblemSolution(ProblemSolution inProblemSolution) {
		_helper.deleteSystemSeededProblemSolution(inProblemSolution);
	}


}
