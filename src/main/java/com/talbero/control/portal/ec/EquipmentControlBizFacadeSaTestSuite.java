/*
 * Tests EquipmentControlBizFacade by driving its public operations against EasyMock and PowerMock
 * doubles and checking the outcome. Most tests follow one chain: the user context yields scope
 * coordinates, the YARD level of those coordinates yields a yard key, and the facade then calls
 * sendXmlRdtMessage on the injected Ecn4MessageProcessor. In each test, every expectation is
 * recorded and every mock is replayed before the facade is called. testUnavailable instead feeds
 * an XML message into a FromEcn4MsgProcessor cache from a second thread and reads it back through
 * the facade's observable. testGetFromEcn4MsgProcessor checks that concurrent observable requests
 * create the bootstrap at most once.
 */
package com.talbero.control.portal.ec;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.xmlrdt.Ecn4MessageProcessor;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.cache.RxMap;
import com.talbero.framework.util.BizFailureFake;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFake;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;
import org.testng.TestException;

import rx.observables.BlockingObservable;

@RunWith(PowerMockRunner.class)
@PrepareForTest({EquipmentControlBizFacadeBootstrap.class,EquipmentControlBizFacade.class})
public class EquipmentControlBizFacadeSaTestSuite extends TestCase{
  
  // Wrapping the class in a PowerMockSuite makes a JUnit 3 runner load the tests through
  // PowerMock's class loader, which the static and private stubbing in the last test depends on.
  public static TestSuite suite() throws Exception{
    return new PowerMockSuite(EquipmentControlBizFacadeSaTestSuite.class.getSimpleName(), new Class[] { EquipmentControlBizFacadeSaTestSuite.class });
  }  
  
  // Checks that a message arriving on the inbound side appears on the observable as an UNAVAILABLE
  // update for the equipment named in the XML. A helper thread supplies the message while the test
  // thread blocks on the subscription.
  public void testUnavailable() throws Exception{
    FromEcn4MsgProcessor fromEcn4MsgProcessor = new FromEcn4MsgProcessor();
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    // The map key "YARD" has to match the yard path later passed to getEcMsgObservable, so the
    // facade picks up this real processor and not some other one.
    equipmentControlBizFacade.setFromEcn4MessageProcessors(Collections.singletonMap("YARD", fromEcn4MsgProcessor));

    Thread pushUnavAvail = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // The one-second delay gives the test thread time to reach getEcMsgObservable and
          // subscribe before the entry is put into the cache.
          Thread.sleep(1000);
        }catch (InterruptedException e) {
          TestCase.fail();
        }
        // The che element carries CHID R31 and the Unavail status, and these are exactly what the
        // assertions below expect to come out of the facade.
        String retMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='77'>" +
                "    <che CHID='R31' equipType='RTG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='C18' status='Unavail' locale='en_US' userID='1234'" +
                "         range='01'" +
                "         cheYardBlock='5B, 6B, 6BL, D/RTG'>" +
                "        <pool name='POOLC'>" +
                "            <list count='3' type='pow'>" +
                "                <pow name='C22' mode='Stop'/>" +
                "                <pow name='CR8' mode='OptimizeTrucks'/>" +
                "                <pow name='Housekeeping' mode='Stop'/>" +
                "            </list>" +
                "        </pool>" +
                "        <displayMsg msgID='0'>No Error</displayMsg>" +
                "    </che>" +
                "</message>";
        // The cache is taken from the same processor instance registered with the facade, so
        // whatever is put here travels to the test thread's subscription.
        RxMap<Long,String> rxCacheMap = fromEcn4MsgProcessor.getCachedEntityRxMap();
        rxCacheMap.put(1l, retMsg);
        // *Important* Dispose message from RxMap cache
        rxCacheMap.dispose();
      }
    });
    // The thread is started before subscribing; the subscribe call below blocks, so a thread
    // started after it would never run in time.
    pushUnavAvail.start();

    // Collects each emitted update so the assertions can inspect the first one after the stream
    // ends.
    List<EcUpdateMessage> results = new ArrayList<EcUpdateMessage>();
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    MessageCollectorFake mcFake = new MessageCollectorFake();
    // Asks for the stream of the yard registered above, then turns it into a BlockingObservable so
    // the test can wait on it synchronously.
    BlockingObservable<? extends EcUpdateMessage> observable = equipmentControlBizFacade
            .getEcMsgObservable(userContextMock, mcFake, "YARD").toBlocking();
    // A blocking subscribe returns only after the stream terminates, so the cache has to be
    // disposed after the put for the test to move on. If nothing was emitted, results.get(0) below
    // throws IndexOutOfBoundsException.
    observable.subscribe(message -> results.add(message));
    assertEquals("R31", results.get(0).getCheId());
    assertEquals(EcUpdateType.UNAVAILABLE, results.get(0).getEcObjectType());
  }
  
  // Happy path of login. The user context and scope coordinate mocks are default mocks with once()
  // expectations, so any extra or unexpected call makes EasyMock throw an AssertionError. That
  // error is not an Exception, so the catch below does not absorb it and the test still fails.
  public void testSuccessfulLogin(){
    final String retMsg = "<message type='2632' MSID='11'>" +
            "  <che CHID='CH01'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='test'/>" +
            "  </che>" +
        "</message>";
    // This yard key is what the scope coordinate mock returns for the YARD level, so the facade
    // treats the yard as resolved.
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    // A nice mock returns default values for calls that were not recorded, so other processor
    // methods the facade may call do not break the test.
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      // Records the first step of the chain: the facade reads the scope coordinates once from the
      // user context.
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      // replay switches the mock from recording to answering. The facade must only see replayed
      // mocks, or its calls would be recorded as new expectations.
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      // sendXmlRdtMessage returns void, so the call is made on the mock during recording and
      // expectLastCall registers it. The anyString and anyLong matchers leave the XML text and the
      // yard key unchecked.
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      // The test passes when login completes without throwing; outcomes written to the collector
      // are not asserted here.
      equipmentControlBizFacade.login(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "admin", "admin");
    }catch (Exception e) {
      // Turns any checked or runtime exception from the facade into a test failure carrying that
      // exception's message.
      fail(e.getMessage());
    }
  }

  // Runs four failure scenarios in sequence on one facade and one user context mock. For each
  // failure, the facade is expected to record an error in the MessageCollector rather than throw.
  public void testLoginFailure(){
    final String retMsg = "<message type='2632' MSID='11'>" +
            "  <che CHID='CH01'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='test'/>" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      // No Yard
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).anyTimes();
      EasyMock.replay(userContextMock);
      // A null yard key models a user with no yard scope. The facade should stop before sending
      // and report UNABLE_TO_SEND_RDT_MSG_NULL_YARD.
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(null).once();
      EasyMock.replay(scopeCoordinatesMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      MessageCollectorFake mcFake = new MessageCollectorFake();
      equipmentControlBizFacade.login(userContextMock, mcFake, "Y1", "CHE1", "admin", "admin");
      assertTrue(mcFake.hasError());
      // Only the first collected message is checked, and it is cast to UserMessage to read its
      // key.
      assertEquals(ArgoPropertyKeys.UNABLE_TO_SEND_RDT_MSG_NULL_YARD, ((UserMessage) mcFake.getMessages().get(0)).getMessageKey());
      
      // Invalid Yard
      EasyMock.reset(scopeCoordinatesMock);
      // reset drops the expectation already used by the first scenario. times(3) matches the three
      // remaining login calls, because this mock is not reset again: one lookup each in the
      // invalid-yard, socket and generic-failure scenarios.
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).times(3);
      EasyMock.replay(scopeCoordinatesMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      // The processor mock has only been in the recording state so far. Recording a BizViolation
      // throw here checks that a business violation from sending becomes an error with the same
      // key, UNABLE_TO_SEND_RDT_MSG_INVALID_YARD.
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall().andThrow(BizViolation.create(ArgoPropertyKeys.UNABLE_TO_SEND_RDT_MSG_INVALID_YARD, null, null)).once();
      EasyMock.replay(ecn4MessageProcessorMock);
      // A fresh collector per scenario keeps errors from the previous login from satisfying this
      // scenario's assertions.
      mcFake = new MessageCollectorFake();
      equipmentControlBizFacade.login(userContextMock, mcFake, "Y1", "CHE1", "admin", "admin");
      assertTrue(mcFake.hasError());
      assertEquals(ArgoPropertyKeys.UNABLE_TO_SEND_RDT_MSG_INVALID_YARD, ((UserMessage) mcFake.getMessages().get(0)).getMessageKey());
      
      // Unable to find socket
      EasyMock.reset(ecn4MessageProcessorMock);
      // After reset the processor is back in recording mode, so the new throw replaces the
      // BizViolation one. A BizFailureFake is expected to surface as UNABLE_TO_FIND_RDT_SOCKET.
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall().andThrow(new BizFailureFake(ArgoPropertyKeys.UNABLE_TO_FIND_RDT_SOCKET, null, null)).once();
      EasyMock.replay(ecn4MessageProcessorMock);
      mcFake = new MessageCollectorFake();
      equipmentControlBizFacade.login(userContextMock, mcFake, "Y1", "CHE1", "admin", "admin");
      assertTrue(mcFake.hasError());
      assertEquals(ArgoPropertyKeys.UNABLE_TO_FIND_RDT_SOCKET, ((UserMessage) mcFake.getMessages().get(0)).getMessageKey());
      
      // Generic send failure
      EasyMock.reset(ecn4MessageProcessorMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      // A TestNG TestException, which is a runtime exception, stands for an unexpected send
      // failure. Only hasError is asserted because no particular message key is required for this
      // case.
      EasyMock.expectLastCall().andThrow(new TestException("TEST Failure")).once();
      EasyMock.replay(ecn4MessageProcessorMock);
      mcFake = new MessageCollectorFake();
      equipmentControlBizFacade.login(userContextMock, mcFake, "Y1", "CHE1", "admin", "admin");
      assertTrue(mcFake.hasError());
      
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks that logout resolves the yard through the same scope chain and sends one message
  // without throwing.
  public void testLogout(){
    final String retMsg = "<message type='2632' MSID='22'>" +
            "  <che CHID='CH02'>" +
            "    <user AVAL='X'/>" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.logout(userContextMock, new MessageCollectorFake(), "Y1", "CHE1");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks that makeAvailable for yard "Y1" and equipment "CHE1" passes the yard lookup and send
  // without error.
  public void testMakeAvailable(){
    final String retMsg = "<message type='2632' MSID='33'>" +
            "  <che CHID='CH04'>" +
            "    <user AVAL='A' />" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.makeAvailable(userContextMock, new MessageCollectorFake(), "Y1", "CHE1");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Same check for makeUnAvailable; the mocks are recorded the same way as in testMakeAvailable.
  public void testMakeUnAvailable(){
    final String retMsg = "<message type='2632' MSID='44'>" +
            "  <che CHID='CH05'>" +
            "    <user AVAL='U' PGRM='CHE'/>" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.makeUnAvailable(userContextMock, new MessageCollectorFake(), "Y1", "CHE1");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks that setChePosition with position "TPOS" reaches the send step; the send matchers
  // accept any message built from it.
  public void testSetChePosition(){
    final String retMsg = "<message type='2632' MSID='44'>" +
            "  <che CHID='CH05'>" +
            "    <position PPOS='%s'/>" +
            "    <user AVAL='A' />" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setChePosition(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TPOS");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks that requestJobList with a count of 5 resolves the yard and sends without throwing.
  public void testRequestJobList(){
    final String retMsg = "<message type='2724' MSID='55'>" +
            "  <che CHID='CH06'>" +
            "    <joblist size='5'/>" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.requestJobList(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", 5);
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks selectJob for container "TEST_EQID" with the boolean flag false, through the usual yard
  // lookup and send.
  public void testSelectJob(){
    final String retMsg = "<message type='2630' MSID='66'>" +
            "  <che CHID='CH07' action='A'>" +
            "   <container EQID='%s'/>" +
            "  </che>" +
        "</message>";
    final long yardGkey = 19238L;

    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.selectJob(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TEST_EQID", false);
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks that completeJob builds its message from an IEcJobPosition. Each of the four getters is
  // expected exactly once on a default mock, so reading a getter twice or calling any other method
  // of the position throws an AssertionError.
  public void testCompleteJob(){
    final long yardGkey = 19238L;
    // These strings are returned unchanged by the position mock and only need to be values the
    // facade accepts.
    final String positionId = "5B50706.5";
    final String positionRefId = "Y.OAK:5B.507.06.5";
    final String locSlotOnCarriage = "3";
    final String positionQualifier = "Y";
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    IEcJobPosition ecJobPositionMock = (IEcJobPosition)EasyMock.createMock(IEcJobPosition.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      EasyMock.expect(ecJobPositionMock.getPositionId()).andReturn(positionId).once();
      EasyMock.expect(ecJobPositionMock.getPositionRefId()).andReturn(positionRefId).once();
      EasyMock.expect(ecJobPositionMock.getLocSlotOnCarriage()).andReturn(locSlotOnCarriage).once();
      EasyMock.expect(ecJobPositionMock.getPositionQualifier()).andReturn(positionQualifier).once();
      EasyMock.replay(ecJobPositionMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.completeJob(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TEST_EQID", ecJobPositionMock);
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // Identical to testCompleteJob except that the position qualifier is "I" rather than "Y", so
  // completeJob is exercised with a second qualifier value.
  public void testCompleteJobWithInternalTruck(){
    final long yardGkey = 19238L;
    final String positionId = "5B50706.5";
    final String positionRefId = "Y.OAK:5B.507.06.5";
    final String locSlotOnCarriage = "3";
    final String positionQualifier = "I";
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    IEcJobPosition ecJobPositionMock = (IEcJobPosition)EasyMock.createMock(IEcJobPosition.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      EasyMock.expect(ecJobPositionMock.getPositionId()).andReturn(positionId).once();
      EasyMock.expect(ecJobPositionMock.getPositionRefId()).andReturn(positionRefId).once();
      EasyMock.expect(ecJobPositionMock.getLocSlotOnCarriage()).andReturn(locSlotOnCarriage).once();
      EasyMock.expect(ecJobPositionMock.getPositionQualifier()).andReturn(positionQualifier).once();
      EasyMock.replay(ecJobPositionMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.completeJob(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TEST_EQID", ecJobPositionMock);
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // Checks cancelTargetJob for equipment "CHE1" against the standard yard lookup and send
  // expectations.
  public void testCancelTargetJob(){
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.cancelTargetJob(userContextMock, new MessageCollectorFake(), "Y1", "CHE1");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks createRehandle for container "TEST_EQID"; success means no exception reached the test.
  public void testCreateRehandle(){
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.createRehandle(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TEST_EQID");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // Checks completeRehandleToGround, which also takes a ground position string ("CA21931.1")
  // besides the container id.
  public void testCompleteRehandleToGround(){
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.completeRehandleToGround(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TEST_EQID", "CA21931.1");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // Checks cancelRehandle for container "TEST_EQID" through the same recorded chain.
  public void testCancelRehandle(){
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.cancelRehandle(userContextMock, new MessageCollectorFake(), "Y1", "CHE1", "TEST_EQID");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // setTruckConnected takes only the equipment id and no yard name, yet the yard key is still
  // expected to come from the user context's scope coordinates.
  public void testSetTruckConnected() {
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setTruckConnected(userContextMock,new MessageCollectorFake(), "CHE1");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // Exercises carryContainerToDestForTruck with two position strings and the TRUCK_EMPTY_TO_ORIGIN
  // update type, using the shared send expectations.
  public void testClickNextButtonForTruckJob() {
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.carryContainerToDestForTruck(userContextMock,new MessageCollectorFake(), "CHE1", "6G613", "6G623", EcUpdateType.TRUCK_EMPTY_TO_ORIGIN);
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }

  // Exercises signalContainerLiftedForTruck with equipment "CHE1" and a container id.
  public void testClickCompleteButtonForTruckJob() {
    final long yardGkey = 19238L;
    EquipmentControlBizFacade equipmentControlBizFacade = new EquipmentControlBizFacade();
    Ecn4MessageProcessor ecn4MessageProcessorMock = EasyMock.createNiceMock(Ecn4MessageProcessor.class);
    UserContext userContextMock = (UserContext) EasyMock.createMock(UserContext.class);
    ScopeCoordinates scopeCoordinatesMock = (ScopeCoordinates) EasyMock.createMock(ScopeCoordinates.class);
    try {
      EasyMock.expect(userContextMock.getScopeCoordinate()).andReturn(scopeCoordinatesMock).once();
      EasyMock.replay(userContextMock);
      EasyMock.expect(scopeCoordinatesMock.getScopeLevelCoord(ArgoScope.YARD.intValue())).andReturn(yardGkey).once();
      EasyMock.replay(scopeCoordinatesMock);
      ecn4MessageProcessorMock.sendXmlRdtMessage(EasyMock.anyString(), EasyMock.anyLong());
      EasyMock.expectLastCall();
      EasyMock.replay(ecn4MessageProcessorMock);
      equipmentControlBizFacade.setEcn4MessageProcessor(ecn4MessageProcessorMock);
      equipmentControlBizFacade.signalContainerLiftedForTruck(userContextMock,new MessageCollectorFake(), "CHE1", "ABCD1234567");
    }catch (Exception e) {
      fail(e.getMessage());
    }
  }
  
  // Checks that many concurrent getEcMsgObservable calls lead to at most one creation of the
  // bootstrap that supplies the message processors. The private static getYardPaths and the
  // facade's private getEquipControlBizFacadeBootstrap are both replaced so that creations can be
  // counted.
  public void testGetFromEcn4MsgProcessor() throws Exception {
    // Only getYardPaths is stubbed; other static methods of the bootstrap class keep their real
    // behaviour.
    PowerMock.mockStaticPartialNice(EquipmentControlBizFacadeBootstrap.class, "getYardPaths");
    final List<String> yardPaths = new ArrayList<String>();
    // The stub returns this exact list object, so the yards added later are visible to anyone who
    // reads it.
    PowerMock.expectPrivate(EquipmentControlBizFacadeBootstrap.class, "getYardPaths").andReturn(yardPaths).anyTimes();
    PowerMock.replay(EquipmentControlBizFacadeBootstrap.class);
    // Counts how many times the stubbed bootstrap factory runs; the check at the end allows at
    // most one.
    final AtomicInteger numInitCalls = new AtomicInteger(0);
    final MessageCollector msgCollector = new MessageCollectorFake();
    final UserContext userContext = (UserContext)EasyMock.createNiceMock(UserContext.class);
    final ToEcn4MsgProcessor toEcn4MsgProcessor = (ToEcn4MsgProcessor)EasyMock.createNiceMock(ToEcn4MsgProcessor.class);
    final FromEcn4MsgProcessor fromEcn4MsgProcessor = (FromEcn4MsgProcessor)EasyMock.createNiceMock(FromEcn4MsgProcessor.class);
    // These nice mocks have no recorded behaviour. They only need to exist as processor instances
    // and return defaults when called.
    EasyMock.replay(userContext, toEcn4MsgProcessor, fromEcn4MsgProcessor);
    // The facade's real default constructor runs, and only getEquipControlBizFacadeBootstrap is
    // replaced; all other facade methods stay real.
    EquipmentControlBizFacade facade = PowerMock.createNicePartialMockAndInvokeDefaultConstructor(EquipmentControlBizFacade.class, "getEquipControlBizFacadeBootstrap");
    PowerMock.expectPrivate(facade, "getEquipControlBizFacadeBootstrap", EasyMock.anyString())
      .andAnswer(() -> {
        final String origYardPath = (String)EasyMock.getCurrentArguments()[0];
        final Map<String, ToEcn4MsgProcessor> toMsgProcessorMap =  new HashMap<String, ToEcn4MsgProcessor>();
        final Map<String, FromEcn4MsgProcessor> fromMsgProcessorMap = new HashMap<String, FromEcn4MsgProcessor>();
        for (final String yardPath : yardPaths) {
          toMsgProcessorMap.put(yardPath, toEcn4MsgProcessor);
          fromMsgProcessorMap.put(yardPath, fromEcn4MsgProcessor);
        }
        // Incremented once per bootstrap creation, from whichever pool thread triggers it.
        numInitCalls.incrementAndGet();
        final EquipmentControlBizFacadeBootstrap bootstrap = (EquipmentControlBizFacadeBootstrap)PowerMock.createNiceMock(EquipmentControlBizFacadeBootstrap.class);
        EasyMock.expect(bootstrap.getToEcn4MessageProcessors()).andReturn(toMsgProcessorMap).anyTimes();
        EasyMock.expect(bootstrap.getFromEcn4MessageProcessors()).andReturn(fromMsgProcessorMap).anyTimes();
        PowerMock.replay(bootstrap);
        return bootstrap;
      }).anyTimes();
    PowerMock.replay(facade);
    // The yards are added after the stubs are replayed but before any task runs, and since the
    // answer reads the list at call time, the maps include "YARD3", the yard every task requests.
    yardPaths.add("YARD1");
    yardPaths.add("YARD2");
    yardPaths.add("YARD3");
    // With 25 threads for 25 tasks, each task can run on its own thread, so the calls overlap as
    // much as the pool allows.
    final int threadPoolSize = 25;
    final ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize);
    for (int i=0; i <threadPoolSize; i++) {
      executorService.submit(() -> {
        facade.getEcMsgObservable(userContext, msgCollector, "YARD3");
      });
    }
    // shutdown has not been requested yet, so awaitTermination returns only when its 5-second
    // timeout runs out, which gives the tasks that long to finish. An exception thrown inside a
    // task stays in its unread Future, so only the counter decides the result.
    executorService.awaitTermination(5, TimeUnit.SECONDS);
    executorService.shutdown();
    // More than one creation means parallel first calls each built their own bootstrap, and the
    // test fails with a RuntimeException.
    if(numInitCalls.get() > 1) {
      throw new RuntimeException("Message processors are trying to initialize multiple times");
    }
  }
}
