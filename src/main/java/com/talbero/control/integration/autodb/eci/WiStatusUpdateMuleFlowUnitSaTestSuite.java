/*
 * Integration tests for how work-instruction status rows are written to the AutoDb
 * WORK_INSTRUCTION_STATUS table by the CONTROL ESB endpoints. setUp builds the yard state: one
 * single carry work instruction and one twin discharge pair. Each test then either asks
 * WorkInstructionStatusComponent which entries need writing and pushes them through the JDBC
 * statement endpoints, or runs the whole update flow on a work-queue status map. Between steps,
 * tests edit the yard model through hydrated WorkInstruction objects and edit AutoDb rows directly
 * through SQL. The assertions check when rows are rewritten and when a changed AutoDb value is
 * left in place. tearDown restores the flow filter, event distribution and any test component the
 * tests turned on.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.esb.mule.WorkInstructionStatusComponent;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class WiStatusUpdateMuleFlowUnitSaTestSuite extends AutoDbTestCase {

  public WiStatusUpdateMuleFlowUnitSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * The first check must find exactly 1 entry, because the row is not yet in AutoDb. Once that
   * entry is written and the row exists, a second check on the same queue must find 0. An
   * unchanged work instruction is therefore not picked up again.
   */
  public void testWiNotFetchedWhenNothingChanged() throws Exception {
    failIfNoAutoDbOrTeamsEci();

    final Collection<Map<String, Object>> wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    final String findWiSql = String.format(FIND_WI, _testData.getCarryWiGkey());
    getAutoDbEciTestMethods().assertNonEmptyResult(findWiSql, 1L);

    assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 0);

  }

  /**
   * Same first write as the previous test. Changing the move stage in the yard to FETCH_UNDERWAY
   * must make the instruction show up again as 1 entry to update.
   */
  public void testWiFetchedWhenChanged() throws Exception
  {
    failIfNoAutoDbOrTeamsEci();

    final Collection<Map<String, Object>> wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    final String findWiSql = String.format(FIND_WI, _testData.getCarryWiGkey());
    getAutoDbEciTestMethods().assertNonEmptyResult(findWiSql, 1L);

    updateWiMoveStage(_singleWiGkey, WiMoveStageEnum.FETCH_UNDERWAY);

    assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);
  }

  /**
   * The update entries are collected before MOVE_STAGE is set to NONE directly in AutoDb, so they
   * describe the row as it was. After they are sent, the row must still read NONE: the entries
   * gathered earlier do not overwrite a row that changed after they were collected.
   */
  public void testUpdatedTimeMismatchInDbMoveStage() throws Exception
  {
    failIfNoAutoDbOrTeamsEci();

    Collection<Map<String, Object>> wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    final String findWiSql = String.format(FIND_WI, _testData.getCarryWiGkey());
    getAutoDbEciTestMethods().assertNonEmptyResult(findWiSql, 1L);

    updateWiMoveStage(_singleWiGkey, WiMoveStageEnum.FETCH_UNDERWAY);

    wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    updateWiInAutoDb(_singleWiGkey, "MOVE_STAGE", "NONE");

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    final Map<String, Object> wiInAutoDb = getWiStatusFromAutoDb(_singleWiGkey);
    assertNotNull(wiInAutoDb);
    assertEquals("NONE", wiInAutoDb.get("MOVE_STAGE"));

  }

  /**
   * Builds stale entries, then sets the sequence to 2 in both the yard and AutoDb. Sending the
   * stale entries must leave ORDER_SEQ at 2. A freshly collected entry must then carry both the
   * new sequence (2) and the FETCH_UNDERWAY stage into the row.
   */
  public void testUpdatedTimeMismatchInDbSeq() throws Exception
  {
    failIfNoAutoDbOrTeamsEci();

    Collection<Map<String, Object>> wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    final String findWiSql = String.format(FIND_WI, _testData.getCarryWiGkey());
    getAutoDbEciTestMethods().assertNonEmptyResult(findWiSql, 1L);

    updateWiMoveStage(_singleWiGkey, WiMoveStageEnum.FETCH_UNDERWAY);

    wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    // The yard and the AutoDb row are both set to sequence 2. This way the later fresh collection
    // and the direct edit agree, and the stale entries are the only thing that could move the
    // value away from 2.
    updateWiSeq(_singleWiGkey, 2L);
    updateWiInAutoDb(_singleWiGkey, "ORDER_SEQ", 2);

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    Map<String, Object> wiInAutoDb = getWiStatusFromAutoDb(_singleWiGkey);
    Integer valueInDb = EciMessageAccessor.getEciMessageFieldValue(Integer.class, wiInAutoDb, "ORDER_SEQ");
    assertNotNull(valueInDb);
    assertEquals(2, valueInDb.intValue());

    wiStatusCollection = assertWisToInsertOrUpdateInAutoDb(getWorkQueueStatusMap(_singleWqGkey), 1);

    invokeWiStatusUpdateStatementJdbcEndpoint(wiStatusCollection);

    wiInAutoDb = getWiStatusFromAutoDb(_singleWiGkey);
    valueInDb = EciMessageAccessor.getEciMessageFieldValue(Integer.class, wiInAutoDb, "ORDER_SEQ");
    assertNotNull(valueInDb);
    assertEquals(2, valueInDb.intValue());
    assertEquals("FETCH_UNDERWAY", wiInAutoDb.get("MOVE_STAGE"));

  }

  /**
   * The first flow run creates the rows for both twin instructions. The second run is paused at
   * the test component named by UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT. There, the lift and
   * carry references are cleared in AutoDb while the flow is still working. Both rows must end
   * with null references, so the in-flight run does not write back references that changed after
   * it read its entries.
   */
  public void testUpdatedTimeMismatchInDbLiftCarryRef() throws Exception {

    failIfNoAutoDbOrTeamsEci();

    invokeWiStatusReferenceFlowEndpoint(getWorkQueueStatusMap(_twinWqGkey));

    final String findWiSql = String.format(FIND_WIS, Joiner.on(',').join(_twinWiGkey1, _twinWiGkey2));
    // Builds an IN list of both twin gkeys, for example "501,502", and waits for the query to
    // return the inserted rows before continuing.
    getAutoDbEciTestMethods().waitForQueryResult(findWiSql, 1L, 2);

    // Changing the first twin's move stage gives the second flow run something to update.
    // Otherwise it could find nothing to write.
    updateWiMoveStage(_twinWiGkey1, WiMoveStageEnum.FETCH_UNDERWAY);

    final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT);
    // Clears the lift and carry references in AutoDb while the flow is running
    EventCallback eventCallback = new EventCallback() {
      @Override
      public void eventReceived(MuleEventContext inContext, Object inComponent) {
        // The component turns itself off before clearing the rows, so the callback runs only for
        // the first event that reaches it.
        testComponent.setActive(false);
        updateLiftCarryReference(_twinWiGkey1, null, null);
        updateLiftCarryReference(_twinWiGkey2, null, null);
      }
    };

    // The component is registered before it is activated, so tearDown turns it off even if the
    // flow never reaches it.
    _testComponents.add(testComponent);
    testComponent.setEventCallback(eventCallback);
    testComponent.setActive(true);

    invokeWiStatusReferenceFlowEndpoint(getWorkQueueStatusMap(_twinWqGkey));

    final Map<String, Object> wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    assertFieldValueIsNull(wi1InAutoDb, "LIFT_REFERENCE");
    assertFieldValueIsNull(wi1InAutoDb, "CARRY_REFERENCE");

    final Map<String, Object> wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    assertNotNull(wi2InAutoDb);
    assertFieldValueIsNull(wi2InAutoDb, "LIFT_REFERENCE");
    assertFieldValueIsNull(wi2InAutoDb, "CARRY_REFERENCE");
  }

  /**
   * A twin pair shares one lift and carry reference equal to the smaller of the two gkeys. For
   * example, gkeys 501 and 502 give 501 on both rows. After both references are cleared in AutoDb,
   * sending the second twin's status map and then its lift and carry lists must restore 501 on
   * both rows.
   */
  public void testLiftCarryRefJdbcEndPointNullToNonNull() throws Exception {
    failIfNoAutoDbOrTeamsEci();

    invokeWiStatusReferenceFlowEndpoint(getWorkQueueStatusMap(_twinWqGkey));

    final Long liftCarryRef = Math.min(_twinWiGkey1, _twinWiGkey2);

    Map<String, Object> wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    assertLiftCarryRefMatches(wi1InAutoDb, liftCarryRef, liftCarryRef);

    Map<String, Object> wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    assertLiftCarryRefMatches(wi2InAutoDb, liftCarryRef, liftCarryRef);

    updateLiftCarryReference(_twinWiGkey1, null, null);
    updateLiftCarryReference(_twinWiGkey2, null, null);

    wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    assertFieldValueIsNull(wi1InAutoDb, "LIFT_REFERENCE");
    assertFieldValueIsNull(wi1InAutoDb, "CARRY_REFERENCE");

    wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    assertFieldValueIsNull(wi2InAutoDb, "LIFT_REFERENCE");
    assertFieldValueIsNull(wi2InAutoDb, "CARRY_REFERENCE");

    // The message map is built from the yard state of the second twin. Its WIS_GKEYS_LIFT and
    // WIS_GKEYS_CARRY entries hold the per-row maps for the lift and carry statements.
    final Map<String, Object> wiMap = (getWiMap(_twinWiGkey2));

    invokeWiStatusUpdateStatementJdbcEndpoint(wiMap);

    invokeUpdateLiftRefJdbcEndpoint((Collection) wiMap.get("WIS_GKEYS_LIFT"));
    invokeUpdateCarryRefJdbcEndpoint((Collection) wiMap.get("WIS_GKEYS_CARRY"));

    wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    assertLiftCarryRefMatches(wi1InAutoDb, liftCarryRef, liftCarryRef);

    wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    assertLiftCarryRefMatches(wi2InAutoDb, liftCarryRef, liftCarryRef);

  }

  /**
   * Sends the lift and carry reference updates again with the same values the rows already hold.
   * The UPDATED timestamp of each row must stay the same as it was read before the send.
   */
  public void testUpdatedTimeDoesNotChangeIfValueIsSame() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    final Long liftCarryRef = Math.min(_twinWiGkey1, _twinWiGkey2);

    invokeWiStatusReferenceFlowEndpoint(getWorkQueueStatusMap(_twinWqGkey));

    Map<String, Object> wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    Timestamp wi1LastUpdated = (Timestamp) wi1InAutoDb.get("UPDATED");
    assertLiftCarryRefMatches(wi1InAutoDb, liftCarryRef, liftCarryRef);

    Map<String, Object> wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    Timestamp wi2LastUpdated = (Timestamp) wi2InAutoDb.get("UPDATED");
    assertLiftCarryRefMatches(wi2InAutoDb, liftCarryRef, liftCarryRef);

    final Map<String, Object> wiMap = (getWiMap(_twinWiGkey2));

    invokeUpdateLiftRefJdbcEndpoint((Collection) wiMap.get("WIS_GKEYS_LIFT"));
    invokeUpdateCarryRefJdbcEndpoint((Collection) wiMap.get("WIS_GKEYS_CARRY"));

    wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    assertEquals("Updated time from the database should be the same as ", wi1LastUpdated, (Timestamp) wi1InAutoDb.get("UPDATED"));

    wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    assertEquals("Updated time from the database should be the same as ", wi2LastUpdated, (Timestamp) wi2InAutoDb.get("UPDATED"));
  }

  /**
   * Both rows start with null references. The lift and carry lists are replaced with empty lists,
   * so the loops send no lift or carry message. Each UPDATED timestamp must equal the value read
   * before.
   */
  public void testUpdatedTimeDoesNotChangeNullToNull() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    final Long liftCarryRef = Math.min(_twinWiGkey1, _twinWiGkey2);

    invokeWiStatusReferenceFlowEndpoint(getWorkQueueStatusMap(_twinWqGkey));

    updateLiftCarryReference(_twinWiGkey1, null, null);
    updateLiftCarryReference(_twinWiGkey2, null, null);


    Map<String, Object> wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    Timestamp wi1LastUpdated = (Timestamp) wi1InAutoDb.get("UPDATED");

    Map<String, Object> wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    Timestamp wi2LastUpdated = (Timestamp) wi2InAutoDb.get("UPDATED");

    final Map<String, Object> wiMap = getWiMap(_twinWiGkey2);
    wiMap.put("WIS_GKEYS_LIFT", Collections.emptyList());
    wiMap.put("WIS_GKEYS_CARRY", Collections.emptyList());

    invokeUpdateLiftRefJdbcEndpoint((Collection) wiMap.get("WIS_GKEYS_LIFT"));
    invokeUpdateCarryRefJdbcEndpoint((Collection) wiMap.get("WIS_GKEYS_CARRY"));

    wi1InAutoDb = getWiStatusFromAutoDb(_twinWiGkey1);
    assertEquals("Updated time from the database should be the same as ", wi1LastUpdated, (Timestamp) wi1InAutoDb.get("UPDATED"));

    wi2InAutoDb = getWiStatusFromAutoDb(_twinWiGkey2);
    assertEquals("Updated time from the database should be the same as ", wi2LastUpdated, (Timestamp) wi2InAutoDb.get("UPDATED"));
  }

  /**
   * AutoDb is set to NONE while the yard still plans the instruction, so the map built from the
   * yard carries PLANNED. After that map goes through the status-record statement, the row must
   * still read NONE.
   */
  public void testMoveStageCannotChangeFromNone() throws Exception {
    failIfNoAutoDbOrTeamsEci();

    invokeWiStatusReferenceFlowEndpoint(getWorkQueueStatusMap(_singleWqGkey));

    updateMoveStageInAutoDb(_singleWiGkey, "NONE");

    Map<String, Object> wiInAutoDb = getWiStatusFromAutoDb(_singleWiGkey);
    assertFieldValueMatches(wiInAutoDb, "MOVE_STAGE", "NONE");

    Map<String, Object> wiMap = getWiMap(_singleWiGkey);

    assertEquals("Expecting the move stage sent to AutoDb to be ", "PLANNED", wiMap.get("MOVESTAGE"));

    invokeWiStatusUpdateStatementJdbcEndpoint(wiMap);

    wiInAutoDb = getWiStatusFromAutoDb(_singleWiGkey);
    assertFieldValueMatches(wiInAutoDb, "MOVE_STAGE", "NONE");
  }

  /**
   * Acts directly on AutoDb and bypasses the yard model. It writes SQL NULL into both
   * LIFT_REFERENCE and CARRY_REFERENCE for the row whose CONTAINER_WI_REF equals the gkey.
   */
  private void updateLiftCarryReference(@NotNull final Long inWiGkey, @Nullable final Long inLiftRef, @Nullable final Long inCarryRef) {
    String sqlToUpdate = String.format("UPDATE WORK_INSTRUCTION_STATUS SET %s = %s, %s = %s WHERE CONTAINER_WI_REF = %s",
                                       "LIFT_REFERENCE", null, "CARRY_REFERENCE", null, inWiGkey);
    getAutoDbEciTestMethods().getDatabaseHelper().execute(sqlToUpdate);
  }

  /**
   * The move stage is quoted in the SQL, so "NONE" becomes MOVE_STAGE = 'NONE' for the matching
   * row.
   */
  private void updateMoveStageInAutoDb(@NotNull final Long inWiGkey, @NotNull final String inMoveStage) {
    final String sqlToUpdate = String.format("UPDATE WORK_INSTRUCTION_STATUS SET %s = '%s' WHERE CONTAINER_WI_REF = %s",
                                             "MOVE_STAGE", inMoveStage, inWiGkey);
    getAutoDbEciTestMethods().getDatabaseHelper().execute(sqlToUpdate);
  }

  private static void assertFieldValueMatches(@NotNull final Map<String, Object> inValueFromDb,
                                              @NotNull final String inFieldName,
                                              @Nullable final Object inExpectedFieldValue) {
    assertEquals(String.format("Expected %s to be %s", inFieldName, inExpectedFieldValue), inExpectedFieldValue, inValueFromDb.get(inFieldName));
  }

  private static void assertFieldValueIsNull(@NotNull final Map<String, Object> inValueFromDb, @NotNull final String inFieldName) {
    assertNull(String.format("Expected %s to be null", inFieldName), inValueFromDb.get(inFieldName));
  }

  /**
   * Waits for FIND_WI to return a result for the reference, then takes the first row as a
   * column-name-to-value map. The map is asserted non-null before it is returned.
   */
  private Map<String, Object> getWiStatusFromAutoDb(@NotNull final Long inWiRef) {
    final Map<String, Object> wiStatus = (Map<String, Object>) getAutoDbEciTestMethods()
        .waitForQueryResult(String.format(FIND_WI, inWiRef), 1L).get(0);
    assertNotNull(wiStatus);
    return wiStatus;
  }

  /**
   * Reads both reference columns as Long through EciMessageAccessor. Each must be non-null and
   * equal to the expected value, so a cleared row fails here rather than comparing null to a
   * number.
   */
  private static void assertLiftCarryRefMatches(@NotNull final Map<String, Object> inValueFromDb,
                                                @NotNull final Long inExpectedLiftRef,
                                                @NotNull final Long inExpectedCarryRef) {

    final Long liftRefInDb = EciMessageAccessor.getEciMessageFieldValue(Long.class, inValueFromDb, "LIFT_REFERENCE");
    final Long carryRefInDb = EciMessageAccessor.getEciMessageFieldValue(Long.class, inValueFromDb, "CARRY_REFERENCE");

    assertNotNull(liftRefInDb);
    assertNotNull(carryRefInDb);

    assertEquals(inExpectedLiftRef, liftRefInDb);
    assertEquals(inExpectedCarryRef, carryRefInDb);
  }

  /**
   * Hydrating the instruction needs the yard session, so the map is filled inside the runnable and
   * returned once it finishes. The map is built from the instruction and its own work queue, with
   * the flag passed as true.
   */
  private Map<String, Object> getWiMap(@NotNull final Long inWiGkey) {
    final Map<String, Object> wiMap = new HashMap<>();

    sessionForYard1111().invokeRunnable(() -> {
          WorkInstruction wi = getWi(inWiGkey);

          AutoDbWorkInstructionUtil.loadWisUpdateEciMessageMap(wiMap, wi, wi.getWiWorkQueue(), true);
        }
    );

    return wiMap;
  }

  /**
   * Asks the status component which work-instruction entries for the given queue status need
   * inserting or updating in AutoDb. It asserts how many there are and returns them, so the caller
   * can send exactly those entries.
   */
  private static Collection<Map<String, Object>> assertWisToInsertOrUpdateInAutoDb(@NotNull final Map<String, Object> inQcWqStatusMap,
                                                                                   final int inExpectedCount) throws BizViolation {

    Collection<Map<String, Object>> wiStatusCollection = WI_STATUS_COMPONENT.getWisEntriesToUpdateForAutoDbWqName(inQcWqStatusMap);

    assertEquals("Expected number of work instructions does not match ", inExpectedCount, wiStatusCollection.size());
    return wiStatusCollection;
  }

  /**
   * Builds the minimal key map from the AutoDb adapter id and the string form of the queue's
   * AutoDb id. It then expands that map into full queue status data through loadWqStatus.
   */
  private Map<String, Object> getWorkQueueStatusMap(@NotNull final Long inWqGkey) {
    Map<String, Object> qcWqMap = ImmutableMap.of("eciAdapterId", getAutoDbEciAdapterId(), "WORKQUEUE", getAutoDbWqId(inWqGkey).toString());
    return loadWqStatus(qcWqMap);
  }

  /**
   * Sends each entry on its own, in the order the collection gives them. An empty collection sends
   * nothing.
   */
  private static void invokeWiStatusUpdateStatementJdbcEndpoint(@NotNull final Collection<Map<String, Object>> inWiStatusCollection) {
    for (final Map<String, Object> wiStatus : inWiStatusCollection) {
      invokeWiStatusUpdateStatementJdbcEndpoint(wiStatus);
    }
  }

  /**
   * Sends one map to the status-record JDBC statement through the esbClient bean for the CONTROL
   * configuration.
   */
  private static void invokeWiStatusUpdateStatementJdbcEndpoint(@NotNull final Map<String, Object> inWiStatusMap) {
    ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY,
                                                                             inWiStatusMap, null);
  }

  /**
   * Sends one message per map in the lift list. An empty list leaves AutoDb untouched.
   */
  private static void invokeUpdateLiftRefJdbcEndpoint(@NotNull final Collection<Map<String, Object>> inLiftRefCollection) {
    for (final Map<String, Object> map : inLiftRefCollection) {
      ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, JDBC_UPDATE_WI_LIFT_REF_STMT_KEY,
                                                                               map, null);
    }
  }

  /**
   * Same as the lift variant but for the carry-reference statement. An empty list sends nothing.
   */
  private static void invokeUpdateCarryRefJdbcEndpoint(@NotNull final Collection<Map<String, Object>> inCarryRefCollection) {
    for (final Map<String, Object> map : inCarryRefCollection) {
      ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, JDBC_UPDATE_WI_CARRY_REF_STMT_KEY,
                                                                               map, null);
    }
  }

  /**
   * Runs the whole update-work-instruction-status flow on a queue status map, not a single
   * statement.
   */
  private static void invokeWiStatusReferenceFlowEndpoint(@NotNull final Map<String, Object> inWqStatusMap) {
    ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, UPDATE_WI_STATUS_FLOW, inWqStatusMap, null);
  }

  private static void invokeProcessAutoDbEciWorkerMessageFlowEndpointFlowEndpoint(@NotNull final Map<String, Object> inWqStatusMap) {
    ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, PROCESS_AUTO_DB_ECI_MESSAGE_FLOW_END_POINT, inWqStatusMap, null);
  }

  /**
   * The queue is hydrated inside the yard session. The lambda can only write to an effectively
   * final holder, so the AutoDbWqId is carried out through the AtomicReference.
   */
  @NotNull
  private AutoDbWqId getAutoDbWqId(@NotNull final Long inWqGkey) {
    AtomicReference<AutoDbWqId> wqId = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.hydrate(inWqGkey);
      AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);
      assertNotNull(autoDbWqId);
      wqId.set(autoDbWqId);
    });
    return wqId.get();
  }

  /**
   * Every value is wrapped in quotes. For example, ORDER_SEQ and 2 for gkey 123 give SET
   * ORDER_SEQ='2' WHERE CONTAINER_WI_REF =123.
   */
  private void updateWiInAutoDb(@NotNull final Long inWiGkey, @NotNull final String inColumnName, final Object inValue) {
    String sqlToUpdate = String.format("UPDATE WORK_INSTRUCTION_STATUS SET %s='%s' WHERE CONTAINER_WI_REF =%s", inColumnName, inValue, inWiGkey);
    getAutoDbEciTestMethods().getDatabaseHelper().execute(sqlToUpdate);
  }

  private static Map<String, Object> loadWqStatus(@NotNull final Map<String, Object> inWqNameMap) {
    return QC_WQ_STATUS_COMPONENT.loadEciQcWqStatusData(inWqNameMap);
  }

  @NotNull
  private static WorkInstruction getWi(final Long inWiGkey) {
    WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
    assertNotNull(wi);
    return wi;
  }

  /**
   * Changes the move stage in the yard model, not in AutoDb, so the next status check sees it as a
   * change.
   */
  private void updateWiMoveStage(final Long inWiGkey, final WiMoveStageEnum inNewWiMoveStage) {
    sessionForYard1111().invokeRunnable(() -> updateWi(inWiGkey, MovesField.WI_MOVE_STAGE, inNewWiMoveStage));
  }

  private void updateWiSeq(final Long inWiGkey, final Long inNewSeq) {
    sessionForYard1111().invokeRunnable(() -> updateWi(inWiGkey, MovesField.WI_SEQUENCE, inNewSeq));
  }

  /**
   * Hydrates the instruction in the yard session and sets one metafield on it. getWi fails the
   * test if the gkey no longer resolves.
   */
  private void updateWi(final Long inWiGkey, final MetafieldId inFieldId, final Object inNewValue) {
    sessionForYard1111().invokeRunnable(() -> {
      getWi(inWiGkey).setFieldValue(inFieldId, inNewValue);
    });
  }

  @Override
  protected void setUp() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    super.setUp();

    AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, false);

    EventBusTestUtils.setEventDistribution(false);

    // _initialized and _testData are static, so the yard and equipment setup is shared by every
    // test of the class while it stays loaded.
    if (!_initialized) {
      performOneTimeSetup();
      _initialized = true;
    }

    sessionForYard1111().invokeRunnable(() -> {
      purgeMovesAndHistory();
    });

    planWorkInstructions();
  }

  private void performOneTimeSetup() {
    sessionForYard1111().invokeRunnable(() -> {
      _testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
      _testData.initYardAndChes();

    });
  }

  /**
   * Creates the units for the single carry instruction and records its queue and gkey. It then
   * plans a twin discharge on the fixed crane and vessel with sequences 1 and 2 and marks both
   * instructions as intended twin carries. The twin queue is taken from the first instruction, and
   * the tests expect both twins to be found through it.
   */
  private void planWorkInstructions() {
    sessionForYard1111().invokeRunnable(() -> {
      _testData.initUnits();

      _singleWqGkey = _testData.getCarryWi().getWiWorkQueue().getWqGkey();
      _singleWiGkey = _testData.getCarryWi().getWiGkey();
      assertNotNull(_singleWqGkey);

      // The plan details are shared static objects, so their sequences are set again on every run
      // before planning.
      TWIN_PLAN1.setSequence(1L);
      TWIN_PLAN2.setSequence(2L);

      Serializable[] twinWiGkeys = ControlLoadDischargeTestUtils.planTwinDsch("CLAD01", "QC102", TWIN_PLAN1, TWIN_PLAN2);

      WorkInstruction wi1 = WorkInstruction.hydrate(twinWiGkeys[0]);
      WorkInstruction wi2 = WorkInstruction.hydrate(twinWiGkeys[1]);
      assertNotNull(wi1);
      assertNotNull(wi2);
      wi1.updateWiTwinIntendedCarry(true);
      wi2.updateWiTwinIntendedCarry(true);

      _twinWiGkey1 = wi1.getWiGkey();
      _twinWiGkey2 = wi2.getWiGkey();

      _twinWqGkey = wi1.getWiWorkQueue().getWqGkey();
      assertNotNull(_twinWqGkey);

    });
  }
  /**
   * The cleanup in finally runs even if super.tearDown throws. Active test components, the flow
   * filter and event distribution therefore never stay changed for the next test.
   */
  @Override
  protected void tearDown() throws Exception {
    try {
      super.tearDown();
    } finally {
      for (MuleTestComponent muleTestComponent : _testComponents) {
        muleTestComponent.setActive(false);
      }
      AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
      EventBusTestUtils.setEventDistribution(true);
    }
  }

  /**
   * Holds every test component a test activated, so tearDown can turn each one off.
   */
  protected final Collection<MuleTestComponent> _testComponents = new LinkedList<>();
  /**
   * The reference is quoted, so it is compared as text with CONTAINER_WI_REF.
   */
  private final static String FIND_WI = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF='%s'";
  /**
   * Filled with a comma-joined list of gkeys for an IN clause.
   */
  private final static String FIND_WIS = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in (%s)";
  private final static String JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY = "jdbc://updateWiStatusRecordStmtKey";
  private final static String JDBC_UPDATE_WI_LIFT_REF_STMT_KEY = "jdbc://updateWiStatusRecordsForLiftReferenceStmtKey";
  private final static String JDBC_UPDATE_WI_CARRY_REF_STMT_KEY = "jdbc://updateWiStatusRecordsForCarryReferenceStmtKey";
  private final static String UPDATE_WI_STATUS_FLOW = "vm://updateWiStatusFlowEndpoint";
  private final static String PROCESS_AUTO_DB_ECI_MESSAGE_FLOW_END_POINT = "vm://processAutoDbEciWorkerMessageFlowEndpoint";
  private static final WorkInstructionStatusComponent WI_STATUS_COMPONENT = new WorkInstructionStatusComponent();
  private static final QcWorkQueueStatusComponent QC_WQ_STATUS_COMPONENT = new QcWorkQueueStatusComponent();
  private final static String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
  private final static ControlLoadDischargeTestUtils.UnitPlanDetails TWIN_PLAN1 =
      new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU8919122", "070382", "010781.1", true);
  private final static ControlLoadDischargeTestUtils.UnitPlanDetails TWIN_PLAN2 =
      new ControlLoadDischargeTestUtils.UnitPlanDetails("RMCU2020156", "050382", "010524.1", true);
  private Long _singleWqGkey;
  private Long _twinWqGkey;
  private Long _singleWiGkey;
  private Long _twinWiGkey1;
  private Long _twinWiGkey2;
  private static boolean _initialized;
  private static final Logger LOGGER = Logger.getLogger(WiStatusUpdateMuleFlowUnitSaTestSuite.class);
  private static BasicVesselDschOnAgvJobTestData _testData;
  /**
   * Name of the test component placed in the update flow that
   * testUpdatedTimeMismatchInDbLiftCarryRef uses to change AutoDb while the flow runs.
   */
  protected static final String UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT = "eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries";
}
