/*
 * Checks EciClientPropertyReaderImpl against mocked configuration. Each test records a chain of
 * PowerMock mocks that runs from the static AppSettingsFactory lookup down to per-adapter
 * settings, and adds static ESBServerHelper and ClientHelper answers. It then replays them, builds
 * a reader and asserts on what the reader reports. Mocks from PowerMock.createMock are switched by
 * replayAll and checked by verifyAll, while the serializer mock comes from EasyMock.createMock and
 * needs its own replay and verify. All expectations must be recorded before replay, and the reader
 * is built after it. Every instance-component lookup returns one shared mock, so all adapter names
 * in a list see identical settings.
 */
package com.talbero.control.eci.client;

import static com.talbero.control.eci.client.util.EciClientProperties.ECI_ADAPTER_COORDINATE;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_ADAPTER_PROPERTIES;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_COMPONENT_ADAPTERS;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_COMPONENT_INSTANCES;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_COMPONENT_NAME;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_COMPONENT_STATUS_HEARTBEAT;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_SETTING_ECI_SERVICE;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_SETTING_FILE;
import static com.talbero.control.eci.client.util.EciClientProperties.ECI_SETTING_FILE_NAME_DEFAULT;
import static com.talbero.control.eci.client.util.EciClientProperties.N4_JMS_BROKER_URL;
import static com.talbero.control.esb.tls.util.TlsQueues.TLS_INBOUND_QUEUE;
import static com.talbero.control.esb.tls.util.TlsQueues.TLS_INBOUND_TOPIC;
import static com.talbero.control.esb.tls.util.TlsQueues.TLS_OUTBOUND_QUEUE;
import static java.util.Collections.singletonMap;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.mockStatic;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.api.ITlsGroupIdAssignerSerializer;
import com.talbero.control.eci.client.impl.EciClientPropertyReaderImpl;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

/**
 * Class that does SA tests for {@link EciClientPropertyReaderImpl} class.
 */
@PrepareForTest({ESBServerHelper.class, AppSettingsFactory.class, ClientHelper.class, AppSettings.class, AppSetting.class})
@RunWith(PowerMockRunner.class)
public class EciClientPropertyReaderSaTestSuite extends TestCase{

  // Scope id used by the scope-based lookup tests. It equals the coordinate value that the shared
  // helper gives its one mocked adapter, so lookups by this scope can reach that adapter and the
  // tests can check its id, type and transformers.
  private static final String DEFAULT_SCOPE_ID = "OPR1/CPX11/FCY111/YRD1111";

  // JUnit 3 style constructor taking the test method name; suite construction creates one instance
  // of this class per test method through it.
  public EciClientPropertyReaderSaTestSuite(final String inName){
    super(inName);
  }

  // Builds a JUnit 3 suite whose tests load through PowerMock's classloader. That classloader is
  // what lets mockStatic replace the static methods of the classes named in @PrepareForTest;
  // outside it, the static expectations in the tests would call the real methods.
  public static TestSuite suite() throws Exception {
    return new PowerMockSuite(EciClientPropertyReaderSaTestSuite.class.getSimpleName(), EciClientPropertyReaderSaTestSuite.class);
  }

  @Test
  public void testGetEnabledEciAdapterName() {
    // Installs the enabled yardcrane adapter listed as "base,tls-test" and replays all PowerMock
    // mocks, so nothing more can be recorded against them in this test.
    doMockBasicEciproperties();
    // The serializer mock gets no expectations. Replaying it and verifying it at the end asserts
    // that resolving the adapter id never calls it, because an EasyMock mock fails on any call it
    // was not told to expect.
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // The adapters setting lists "base" before "tls-test", and both names resolve to the same
    // instance component. The expected answer is "tls-test", so the "base" entry must not be what
    // comes back for this scope.
    String enabledEciAdapterName = eciClientPropertyReader.getEnabledEciAdapterId(DEFAULT_SCOPE_ID);
    Assert.assertNotNull(enabledEciAdapterName);
    Assert.assertEquals("tls-test", enabledEciAdapterName);
    // Only the serializer is verified here, so the once() limits that the helper puts on the
    // heartbeat setting and the settings list are not enforced by this test.
    EasyMock.verify(tlsGroupIdAssignerSerializer);
  }
  
  @Test
  public void testGetEnabledEciAdapterType() {
    // Same helper setup as the id test; only the question asked of the reader differs.
    doMockBasicEciproperties();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // The type is read from the instance component's "type" setting, which the helper answers with
    // "yardcrane" for every adapter name.
    String enabledEciAdapterType = eciClientPropertyReader.getEnabledEciAdapterType(DEFAULT_SCOPE_ID);
    Assert.assertNotNull(enabledEciAdapterType);
    Assert.assertEquals("yardcrane", enabledEciAdapterType);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
  }  

  @Test
  public void testIsEciServiceEnabledNoEsbSettingsFile() {
    // Only the static factory is mocked here. Its lookup returns null exactly once for any file
    // name and default, which models a missing ECI settings file.
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(null).once();
    // No expectations are recorded on the serializer, so deciding whether the service is enabled
    // must not touch it.
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    PowerMock.replayAll();
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // With no settings object the reader must answer false. verifyAll then also fails if lookup
    // was called zero times or more than once, since the expectation is once().
    boolean eciServiceEnabled = eciClientPropertyReader.isEciServiceEnabled();
    Assert.assertFalse(eciServiceEnabled);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testIsEciServiceEnabledWithNullAdapterName() {
    // Builds the chain lookup → whole settings → ECI component → adapters setting, with every link
    // expected exactly once, so the reader may read each level only one time.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).once();
    AppSettings eciComponent = createMock(AppSettings.class);
    // getComponent is matched on the exact ECI component name, so a request under any other name
    // would be an unexpected call.
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).once();
    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).once();
    // A null adapter list must make the service count as disabled. No instance-component
    // expectation is recorded, so any attempt to read per-adapter settings would be an unexpected
    // call and fail the test.
    expect(adapterSetting.getValue()).andReturn(null).once();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    PowerMock.replayAll();
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    boolean eciServiceEnabled = eciClientPropertyReader.isEciServiceEnabled();
    Assert.assertFalse(eciServiceEnabled);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }


  // Same chain as the null case, but the adapter list holds only "base". The reader must still
  // report the service as disabled, again without asking for any per-adapter component, because
  // none is recorded.
  public void testIsEciServiceEnabledWithMissingAdapterName() {
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).once();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).once();
    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).once();
    // "base" alone is the whole list; the test requires that this entry by itself does not enable
    // the service.
    expect(adapterSetting.getValue()).andReturn("base").once();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    PowerMock.replayAll();
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    boolean eciServiceEnabled = eciClientPropertyReader.isEciServiceEnabled();
    Assert.assertFalse(eciServiceEnabled);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testGetAlreadyExistingEciClientProperties() {
    // Prebuilt properties in the shape the reader returns: adapter id → section name → key →
    // value. Here there is one adapter "yardcrane1" with one section "first" holding one pair.
    Map<String, Map<String, String>> properties = singletonMap("first", singletonMap("first-key", "first-value"));
    Map<String, Map<String, Map<String, String>>> eciProperties = singletonMap("yardcrane1", properties);
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    // The two-argument constructor receives those properties up front. No settings mocks are set
    // up in this test, and the reader is expected to report exactly the one supplied adapter.
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(eciProperties, tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> eciClientProperties = eciClientPropertyReader.getEciClientProperties();
    Assert.assertNotNull(eciClientProperties);
    // Size 1 matches the single "yardcrane1" key given to the constructor.
    Assert.assertEquals(1L, eciClientProperties.size());
    EasyMock.verify(tlsGroupIdAssignerSerializer);
  }

  @Test
  public void testGetEciClientPropertiesWithDisabledEciService() {
    // Every expectation here uses anyTimes, and the test never calls verifyAll, so only the result
    // is checked, not how often each setting is read.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();

    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    // Both "base" and "tls-test" are listed, so the reader has two candidate adapters to evaluate.
    expect(adapterSetting.getValue()).andReturn("base,tls-test").anyTimes();

    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    // anyString makes every adapter name resolve to the same instance component, so both listed
    // adapters read the same eci-service value below.
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();

    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    // The eci-service setting answers "false" for both adapters, so no adapter is active. No
    // heartbeat, type, database or transformer expectations exist, so reading any of them here
    // would be an unexpected call.
    expect(eciServiceSetting.getValue()).andReturn("false").anyTimes();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    // PowerMock mocks are replayed before the serializer. The two controls are independent, so the
    // order between these two calls does not matter; what matters is that both precede building
    // the reader.
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);

    // Both base and tls-test eci services in disable state
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> eciClientProperties = eciClientPropertyReader.getEciClientProperties();
    // With every adapter disabled, the reader must return an empty map rather than null or an
    // entry for a disabled adapter.
    assertTrue(eciClientProperties.isEmpty());
  }

  @Test
  public void testGetEciClientPropertiesForDbAdapterYardCrane() {
    // Reuses the helper's enabled yardcrane adapter. The full verifyAll at the end checks the
    // helper's once() limits, so building the properties must read the heartbeat setting and the
    // adapter's settings list exactly once each.
    doMockBasicEciproperties();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> properties = eciClientPropertyReader.getEciClientProperties();
    assertNotNull(properties);
    assertFalse(properties.isEmpty());
    // The serializer had no expectations, so passing verification shows the database adapter path
    // never requested a serialized group-id instance.
    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testGetEciClientPropertiesForDbAdapterYardCraneWithMissingDbHostRequiredProperty() {
    // Repeats the helper's setup except that DBHOST answers null and the settings list holds only
    // the seven pool options, so the host is absent from both places it could be read.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();
    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    expect(adapterSetting.getValue()).andReturn("base,tls-test").anyTimes();
    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").once();
    // The heartbeat value "5" may be read only once; a second read would be an unexpected call on
    // this mock.
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).once();

    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();
    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();
    // Optional pool settings returned through getSettings. Unlike the helper's map, this one
    // carries no DBHOST, DBNAME or DBURI entries.
    final Map<String, String> dbNameValues = new HashMap<>();
    dbNameValues.put("DBDEFAULTAUTOCOMMIT", "true");
    dbNameValues.put("DBMAXACTIVE", "25");
    dbNameValues.put("DBMAXWAIT", "5000");
    dbNameValues.put("DBINITIALSIZE", "1");
    dbNameValues.put("DBTESTONBORROW", "true");
    dbNameValues.put("DBVALIDATIONQUERY", "select 1");
    dbNameValues.put("DBLOGABANDONED", "true");
    List<AppSetting> adapterSettingList = new ArrayList<>();
    // The lambda creates the mocks through PowerMock.createMock before replayAll, so replayAll
    // switches them too. HashMap iteration order is unspecified, so the list order is not fixed
    // and nothing in the assertions may depend on it.
    dbNameValues.forEach((key, value) -> {
      AppSetting appSetting = createMock(AppSetting.class);
      expect(appSetting.getName()).andReturn(key).anyTimes();
      expect(appSetting.getValue()).andReturn(value).anyTimes();
      adapterSettingList.add(appSetting);
    });

    AppSetting dbUserNameSetting = createMock(AppSetting.class);
    // User name, password, type, host, name, URI and driver are each read individually by exact
    // key through getSetting, separately from the getSettings list.
    expect(selectedAdapterComponent.getSetting("DBUSERNAME")).andReturn(dbUserNameSetting).anyTimes();
    expect(dbUserNameSetting.getValue()).andReturn("test-user").anyTimes();
    AppSetting dbPasswordSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBPASSWORD")).andReturn(dbPasswordSetting).anyTimes();
    expect(dbPasswordSetting.getValue()).andReturn("test-pass").anyTimes();
    AppSetting dbTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBTYPE")).andReturn(dbTypeSetting).anyTimes();
    expect(dbTypeSetting.getValue()).andReturn("sql-server").anyTimes();
    AppSetting dbHostSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBHOST")).andReturn(dbHostSetting).anyTimes();
    // DBHOST is the required property left empty: its setting object exists, but its value is
    // null.
    expect(dbHostSetting.getValue()).andReturn(null).anyTimes();

    AppSetting dbNameSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBNAME")).andReturn(dbNameSetting).anyTimes();
    expect(dbNameSetting.getValue()).andReturn("yard-crane-test-db").anyTimes();
    AppSetting dbURISetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBURI")).andReturn(dbURISetting).anyTimes();
    // The URI template names DBHOST and DBNAME through ${...} placeholders, which ties it to the
    // two settings mocked just above.
    expect(dbURISetting.getValue()).andReturn("dbc:jtds:sqlserver://${DBHOST}/${DBNAME}").anyTimes();
    AppSetting dbDriverSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBDRIVER")).andReturn(dbDriverSetting).anyTimes();
    expect(dbDriverSetting.getValue()).andReturn("sql-server-jtds").anyTimes();
    // The settings list is allowed exactly one read. verifyAll is not called in this test, though,
    // so that count is not enforced here.
    expect(selectedAdapterComponent.getSettings()).andReturn(adapterSettingList).once();
    
    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    // The type "yardcrane" selects the database adapter path that the DB settings above belong to.
    expect(adapterTypeSetting.getValue()).andReturn("yardcrane").anyTimes();
    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    // The static ESBServerHelper calls return a fixed VM broker URL and report the current node as
    // the center node.
    expect(ESBServerHelper.isCurrentNodeAsCenter()).andReturn(BooleanTriStateEnum.TRUE).anyTimes();
    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    // The coordinate equals DEFAULT_SCOPE_ID, so this adapter lives in the default scope.
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    // Two statements share this line: the outbound transformer value is scripted, and the inbound
    // transformer mock is created.
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   
    mockStatic(ClientHelper.class);
    // ClientHelper's static message-group count is fixed at 444, so any value derived from it is
    // deterministic.
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();

    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // The missing host must surface as an IllegalArgumentException from getEciClientProperties.
    // fail sits inside the try but throws AssertionFailedError, which this catch does not
    // intercept, so reaching fail still fails the test.
    try {
      eciClientPropertyReader.getEciClientProperties();
      fail("Shouldn't reach here when required property is missing");
    } catch (final IllegalArgumentException abre) {
      // The serializer had no expectations, so verifying it confirms the database path never asked
      // for a serialized group-id instance before failing.
      EasyMock.verify(tlsGroupIdAssignerSerializer);
    }

  }

  @Test
  public void testGetEciClientPropertiesForDbAdapterYardCraneWithMissingOptionalProperties() {
    // Same adapter as the failing case, but DBHOST is "localhost" and the settings list is empty.
    // This checks that lacking every optional pool setting still yields properties.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();
    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    expect(adapterSetting.getValue()).andReturn("base,tls-test").anyTimes();
    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").once();
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).once();
    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();
    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();
    // Left empty, so getSettings returns no optional entries and the required DB values arrive
    // only through the individual getSetting calls below.
    List<AppSetting> adapterSettingList = new ArrayList<>();
    AppSetting dbUserNameSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBUSERNAME")).andReturn(dbUserNameSetting).anyTimes();
    expect(dbUserNameSetting.getValue()).andReturn("test-user").anyTimes();
    AppSetting dbPasswordSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBPASSWORD")).andReturn(dbPasswordSetting).anyTimes();
    expect(dbPasswordSetting.getValue()).andReturn("test-pass").anyTimes();
    AppSetting dbTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBTYPE")).andReturn(dbTypeSetting).anyTimes();
    expect(dbTypeSetting.getValue()).andReturn("sql-server").anyTimes();
    AppSetting dbHostSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBHOST")).andReturn(dbHostSetting).anyTimes();
    // With a real host, both placeholders in the DBURI template have values to match.
    expect(dbHostSetting.getValue()).andReturn("localhost").anyTimes();
    AppSetting dbNameSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBNAME")).andReturn(dbNameSetting).anyTimes();
    expect(dbNameSetting.getValue()).andReturn("yard-crane-test-db").anyTimes();
    AppSetting dbURISetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBURI")).andReturn(dbURISetting).anyTimes();
    expect(dbURISetting.getValue()).andReturn("dbc:jtds:sqlserver://${DBHOST}/${DBNAME}").anyTimes();
    AppSetting dbDriverSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBDRIVER")).andReturn(dbDriverSetting).anyTimes();
    expect(dbDriverSetting.getValue()).andReturn("sql-server-jtds").anyTimes();
    // Still expected exactly once even though the list is empty, and this test's verifyAll
    // enforces that count.
    expect(selectedAdapterComponent.getSettings()).andReturn(adapterSettingList).once();
    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    expect(adapterTypeSetting.getValue()).andReturn("yardcrane").anyTimes();
    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    expect(ESBServerHelper.isCurrentNodeAsCenter()).andReturn(BooleanTriStateEnum.TRUE).anyTimes();
    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   mockStatic(ClientHelper.class);
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();

    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> properties = eciClientPropertyReader.getEciClientProperties();

    assertNotNull(properties);
    // Non-empty output shows the adapter was kept despite the missing options; verifyAll then also
    // enforces the once() limits on the heartbeat and getSettings.
    assertFalse(properties.isEmpty());

    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testGetEciClientPropertiesForDbAdapterAutoDb() {
    // Same setup and assertions as the yardcrane test above, run through the shared helper.
    doMockBasicEciproperties();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> properties = eciClientPropertyReader.getEciClientProperties();

    assertNotNull(properties);
    assertFalse(properties.isEmpty());

    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testGetEciClientPropertiesForNonDbAdapters() {
    // Non-database path: the adapter type is "tls", so no DB settings and no getSettings
    // expectation are recorded, and any attempt to read them would be an unexpected call.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();
    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    expect(adapterSetting.getValue()).andReturn("base,tls-test").anyTimes();
    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").once();
    // The heartbeat is read once here as well, so it is required on the tls path just as on the
    // database path.
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).once();
    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    // The same anyString mapping means "base" and "tls-test" both read type "tls" and all the
    // messaging settings below.
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();

    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();

    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    expect(adapterTypeSetting.getValue()).andReturn("tls").anyTimes();
    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    expect(ESBServerHelper.isCurrentNodeAsCenter()).andReturn(BooleanTriStateEnum.TRUE).anyTimes();
    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   mockStatic(ClientHelper.class);
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();

    // The broker URL plus the outbound queue, inbound queue and inbound topic settings are
    // recorded for the tls adapter. They are keyed by N4_JMS_BROKER_URL and the TlsQueues keys,
    // each matched exactly.
    AppSetting tlsBrokerUrl = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(N4_JMS_BROKER_URL.getProperty())).andReturn(tlsBrokerUrl).anyTimes();
    expect(tlsBrokerUrl.getValue()).andReturn("tls-broker-url").anyTimes();
    
    AppSetting outboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_OUTBOUND_QUEUE.getKey())).andReturn(outboundQueueSetting).anyTimes();
    expect(outboundQueueSetting.getValue()).andReturn("tos-out").anyTimes();
    
    AppSetting inboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_QUEUE.getKey())).andReturn(inboundQueueSetting).anyTimes();
    expect(inboundQueueSetting.getValue()).andReturn("tos-in").anyTimes();
    
    AppSetting inboundTopicSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_TOPIC.getKey())).andReturn(inboundTopicSetting).anyTimes();
    expect(inboundTopicSetting.getValue()).andReturn("telemetry-in").anyTimes();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    // Unlike the database tests, the serializer is scripted here: whatever string the reader
    // passes, it gets back a fixed serialized value. anyTimes lets the call count vary, including
    // zero.
    expect(tlsGroupIdAssignerSerializer.getSerializedTlsGroupIdInstance(anyString())).andReturn("serialized n4 callback instance").anyTimes();
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> properties = eciClientPropertyReader.getEciClientProperties();

    assertNotNull(properties);
    // verifyAll after this assertion also enforces the single heartbeat read.
    assertFalse(properties.isEmpty());

    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testGetEciClientPropertiesForNonDbAdaptersCenterNodeFlagSetForTest() {
    // Identical to the previous tls scenario except that isCurrentNodeAsCenter is not scripted.
    // Instead, the static setAsCenterNode flag is set, so the reader must settle the center-node
    // question without that ESBServerHelper call, which would be unexpected here.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();
    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    expect(adapterSetting.getValue()).andReturn("base,tls-test").anyTimes();
    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();

    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();

    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    // The type is recorded before the heartbeat here; with default mocks, recording order does not
    // constrain the call order.
    expect(adapterTypeSetting.getValue()).andReturn("tls").anyTimes();

    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").once();
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).once();

    mockStatic(ESBServerHelper.class);
    // Only the broker URL is scripted on the mocked ESBServerHelper in this test.
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   mockStatic(ClientHelper.class);
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();

    AppSetting tlsBrokerUrl = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(N4_JMS_BROKER_URL.getProperty())).andReturn(tlsBrokerUrl).anyTimes();
    expect(tlsBrokerUrl.getValue()).andReturn("tls-broker-url").anyTimes();

    AppSetting outboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_OUTBOUND_QUEUE.getKey())).andReturn(outboundQueueSetting).anyTimes();
    expect(outboundQueueSetting.getValue()).andReturn("tos-out").anyTimes();

    AppSetting inboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_QUEUE.getKey())).andReturn(inboundQueueSetting).anyTimes();
    expect(inboundQueueSetting.getValue()).andReturn("tos-in").anyTimes();

    AppSetting inboundTopicSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_TOPIC.getKey())).andReturn(inboundTopicSetting).anyTimes();
    expect(inboundTopicSetting.getValue()).andReturn("telemetry-in").anyTimes();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    expect(tlsGroupIdAssignerSerializer.getSerializedTlsGroupIdInstance(anyString())).andReturn("serialized n4 callback instance").anyTimes();
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);

    // Set after construction but before getEciClientProperties. It is static on the implementation
    // class, so it is not tied to this reader instance.
    EciClientPropertyReaderImpl.setAsCenterNode(true);
    Map<String, Map<String, Map<String, String>>> properties = eciClientPropertyReader.getEciClientProperties();

    assertNotNull(properties);
    assertFalse(properties.isEmpty());

    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }

  @Test
  public void testGetEciCoordinates() {
    // The helper supplies the coordinate setting read below and replays the PowerMock mocks.
    doMockBasicEciproperties();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    final IEciClientPropertyReader mockPropertyReader = EasyMock.createMock(IEciClientPropertyReader.class);
    expect(mockPropertyReader.isEciServiceEnabled()).andReturn(true);
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);

    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // Coordinates are looked up by adapter id. The helper's coordinate setting answers
    // "OPR1/CPX11/FCY111/YRD1111", the same string as DEFAULT_SCOPE_ID.
    String result = eciClientPropertyReader.getEciCoordinates("tls-test");
    Assert.assertNotNull(result);
    Assert.assertEquals("OPR1/CPX11/FCY111/YRD1111", result);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
  }
  
  @Test
  public void testGetInboundFieldTransformer() {
    final String  expectedTransformer = "TestInboundFieldTransformer";
    doMockBasicEciproperties();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);

    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // This lookup goes the other way, from scope to adapter: DEFAULT_SCOPE_ID matches the
    // adapter's coordinate, and the adapter's inbound transformer setting is the expected answer.
    String result = eciClientPropertyReader.getInboundFieldTransformer(DEFAULT_SCOPE_ID);
    Assert.assertNotNull(result);
    Assert.assertEquals("TestInboundFieldTransformer", result);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
  }
  
  @Test
  public void testGetOutboundFieldTransformer() {
    final String  expectedTransformer = "TestOutboundFieldTransformer";
    doMockBasicEciproperties();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    EasyMock.replay(tlsGroupIdAssignerSerializer);

    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    // Same scope-to-adapter route as the inbound case, but reading the outbound transformer
    // setting.
    String result = eciClientPropertyReader.getOutboundFieldTransformer(DEFAULT_SCOPE_ID);
    Assert.assertNotNull(result);
    Assert.assertEquals("TestOutboundFieldTransformer", result);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
  }  
  /**
   * Tests {@link EciClientPropertyReaderImpl#getEciClientProperties()} for
   * two active DB TOS adapters in different scopes
   */
  @Test
  public void testGetEciClientPropertiesForMultipleActiveDbAdapters() {
    // Real settings are parsed from an XML test resource. This happens before mockStatic, because
    // mocking AppSettingsFactory afterwards would also replace createFromStream, which would then
    // have no expectation.
    String settingsFile = ArgoUtils.loadClasspathFileAsString("testdata/EciMultiFacilityProperties.xml");
    ByteArrayInputStream settingsStream = new ByteArrayInputStream(settingsFile.getBytes());
    AppSettings appSettings = AppSettingsFactory.createFromStream(settingsStream);
    assertNotNull("if valid system property is set, always use it", appSettings);

    PowerMock.mockStatic(AppSettingsFactory.class);
    String eciSettingFileName = ECI_SETTING_FILE.getProperty();
    // Unlike the other tests, lookup is expected with the exact setting-file key and default name,
    // so the reader must request the settings with those two values to receive the parsed file.
    expect(AppSettingsFactory.lookup(eciSettingFileName, ECI_SETTING_FILE_NAME_DEFAULT.getProperty())).andReturn(appSettings).anyTimes();

    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    // Scripted for any argument, so the tls path can serialize a group-id instance for each
    // adapter without constraining how often it does so.
    expect(tlsGroupIdAssignerSerializer.getSerializedTlsGroupIdInstance(anyString())).andReturn("serialized n4 callback instance").anyTimes();

    // The current node is mocked as the center node
    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    expect(ESBServerHelper.isCurrentNodeAsCenter()).andReturn(BooleanTriStateEnum.TRUE).anyTimes();

    // No instance mocks are used here; replayAll switches only the two static mocks, and the
    // parsed settings answer with real values.
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);

    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);
    Map<String, Map<String, Map<String, String>>> properties = eciClientPropertyReader.getEciClientProperties();

    assertNotNull(properties);
    assertFalse(properties.isEmpty());
    // The resource defines two active DB adapters in different scopes, and both must appear as
    // separate top-level entries.
    assertTrue(properties.size() == 2);

    @SuppressWarnings("unchecked")
    List<String> coordinates = new ArrayList<String>();

    // Walks every adapter entry, takes its ECI_ADAPTER_PROPERTIES section and reads the coordinate
    // key from it. Raw types and casts are used because the iterator and the inner maps are
    // untyped, and a missing section would throw NullPointerException at the coordinate read.
    Iterator mapIterator = properties.keySet().iterator();
    while (mapIterator.hasNext()){
        Map eciAdapters = properties.get(mapIterator.next());
        Map adapterProperties = (Map) eciAdapters.get(ECI_ADAPTER_PROPERTIES.getProperty());
        String coordinate = (String)adapterProperties.get(ECI_ADAPTER_COORDINATE.getProperty());
        coordinates.add(coordinate);
    }
    assertTrue(coordinates.size() == 2);
    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }
  //ECI duplicate adapters
  public void testDuplicateEciAdapterIdsForDifferentFacilities()  {
    // Duplicate-id scenario built on the shared-component pattern used throughout this class.
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();

    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    // The list "base,tls1, tls1" names tls1 twice, the second time after a space.
    expect(adapterSetting.getValue()).andReturn("base,tls1, tls1").anyTimes();

    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();

    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();

    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    // The heartbeat is allowed any number of reads here, unlike the once() in the other tests.
    expect(adapterTypeSetting.getValue()).andReturn("tls").anyTimes();
    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").anyTimes();
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).anyTimes();
    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();

    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    // The coordinate answers YRD1111 on its first read and YRD1121 on its second, so the two tls1
    // entries appear in different scopes. A third read would exceed the recorded counts and fail
    // as unexpected.
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").times(1).andReturn("OPR1/CPX11/FCY111/YRD1121").times(1);
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();   
    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   mockStatic(ClientHelper.class);
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();

    AppSetting tlsBrokerUrl = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(N4_JMS_BROKER_URL.getProperty())).andReturn(tlsBrokerUrl).anyTimes();
    expect(tlsBrokerUrl.getValue()).andReturn("tls-broker-url").anyTimes();

    AppSetting outboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_OUTBOUND_QUEUE.getKey())).andReturn(outboundQueueSetting).anyTimes();
    expect(outboundQueueSetting.getValue()).andReturn("tos-out").anyTimes();

    AppSetting inboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_QUEUE.getKey())).andReturn(inboundQueueSetting).anyTimes();
    expect(inboundQueueSetting.getValue()).andReturn("tos-in").anyTimes();

    AppSetting inboundTopicSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_TOPIC.getKey())).andReturn(inboundTopicSetting).anyTimes();
    expect(inboundTopicSetting.getValue()).andReturn("telemetry-in").anyTimes();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    // Any serialization request gets the fixed string, whatever adapter key is passed.
    expect(tlsGroupIdAssignerSerializer.getSerializedTlsGroupIdInstance(anyString())).andReturn("serialized n4 callback instance").anyTimes();
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);

    // The center-node flag is set statically, as in the earlier center-node test, because
    // isCurrentNodeAsCenter is not scripted here.
    EciClientPropertyReaderImpl.setAsCenterNode(true);

    try {
      expect(eciClientPropertyReader.getEciClientProperties()).andThrow(new IllegalArgumentException()).anyTimes();;
      fail("Shouldn't reach here when required property is missinIllegalArgumentException exception");
    } catch (final IllegalArgumentException iae) {
      // The expected message names the repeated adapter id tls1 and the scope from the first
      // coordinate read, YRD1111.
      assertEquals("You cannot define same adapter name tls1 for two different scopes OPR1/CPX11/FCY111/YRD1111", iae.getMessage());
    }

    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }
  //ECI duplicate scope ids in different adapters
  public void testDuplicateScopeIdShouldThrowError()  {
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();

    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    // The list "base,tls1, tls2" gives two distinct tls adapter ids after "base".
    expect(adapterSetting.getValue()).andReturn("base,tls1, tls2").anyTimes();

    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    // Because every name maps to the same component, tls1 and tls2 report the same type and the
    // same coordinate below.
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();

    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();

    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    // The type answers "tls" once and then "tls" for any later call, so every adapter sees the
    // same type.
    expect(adapterTypeSetting.getValue()).andReturn("tls").times(1).andReturn("tls").anyTimes();

    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").anyTimes();
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).anyTimes();

    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    // Every read returns YRD1111, so the two tls adapters claim the same scope.
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();   
    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   mockStatic(ClientHelper.class);
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();

    AppSetting tlsBrokerUrl = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(N4_JMS_BROKER_URL.getProperty())).andReturn(tlsBrokerUrl).anyTimes();
    expect(tlsBrokerUrl.getValue()).andReturn("tls-broker-url").anyTimes();

    AppSetting outboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_OUTBOUND_QUEUE.getKey())).andReturn(outboundQueueSetting).anyTimes();
    expect(outboundQueueSetting.getValue()).andReturn("tos-out").anyTimes();

    AppSetting inboundQueueSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_QUEUE.getKey())).andReturn(inboundQueueSetting).anyTimes();
    expect(inboundQueueSetting.getValue()).andReturn("tos-in").anyTimes();

    AppSetting inboundTopicSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(TLS_INBOUND_TOPIC.getKey())).andReturn(inboundTopicSetting).anyTimes();
    expect(inboundTopicSetting.getValue()).andReturn("telemetry-in").anyTimes();
    ITlsGroupIdAssignerSerializer tlsGroupIdAssignerSerializer = EasyMock.createMock(ITlsGroupIdAssignerSerializer.class);
    expect(tlsGroupIdAssignerSerializer.getSerializedTlsGroupIdInstance(anyString())).andReturn("serialized n4 callback instance").anyTimes();
    PowerMock.replayAll();
    EasyMock.replay(tlsGroupIdAssignerSerializer);
    final IEciClientPropertyReader eciClientPropertyReader = new EciClientPropertyReaderImpl(tlsGroupIdAssignerSerializer);

    EciClientPropertyReaderImpl.setAsCenterNode(true);
    try {
      expect(eciClientPropertyReader.getEciClientProperties()).andThrow(new IllegalArgumentException()).anyTimes();;
    } catch (final IllegalArgumentException iae) {
      // The expected message names the shared scope YRD1111 and the adapter type "tls" that is
      // already active there.
      assertEquals("OPR1/CPX11/FCY111/YRD1111 already have active ECI adapter tls", iae.getMessage());
    }
    EasyMock.verify(tlsGroupIdAssignerSerializer);
    PowerMock.verifyAll();
  }
  //Mocks the basic ECI properties shared by several tests
  private void doMockBasicEciproperties() {
    AppSettings wholeSetting = createMock(AppSettings.class);
    mockStatic(AppSettingsFactory.class);
    // Any file name and default returns the same whole-settings mock, with no limit on how many
    // times.
    expect(AppSettingsFactory.lookup(anyString(), anyString())).andReturn(wholeSetting).anyTimes();
    AppSettings eciComponent = createMock(AppSettings.class);
    expect(wholeSetting.getComponent(ECI_COMPONENT_NAME.getProperty())).andReturn(eciComponent).anyTimes();

    AppSetting adapterSetting = createMock(AppSetting.class);
    expect(eciComponent.getSetting(ECI_COMPONENT_ADAPTERS.getProperty())).andReturn(adapterSetting).anyTimes();
    expect(adapterSetting.getValue()).andReturn("base,tls-test").anyTimes();

    AppSetting heartBeatStatusSetting = createMock(AppSetting.class);
    expect(heartBeatStatusSetting.getValue()).andReturn("5").once();
    // Limited to one read; callers that finish with verifyAll also require that single read to
    // happen.
    expect(eciComponent.getSetting(ECI_COMPONENT_STATUS_HEARTBEAT.getProperty())).andReturn(heartBeatStatusSetting).once();

    AppSettings eciComponentInstances = createMock(AppSettings.class);
    AppSettings selectedAdapterComponent = createMock(AppSettings.class);
    expect(eciComponent.getComponent(ECI_COMPONENT_INSTANCES.getProperty())).andReturn(eciComponentInstances).anyTimes();
    // Every adapter name returns this one component, so "base" and "tls-test" share all the
    // settings recorded below.
    expect(eciComponentInstances.getComponent(anyString())).andReturn(selectedAdapterComponent).anyTimes();

    AppSetting eciServiceSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_SETTING_ECI_SERVICE.getProperty())).andReturn(eciServiceSetting).anyTimes();
    expect(eciServiceSetting.getValue()).andReturn("true").anyTimes();
    final Map<String, String> dbNameValues = new HashMap<>();
    dbNameValues.put("DBDEFAULTAUTOCOMMIT", "true");
    dbNameValues.put("DBMAXACTIVE", "25");
    dbNameValues.put("DBMAXWAIT", "5000");
    dbNameValues.put("DBINITIALSIZE", "1");
    dbNameValues.put("DBTESTONBORROW", "true");
    dbNameValues.put("DBVALIDATIONQUERY", "select 1");
    dbNameValues.put("DBLOGABANDONED", "true");
    // Unlike the failing-host test, this list carries DBHOST, DBNAME and DBURI too. Its DBNAME
    // "test-db" and its DBURI text differ from the getSetting answers "yard-crane-test-db" and the
    // URI recorded further down, so the two sources hold different values for those keys.
    dbNameValues.put("DBHOST", "localhost");
    dbNameValues.put("DBNAME", "test-db");
    dbNameValues.put("DBURI", "jdbc:jtds:sqlserver//${DBHOST}/${DBNAME}");

    List<AppSetting> adapterSettingList = new ArrayList<>();
    // Each entry becomes its own PowerMock AppSetting mock answering getName and getValue. They
    // are created before the replayAll at the end of this method, so that replay covers them.
    dbNameValues.forEach((key, value) -> {
      AppSetting appSetting = createMock(AppSetting.class);
      expect(appSetting.getName()).andReturn(key).anyTimes();
      expect(appSetting.getValue()).andReturn(value).anyTimes();
      adapterSettingList.add(appSetting);
    });

    AppSetting dbUserNameSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBUSERNAME")).andReturn(dbUserNameSetting).anyTimes();
    expect(dbUserNameSetting.getValue()).andReturn("test-user").anyTimes();
    AppSetting dbPasswordSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBPASSWORD")).andReturn(dbPasswordSetting).anyTimes();
    expect(dbPasswordSetting.getValue()).andReturn("test-pass").anyTimes();
    AppSetting dbTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBTYPE")).andReturn(dbTypeSetting).anyTimes();
    expect(dbTypeSetting.getValue()).andReturn("sql-server").anyTimes();
    AppSetting dbHostSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBHOST")).andReturn(dbHostSetting).anyTimes();
    expect(dbHostSetting.getValue()).andReturn("localhost").anyTimes();

    AppSetting dbNameSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBNAME")).andReturn(dbNameSetting).anyTimes();
    expect(dbNameSetting.getValue()).andReturn("yard-crane-test-db").anyTimes();
    AppSetting dbURISetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBURI")).andReturn(dbURISetting).anyTimes();
    expect(dbURISetting.getValue()).andReturn("dbc:jtds:sqlserver://${DBHOST}/${DBNAME}").anyTimes();
    AppSetting dbDriverSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("DBDRIVER")).andReturn(dbDriverSetting).anyTimes();
    expect(dbDriverSetting.getValue()).andReturn("sql-server-jtds").anyTimes();
    // One read of the optional list is allowed; tests ending in verifyAll require exactly one.
    expect(selectedAdapterComponent.getSettings()).andReturn(adapterSettingList).once();

    AppSetting adapterTypeSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting("type")).andReturn(adapterTypeSetting).anyTimes();
    // "yardcrane" routes both listed adapters onto the database path, which is why no messaging or
    // serializer expectations are recorded here.
    expect(adapterTypeSetting.getValue()).andReturn("yardcrane").anyTimes();
    mockStatic(ESBServerHelper.class);
    expect(ESBServerHelper.getESBVmBrokerURL()).andReturn("test-broker-url").anyTimes();
    // Center-node status is scripted as TRUE so that callers relying on this helper need not set
    // the static flag.
    expect(ESBServerHelper.isCurrentNodeAsCenter()).andReturn(BooleanTriStateEnum.TRUE).anyTimes();
    AppSetting coordinateSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_COORDINATE.getProperty())).andReturn(coordinateSetting).anyTimes();
    // This coordinate is the string held by DEFAULT_SCOPE_ID, which lets scope-based lookups in
    // callers reach this adapter.
    expect(coordinateSetting.getValue()).andReturn("OPR1/CPX11/FCY111/YRD1111").anyTimes();
    AppSetting outboundFieldTransformer = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_OUTBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(outboundFieldTransformer).anyTimes();
    expect(outboundFieldTransformer.getValue()).andReturn("TestOutboundFieldTransformer").anyTimes();    AppSetting inboundTransformerSetting = createMock(AppSetting.class);
    expect(selectedAdapterComponent.getSetting(ECI_ADAPTER_INBOUND_FIELD_TRANSFORMER.getProperty())).andReturn(inboundTransformerSetting).anyTimes();
    expect(inboundTransformerSetting.getValue()).andReturn("TestInboundFieldTransformer").anyTimes();   mockStatic(ClientHelper.class);
    // Two statements share this line: the inbound transformer value is scripted, and
    // ClientHelper's statics are mocked before its message-group count is recorded.
    expect(ClientHelper.getNumberOfMessageGroups()).andReturn(444L).anyTimes();
    // Replays every PowerMock mock and static mock recorded so far. The serializer is outside this
    // control, so each caller replays it separately.
    PowerMock.replayAll();
  }
}
