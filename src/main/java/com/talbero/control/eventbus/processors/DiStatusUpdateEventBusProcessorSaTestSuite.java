/*
 * Tests how the drive-instruction status processor filters bus events and posts update tasks for
 * work queues. Most tests build events by hand and call a processor created by the test, with the
 * task poster swapped for an EasyMock mock so that each posting can be checked and captured. The
 * last test instead enables event distribution and uses the processor bean from the application
 * context, so events come from real drive-instruction changes. Data is created in a yard session,
 * and only gkeys leave the lambda. Later steps hydrate the entities again from those gkeys.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.XpsTaskPoster;
import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.dispatch.BaseDispatchAdditionalAhtTestCase;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.easymock.Capture;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;

public class DiStatusUpdateEventBusProcessorSaTestSuite extends BaseDispatchAdditionalAhtTestCase {

  public DiStatusUpdateEventBusProcessorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The one-time setup runs only once per JVM, because the flag is static and survives across
    // test instances.
    if (!_initialized) {
      oneTimeSetup();
      _initialized = true;
    }
    // This is reset on every setUp, so enabling distribution in testRealDiWithWq does not carry
    // over to later tests.
    EventBusTestUtils.setEventDistribution(false);
  }

  public void testFilterCriteria() {
    IBusEvent event = createMock(IBusEvent.class);
    // With no status field, the filter must ask about the work-queue field exactly once, and
    // verify checks it; both absent gives false.
    expect(event.isFieldPresent(ControlField.DI_STATUS)).andReturn(false).once();
    expect(event.isFieldPresent(ControlField.DI_WORK_QUEUE_GKEY)).andReturn(false).once();
    assertFilterEventReturns(event, false);

    reset(event);
    expect(event.isFieldPresent(ControlField.DI_STATUS)).andReturn(false).once();
    expect(event.isFieldPresent(ControlField.DI_WORK_QUEUE_GKEY)).andReturn(true).once();
    assertFilterEventReturns(event, true);

    reset(event);
    expect(event.isFieldPresent(ControlField.DI_STATUS)).andReturn(true).once();
    // With the status present, the work-queue check may be skipped, so anyTimes allows zero calls;
    // the result must be true either way.
    expect(event.isFieldPresent(ControlField.DI_WORK_QUEUE_GKEY)).andReturn(true).anyTimes();
    assertFilterEventReturns(event, true);


    reset(event);
    expect(event.isFieldPresent(ControlField.DI_STATUS)).andReturn(true).once();
    expect(event.isFieldPresent(ControlField.DI_WORK_QUEUE_GKEY)).andReturn(true).anyTimes();
    assertFilterEventReturns(event, true);
  }

  /**
   * Tests that summit task is not posted for DI without work queue
   */
  public void testDiWithoutWq() {
    final AtomicReference<Long> diGkey = new AtomicReference<>();

    assertFalse(sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = createDriveInstruction(DriveInstructionStatusEnum.PLANNED);

      assertNotNull(di);
      diGkey.set(di.getDiGkey());
    }).hasError());

    // No expectations are recorded, so any call to the poster between replay and verify fails the
    // test.
    final XpsTaskPoster mockPoster = createMock(XpsTaskPoster.class);
    _processor.setXpsTaskPoster(mockPoster);

    //Entity Created - PLANNED di
    replay(mockPoster);
    // The created event carries the PLANNED status that processEntityCreatedEvent always supplies.
    processEntityCreatedEvent(diGkey.get());
    verify(mockPoster);

    reset(mockPoster);
    //UnderwayCount generic di
    replay(mockPoster);
    // Even a move to UNDERWAY must post nothing when the drive instruction has no work queue.
    processEntityUpdatedEvent(diGkey.get(), DriveInstructionStatusEnum.UNDERWAY);
    verify(mockPoster);
  }

  /**
   * Test that summit task is posted when the DI is created and its status is changed to underway/complete
   */
  public void testDiWithWq() {
    final AtomicReference<Long> diGkey = new AtomicReference<>();
    final AtomicReference<Long> wqGkey = new AtomicReference<>();

    assertFalse(sessionForYard1111().invokeRunnable(() -> {
      final WorkQueue wq = findWorkQueue("WQ101_1");
      final DriveInstruction di = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);

      assertNotNull(wq);
      assertNotNull(di);

      wqGkey.set(wq.getWqGkey());
      diGkey.set(di.getDiGkey());
    }).hasError());

    // Ends the Hibernate session before processing, so the processor's handling is not served by
    // the session used to create the data.
    endHibernate();

    final XpsTaskPoster mockPoster = createMock(XpsTaskPoster.class);
    final Capture<List<Entity>> capturedEntities = new Capture<>();

    // Recording this void call while the mock is still unreplayed sets up one expected call, and
    // its list argument is captured.
    mockPoster.postUpdateTasksForEntities(capture(capturedEntities));
    _processor.setXpsTaskPoster(mockPoster);

    //1. Entity Created - PLANNED di
    replay(mockPoster);
    processEntityCreatedEvent(diGkey.get());
    verify(mockPoster);
    // The first captured entity must be the WQ101_1 work queue found during setup.
    assertCaptured(capturedEntities, wqGkey.get());

    //2. UnderwayCount di and wq
    reset(mockPoster);
    final Capture<List<Entity>> capturedEntitiesForUnderwayCount = new Capture<>();
    mockPoster.postUpdateTasksForEntities(capture(capturedEntitiesForUnderwayCount));
    replay(mockPoster);
    processEntityUpdatedEvent(diGkey.get(), DriveInstructionStatusEnum.UNDERWAY);
    verify(mockPoster);
    assertCaptured(capturedEntitiesForUnderwayCount, wqGkey.get());

    //3. Complete di and wq
    reset(mockPoster);
    final Capture<List<Entity>> capturedEntitiesForComplete = new Capture<>();
    mockPoster.postUpdateTasksForEntities(capture(capturedEntitiesForComplete));
    replay(mockPoster);
    processEntityUpdatedEvent(diGkey.get(), DriveInstructionStatusEnum.COMPLETE);
    verify(mockPoster);
    assertCaptured(capturedEntitiesForComplete, wqGkey.get());
  }

  /**
   * Test that summit task is posted when the DI is created and its status is changed to underway/complete
   */
  public void testRealDiWithWq() {
    // Events published by real entity changes now reach the context bean, not the _processor
    // field, which only receives the same mock.
    EventBusTestUtils.setEventDistribution(true);
    final XpsTaskPoster mockPoster = createMock(XpsTaskPoster.class);
    final DriveInstructionStatusUpdateEventBusProcessor eventBusProcessor =
        (DriveInstructionStatusUpdateEventBusProcessor) PortalApplicationContext.getBean("driveInstructionStatusUpdateEventBusProcessor");
    eventBusProcessor.setXpsTaskPoster(mockPoster);

    final Capture<List<Entity>> capturedEntities = new Capture<>();
    mockPoster.postUpdateTasksForEntities(capture(capturedEntities));
    _processor.setXpsTaskPoster(mockPoster);

    //1. Entity Created - PLANNED di
    replay(mockPoster);

    final AtomicReference<Long> wqGkey = new AtomicReference<>();
    final AtomicReference<Long> diGkey = new AtomicReference<>();

    assertFalse(sessionForYard1111().invokeRunnable(() -> {
      final WorkQueue wq = findWorkQueue("WQ101_1");
      final DriveInstruction di = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);

      assertNotNull("Drive instruction should not be null", di);
      diGkey.set(di.getDiGkey());
      wqGkey.set(wq.getWqGkey());
    }).hasError());

    // assertCaptured runs before verify because delivery may finish after invokeRunnable returns;
    // it waits for the capture first.
    assertCaptured(capturedEntities, wqGkey.get());
    verify(mockPoster);

    //2. UnderwayCount di and wq
    reset(mockPoster);
    final Capture<List<Entity>> capturedEntitiesForUnderwayCount = new Capture<>();
    mockPoster.postUpdateTasksForEntities(capture(capturedEntitiesForUnderwayCount));

    replay(mockPoster);

    assertFalse(sessionForYard1111().invokeRunnable(() -> {
      // Hydrating and updating the status inside a yard session is what publishes the update
      // event.
      final DriveInstruction di = DriveInstruction.hydrate(diGkey.get());
      di.updateDiStatus(DriveInstructionStatusEnum.UNDERWAY);
    }).hasError());

    assertCaptured(capturedEntitiesForUnderwayCount, wqGkey.get());
    verify(mockPoster);

    //3. Complete di and wq
    reset(mockPoster);
    final Capture<List<Entity>> capturedEntitiesForComplete = new Capture<>();
    mockPoster.postUpdateTasksForEntities(capture(capturedEntitiesForComplete));
    replay(mockPoster);
    assertFalse(sessionForYard1111().invokeRunnable(() -> {
      final DriveInstruction di = DriveInstruction.hydrate(diGkey.get());
      di.updateDiStatus(DriveInstructionStatusEnum.COMPLETE);
    }).hasError());
    assertCaptured(capturedEntitiesForComplete, wqGkey.get());
    verify(mockPoster);
  }

  private void assertCaptured(final Capture<List<Entity>> inCapture, @NotNull final Long inWqGkey) {
    // Runs in a yard session because WorkQueue.hydrate needs one. A failed assertion inside the
    // runnable shows up as hasError, and the assertion below turns that into a test failure.
    final boolean hasError = sessionForYard1111().invokeRunnable(() -> {
      // Waits for the capture with a 2000L limit. This covers events that are handled
      // asynchronously.
      awaitCapture(inCapture, 2000L);
      assertTrue(inCapture.hasCaptured());
      final WorkQueue wq = WorkQueue.hydrate(inWqGkey);
      // Only the first element of the captured list is compared; any other entities in the list
      // are not checked.
      assertEquals("The captured work queue should match", wq, inCapture.getValue().get(0));
    }).hasError();
    assertFalse("Error not expected while awaiting to capture the work queue", hasError);
  }

  private void assertFilterEventReturns(final IBusEvent inEvent, final boolean inExpectedValue) {
    // Replaying here means the caller's recorded expectations are the only isFieldPresent calls
    // allowed, and verify then checks that each once() call happened.
    replay(inEvent);
    // The filter is called with an empty property map, so only the event's fields can decide the
    // result.
    assertEquals("filter - expected to return ", inExpectedValue, _processor.filter(inEvent, Collections.emptyMap()));
    verify(inEvent);
  }

  private void processEntityCreatedEvent(@NotNull final Long inDiGkey) {
    processEvent(BusEventTypeEnum.DB_ENTITY_CREATED, inDiGkey, DriveInstructionStatusEnum.PLANNED);
  }

  private void processEntityUpdatedEvent(@NotNull final Long inDiGkey,
                                         @Nullable final DriveInstructionStatusEnum inStatusEnum) {
    processEvent(BusEventTypeEnum.DB_ENTITY_UPDATED, inDiGkey, inStatusEnum);
  }

  private void processEvent(@NotNull final BusEventTypeEnum inEventType, @NotNull final Long inDiGkey,
                            @Nullable final DriveInstructionStatusEnum inStatusEnum) {
    final Map<MetafieldId, Serializable> attributes = new HashMap<>(16);
    attributes.put(ControlField.DI_GKEY, inDiGkey);
    // A null status leaves DI_STATUS out of the event altogether, not present with a null value.
    if (inStatusEnum != null) {
      attributes.put(ControlField.DI_STATUS, inStatusEnum);
    }

    // The event names the DriveInstruction entity with DI_GKEY as its key field, in the test
    // user's yard 1111 context.
    IBusEvent busEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), inEventType.getKey(), "DriveInstruction",
                                          ControlField.DI_GKEY,
                                          attributes);

    // Calling innerProcess directly skips filter and event distribution, so only the processing
    // logic is exercised.
    _processor.innerProcess(busEvent);
  }

  /**
   * Static so that oneTimeSetup runs once for all tests, not once per test-method instance.
   */
  private static boolean _initialized;
  /**
   * Each test instance gets its own processor, and the tests inject a mock poster into it before
   * processing.
   */
  private final DriveInstructionStatusUpdateEventBusProcessor _processor = new DriveInstructionStatusUpdateEventBusProcessor();
}
