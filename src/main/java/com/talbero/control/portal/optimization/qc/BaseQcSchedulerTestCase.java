package com.talbero.control.portal.optimization.qc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlTestPurger;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.qc.AbstractQcSchedulerDataProvider;
import com.talbero.control.business.qc.QcModelWriter;
import com.talbero.control.business.qc.QcSchedulerTestUtils;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/** This class provides:
 *    1. Methods that run the QC scheduler and its data provider, such as runQcScheduler() and runQcSchedulerForPow().
 *    2. Common asserts for QC scheduler tests.
 *
 */

public class BaseQcSchedulerTestCase extends BaseControlTestCase
{

  /**
   * Reads the yard gkey in a session of its own and closes it before oneTimeSetup runs. Any
   * failure is logged and rethrown as AssertionError, so construction fails rather than leaving a
   * test with no yard gkey.
   */
  public BaseQcSchedulerTestCase(@NotNull final String inTestName) {
    super(inTestName);

    // Load the yard gkey here this way all tests have access to it.
    try {
      // start hibernate at test yard 1111
      startHibernateAtYard1111();

      // get yard gkey so we can grab the UserContext later
      setYardGkey(getYrd1111().getYrdGkey());

      // The session must be closed here because oneTimeSetup runs outside any session opened by
      // this constructor.
      endHibernate();

      oneTimeSetup();
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      throw new AssertionError(e);
    }
  }

  /**
   * Sets the test results.
   */
  private void setTestResults(QcSchedulerTestResults inTestResults) {
    _testResults = inTestResults;
  }


  private void oneTimeSetup() {
    // compareAndSet lets exactly one caller through for the life of the static flag, even though
    // every instance runs this. The flag is set before the loads run, so if one of them throws,
    // later instances do not try again.
    if (SETUP_FLAG.compareAndSet(false, true)) {
      LOGGER.info("entering one time setup");

      OptimizationTestUtils.loadSystemProvidedProblemSolutions();

      // reloads the current job step configurations
      ControlTestUtils.loadSystemProvidedJobStepConfigurations();

      // resets the workflow rules artifacts
      resetWorkflowRulesArtifacts();
    }
  }

  @Override
  protected void setUp() throws Exception
  {
    // Order matters: switch the bin model and disable automation, then purge with event
    // distribution off, and only at the end apply the test's own event setting.
    super.setUp();

    QcSchedulerTestUtils.setLogsMoreVerbose();

    LOGGER.info("entering BaseQcSchedulerTestCase.setUp()");
    // change to the test bin model
    changeModelForYard1111(getBinModelCode());

    // disable automation features
    AutomationTestUtils.disableAutomationFeatures();

    // event distribution, disabled in most cases. Can be enabled in individual test methods.

    EventBusTestUtils.setEventDistribution(false);

    // purge
    ControlTestPurger purger = new ControlTestPurger();
    // The purger gets the QC user context directly and runs before the session below is opened.
    purger.doPurge(getQcUserContext());

    startHibernateWithQcUser();

    // endHibernate in finally closes the session even if the unit purge or queue creation throws.
    try {

      // purge units
      AscTestUtils.purgeUnitsWithNameLike("QCTT");

      // create permanent queues
      ControlTestUtils.createPermanentYardQueues();

    } finally {
      endHibernate();
    }

    // set the event distribution as the test requires.
    EventBusTestUtils.setEventDistribution(isEventDistributionEnabled());

  }

  /**
   * Returns false unless a subclass overrides it to turn on event distribution.
   */
  protected boolean isEventDistributionEnabled()
  {
    // Subclasses return true to keep event distribution on once setUp is done.
    return false;
  }

  public final UserContext getQcUserContext()
  {
    // Built on every call from _yardGkey, which the constructor sets before setUp ever runs.
    return getAdminUserContextForYard(_yardGkey);
  }


  /**
   * Only adds synchronized to the parent call, so calls on the same instance from several threads
   * run one at a time.
   */
  @Override
  public synchronized UserContext getAdminUserContextForYard(final Serializable inYrdGkey) {
    return super.getAdminUserContextForYard(inYrdGkey);
  }

  public void startHibernateWithQcUser() {
    startHibernateWithUser(getQcUserContext());
  }

  public final Serializable getYardGkey()
  {
    return _yardGkey;
  }

  public final void setYardGkey(final Serializable inYardGkey)
  {
    _yardGkey = inYardGkey;
  }

  /**
   * Subclasses may return another code; setUp switches yard 1111 to whatever this returns.
   */
  protected String getBinModelCode()
  {
    return BIN_MODEL_CODE;
  }

  /**
   * Runs the scheduler for the given context and returns the test results.
   */
  protected QcSchedulerTestResults runQcScheduler(QcSchedulerSolveContext inContext) throws Exception
  {
    // create the scheduler callable passing in the context
    QcSchedulerCallable qcSchedulerCallable = new QcSchedulerCallable(getQcUserContext(), inContext);

    // run it.
    return qcSchedulerCallable.call();
  }

  /**
   * Helper method for running the scheduler by providing the PowGkey.
   */
  protected QcSchedulerTestResults runQcSchedulerForPow(Long inPowGkey) throws Exception
  {
    return runQcSchedulerForPow(inPowGkey, getConfigProvider());
  }

  /**
   * Helper method for running the scheduler by providing the PowGkey.
   */
  protected QcSchedulerTestResults runQcSchedulerForPow(Long inPowGkey, IQcSchedulerConfigurationProvider inConfigProvider) throws Exception
  {
    QcSchedulerSolveContext context = new QcSchedulerSolveContext(inPowGkey);
    // The given provider overrides the configuration the scheduler would use otherwise.
    context.setConfigProviderOverride(inConfigProvider);
    return runQcScheduler(context);
  }

  /**
   * Helper method for running the scheduler by providing a Model from a test builder.
   */
  protected QcSchedulerTestResults runQcSchedulerForModel(IQcModel inModel) throws Exception
  {
    return runQcSchedulerForModel(inModel, getConfigProvider());
  }

  /**
   * Helper method for running the scheduler by providing a Model from a test builder.
   */
  protected QcSchedulerTestResults runQcSchedulerForModel(IQcModel inModel, IQcSchedulerConfigurationProvider inConfigProvider) throws Exception
  {
    // The pow gkey is 0 here: the model travels in the TEST_MODEL property and is solved by
    // QcSchedulerLightSolver instead of QcSchedulerCallable.
    QcSchedulerSolveContext context = new QcSchedulerSolveContext(0L);
    context.setConfigProviderOverride(inConfigProvider);
    context.setProperty("TEST_MODEL", inModel);
    return new QcSchedulerLightSolver(context).call();
  }

  /**
   * Helper method for running the Data Provider by providing the PowGkey.
   */

  protected AbstractQcSchedulerDataProvider runQcSchedulerDataProvider(Long inPowGkey) throws Exception
  {
    return runQcSchedulerDataProvider(inPowGkey, getConfigProvider());
  }

  /**
   * Helper method for running the Data Provider by providing the PowGkey from derived class which has been set in the builder.
   */

  protected AbstractQcSchedulerDataProvider runQcScheduler() throws Exception  {
    
	// Uses _powGkey, which a subclass must set through setPowGkey first. Despite the name, this
	// returns the data provider, not scheduler results.
	return runQcSchedulerDataProvider(_powGkey);
  }
  
  /**
   * Helper method for running the Data Provider by providing the PowGkey and the configuration provider.
   */
  protected AbstractQcSchedulerDataProvider runQcSchedulerDataProvider(Long inPowGkey, IQcSchedulerConfigurationProvider inConfigProvider) throws Exception
  {
    // The provider comes from the system Groovy script; the script's class must extend
    // AbstractQcSchedulerDataProvider or this cast throws ClassCastException.
    AbstractQcSchedulerDataProvider dataProvider = (AbstractQcSchedulerDataProvider) AscTestUtils.loadGroovyAt("extension/system/qc/QcSchedulerDataProvider.groovy");
    QcSchedulerSolveContext context = new QcSchedulerSolveContext(inPowGkey);

    // populate from database
    startHibernateWithQcUser();

    // Initialization and both assertion passes run inside the QC user session, which the finally
    // block closes even when an assertion fails.
    try {
      // initialize the data service from the database.
      dataProvider.initialize(context, inConfigProvider);

      // make sure the unit test has set itself up properly. just asserts when problems are found.
      IQcModel model = dataProvider.getInputModel();
      // A bad model or bad calculators fail the test here, before the provider is returned.
      new QcModelAssertions(model).doAssert();
      new QcCalculatorAssertions(model, dataProvider.getCalculators()).doAssert();

    } finally {
      endHibernate();
    }

    return dataProvider;
  }
  

  /**
   * Get the test configuration provider. It is based on the default configuration provider, writes the testing
   * artifacts under a path named after the test, and uses one worker thread with a time limit of 15.
   */
  protected QcSchedulerTestConfigurationProvider getConfigProvider()
  {
    // A new provider wraps the default one on every call, so settings made here do not carry over
    // to another call.
    final QcSchedulerTestConfigurationProvider configProvider =
        new QcSchedulerTestConfigurationProvider(QcSchedulerTestUtils.getDefaultConfigProvider());
    // each individual overriding the path
    String outputPath = "build/testresults/" + this.getTestName();

    // set output file path
    configProvider.setOutputPath(outputPath, false);
    configProvider.setSearchEngineNumWorkerThreads(1);
    configProvider.setSearchEngineTimeLimit(15);

    return configProvider;
  }


  /**
   * Write the test case to the database. Returns the PowGkey if writing succeeded. The writing is done in its own
   * hibernate transaction, which is closed afterwards.
   * @param inModel
   * @return PowGkey
   * @throws Exception
   */
  protected Long writeModelToDatabase(IQcModel inModel) throws Exception
  {
    startHibernateWithQcUser();
    try {
      // The flush happens inside try, so the written entities are sent before endHibernate runs in
      // finally; the gkey is returned after that close.
      Long powGkey = new QcModelWriter(inModel).writeModelToDatabase();
      // flush the written entities
      HibernateApi.getInstance().flush();
      return powGkey;
    } finally {
      endHibernate();
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //
  // Model manipulation utilities for changing the model.
  // a) Twin mode
  // b) Tandem mode
  //
  ////////////////////////////////////////////////////////////////////////////
  // turns single move model into twin move model
  protected void setAllMovesToTwin(IQcModel inModel)
  {
    // Only the twin flag changes; the moves are not paired with one another.
    for (IQcMove move : inModel.getMoves()) {
      move.setTwin(true);
    }
  }


  protected void setAllMovesToTandem(IQcModel inModel)
  {
    for (final IQcMove move : inModel.getMoves()) {
      // Each move's tandem reference is set to its own gkey, so no move refers to another.
      move.setTandemRefId(move.getGkey());
    }
  }

  // returns all qc moves
  protected Collection<QcMove> getAllQcMoves() {
    DomainQuery dq = QueryUtils.createDomainQuery("QcMove");

    // Runs on the inherited session API, so a session must already be open.
    return _hibernateApi.findEntitiesByDomainQuery(dq);
  }

  // Given a metafield and a value, returns the matching qc move.
  // the requirement is that the query must return only one matching entity.
  protected QcMove getUniqueQcMoveMatching(final MetafieldId inField, final Object inValue) {
    DomainQuery dq = QueryUtils.createDomainQuery("QcMove");
    dq.addDqPredicate(PredicateFactory.eq(inField, inValue));

    List<QcMove> moves = _hibernateApi.findEntitiesByDomainQuery(dq);
    // Fails on zero matches and on more than one; get(0) is reached only with exactly one match.
    if (moves.isEmpty()) {
      fail ("there are no moves matching: " + inField + "=" + inValue);
    }

    if (moves.size() > 1) {
      fail ("more than one move matches: " + inField + "=" + inValue);
    }

    return moves.get(0);
  }
  
  // get utils for testing kernel dispatch

  protected Che getQcChe(String inCheName) {
    return Che.findCheByShortNameProxy(inCheName);
  }

  protected QcMove getQcMove(Long inWiGkey) {
    return getQcMoveMgr().findQcMoveByWorkInstruction(inWiGkey);
  }

  protected Object getOccupancy() {
    return new Object();
  }

  protected JobStepProjection getJsp(Long inJspGKey) {
    DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
                               .addDqPredicate(PredicateFactory.eq(ArgoField.JSP_GKEY, inJspGKey));
    return (JobStepProjection) Roastery.getHibernateApi().getUniqueEntityByDomainQuery(dq);
  }


  protected WorkInstruction getWi(Long inWiGkey) {
    DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkInstruction")
                                        .addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, inWiGkey));
    return (WorkInstruction) Roastery.getHibernateApi().getUniqueEntityByDomainQuery(domainQuery);
  }


  protected EcEvent getEcEvent(Long inEcEventPkey) {
    // The yard comes from the thread context, not from _yardGkey; getThreadYard must return a yard
    // here or getYrdGkey throws.
    Yard yard = ContextHelper.getThreadYard();
    Long yrdGkey = yard.getYrdGkey();
    return EcEvent.findByPkey(yrdGkey, inEcEventPkey);
  }



  private IQcMoveManager getQcMoveMgr() {
    // The manager is looked up by bean name on every call.
    return (IQcMoveManager) Roastery.getBean("qcMoveManager");
  }

  /**
   * Compare two QC models to see if they have matching moves.
   * @param inModel1
   * @param inModel2
   */
  protected void assertModelsHaveMatchingMoves(IQcModel inModel1, IQcModel inModel2) throws Exception {
    QcModelCompare model = new QcModelCompare(inModel1, inModel2);
    model.doAssert();
  }

  /**
   *  Given a wigkey, asserts that a qc move exists for it.
   *
   * @param inWiGkey
   */

  protected void assertQcMoveCreated(Long inWiGkey) {
    final QcMove qcMove = getQcMoveMgr().findQcMoveByWorkInstruction(inWiGkey);
    assertNotNull("qcMove cannot be null. ", qcMove);
  }

  protected void assertWaCreated(Long inWaGkey) {
    WorkAssignment workAssignment = WorkAssignment.hydrate(inWaGkey);
    assertNotNull("workAssignment cannot be null. ", workAssignment);
  }


  protected void assertJspCreated(Long inJspGkey) {
    final JobStepProjection jsp = JobStepProjection.hydrate(inJspGkey);
    assertNotNull("Job Step Projection cannot be null. ", jsp);
  }

  /**
   * utility to see if the model has the direct precedence arc between two moves
   *
   * @param inMoveIndex
   * @param inPredecessorMoveIndex
   */
  protected void assertDirectPrecedenceRelation(IQcModel inModel, int inMoveIndex, int inPredecessorMoveIndex) {
    assertDirectPrecedenceRelation(inModel, inMoveIndex, inPredecessorMoveIndex, true);
  }


  protected void assertDirectPrecedenceRelation(IQcModel inModel, int inMoveIndex, int inPredecessorMoveIndex, boolean inAssertTrue) {

    // Both moves are looked up by index and asserted present before the relation check, so a wrong
    // index fails with its own message.
    final IQcMove move = inModel.getMoves().getByIndex(inMoveIndex);
    assertNotNull("Model has no move for index=" + inMoveIndex, move);

    final IQcMove predecessorMove = inModel.getMoves().getByIndex(inPredecessorMoveIndex);
    assertNotNull("Model has no move for index=" + inPredecessorMoveIndex, predecessorMove);

    assertRelation(inModel.getMoveRelations().getDirectPrecedenceRelations(), move, predecessorMove, inAssertTrue);
  }

  /**
   * utility to see if the model has the precedence arc between two moves
   *
   * @param inMoveIndex
   * @param inPredecessorMoveIndex
   */
  protected void assertPrecedenceRelation(IQcModel inModel, int inMoveIndex, int inPredecessorMoveIndex) {
    assertPrecedenceRelation(inModel, inMoveIndex, inPredecessorMoveIndex, true);
  }
  
  protected void assertPrecedenceRelation(IQcModel inModel, int inMoveIndex, int inPredecessorMoveIndex, boolean inAssertTrue) {
    
    final IQcMove move = inModel.getMoves().getByIndex(inMoveIndex);
    assertNotNull("Model has no move for index=" + inMoveIndex, move);
    
    final IQcMove predecessorMove = inModel.getMoves().getByIndex(inPredecessorMoveIndex);
    assertNotNull("Model has no move for index=" + inPredecessorMoveIndex, predecessorMove);
    
    assertRelation(inModel.getMoveRelations().getPrecedenceRelations(), move, predecessorMove, inAssertTrue);
  }

  /**
   * Order counts: a relation matches only when move1 is the predecessor and move2 is the move, so
   * the reversed pair is not found. The loop stops at the first match.
   */
  protected void assertRelation(List<QcMoveRelation> inRelations, IQcMove inMove, IQcMove inPredecessorMove, boolean inAssertTrue) {
    boolean relationFound = false;
    for (final QcMoveRelation relation : inRelations) {
      if (Objects.equals(inPredecessorMove, relation.getMove1()) && Objects.equals(inMove, relation.getMove2())) {
        relationFound = true;
        break;
      }
    }

    // With inAssertTrue false, the same search must find nothing.
    if (inAssertTrue) {
      assertTrue ("Model does not have precedence relation between move #" + inPredecessorMove.getIndex() + " and move #" + inMove.getIndex(),
          relationFound);
    } else {
        assertTrue ("Model does have precedence relation between move #" + inPredecessorMove.getIndex() + " and move #" + inMove.getIndex(),
            !relationFound);
    }
  }


  /**
   * utility to check that a move has the expected move flow
   *
   * @param inMove
   * @param inExpectedFlow
   */
  protected void assertMoveFlow(final IQcMove inMove, final QcMoveFlow inExpectedFlow)
  {
    assertEquals("Move has wrong move flow", inExpectedFlow,inMove.getMoveFlow());
  }


  ////////////////////////////////////////////////////////////////
  // the assert api that needs to be implemented
  ///////////////////////////////////////////////////////////////
  protected void assertJspAndWiEmtConsistency(JobStepProjection inJobStepProjection, WorkInstruction inWorkInstruction)
  {
    fail("not yet implemented");
  }



  protected void assertQcMovesMatchesJspsForTwins(final QcMove inQcMove, final JobStepProjection inJobStepProjection)
  {
    fail("not yet implemented");
  }


  /**
   * Fails if the move state is not valid for the flow.
   *
   * @param inFlow
   * @param inMoveState
   */

  protected void validateFlowAndState(final QcMoveFlow inFlow, final QcMoveState inMoveState) {
    // Whether a state is valid for a flow is decided only by QcMoveFlow.contains.
    if (!inFlow.contains(inMoveState)) {
      fail(String.format("Invalid move state %s for QcMoveFlow %s", inMoveState, inFlow));
    }
  }


  public void setMoveCount (int inNumberOfMoves) {
    _moveCount = inNumberOfMoves;
  }

  /**
   *  The first batch of the core asserts for all test cases:
   */
  private void coreAsserts ()
  {
    // Needs setMoveCount and setIQcModel to have been called, and the current* gkeys set by the
    // subclass, before this runs.
    assertEquals("unexpected number of moves", this._moveCount, this._iQcModel.getMoves().size());

    assertQcMoveCreated(currentQcMoveGkey);

    assertWaCreated(currentWaGkey);

    assertJspCreated(currentJspGkey);

    assertJspAndWiEmtConsistency(getJsp(currentJspGkey), getWi(currentWiGkey));

  }

  /**
   * The second batch of the core asserts for all TWIN test cases:
   */
  private void coreAssertForTwinOnly()
  {

    assertQcMovesMatchesJspsForTwins(getQcMove(currentWiGkey), getJsp(currentJspGkey));
  }
  
  // 
  // Assert map factory:
  // it defines which way we chain the asserts. Right now, single calls the coreassert and twin call both, but it could
  // be any configuration of asserts needed in order to enforce other consistency checks.
  //
  
  protected HashMap<String, BaseQcSchedulerTestCase.IAssert> getAssertMapWithCoreAssertForSingle()
  {
      // ASSERT_MAP is one static map shared by every instance. Each getter clears it and hands
      // back the same object, so a map obtained earlier changes when either getter is called
      // again.
      BaseQcSchedulerTestCase.ASSERT_MAP.clear();
      BaseQcSchedulerTestCase.ASSERT_MAP.put(BaseQcSchedulerTestCase.CORE_ASSERTS_KEY, getCoreAssertsForSingle());
      return BaseQcSchedulerTestCase.ASSERT_MAP;
  }

  protected HashMap<String, BaseQcSchedulerTestCase.IAssert> getAssertMapWithCoreAssertForTwin()
  {
      BaseQcSchedulerTestCase.ASSERT_MAP.clear();
      // The twin map holds the single core asserts and the twin-only asserts under two separate
      // keys.
      BaseQcSchedulerTestCase.ASSERT_MAP.put(BaseQcSchedulerTestCase.CORE_ASSERTS_KEY, getCoreAssertsForSingle());
      BaseQcSchedulerTestCase.ASSERT_MAP.put(BaseQcSchedulerTestCase.CORE_ASSERTS_KEY_TWIN, getCoreAssertsForTwin());
      return BaseQcSchedulerTestCase.ASSERT_MAP;
  }

  private IAssert getCoreAssertsForSingle()
  {
      // The anonymous class keeps a reference to this instance, so the static map runs the asserts
      // against the test that filled it last.
      return new IAssert()
      {
          @Override
          public void runAssert()
          {
              coreAsserts();
          }
      };
  }

  private IAssert getCoreAssertsForTwin()
  {
      return new IAssert()
      {
          @Override
          public void runAssert()
          {
              coreAssertForTwinOnly();
          }
      };
  }


  /**
   * One callback per entry in ASSERT_MAP, run with no arguments.
   */
  protected interface IAssert
  {

    public void runAssert();
  }
  

  // Properties.
  protected QcSchedulerTestResults _testResults = null;
  protected Long currentEcEventPkey;
  protected String currentCheShortName;
  protected Long currentWiGkey;
  protected Long currentWaGkey;
  protected Long currentJspGkey;
  protected Long currentQcMoveGkey;
  /**
   * Static, shared across all instances; see the getters above for how it is refilled.
   */
  protected static final HashMap<String, IAssert> ASSERT_MAP = new HashMap<String, IAssert>();
  protected static final String CORE_ASSERTS_KEY_TWIN = "coreAsertsTwin";
  protected static final String CORE_ASSERTS_KEY = "coreAserts";
  protected ITransportArrival.ArrivalState _arrivalState;
  protected IQcMove _origMove;
  protected boolean _isTwin = false;
  protected QcMoveFlow  _moveFlow;

  protected IQcModel _iQcModel;
  protected int _moveCount;
  protected QcModelBuilder _builder;
  protected Long _powGkey;
  
  public void setIQcModel(IQcModel inIQcModel ) {
    _iQcModel = inIQcModel;
  }
  
  protected void setPowGkey(final Long inPowGkey ) {
    _powGkey = inPowGkey;
  }

  protected void setQcMoveFlow(QcMoveFlow inQcMoveFlow) {
    _moveFlow = inQcMoveFlow;
  }

  protected void setArrivalState(ITransportArrival.ArrivalState inArrivalState) {
    _arrivalState = inArrivalState;
  }
  
  protected void setIsTwin (boolean inIsTwin) {
    _isTwin = inIsTwin;
  }
  
  protected void setOrigMove (IQcMove inOrigMove) {
    _origMove = inOrigMove;
  }
  
  private Serializable _yardGkey;

  private static final Logger LOGGER = Logger.getLogger(BaseQcSchedulerTestCase.class);
  /**
   * Guards oneTimeSetup; because it is static it stays set for every later instance of this class.
   */
  private static final AtomicBoolean SETUP_FLAG = new AtomicBoolean();

  /**
   * The bin model setUp uses unless getBinModelCode is overridden.
   */
  private static final String BIN_MODEL_CODE = "QCTESTS";

}
