/*
 * Tests the submit command for SQL query overrides in two cases: non-empty query content, which
 * should reach the facade, broadcast the update and refresh the source table without errors, and
 * empty content, which should leave an error in the message collector. setUp builds a real shared
 * table manager over a test request context whose user context is a mock. Each test records
 * expectations, replays every mock, runs execute, then verifies, so a missing or extra call fails
 * the test. Static lookups are intercepted by PowerMock, which only works for classes named in the
 * prepare-for-test list.
 */
package com.talbero.control.presentation.command;

import com.talbero.control.eci.client.api.IEciSqlQueryFacade;
import com.talbero.control.eci.client.model.EciSqlQueryOverride;
import com.talbero.control.presentation.model.EciSqlQueryOverrideSharedUiTableManager;
import com.talbero.control.web.ControlGuiMetafield;
import com.talbero.framework.events.handler.ComponentEventMessageResponse;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.PresentationHelper;
import com.talbero.framework.presentation.TestRequestContext;
import com.talbero.framework.presentation.ui.table.ITableController;
import com.talbero.framework.presentation.view.ISharedUiTableManager;
import com.talbero.framework.util.FrameworkComponentUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorFake;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;
import org.testng.Assert;

/**
 * Every class whose static methods are mocked below must be listed here, or mockStatic cannot
 * intercept its calls.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(value = {PortalApplicationContext.class, FrameworkComponentUtils.class, MessageCollectorFactory.class})
public class EciSqlQueryOverrideSubmitCommandSaTestSuite extends TestCase {
  // Rebuilt in setUp before each test and handed to the command under the source table manager
  // attribute key.
  private ISharedUiTableManager _sqlQueryOverrideSharedUiTableManager;
  // Kept as a field so testExecute can record and verify the scope lookup on the same mock the
  // request context returns.
  private UserContext _testUser;

  public EciSqlQueryOverrideSubmitCommandSaTestSuite(@NotNull String inName) {
    super(inName);
  }

  // Wraps the class in a PowerMockSuite so a JUnit 3 runner still loads it through PowerMock,
  // which the static mocks need.
  public static TestSuite suite() throws Exception {
    return new PowerMockSuite(EciSqlQueryOverrideSubmitCommandSaTestSuite.class.getSimpleName(), new Class[]{EciSqlQueryOverrideSubmitCommandSaTestSuite.class});
  }

  // Runs before each test, so each test gets a fresh user mock with no leftover expectations.
  @Before
  @Override
  public void setUp() {
    PresentationHelper presentationHelper = new PresentationHelper();
    TestRequestContext requestContext = new TestRequestContext();
    // The user context is a mock. It is replayed and verified in testExecute, so any call made on
    // it other than the scope lookup that test expects would fail it.
    _testUser = EasyMock.createMock(UserContext.class);
    requestContext.setUserContext(_testUser);
    _sqlQueryOverrideSharedUiTableManager = new EciSqlQueryOverrideSharedUiTableManager(requestContext, presentationHelper);
  }

  @Test
  public void testExecute() {

    // === Test Data ===
    FieldChanges fieldChanges = new FieldChanges();
    // The form field carries raw bytes, while the override returned by the facade holds the same
    // text as a String.
    byte[] queryContent = "select * from app_status".getBytes();
    String queryName = "applicationStatus";
    String adapterName = "yardCrane";
    // The gkey joins adapter and query name with a colon, giving "yardCrane:applicationStatus"
    // here.
    Serializable entityGKey = adapterName + ":" + queryName;

    EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
    eciSqlQueryOverride.setAdapterName(adapterName);
    eciSqlQueryOverride.setQueryName(queryName);
    eciSqlQueryOverride.setQueryContent(new String(queryContent));
    fieldChanges.setFieldChange(ControlGuiMetafield.ESQ_QUERY_CONTENT, queryContent);

    Map<String, Object> attributes = new HashMap<>();
    // Both table attributes are needed in this case because a successful submit is expected to
    // refresh the source table.
    attributes.put("sourceTableSharedUiManager", _sqlQueryOverrideSharedUiTableManager);

    // === Expectation ===
    IEciSqlQueryFacade eciSqlQueryFacade = EasyMock.createMock(IEciSqlQueryFacade.class);
    PowerMock.mockStatic(PortalApplicationContext.class);
    // once() means verifyAll fails unless the facade bean is looked up exactly one time.
    EasyMock.expect(PortalApplicationContext.getBean("eciSqlQueryFacade")).andReturn(eciSqlQueryFacade).once();
    MessageCollector messageCollector = new MessageCollectorFake();
    // The any-matchers accept every argument value, so this checks only that the facade call
    // happens, not what it is given.
    EasyMock.expect(eciSqlQueryFacade.createOrUpdateEciSqlOverride((UserContext) EasyMock.anyObject(), (MessageCollector) EasyMock.anyObject(), EasyMock.anyString(), EasyMock.anyString(), EasyMock.anyString())).andReturn(eciSqlQueryOverride);
    ComponentEventMessageResponse componentEventMessageResponse = EasyMock.createMock(ComponentEventMessageResponse.class);
    PowerMock.mockStatic(FrameworkComponentUtils.class);
    EasyMock.expect(FrameworkComponentUtils.broadcastEciSqlQueryOverrideUpdate((UserContext) EasyMock.anyObject(), EasyMock.anyBoolean(), (Map) EasyMock.anyObject())).andReturn(componentEventMessageResponse).once();
    // The broadcast response hands back the same fake collector, so any broadcast messages land
    // where the test can inspect them.
    EasyMock.expect(componentEventMessageResponse.getMessageCollector()).andReturn(messageCollector);
    // The broadcast carries the user's scope as the adapter coordinate.
    EasyMock.expect(_testUser.getScopeCoordinate()).andReturn(ScopeCoordinates.getScopeCoordinatesFromScopeAddress("OPR1/CPR1/FCY1/YRD1"));

    ITableController tableController = EasyMock.createMock(ITableController.class);
    attributes.put("sourceTableController", tableController);
    // Returning true stands for a successful refresh; verify fails if the command never calls it.
    EasyMock.expect(tableController.refresh()).andReturn(true);

    PowerMock.mockStatic(MessageCollectorFactory.class);
    // The factory returns the fake so the command's own collector is one the test controls.
    EasyMock.expect(MessageCollectorFactory.createMessageCollector()).andReturn(messageCollector);

    // replayAll covers only PowerMock's static mocks; the mocks made with EasyMock.createMock are
    // not tracked by it and need the separate replay below.
    PowerMock.replayAll();
    EasyMock.replay(tableController, componentEventMessageResponse, eciSqlQueryFacade, _testUser);

    //=== Test Body ===
    EciSqlQueryOverrideSubmitCommand command = new EciSqlQueryOverrideSubmitCommand();
    // The entity name, the gkey and the field changes are the only inputs; the facade, broadcast
    // and table come through the stubs above.
    BizResponse response = command.execute(attributes, "EciSqlQueryOverride", entityGKey, fieldChanges);

    Assert.assertNotNull(response);
    Assert.assertFalse(response.getMessageCollector().hasError());

    // Verifying both groups proves each recorded call, including the scope lookup and table
    // refresh, actually took place.
    EasyMock.verify(tableController, componentEventMessageResponse, eciSqlQueryFacade, _testUser);
    PowerMock.verifyAll();
  }

  // Only the collector factory is mocked and the attribute map stays empty, so this run is
  // expected to stop at validation before any facade, broadcast or table call.
  @Test
  public void testExecuteInvalidUpdate() {

    // === Test Data ===
    FieldChanges fieldChanges = new FieldChanges();
    // A zero-length byte array, i.e. an empty query body.
    byte[] queryContent = "".getBytes();
    String queryName = "applicationStatus";
    String adapterName = "yardCrane";
    Serializable entityGKey = adapterName + ":" + queryName;

    EciSqlQueryOverride eciSqlQueryOverride = new EciSqlQueryOverride();
    eciSqlQueryOverride.setAdapterName(adapterName);
    eciSqlQueryOverride.setQueryName(queryName);
    eciSqlQueryOverride.setQueryContent(new String(queryContent));
    fieldChanges.setFieldChange(ControlGuiMetafield.ESQ_QUERY_CONTENT, queryContent);

    Map<String, Object> attributes = new HashMap<>();

    // === Expectation ===
    MessageCollector messageCollector = new MessageCollectorFake();
    PowerMock.mockStatic(MessageCollectorFactory.class);
    EasyMock.expect(MessageCollectorFactory.createMessageCollector()).andReturn(messageCollector);
    PowerMock.replayAll();

    //=== Test Body ===
    EciSqlQueryOverrideSubmitCommand command = new EciSqlQueryOverrideSubmitCommand();
    BizResponse response = command.execute(attributes, "EciSqlQueryOverride", entityGKey, fieldChanges);

    Assert.assertNotNull(response);
    // The response must carry the exact collector from the factory, not a new one.
    Assert.assertEquals(response.getMessageCollector(), messageCollector);
    Assert.assertTrue(response.getMessageCollector().hasError());

    // Fails unless the factory was asked for a collector once.
    PowerMock.verifyAll();
  }

}
