/*
 * Configures a database-backed ASC scheduler simulation test by giving its base test case Groovy
 * extension paths for the solve strategy, data provider and configuration, plus the
 * solve-completion and solve-context class names and the problem type. It also holds a reset
 * routine. That routine starts a yard test scope and purges test containers and test blocks. It
 * then reads an ASC model from the default spreadsheet, strips each worker down to its current
 * move, writes the model to the database and reads it back. The reset steps share state through
 * the _userContext, _blockGkey and _model fields.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.argo.ArgoRefField;
import com.talbero.control.business.asc.AscExcelUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.control.portal.optimization.asc.util.AscidExcelFileReader;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardTestScope;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscSchedulerDbBackedSimulationSaTestSuite extends AscSchedulerSimulationBaseTestCase {
	public AscSchedulerDbBackedSimulationSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
	}

	@Override
	public void tearDown() throws Exception {
	}

	public void testImminentDispatchTwoAsc() throws Exception {
	}

	/**
	 * Deletes each active container whose full equipment id matches the LIKE pattern "01XY%", all
	 * within one persistence transaction run under _userContext, which resetData sets before
	 * calling this.
	 */
	private void purgeMyUnits() {
		PersistenceTemplate pt = new PersistenceTemplate(_userContext);
		pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				DomainQuery dq = QueryUtils.createDomainQuery("Container").addDqField(ArgoRefField.EQ_ID_FULL)
						.addDqPredicate(PredicateFactory.like(ArgoRefField.EQ_ID_FULL, "01XY%"));
				dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
				QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
				// Purges one equipment id per result row, reading each by row index; an empty
				// result purges nothing.
				for (int index = 0; index < qr.getTotalResultCount(); index++) {
					InventoryTestUtils.purgeUnitsByEqId((String) qr.getValue(index, ArgoRefField.EQ_ID_FULL));
				}
			}
		});
	}


	/**
	 * The order matters: the user context must exist before the purge, old units and blocks are
	 * removed before the new model is written, and the model is read back so _model reflects what
	 * was stored rather than what the spreadsheet held.
	 */
	private void resetData() throws Exception {
		AscTestUtils.setLogsMoreVerbose();
		YardTestScope yardTestScope = YardTestUtils.initYardTestScope("ASC_JSM");
		BaseAscDataTestCase baseDataTestCase = new BaseAscDataTestCase(AscSchedulerDbBackedSimulationSaTestSuite.class.getSimpleName());
		baseDataTestCase.setYardAndUserContext(yardTestScope.getYrdGkey());
		_userContext = baseDataTestCase.getUserContext();
		purgeMyUnits();
		baseDataTestCase.purgeTestBlocks();
		_model = new AscidExcelFileReader(AscExcelUtils.getOriginalSpreadsheetDefaultFilepath()).readFile().getModel();

		// Each worker keeps only its current move before saving, so the stored model has no queued
		// assignments beyond the ones in progress.
		for (IAscWorker worker: _model.getWorkers()){
			worker.getMutator().unassignAllButCurrentMove();
		}
		// The returned block key is the only handle used to read the written model back.
		_blockGkey = baseDataTestCase.writeModelToDatabase(_model);
		_model = baseDataTestCase.readAscidModelFromDatabase(_blockGkey);
	}

	/**
	 * These three paths are the same strings as TEST_STRATEGY_FILE, TEST_DATA_PROVIDER_FILE and
	 * TEST_CONFIG_PROVIDER_FILE below; change them together or they diverge.
	 */
	@Override
	protected String getSolveStrategyExtPath() {
		return "/extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
	}
	@Override
	protected String getDataProviderExtPath() {
		return "/extension/system/asc/id/AscidSchedulerDataProvider.groovy";
	}
	@Override
	protected String getProblemConfigExtPath() {
		return "/extension/system/asc/id/AscidSchedulerConfigProvider.groovy";
	}
	@Override
	protected String getSolveCompletionClassPath() {
		return AscSnapshotTestUtils.ASC_ID_PROBLEM_SOLUTION;
	}

	@NotNull
	@Override
	protected String getProblemTypeString() {
		return ASC_JSM_PROBLEM;
	}

	@Override
	protected String getSolveContextClassPath() {
		return AscSchedulerSolveContext.class.getName();
	}

	/**
	 * Returns the same default spreadsheet path that resetData reads the model from.
	 */
	protected static String getDataFileName() {
		return AscExcelUtils.getOriginalSpreadsheetDefaultFilepath();
	}
	/**
	 * Null until resetData stores the key returned by writeModelToDatabase.
	 */
	Serializable _blockGkey = null;
	UserContext _userContext = null;
	private static final String TEST_STRATEGY_FILE = "/extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
	private static final String TEST_DATA_PROVIDER_FILE = "/extension/system/asc/id/AscidSchedulerDataProvider.groovy";
	private static final String TEST_CONFIG_PROVIDER_FILE = "/extension/system/asc/id/AscidSchedulerConfigProvider.groovy";
	private static final String ASC_JSM_PROBLEM = "ASC_JSM_PROBLEM";
	private IAscModel _model = null;
	private static final Logger LOGGER = Logger.getLogger(AscSchedulerDbBackedSimulationSaTestSuite.class);


}
