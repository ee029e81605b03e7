/*
 * Tests how AbstractAscModelReaderComponent finds the transfer time of a container handed between
 * an ASC block and a carrier, for both discharge (inbound) and load (outbound) work. Each test
 * opens Hibernate at yard 1111, resets shared test data and builds a mocked reader context. It
 * then runs its checks inside a Runnable that the nested test component calls from doRun, so every
 * lookup happens during the component's own run(context). The test data moves the work instruction
 * step by step, and at each step the expected time is read straight from a job-step projection,
 * from the recorded event timestamp or from the component's stale default. Helpers read or
 * overwrite projection start times and flush the change so the component's queries see it.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractAscModelReaderComponentSaTestSuite extends BaseMockEciControlTestCase {
  /**
   * setUp applies this yard model before each test method.
   */
  private static final String YARD_MODEL_CODE = "55115";

  /**
   * The name passed in is handed to the JUnit base class.
   */
  public AbstractAscModelReaderComponentSaTestSuite(@NotNull String inS) {
      super(inS);
  }

  @Override
  public void setUp() throws Exception {
    // The base setup must run first so the model change applies to an initialised environment.
    super.setUp();
    changeModelForYard1111(YARD_MODEL_CODE);
  }

  @Override
  public void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Moves a vessel-discharge container through receive dispatch, QC move, AGV load, deliver
   * dispatch, a stale projection and arrival at the transfer zone. At each stage it checks which
   * time the inbound lookup returns.
   */
  public void testFindTransferTimeForInboundItv() throws BizViolation {
    startHibernateAtYard1111();
    final BasicVesselDschOnAgvJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
    // The default data object is shared, so resetting it removes state left by an earlier test.
    dischTestData.reset();
    try {
      final StackBlock ascBlock = StackBlock.findStackBlock(dischTestData.getDestinationAscBlockName());
      final IAscModelReaderContext readerContext = getMockReaderContext(ascBlock);

      //A time just before newly created snapshot's time
      final Date timeBeforeSnapshot = new Date(readerContext.getModel().getSnapshotTime().getTime() - 60000L);
      // The component reaches doRun only through run(readerContext), so the assertions are wrapped
      // in a Runnable and run inside that call.
      final TestAscModelReaderComponent readerComponent = new TestAscModelReaderComponent();
      readerComponent.setTest(new Runnable() {
        @Override
        public void run() {
          try {
            Date transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            // No carrier has been dispatched yet, so there is no projection to read and the lookup
            // must return null.
            Assert.assertEquals("Transfer times do not match", null, transferTime);

            WorkAssignment agvReceiveWa = dischTestData.dispatchCarryWi();
            // After dispatch, the expected value is the start time of the receive work
            // assignment's single ATROWTODROPCNTR projection.
            Date atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvReceiveWa);
            transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after recieve dispatch):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);

            WorkAssignment fetchWa = dischTestData.initiateQcMove();
            // The projection is read again after each state change, because the projected start
            // time may change.
            atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvReceiveWa);
            transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after qc dispatch):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);

            //set an actual sequence on the work instruction before completing the qc move
            dischTestData.getCarryWi().updateWiActualSequence(666L);
            // The QC move finishes before the AGV is marked loaded, and the deliver dispatch below
            // depends on a loaded AGV.
            dischTestData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
            dischTestData.completeAgvLoadedAtQc(agvReceiveWa);

            atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvReceiveWa);
            transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after agv loaded):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);

            WorkAssignment agvDeliverWa =  getControlDispatcher().attemptLadenItvDispatch(dischTestData.getCarryChe());
            // From here on the deliver work assignment's projection is the source, not the receive
            // one.
            atRowToDropJobStepTime = getAtRowToDropProjectedTime(agvDeliverWa);
            transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after deliver dispatch):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);

            // Setting the projection 60,000 ms (one minute) before the snapshot time makes it
            // stale, so the lookup should fall back to the component's default time.
            setAtRowToDropProjectedTime(agvDeliverWa,timeBeforeSnapshot);
            atRowToDropJobStepTime = readerComponent.getDefaultTransferTimeForStaleProjections();
            transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            LOGGER.debug("Transfer Time (late agv job step):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);

            dischTestData.arriveAgvAtAscToUnload();
            // After arrival the actual time comes from the first "AYDR" event and takes the place
            // of both the projection and the stale default.
            atRowToDropJobStepTime = getAtRowToDropActualTime(agvDeliverWa);
            transferTime = readerComponent.findTransferTimeForInboundItv(dischTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after arrive at TZ):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToDropJobStepTime, transferTime);
          }
          catch (BizViolation inBizViolation) {
            // Runnable.run cannot throw a checked BizViolation, so it is logged and turned into a
            // test failure.
            LOGGER.error(inBizViolation);
            Assert.fail();
          }
        }
      });
      readerComponent.run(readerContext);
    }
    finally {
      // Hibernate is closed even when an assertion fails.
      endHibernate();
    }
  }

  /**
   * Outbound counterpart: checks null before dispatch, then the ATROWTOCOLLECTCNTR projection,
   * then the stale default, then the actual time recorded when the AGV arrives.
   */
  public void testFindTransferTimeForOutboundItv() throws BizViolation {
    startHibernateAtYard1111();
    final BasicVesselLoadJobTestData loadTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    loadTestData.reset();
    try {
      final StackBlock ascBlock = StackBlock.findStackBlock(loadTestData.getOriginAscBlockName());
      final IAscModelReaderContext readerContext = getMockReaderContext(ascBlock);

      //A time just before newly created snapshot's time
      final Date timeBeforeSnapshot = new Date(readerContext.getModel().getSnapshotTime().getTime() - 60000L);
      final TestAscModelReaderComponent readerComponent = new TestAscModelReaderComponent();
      readerComponent.setTest(new Runnable() {
        @Override
        public void run() {
          try {
            Date transferTime = readerComponent.findTransferTimeForOutboundItv(loadTestData.getCarryWi());
            Assert.assertEquals("Transfer times do not match", null, transferTime);
            // The transfer plan fixes the origin transfer-zone position for the work instruction
            // before the carrier is dispatched to collect it.
            TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadTestData.getCarryWi(),
                                                                        ControlTestUtils.findOrCreateTransferQueue(),
                                                                        LocPosition.createYardPosition(getYrd1111(), loadTestData.getOriginTzPosition(), null, null, true),    // locpos
                                                                        true);
            WorkAssignment agvReceiveWa = loadTestData.dispatchCarryWi();
            Date atRowToCollectJobStep = getAtRowToCollectProjectedTime(agvReceiveWa);
            transferTime = readerComponent.findTransferTimeForOutboundItv(loadTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after recieve dispatch):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToCollectJobStep, transferTime);

            // The same one-minute backdating as in the inbound test makes this collect projection
            // stale.
            setAtRowToCollectProjectedTime(agvReceiveWa,timeBeforeSnapshot);
            atRowToCollectJobStep = readerComponent.getDefaultTransferTimeForStaleProjections();
            transferTime = readerComponent.findTransferTimeForOutboundItv(loadTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after recieve dispatch):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToCollectJobStep, transferTime);

            loadTestData.arriveAgvAtAscToLoad(agvReceiveWa);
            // After arrival the expected value is the timestamp of the first "AYCO" event for the
            // assignment.
            atRowToCollectJobStep = getAtRowToCollectActualTime(agvReceiveWa);
            transferTime = readerComponent.findTransferTimeForOutboundItv(loadTestData.getCarryWi());
            LOGGER.debug("Transfer Time (after recieve arrival):" + transferTime);
            Assert.assertEquals("Transfer times do not match", atRowToCollectJobStep, transferTime);
          }
          catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation);
            Assert.fail();
          }
        }
      });
      readerComponent.run(readerContext);
    }
    finally {
      endHibernate();
    }
  }
  /**
   * Requires exactly one ATROWTODROPCNTR projection for the assignment and fails otherwise. The
   * flush makes the new start time visible to the component's later queries.
   */
  private static void setAtRowToDropProjectedTime(WorkAssignment inWorkAssignment, Date inStartTime) {
    List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTODROPCNTR);
    assertEquals("Did not find the required job step projections", 1, jsps.size());
    JobStepProjection jsp = jsps.get(0);
    jsp.updateStartTime(inStartTime);
    HibernateApi.getInstance().flush();
  }

  /**
   * Also fails unless exactly one projection exists, so the test never reads the wrong one.
   */
  private static Date getAtRowToDropProjectedTime(WorkAssignment inWorkAssignment) {
    List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTODROPCNTR);
    assertEquals("Did not find the required job step projections", 1, jsps.size());
    JobStepProjection jsp = jsps.get(0);
    return jsp.getStartTime();
  }

  /**
   * Asserts that a CHE is assigned and that at least one "AYDR" event exists. When there are
   * several, the first in the returned list is used.
   */
  private static Date getAtRowToDropActualTime(WorkAssignment inWorkAssignment) {
    Che waChe = inWorkAssignment.getWorkassignmentChe();
    assertNotNull(waChe);
    EcEvent event = null;
    List<EcEvent> events = EcEvent.findByWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "AYDR");
    if (events != null && !events.isEmpty()) {
      event = events.get(0);
    }
    assertNotNull(event);
    return event.getEceventTimestamp();
  }

  /**
   * Same as the drop-step setter, but for the ATROWTOCOLLECTCNTR step.
   */
  private static void setAtRowToCollectProjectedTime(WorkAssignment inWorkAssignment, Date inStartTime) {
    List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEquals("Did not find the required job step projections", 1, jsps.size());
    JobStepProjection jsp = jsps.get(0);
    jsp.updateStartTime(inStartTime);
    HibernateApi.getInstance().flush();
  }

  /**
   * Same single-projection rule as the drop-step getter, but for the collect step.
   */
  private static Date getAtRowToCollectProjectedTime(WorkAssignment inWorkAssignment) {
    List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEquals("Did not find the required job step projections", 1, jsps.size());
    JobStepProjection jsp = jsps.get(0);
    return jsp.getStartTime();
  }

  /**
   * Same as the drop-step actual-time lookup, but for "AYCO" events.
   */
  private static Date getAtRowToCollectActualTime(WorkAssignment inWorkAssignment) {
    Che waChe = inWorkAssignment.getWorkassignmentChe();
    assertNotNull(waChe);
    EcEvent event = null;
    List<EcEvent> events = EcEvent.findByWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "AYCO");
    if (events != null && !events.isEmpty()) {
      event = events.get(0);
    }
    assertNotNull(event);
    return event.getEceventTimestamp();
  }

  /**
   * Both expectations use anyTimes so the component may call them any number of times. Calling any
   * other method on this default mock throws an AssertionError after replay.
   */
  private static IAscModelReaderContext getMockReaderContext(final StackBlock inStowageBlock) {
    IAscModelReaderContext mock = EasyMock.createMock(IAscModelReaderContext.class);
    EasyMock.expect(mock.getOptionalProperty("MAIN_STOWAGE_BLOCK")).andReturn(inStowageBlock).anyTimes();
    // getMockAscModel runs once while recording, so every getModel call returns the same model and
    // the same snapshot time.
    EasyMock.expect(mock.getModel()).andReturn(getMockAscModel()).anyTimes();
    EasyMock.replay(mock);
    return mock;
  }

  private static IAscModelMutator getMockAscModel() {
    IAscModelMutator mock = EasyMock.createMock(IAscModelMutator.class);
    // timeNow is evaluated once here, so the snapshot time stays fixed for the whole test, and the
    // one-minute backdating is measured from it.
    EasyMock.expect(mock.getSnapshotTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
    EasyMock.replay(mock);
    return mock;
  }

  /**
   * Subclass of the component under test. Its doRun runs the injected checks, and its public
   * overrides only delegate to the superclass so the enclosing test can call the lookups directly.
   */
  private static class TestAscModelReaderComponent extends AbstractAscModelReaderComponent {
    private Runnable _test;
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
      // setTest must be called before run, or _test is null here.
      _test.run();
    }

    void setTest(Runnable inTest) {
      _test = inTest;
    }

    @Override
    protected Logger getLogger() {
      // Component logging goes through the test class's logger.
      return LOGGER;
    }

    @Override
    public @Nullable Date findTransferTimeForInboundItv(WorkInstruction inAscWi) {
      return super.findTransferTimeForInboundItv(inAscWi);
    }

    @Override
    public @Nullable Date findTransferTimeForOutboundItv(WorkInstruction inItvWi) {
      return super.findTransferTimeForOutboundItv(inItvWi);
    }

    @Override
    public Date getDefaultTransferTimeForStaleProjections() {
      return super.getDefaultTransferTimeForStaleProjections();
    }
  }

  private static final Logger LOGGER = Logger.getLogger(AbstractAscModelReaderComponentSaTestSuite.class);
}
