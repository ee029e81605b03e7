/*
 * Checks the QC scheduler on minimal models. One model has no moves. The others hold one move for
 * each basic flow, single or twin, written to the database before the scheduler runs on that
 * model's key. Single-trolley tests use the direct load and discharge flows, and dual-trolley
 * tests use the through-platform flows. A final test queries stored QC moves by QC short name
 * inside a yard session to check that the predicate filter finds them.
 */
package com.talbero.control.portal.optimization.qc.level2;

import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlField;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.QcSchedulerTestResults;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;

import junit.framework.Assert;

import org.apache.log4j.Logger;

public class QcCheSchedulerBasicMoveFlowsSaTestSuite extends BaseQcSchedulerBasicMoveFlowsTestCase {


    /**
     * An empty builder writes a model with no moves, so the result model must hold none. Any
     * generated move fails the assert below.
     */
    public void testQcSchedulerWithNoMove() throws Exception {

        _builder = new QcModelBuilder();
        // The written model's key is stored through setPowGkey and then read back from _powGkey
        // for the scheduler run.
        setPowGkey(writeModelToDatabase(_builder));
        QcSchedulerTestResults results = runQcSchedulerForPow(_powGkey);

        Assert.assertTrue("result generated moves: ", results.getResultsModel().getMoves().isEmpty());
    }

    public void testBasicMoveflowsSingleTrolleySingleLoad() throws Exception {

        // The local isTwin only tells getBuilder whether to mark the one move as a twin.
        boolean isTwin = false;
        // Single-trolley tests use DIRECT_LOAD or DIRECT_DSCH, while dual-trolley tests below use
        // LOAD_THROUGH_PLATFORM or DSCH_THROUGH_PLATFORM.
        final QcMoveFlow moveFlow = QcMoveFlow.DIRECT_LOAD;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        final QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

    }

    public void testBasicMoveflowsSingleTrolleySingleDischarge() throws Exception {

        boolean isTwin = false;
        final QcMoveFlow moveFlow = QcMoveFlow.DIRECT_DSCH;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

    public void testBasicMoveflowsDualTrolleySingleLoad() throws Exception {

        boolean isTwin = false;
        final QcMoveFlow moveFlow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

    public void testBasicMoveflowsDualTrolleySingleDischarge() throws Exception {

        boolean isTwin = false;
        final QcMoveFlow moveFlow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        final QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

    /**
     * The twin tests repeat the four single-move setups with isTwin set to true.
     */
    public void testBasicMoveflowsSingleTrolleyTwinLoad() throws Exception {

        boolean isTwin = true;
        QcMoveFlow moveFlow = QcMoveFlow.DIRECT_LOAD;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

    public void testBasicMoveflowsDualTrolleyTwinLoad() throws Exception {

        boolean isTwin = true;
        QcMoveFlow moveFlow = QcMoveFlow.LOAD_THROUGH_PLATFORM;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }

    public void testBasicMoveflowsDualTrolleyTwinDischarge() throws Exception {

        boolean isTwin = true;
        QcMoveFlow moveFlow = QcMoveFlow.DSCH_THROUGH_PLATFORM;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

    }

    public void testBasicMoveflowsSingleTrolleyTwinDischarge() throws Exception {

        boolean isTwin = true;
        QcMoveFlow moveFlow = QcMoveFlow.DIRECT_DSCH;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();
    }


    /**
     * Builds, stores and schedules a single direct-load model. The query below then runs against
     * whatever this setup leaves stored.
     */
    public void testQcShortNamePredicateFilter() throws Exception {
        boolean isTwin = false;

        final QcMoveFlow moveFlow = QcMoveFlow.DIRECT_LOAD;
        _builder = getBuilder(moveFlow, isTwin);
        Long powGkey = writeModelToDatabase(_builder);
        final QcSchedulerTestResults qcSchedulerTestResults = runQcSchedulerForPow(powGkey);
        qcSchedulerTestResults.getResultsModel();

        CarinaPersistenceCallback filterQuery = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Matches moves whose QC short name equals QC101, so the assert passes only if at
                // least one stored move carries that name.
                PredicateIntf eqPredicate = QcMove.formQcmoveQcShortNamePredicate(ControlBizMetafield.QCMOVE_QC_SHORT_NAME, PredicateVerbEnum.EQ, "QC101");
                DomainQuery parmedQuery = getDomainQuery().addDqPredicate(eqPredicate);
                // The qualified this reaches the suite's _hibernateApi field from inside the
                // anonymous callback.
                QueryResult queryResult = QcCheSchedulerBasicMoveFlowsSaTestSuite.this._hibernateApi.findValuesByDomainQuery(parmedQuery);
                Assert.assertTrue(queryResult.getTotalResultCount() > 0);
            }
        };

        // invoke runs doInTransaction inside a session for yard 1111. A failed assert there
        // surfaces through this call.
        sessionForYard1111().invoke(filterQuery);

    }


    /**
     * Builds a one-move model for the flow. The arrival state is recorded on the test through
     * setArrivalState and is also given to the move. Flows containing the TZ state get a move with
     * a transport arrival, passing -100 and IN_TRANSFER_ZONE; other flows get a plain move. asTwin
     * is applied after the move is added.
     */
    private QcModelBuilder getBuilder(QcMoveFlow inFlow, boolean isTwin) throws Exception {

        QcModelBuilder retVal = new QcModelBuilder();
        ITransportArrival.ArrivalState arrivalState = ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;
        setArrivalState(arrivalState);
        if (inFlow.contains(QcMoveState.TZ)) {
            retVal.addMoveWithArrival(inFlow, -100, arrivalState);
        } else {
            retVal.addMove(inFlow);
        }
        if (isTwin) {
            retVal.asTwin();
        }
        return retVal;
    }

    /**
     * Creates a fresh QcMove query on each call that fetches only the QC gkey field. A predicate
     * added by one caller never carries over to the next.
     */
    private DomainQuery getDomainQuery() {

        MetafieldIdList idList = new MetafieldIdList();
        idList.add(ControlField.QCMOVE_QC_GKEY);
        return QueryUtils.createDomainQuery("QcMove").setDqFields(idList);
    }


    public QcCheSchedulerBasicMoveFlowsSaTestSuite(String inStr) throws BizViolation {
        super(inStr);
    }

    static final private Logger LOGGER = Logger.getLogger(QcCheSchedulerBasicMoveFlowsSaTestSuite.class);

}
