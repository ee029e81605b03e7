/*
 * Tests TlsN4GroupIdAssigner.getGroupIdForChe by faking its collaborators with EasyMock and
 * PowerMock. Every test follows the same order. It mocks the static lookups in UserContextUtils,
 * PortalApplicationContext and MessageCollectorFactory, records the facade and collector calls it
 * expects, and replays every mock. Only then does it build the assigner from a coordinate string,
 * call it with CHE id "TT001" and verify the mocks. The cases cover a work-assignment id
 * ("wa:WA-444"), three fallbacks to the CHE id ("che:TT001"), and two failures where the message
 * collector reports an error.
 */
package com.talbero.control.eci.client;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.portal.IArgoBizFacade;
import com.talbero.control.beans.tls.CHESequenceEvent;
import com.talbero.control.eci.client.impl.TlsN4GroupIdAssigner;
import com.talbero.control.portal.IEciBizFacade;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

import static com.talbero.framework.portal.context.UserContextUtils.getSystemUserContext;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

/**
 * PowerMock can only fake static methods of classes listed in PrepareForTest. A class passed to
 * mockStatic below that is not listed here would keep running its real static code.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest( { UserContextUtils.class, PortalApplicationContext.class, MessageCollectorFactory.class })

/**
 * TlsN4GroupIdAssigner test
 */
public class TlsN4GroupIdAssignerSaTestSuite extends TestCase {

  /**
   * One-argument constructor to allow the test runner to instantiate the test instance.
   *
   * @param inTestName test name
   */
  public TlsN4GroupIdAssignerSaTestSuite(final String inTestName) {
    // Under JUnit 3 the name picks the single test method this instance runs.
    super(inTestName);
  }

  /**
   * Test suite
   *
   * @return test suite
   * @throws Exception ex
   */
  public static TestSuite suite() throws Exception {

    // Wrapping the class in PowerMockSuite runs each test through PowerMock's class loader, which
    // is what makes the static mocks of the prepared classes take effect.
    return new PowerMockSuite(TlsN4GroupIdAssignerSaTestSuite.class.getSimpleName(),
                                                   TlsN4GroupIdAssignerSaTestSuite.class);
  }


  /**
   * Tests that a CHE with an active work assignment gets the work assignment group id
   */
  @Test
  public void testGetGroupIdForChe() {


    UserContext systemUserContext = createMock(UserContext.class);
    UserContext tlsUserContext = createMock(UserContext.class);
    PowerMock.mockStatic(UserContextUtils.class);

    // The two overloads return different contexts: the scoped one gives the TLS context and the
    // no-argument one gives the system context. Each is expected once, so verify fails if the
    // assigner calls either one more or fewer times.
    expect(getSystemUserContext(anyObject(ScopeCoordinates.class))).andReturn(tlsUserContext).once();
    expect(getSystemUserContext()).andReturn(systemUserContext).once();

    ScopeCoordinates scopeCoordinates = createMock(ScopeCoordinates.class);

    IArgoBizFacade argoBizFacade = createMock(IArgoBizFacade.class);
    IEciBizFacade eciBizFacade = createMock(IEciBizFacade.class);

    PowerMock.mockStatic(PortalApplicationContext.class);
    // The assigner is expected to fetch both facades by these bean names, once each. Any other
    // name, or a repeated lookup, is an unexpected call on the static mock.
    expect(PortalApplicationContext.getBean("argoBizFacade")).andReturn(argoBizFacade).once();
    expect(PortalApplicationContext.getBean("eciBizFacade")).andReturn(eciBizFacade).once();

    // stubs for scope coordinates
    expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                             anyString(), anyString(), anyString(), anyString()))
        .andReturn(scopeCoordinates);
    // The coordinate goes only to the constructor. Because every getScopeCoordinates argument
    // matches anyString, the test does not check how this value is split into the four strings.
    String tlsCoordinate = "OPR1/CPX11/FCY111/YRD1111";
    // A void method is recorded by calling it in record mode and then calling expectLastCall. With
    // no count, it must happen exactly once.
    scopeCoordinates.setBusinessCoords(anyObject(String[].class));
    expectLastCall();


    ValueObject valueObject = createMock(ValueObject.class);
    // All arguments match anything, so this checks only that the active work assignment is loaded
    // once, and it hands the stubbed value object back to the assigner.
    expect(
        eciBizFacade.loadActiveWaValuesForCheId(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                                anyString(), anyObject(MetafieldId.class), anyObject(MetafieldId.class),
                                                anyObject(MetafieldId.class))).andReturn(valueObject)
        .once();
    // The "l" suffix makes the value a Long. The expected result "wa:WA-444" is the prefix
    // "wa:WA-" followed by this gkey, 444.
    expect(valueObject.getFieldValue(MetafieldIdFactory.valueOf("workassignmentGkey"))).andReturn(444l).once();
    // TRANSFER_OUT is a purpose that keeps the work-assignment group id, so the result uses the
    // gkey.
    expect(valueObject.getFieldValue(MetafieldIdFactory.valueOf("workassignmentMovePurposeEnum")))
        .andReturn(WaMovePurposeEnum.TRANSFER_OUT).once();

    // stubs for message collector
    MessageCollector messageCollector = createMock(MessageCollector.class);
    PowerMock.mockStatic(MessageCollectorFactory.class);
    expect(MessageCollectorFactory.createMessageCollector()).andReturn(
        messageCollector).once();
    // The collector is checked for errors exactly twice, and both checks report no error. One
    // check more or fewer fails verify.
    expect(messageCollector.hasError()).andReturn(false).times(2);

    // Mocks made with EasyMock.createMock must be replayed here. replayAll then replays the static
    // mocks created through PowerMock, and the assigner is only built after both.
    replay(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
           scopeCoordinates);
    replayAll();

    // subject to test
    TlsN4GroupIdAssigner tlsN4GroupIdAssigner = new TlsN4GroupIdAssigner(tlsCoordinate);
    try {
      String cheId = "TT001";
      // In this case getGroupIdForChe returns the group id of the CHE's active work assignment.
      String resultingGroupId = tlsN4GroupIdAssigner.getGroupIdForChe(cheId);
      // Verify runs before the assertion, so a missed or extra collaborator call fails the test
      // even when the returned id is correct.
      verify(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
             scopeCoordinates);
      verifyAll();
      String expected = "wa:WA-444";
      Assert.assertEquals(expected, resultingGroupId);
    } catch (Exception ex) {
      // Only an Exception is turned into a failure. A failed assertEquals throws an Error, which
      // passes straight through this catch with its own message.
      Assert.fail("test failed for unexpected exception");
    }
  }

  /**
   * Tests that an unordered move purpose yields the CHE group id
   */
  @Test
  public void testGetGroupIdForCheSequenceEventUnorderedMovePurpose() {

    IArgoBizFacade argoBizFacade = createMock(IArgoBizFacade.class);
    IEciBizFacade eciBizFacade = createMock(IEciBizFacade.class);

    PowerMock.mockStatic(PortalApplicationContext.class);
    expect(PortalApplicationContext.getBean("argoBizFacade")).andReturn(argoBizFacade).once();
    expect(PortalApplicationContext.getBean("eciBizFacade")).andReturn(eciBizFacade).once();

    UserContext systemUserContext = createMock(UserContext.class);
    UserContext tlsUserContext = createMock(UserContext.class);
    PowerMock.mockStatic(UserContextUtils.class);

    expect(getSystemUserContext(anyObject(ScopeCoordinates.class))).andReturn(tlsUserContext).once();
    expect(getSystemUserContext()).andReturn(systemUserContext).once();

    // stubs for message collector
    MessageCollector messageCollector = createMock(MessageCollector.class);
    PowerMock.mockStatic(MessageCollectorFactory.class);
    expect(MessageCollectorFactory.createMessageCollector()).andReturn(
        messageCollector).once();
    expect(messageCollector.hasError()).andReturn(false).times(2);

    ScopeCoordinates scopeCoordinates = createMock(ScopeCoordinates.class);


    // stubs for scope coordinates
    expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                             anyString(), anyString(), anyString(), anyString()))
        .andReturn(scopeCoordinates);
    String tlsCoordinate = "OPR1/CPX11/FCY111/YRD1111";
    scopeCoordinates.setBusinessCoords(anyObject(String[].class));
    expectLastCall();


    ValueObject valueObject = createMock(ValueObject.class);
    expect(
        eciBizFacade.loadActiveWaValuesForCheId(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                                anyString(), anyObject(MetafieldId.class), anyObject(MetafieldId.class),
                                                anyObject(MetafieldId.class))).andReturn(valueObject)
        .once();
    // The gkey is still read once even though the result ignores it, so the assigner is expected
    // to read the gkey before it checks the purpose.
    expect(valueObject.getFieldValue(MetafieldIdFactory.valueOf("workassignmentGkey"))).andReturn(444l).once();
    // AHT_UNORDERED makes the assigner drop the work assignment and fall back to the CHE group.
    expect(valueObject.getFieldValue(MetafieldIdFactory.valueOf("workassignmentMovePurposeEnum")))
        .andReturn(WaMovePurposeEnum.AHT_UNORDERED).once();


    replay(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
           scopeCoordinates);
    replayAll();

    // subject to test
    TlsN4GroupIdAssigner tlsN4GroupIdAssigner = new TlsN4GroupIdAssigner(tlsCoordinate);
    try {
      String cheId = "TT001";
      String resultingGroupId = tlsN4GroupIdAssigner.getGroupIdForChe(cheId);
      verify(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
             scopeCoordinates);
      verifyAll();
      // For an unordered purpose the id is the CHE's own group, "che:" + cheId, giving "che:TT001",
      // the same as when no work assignment exists.
      String expected = "che:TT001";
      Assert.assertEquals(expected, resultingGroupId);
    } catch (Exception ex) {
      Assert.fail("test failed for unexpected exception");
    }
  }


  /**
   * Tests that a CHE without an active work assignment gets the CHE group id
   */
  @Test
  public void testGetGroupIdForCheSequenceEventNullWA() {

    IArgoBizFacade argoBizFacade = createMock(IArgoBizFacade.class);
    IEciBizFacade eciBizFacade = createMock(IEciBizFacade.class);

    PowerMock.mockStatic(PortalApplicationContext.class);
    expect(PortalApplicationContext.getBean("argoBizFacade")).andReturn(argoBizFacade).once();
    expect(PortalApplicationContext.getBean("eciBizFacade")).andReturn(eciBizFacade).once();

    UserContext systemUserContext = createMock(UserContext.class);
    UserContext tlsUserContext = createMock(UserContext.class);
    PowerMock.mockStatic(UserContextUtils.class);

    expect(getSystemUserContext(anyObject(ScopeCoordinates.class))).andReturn(tlsUserContext).once();
    expect(getSystemUserContext()).andReturn(systemUserContext).once();

    // stubs for message collector
    MessageCollector messageCollector = createMock(MessageCollector.class);
    PowerMock.mockStatic(MessageCollectorFactory.class);
    expect(MessageCollectorFactory.createMessageCollector()).andReturn(
        messageCollector).once();
    expect(messageCollector.hasError()).andReturn(false).times(2);

    ScopeCoordinates scopeCoordinates = createMock(ScopeCoordinates.class);


    // stubs for scope coordinates
    expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                             anyString(), anyString(), anyString(), anyString()))
        .andReturn(scopeCoordinates);
    String tlsCoordinate = "OPR1/CPX11/FCY111/YRD1111";
    scopeCoordinates.setBusinessCoords(anyObject(String[].class));
    expectLastCall();


    // This value object is never returned, because the load below yields null. Verifying it
    // therefore requires that no call is ever made on it.
    ValueObject valueObject = createMock(ValueObject.class);
    // A null result stands for "no active work assignment". With no getFieldValue expectations,
    // the assigner must return the CHE group without reading any field.
    expect(
        eciBizFacade.loadActiveWaValuesForCheId(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                                anyString(), anyObject(MetafieldId.class), anyObject(MetafieldId.class),
                                                anyObject(MetafieldId.class))).andReturn(null)
        .once();

    replay(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
           scopeCoordinates);
    replayAll();

    // subject to test
    TlsN4GroupIdAssigner tlsN4GroupIdAssigner = new TlsN4GroupIdAssigner(tlsCoordinate);
    try {
      String cheId = "TT001";
      String resultingGroupId = tlsN4GroupIdAssigner.getGroupIdForChe(cheId);
      verify(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
             scopeCoordinates);
      verifyAll();
      // The fallback id is "che:" followed by the CHE id, which gives "che:TT001".
      String expected = "che:TT001";
      Assert.assertEquals(expected, resultingGroupId);
    } catch (Exception ex) {
      Assert.fail("test failed for unexpected exception");
    }
  }

  /**
   * Tests that a work assignment without gkey yields the CHE group id
   */
  @Test
  public void testGetGroupIdForCheSequenceEventNullWAGkey() {

    IArgoBizFacade argoBizFacade = createMock(IArgoBizFacade.class);
    IEciBizFacade eciBizFacade = createMock(IEciBizFacade.class);

    PowerMock.mockStatic(PortalApplicationContext.class);
    expect(PortalApplicationContext.getBean("argoBizFacade")).andReturn(argoBizFacade).once();
    expect(PortalApplicationContext.getBean("eciBizFacade")).andReturn(eciBizFacade).once();

    UserContext systemUserContext = createMock(UserContext.class);
    UserContext tlsUserContext = createMock(UserContext.class);
    PowerMock.mockStatic(UserContextUtils.class);

    expect(getSystemUserContext(anyObject(ScopeCoordinates.class))).andReturn(tlsUserContext).once();
    expect(getSystemUserContext()).andReturn(systemUserContext).once();

    // stubs for message collector
    MessageCollector messageCollector = createMock(MessageCollector.class);
    PowerMock.mockStatic(MessageCollectorFactory.class);
    expect(MessageCollectorFactory.createMessageCollector()).andReturn(
        messageCollector).once();
    expect(messageCollector.hasError()).andReturn(false).times(2);

    ScopeCoordinates scopeCoordinates = createMock(ScopeCoordinates.class);


    // stubs for scope coordinates
    expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                             anyString(), anyString(), anyString(), anyString()))
        .andReturn(scopeCoordinates);
    String tlsCoordinate = "OPR1/CPX11/FCY111/YRD1111";
    scopeCoordinates.setBusinessCoords(anyObject(String[].class));
    expectLastCall();


    ValueObject valueObject = createMock(ValueObject.class);
    expect(
        eciBizFacade.loadActiveWaValuesForCheId(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                                anyString(), anyObject(MetafieldId.class), anyObject(MetafieldId.class),
                                                anyObject(MetafieldId.class))).andReturn(valueObject)
        .once();
    // A null gkey is the only field stubbed. Because no move-purpose read is expected, the
    // assigner must stop here and fall back: any further call on this mock throws.
    expect(valueObject.getFieldValue(MetafieldIdFactory.valueOf("workassignmentGkey"))).andReturn(null).once();

    CHESequenceEvent cheSequenceEvent = createMock(CHESequenceEvent.class);


    replay(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
           scopeCoordinates, cheSequenceEvent);
    replayAll();

    // subject to test
    TlsN4GroupIdAssigner tlsN4GroupIdAssigner = new TlsN4GroupIdAssigner(tlsCoordinate);
    try {
      String cheId = "TT001";
      String resultingGroupId = tlsN4GroupIdAssigner.getGroupIdForChe(cheId);
      verify(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
             scopeCoordinates, cheSequenceEvent);
      verifyAll();
      // The expected id is built from cheId, giving "che:TT001".
      String expected = "che:" + cheId;
      Assert.assertEquals(expected, resultingGroupId);
    } catch (Exception ex) {
      Assert.fail("test failed for unexpected exception");
    }
  }

  /**
   * Tests that an error while getting the user context raises an exception
   */
  @Test
  public void testGetGroupIdForCheSequenceEventWrongUserException() {

    // Only the argo facade is expected. Looking up the ECI facade in this case would be an
    // unexpected static call, so the assigner must fail before reaching it.
    IArgoBizFacade argoBizFacade = createMock(IArgoBizFacade.class);

    PowerMock.mockStatic(PortalApplicationContext.class);
    expect(PortalApplicationContext.getBean("argoBizFacade")).andReturn(argoBizFacade).once();

    UserContext systemUserContext = createMock(UserContext.class);
    UserContext tlsUserContext = createMock(UserContext.class);
    PowerMock.mockStatic(UserContextUtils.class);

    // Only the no-argument context lookup is expected. The scoped lookup and setBusinessCoords are
    // not recorded, so the first error check must end the flow before either is called.
    expect(getSystemUserContext()).andReturn(systemUserContext).once();

    ScopeCoordinates scopeCoordinates = createMock(ScopeCoordinates.class);


    // stubs for scope coordinates
    expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                             anyString(), anyString(), anyString(), anyString()))
        .andReturn(scopeCoordinates);
    String tlsCoordinate = "OPR1/CPX11/FCY111/YRD1111";



    // stubs for message collector
    MessageCollector messageCollector = createMock(MessageCollector.class);
    PowerMock.mockStatic(MessageCollectorFactory.class);
    expect(MessageCollectorFactory.createMessageCollector()).andReturn(
        messageCollector).once();
    // The first and only error check reports an error, so the scope lookup is treated as failed.
    expect(messageCollector.hasError()).andReturn(true).once();
    String errorMessage = "Error getting user context";
    // The collector's text is requested once, presumably to build the failure. Whether that text
    // appears in the thrown exception is not checked.
    expect(messageCollector.toLoggableString(anyObject(UserContext.class))).andReturn(errorMessage).times(1);


    String cheId = "TT001";



    replay(argoBizFacade, systemUserContext, messageCollector, tlsUserContext, scopeCoordinates);
    replayAll();

    // subject to test
    TlsN4GroupIdAssigner tlsN4GroupIdAssigner = new TlsN4GroupIdAssigner(tlsCoordinate);
    try {
      String resultingGroupId = tlsN4GroupIdAssigner.getGroupIdForChe(cheId);
      // fail throws an Error, not an Exception, so the catch below does not hide a missing
      // exception.
      fail("shouldn't reach this");
    } catch (Exception ex) {
      // pass
    }
    // Verification sits outside the try so that it runs after the expected exception. It confirms
    // the call sequence stopped right after the failed error check.
    verify(argoBizFacade, systemUserContext, messageCollector, tlsUserContext, scopeCoordinates);
    verifyAll();

  }


  /**
   * Tests that an error while loading the active work assignment raises an exception
   */
  @Test
  public void testGetGroupIdForCheSequenceEventExceptionWhileLoadingActiveWAForChe() {

    IArgoBizFacade argoBizFacade = createMock(IArgoBizFacade.class);
    IEciBizFacade eciBizFacade = createMock(IEciBizFacade.class);

    PowerMock.mockStatic(PortalApplicationContext.class);
    expect(PortalApplicationContext.getBean("argoBizFacade")).andReturn(argoBizFacade).once();
    expect(PortalApplicationContext.getBean("eciBizFacade")).andReturn(eciBizFacade).once();

    UserContext systemUserContext = createMock(UserContext.class);
    UserContext tlsUserContext = createMock(UserContext.class);
    PowerMock.mockStatic(UserContextUtils.class);

    expect(getSystemUserContext(anyObject(ScopeCoordinates.class))).andReturn(tlsUserContext).once();
    expect(getSystemUserContext()).andReturn(systemUserContext).once();

    ScopeCoordinates scopeCoordinates = createMock(ScopeCoordinates.class);


    // stubs for scope coordinates
    expect(argoBizFacade.getScopeCoordinates(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                             anyString(), anyString(), anyString(), anyString()))
        .andReturn(scopeCoordinates);
    String tlsCoordinate = "OPR1/CPX11/FCY111/YRD1111";
    scopeCoordinates.setBusinessCoords(anyObject(String[].class));
    expectLastCall();


    ValueObject valueObject = createMock(ValueObject.class);
    expect(
        eciBizFacade.loadActiveWaValuesForCheId(anyObject(UserContext.class), anyObject(MessageCollector.class),
                                                anyString(), anyObject(MetafieldId.class), anyObject(MetafieldId.class),
                                                anyObject(MetafieldId.class))).andReturn(valueObject)
        .once();


    // stubs for message collector
    MessageCollector messageCollector = createMock(MessageCollector.class);
    PowerMock.mockStatic(MessageCollectorFactory.class);
    expect(MessageCollectorFactory.createMessageCollector()).andReturn(
        messageCollector).once();
    // The first check passes and the second reports an error. This places the failure after the
    // work-assignment load, and since no getFieldValue is expected, before any field is read.
    expect(messageCollector.hasError()).andReturn(false).andReturn(true);

    String cheId = "TT001";
    String errorMessage = "Error getting work assignment for che TT001";
    // This error text mirrors the CHE id, but the test only requires that the loggable string is
    // fetched once.
    expect(messageCollector.toLoggableString(anyObject(UserContext.class))).andReturn(errorMessage).times(1);

    replay(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
           scopeCoordinates);
    replayAll();

    // subject to test
    TlsN4GroupIdAssigner tlsN4GroupIdAssigner = new TlsN4GroupIdAssigner(tlsCoordinate);
    try {
      // A result is never expected here. Reaching the next line means no exception was thrown and
      // the test fails.
      String resultingGroupId = tlsN4GroupIdAssigner.getGroupIdForChe(cheId);
      fail("shouldn't reach this");
    } catch (Exception ex) {
      //pass
    }
    // Any expectation not consumed before the throw, such as a recorded call the assigner skipped,
    // is reported here.
    verify(argoBizFacade, eciBizFacade, systemUserContext, messageCollector, tlsUserContext, valueObject,
           scopeCoordinates);
    verifyAll();
  }
}
