package com.talbero.control.esb.mule;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

/**
 * This class will perform a classic move and an AGV repositioning move via ECI.  Used for MIP Dispatcher performance tests.
 * Expectation is for the MIP test client to use this
 */
public class PerfTestMoveEciServiceComponent implements Callable {

  public Object performWork(final Map<String, Object> inEciFieldMap) {

    UserContext userContext = (UserContext) inEciFieldMap.get(EciBizMetafield.ECI_USER_CONTEXT);

    // This is parsed before the command check, so every request, including data-init commands,
    // must carry a numeric yardGKey string. A missing or non-numeric value throws
    // NumberFormatException.
    final Long yardGKey = Long.parseLong((String) inEciFieldMap.get("yardGKey"));

    // Means someone is requesting for the data to be initialized or reset.  Will do some processing then return.
    if (inEciFieldMap.get("command") != null) {
      handleDataInit((String) inEciFieldMap.get("command"), userContext, yardGKey);
      //Just returning an empty message for now, as this is just a test server.  Could return something meaningful as required
      return new ArrayList<Object>();

    }

    //Do regular processing as required for MIP Dispatcher performance tests
    final String originLoc = (String) inEciFieldMap.get("originLoc");
    final String destLoc = (String) inEciFieldMap.get("destLoc");

    PersistenceTemplate pt = new PersistenceTemplate(userContext);
    MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {

      @Override
      protected void doInTransaction() {
        List<Serializable> waGkeys = new CopyOnWriteArrayList<Serializable>();
        WorkInstruction wi = null;

        String cheShortName = (String) inEciFieldMap.get("cheId");

        Che che = Che.findCheByShortNameProxy(cheShortName);
        // This check runs only with assertions enabled; otherwise a missing CHE fails at its first
        // use.
        assert (che != null);
        try {

          //Check where this container is and where it should be taken care of
          if (che.isItv()) {// AGV
            //Because of having more than one possible repositioning destination, the CTI component would be
            //sending only the one of the possible repositioning destinations.  Have to calculate which of the two destinations
            // is the expected reposition destination, by calculating what the reposition destination would be.
            String toMoveTo = originLoc.equals(che.getCheLastKnownLocPos().getPosSlot()) ? destLoc : originLoc;
            // The AGV position always uses a 20-foot basic length and the thread's yard. The
            // container path uses the unit's own length and yard.
            LocPosition loc = createPosition(toMoveTo, EquipBasicLengthEnum.BASIC20);

            LOGGER.debug("Repositioning AGV to " + toMoveTo);

            WorkAssignment wa = ControlTestUtils.dispatchDriveInstruction(cheShortName, loc, com.talbero.control.business.atoms.DriveInstructionTypeEnum.REPOSITION);
            waGkeys.add(wa.getPrimaryKey());
            // Register this WA with its CHE
            addNewCheWaWiMapping(cheShortName, (Long) wa.getPrimaryKey(), null);
            LOGGER.debug("Dispatched AGV " + cheShortName + " resulting in these WA gkeys " + waGkeys);

          } else { // Non-AGV
            String containerId = (String) inEciFieldMap.get("containerId");

            // The exactly-one-match check is a Java assert, so it runs only when assertions are
            // enabled.
            UnitYardVisit uyv = getUnitYardVisitFor(containerId, yardGKey);
            getHibernateApi().flush();

            LocPosition containerLastKnownPos = uyv.getUyvUfv().getUfvLastKnownPosition();

            //This plan move should be done to the alternate destination from it's current position
            String toMoveTo = originLoc.equals(containerLastKnownPos.getPosSlot()) ? destLoc : originLoc;
            LOGGER.debug(new StringBuilder("UFV's last known position for the container is ").append(containerLastKnownPos).append(", going to plan a move to")
                    .append(" ").append(toMoveTo).toString());

            // This is called only to make sure the YARD point of work exists; its result is not
            // kept.
            ControlTestUtils.findOrCreatePow("YARD", null);
            // This resolves against the thread's yard key, not the request's yardGKey, and expects
            // exactly one TEST queue.
            WorkQueue wq = findWorkQueue("TEST");

            LocPosition position =
                    LocPosition.createYardPosition(uyv.getUyvYard(), toMoveTo, null, uyv.getUyvUfv().getBasicLength(), true);
            wi = WorkInstruction.findOrCreateWorkInstructionToPosition(uyv, position, wq);
            LOGGER.debug("Created the following WI for dispatch " + wi.describeWi());
            // Flush so the new WI is written before dispatchUnit, which is given only the CHE name
            // and container id.
            getHibernateApi().flush();
            // This method does dispatch demand for the WI AND confirms that
            waGkeys = ControlTestUtils.dispatchUnit(cheShortName, containerId);

            // Register this WI with its CHE
            addNewCheWaWiMapping(cheShortName, (Long) waGkeys.get(0), (Long) wi.getPrimaryKey());

            LOGGER.debug("Dispatched unit " + containerId + " to che " + cheShortName + " resulting in these WA gkeys " + waGkeys + " and this WI " + wi);
            printWICheDetails(wi, che);

          }
        } catch (Exception e) {
          LOGGER.error("Unable to dispatch " + e.getLocalizedMessage());
          if (wi != null) {
            printWICheDetails(wi, che);

          }
          throw BizFailure.create("Unable to dispatch to " + che.getCheShortName() + " : using WI " + wi + " : " + e.getLocalizedMessage());
        }
        pt.setResult(waGkeys);
      }
    });

    if (mc.hasError()) {
      LOGGER.error(mc.getMessages());
      throw BizFailure.create("Unable to dispatch " + mc.getMessages());
    } else {
      // The WA gkeys are only logged. The caller always receives an empty list, the same as for
      // commands.
      List<Serializable> waGkeys = (List<Serializable>) pt.getResult();
      LOGGER.debug("Got the following WA gkey(s) from the dispatch for CHE " + (String) inEciFieldMap.get("cheId") + " : " + waGkeys);
      Serializable waGkey = waGkeys.get(0);
      LOGGER.debug("Returning from call to perform move " + sdf.format(new Date()) + " > cheId =  " + (String) inEciFieldMap.get("cheId") + " : WA _gkey =" + waGkey);
      return new ArrayList<WorkAssignment>();
    }
  }

  /**
   * Returns a CompletedWA (with WI if not AGV ) replied by NavisDispatcher. It will return null if a WA/WI is certainly not complete.
   *
   * @param inCheShortName
   * @return CompletedWA else null
   */
  public WorkAssignment getCompletedWaFor(@NotNull String inCheShortName) {
    // No entry means nothing has been dispatched to this CHE through performWork.
    List<Long> currentEntry = _cheToWaAndWiGkeys.get(inCheShortName);
    if(currentEntry == null) {
        LOGGER.debug("No entry in map for CHE " + inCheShortName);
        return null; // meaning there is nothing mapped to this ChE yet
    }
    // Check status of WA for CHE
    Long currentWaGkey = currentEntry.get(0);
    WorkAssignment currentWa = WorkAssignment.hydrate(currentWaGkey);
    // Refresh so a completion committed by another transaction is seen instead of the session's
    // cached status.
    HibernateApi.getInstance().refresh(currentWa);
    if( !WaStatusEnum.COMPLETED.equals( currentWa.getWorkassignmentStatusEnum())) {
        LOGGER.debug("WA " + currentWa.describeWa() + " for CHE " + inCheShortName + " is not complete yet");
        return null; // no FCM issues till completed
    }
    // AGV only has a WA. Match if purpose is 'ITV_REPOSITION'
    if (WaMovePurposeEnum.ITV_REPOSITION.equals ( currentWa.getWorkassignmentMovePurposeEnum() )) {
        return currentWa;
    }
    //Non-AGV  : check WI and WA
    Long wiGkey = currentEntry.get(1);
    // A null here means the entry came from the AGV path but its WA purpose is not ITV_REPOSITION.
    // Such an entry is never reported complete.
    if( wiGkey == null ) {
      LOGGER.debug("No corresponding WI found in map for CHE " + inCheShortName + " and WA " + currentWa.describeWa());
      return null; // no FCM issues because no corresponding WI found later for this CHE
    }
    // check WI completed state
    WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
    HibernateApi.getInstance().refresh(wi);
    if(!WiMoveStageEnum.COMPLETE.equals(wi.getWiMoveStage())){
      LOGGER.debug("WI " + wi.describeWi() + " corresponding to CHE " + inCheShortName + " and WA " + currentWa.describeWa() + " is not complete");
      return null; // no issues till WI complete

    }
    return currentWa;
  }

  /**
   * For each CHE there would be one or more WA/WI that would be in a dispatched state from
   * NavisDispatcher. For MIP tests, the dispatcher will mock an in-cab interaction and post
   * completions back to the Navis MIP component. This would involve each ChE being in one of
   * several planned WAs ( for planned moves from Vessel to Yard, Yard to Vessel, block re-shuffle etc )
   * or in one of several positioning WAs ( ASC intra-block move, AGV Tz move, AGV reposition to block,
   * AGV in-block re-position etc). For non-AGVs ('ASC' & future crane types), each WA may have one or more WIs.
   * <p/>
   * At any time there may at-most be on Pending WA & optionally an inner WI ( for Non-AGV types ) for a CHE.
   */
  private void addNewCheWaWiMapping(@NotNull String inCheShortName, @NotNull Long inWaGkey, @Nullable Long inWiGkey) {
    List<Long> currentEntry = _cheToWaAndWiGkeys.get(inCheShortName);
    if (currentEntry == null) {
      // Arrays.asList holds the null WI gkey of an AGV entry. ConcurrentHashMap rejects null
      // values, but the list itself is never null. Index 0 is always the WA gkey and index 1 the
      // WI gkey or null.
      _cheToWaAndWiGkeys.put(inCheShortName, Arrays.asList(inWaGkey, inWiGkey));
    } else {
      // Check WA is completed before adding a new WA
      Long currentWaGkey = currentEntry.get(0);
      WorkAssignment currentWa = WorkAssignment.hydrate(currentWaGkey);
      HibernateApi.getInstance().refresh(currentWa);
      // A CHE can have only one pending WA in the map. A new dispatch replaces the entry only once
      // the current WA is COMPLETED. Otherwise the BizFailure below reaches performWork's catch
      // and the dispatch fails.
      if (WaStatusEnum.COMPLETED.equals(currentWa.getWorkassignmentStatusEnum())) {
        // existing one is done. Add new entry
        _cheToWaAndWiGkeys.put(inCheShortName, Arrays.asList(inWaGkey, inWiGkey));
      } else {
        throw BizFailure.create("Current WA " + currentWa.describeWa() + "  mapped to CHE " + inCheShortName + " is not complete !");
      }
    }
  }

  /**
   * Implement this method if you want the server to process the request and return the response back to the caller.
   *
   * @param inEventContext the context of the event that will be passed to the method.
   * @return any result. If the result is not null it will be returned to the caller
   * @throws Exception if a problem occurs.  If an exception is thrown the framework will log the
   *                   exception and dispatch the MuleEvent to the configured exception strategy.
   */
  @Override
  public Object onCall(MuleEventContext inEventContext) throws Exception {
    final MuleMessage muleMessage = inEventContext.getMessage();
    final Object payload = muleMessage.getPayload();

    // Only a Map payload is accepted; performWork reads all of its inputs from the map.
    if (!(payload instanceof Map)) {
      throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
              String.format("incompatible payload type: %s", payload.getClass().getName()));
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> eciFieldMap = (Map<String, Object>) payload;
    return performWork(eciFieldMap);
  }

  private static UnitFinder getUnitFinder() {
    return (UnitFinder) Roastery.getBean("unitFinder");
  }

  private WorkQueue findWorkQueue(@NotNull String inWqName) {
    DomainQuery dq = QueryUtils.createDomainQuery("WorkQueue")
            .addDqPredicate(PredicateFactory.eq(MovesField.WQ_NAME, inWqName))
            .addDqPredicate(PredicateFactory.eq(MovesField.WQ_YARD, ContextHelper.getThreadYardKey()));
    return (WorkQueue) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }

  private void printWICheDetails(WorkInstruction wi, Che che) {
    LOGGER.debug("WI just created for dispatch = " + wi.describeWi() + " ; wi.getWiEcStateDispatch() = " + wi.getWiEcStateDispatch());
  }

  private UnitYardVisit getUnitYardVisitFor(@NotNull String inUnitId, @NotNull Serializable inYardGKey) throws BizViolation {
    UnitFinder finder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults results = finder.findUfvInYardByDigits(inUnitId, false);

    // With assertions disabled the found count is not checked before loading.
    assert (1 == results.getFoundCount());
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
    return ufv.getUyvForYard(Yard.loadByGkey(inYardGKey));
  }

  private void handleDataInit(String inCommand, UserContext inUserContext, Long inYardGKey) {
    // A command not listed here does nothing, and performWork still returns an empty list.
    if (inCommand.equals("setup-test-data")) {
      setupTestData(inUserContext);
    } else if (inCommand.equals("reset-ches")) {
      resetChes(inUserContext, inYardGKey);
    } else if (inCommand.equals("reset-ches-move-data")) {
      // Besides completing move data, this command makes sure the TEST and BACKGROUND yard queues
      // and the YARD point of work exist. The non-AGV dispatch path looks up the TEST queue.
      resetChes(inUserContext, inYardGKey, true);
      WorkQueue wqTest = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
      assert (wqTest != null);

      WorkQueue wqBgrnd = InventoryTestUtils.findOrCreateWorkQueue("BACKGROUND", WqTypeEnum.YARD);
      assert (wqBgrnd != null);

      PointOfWork pow = ControlTestUtils.findOrCreatePow("YARD", null);
      assert (pow != null);
    }
  }

  /**
   * Finds WorkAssignments for the given Che that are either ASC moves (movePurpose=INTRASTACK) or AGV reposition moves (movePurpose=ITV_REPOSTITION)
   *
   * @param inChe
   * @return List of WorkAssignments
   */
  private List<WorkAssignment> findWorkAssignmentsForAgvOrAsc(@NotNull Che inChe) {
    Object[] movePurpose = inChe.isItv() ?
            new Object[]{WaMovePurposeEnum.ITV_REPOSITION} :
            new Object[]{WaMovePurposeEnum.INTRASTACK};
    Object[] cheKind = inChe.isItv() ?
            new Object[]{CheKindEnum.AGV, CheKindEnum.ITV} :
            new Object[]{CheKindEnum.ASC};

    // The query filters only by CHE kind and move purpose, not by the given CHE. It therefore
    // returns every matching WA for all CHEs of those kinds, and each CHE in the reset loop visits
    // the same set.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
            .addDqPredicate(PredicateFactory.in(MetafieldIdFactory.getCompoundMetafieldId(ArgoField.WORKASSIGNMENT_CHE, ArgoField.CHE_KIND_ENUM), cheKind))
            .addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, movePurpose));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Finds all Ches of the given Yard and CheKind
   *
   * @param inYardGKey
   * @param inCheKind
   * @return List of Ches
   */
  private List<Che> findAgvOrAscs(@NotNull Serializable inYardGKey, @NotNull CheKindEnum inCheKind) {
    // Matches CHEs by exact kind within the given yard. AGV and ASC are queried separately by the
    // caller.
    DomainQuery dq = QueryUtils.createDomainQuery("Che")
            .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, inCheKind))
            .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, inYardGKey));

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Set the CheJobStepStateEnum of for all the given Ches to IDLE, optionally resetting their move data
   *
   * @param inChes
   */
  private void updateChesToIdleAndResetMoveData(@NotNull List<Che> inChes, boolean inResetMoveData) throws BizViolation {
    for (Che che : inChes) {
      // Only non-IDLE CHEs are written and flushed. Move data is reset for every CHE when
      // requested.
      if (!CheJobStepStateEnum.IDLE.equals(che.getCheJobStepStateEnum())) {
        che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        HibernateApi.getInstance().update(che);
        HibernateApi.getInstance().flush();
        LOGGER.info("Reset to IDLE " + che.getCheShortName());
      }
      if (inResetMoveData) {
        resetMoveData(che);
      }
    }
  }

  /**
   * Updates all the WorkAssignments of the given Che that are either ASC moves (movePurpose=INTRASTACK) or AGV reposition moves (movePurpose=ITV_REPOSTITION)
   * Any WorkAssignments for the given Che that have a status of INCOMPLETE will be set to COMPLETED
   *
   * @param inChe
   */
  private void resetMoveData(@NotNull Che inChe) throws BizViolation {
    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");

    List<WorkAssignment> was = findWorkAssignmentsForAgvOrAsc(inChe);
    for (WorkAssignment wa : was) {
      // Only incomplete WAs are changed. WIs are checked for every returned WA, complete or not.
      if (wa != null && wa.isWorkAssignmentIncomplete()) {
        wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
        HibernateApi.getInstance().save(wa);
      }

      // AGV work has no WIs to close, so only non-ITV CHEs touch work instructions.
      if (!inChe.isItv()) { //non-AGV
        List<WorkInstruction> wis = controlFinder.findWorkInstructionsForWorkAssignment(wa);
        for (WorkInstruction wi : wis) {
          if (!wi.isWiMoveComplete()) {
            wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            HibernateApi.getInstance().save(wi);
            HibernateApi.getInstance().flush();
          }
        }
      }
    }
  }

  private void resetChes(@NotNull final UserContext inUserContext,
                         @NotNull final Long inYardGKey) {
    resetChes(inUserContext, inYardGKey, false);
  }

  private void resetChes(@NotNull final UserContext inUserContext,
                         @NotNull final Long inYardGKey,
                         final boolean inResetMoveData) {

    MessageCollector messageCollector = new PersistenceTemplate(inUserContext).invoke(new CarinaPersistenceCallback() {

      @Override
      protected void doInTransaction() {
        try {
          // Get all AGV and ASC Ches and update them to have a CheJobStepStateEnum of IDLE
          updateChesToIdleAndResetMoveData(findAgvOrAscs(inYardGKey, CheKindEnum.AGV), inResetMoveData);
          updateChesToIdleAndResetMoveData(findAgvOrAscs(inYardGKey, CheKindEnum.ASC), inResetMoveData);
        } catch (Exception bv) {
          LOGGER.debug(bv.getMessage());
        }
      }
    });

    // resetChes never throws. Collector errors are only logged, unlike setupTestData, which
    // throws.
    if (messageCollector.hasError()) {
      LOGGER.error(messageCollector.getMessages());
    }
  }

  private void setupTestData(final UserContext inUserContext) {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    ct.report("Starting to reset test data");
    MessageCollector messageCollector = new PersistenceTemplate(inUserContext).invoke(new CarinaPersistenceCallback() {

      @Override
      protected void doInTransaction() {
        try {
          // A BizViolation during reset is logged at debug and does not reach the collector, so
          // setupTestData does not throw for it.
          resetTestData();
        } catch (BizViolation bv) {
          LOGGER.debug(bv.getMessage());
        }
      }
    });

    if (messageCollector.hasError()) {
      LOGGER.error(messageCollector.getMessages());
      throw BizFailure.create("Error creating test data " + messageCollector.getMessages());
    }
    ct.report("Done resetting test data");

  }

  private void resetTestData() throws BizViolation {
    LOGGER.debug("initializing test data");
    // Records left by earlier dispatches are purged before the fixtures are rebuilt.
    ControlTestUtils.purgeAllEcEvents();
    ControlTestUtils.purgeAllMoveEvents();
    ControlTestUtils.purgeAllWorkInstructions();
    ControlTestUtils.purgeAllDriveInstructions();
    ControlTestUtils.purgeAllWorkAssignments();

    // The AGV fixture initializes both 01ASC and 02ASC with their WS zones. The ASC fixture then
    // places its CHE and unit in 01ASC.
    _agvRepositionTestData.resetPersistedData();
    _ascIntraBlockMoveTestData.resetPersistedData();

    _dataInitialized = true;
    LOGGER.debug("initializing test data - DONE");
  }

  private LocPosition createPosition(String inSlot, EquipBasicLengthEnum inLength) throws BizViolation {
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    ct.reportInterval("creating dest pos " + inSlot + " : START");
    // Uses the thread's yard, and its final flag is false, unlike the true passed when planning
    // the container move.
    LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inSlot, null, inLength, false);
    ct.reportInterval("creating dest pos " + inSlot + " :result = " + position + " : END");
    return position;
  }



  public class AgvRepositionTestData {
    String _agvCheName = "AGV01";
    String _destinationAscBlockName = "02ASC";
    String _destinationAscBlockTzName = "02WS";
    String _destinationTzPosition = "020421.1";
    String _teamsPosDestinationAscTz = "WSTP.02WS.1";
    String _agvChePoolName = "AGV";

    public void resetPersistedData() throws BizViolation {
      ControlTestUtils.purgeChe(_agvCheName);

      HibernateApi.getInstance().flush();

      initYardAndChe();

      HibernateApi.getInstance().flush();
    }

    private void initYardAndChe() throws BizViolation {

      LOGGER.info("Initializing yard & CHEs");

      WiMoveKindEnum[] moveKinds = new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};

      // Only the side effect of creating the AGV is needed; the returned gkey is discarded.
      ControlTestUtils.initAgvChe(_agvCheName).getCheGkey();

      // init destination block with WS, Tp & TP position for ITV stuff.  Also, init another block for ASC
      // NOTE: This block won't have the additional TP positions
      StackBlock ascBlock1 = ControlTestUtils.initAscBlock("01ASC");
      StackBlock ascBlock2 = ControlTestUtils.initAscBlock("02ASC");

      // Each block gets its WS transfer zone with the given TP position for discharge and load
      // moves.
      ControlTestUtils.initWsTz(ascBlock1, "01WS", "WSTP.01WS.1", moveKinds);
      ControlTestUtils.initWsTz(ascBlock2, "02WS", "WSTP.02WS.1", moveKinds);

      LOGGER.info("Initialized yard & CHEs done");

    }
  }

  public class AscIntraBlockMoveTestData {

    String _unitId = "TEST0000001";
    String _ascCarryCheName = "ASC01";
    String _origin = "010081.1";
    String _destination = "010181.1";
    String _teamsPosOrigin = "YARD.01ASC.1.008.1";
    String _teamsPosDestination = "YARD.01ASC.1.018.1";
    String _ascBlock = "01ASC";
    String _ascBlockTz = "01WS";

    public void resetPersistedData() throws BizViolation {
      ControlTestUtils.purgeChe(_ascCarryCheName);

      HibernateApi.getInstance().flush();

      initYardAndChe();

      HibernateApi.getInstance().flush();

      initUnits();

      HibernateApi.getInstance().flush();
    }

    private void initYardAndChe() throws BizViolation {
      Serializable gkey = ControlTestUtils.initAscBlockAndChe(_ascBlock, _ascBlockTz, null, _ascCarryCheName).getCheGkey();
      assert (gkey != null);
    }

    public void initUnits() throws BizViolation {
      ControlTestUtils.purgeUnit(_unitId);

      HibernateApi.getInstance().flush();

      // Init points with only one unit
      Equipment eq = Equipment.findEquipment(_unitId);
      // After the purge no equipment should remain. If assertions are off, the check below at
      // least requires that no units use it.
      assert (eq == null);

      if (eq != null) {
        Collection<Unit> units = getUnitFinder().findAllUnitsUsingEq(ContextHelper.getThreadComplex(), eq);
        Assert.assertTrue(units.isEmpty());
      }

      //  Create and verify units
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(_unitId, "4200", _origin);
      UnitFacilityVisit ufv = uyv.getUyvUfv();
      ControlTestUtils.getUnitNominalLength(ufv);
      LocPosition locPos = ufv.getUfvLastKnownPosition();
      Assert.assertEquals(locPos.getPosSlot(), _origin);
    }
  }

  // Map containing CHE WA WI gkeys
  private Map<String, List<Long>> _cheToWaAndWiGkeys = new ConcurrentHashMap<String, List<Long>>();
  private static final Logger LOGGER = Logger.getLogger(PerfTestMoveEciServiceComponent.class);

  SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
  boolean _dataInitialized = false;
  AgvRepositionTestData _agvRepositionTestData = new AgvRepositionTestData();
  AscIntraBlockMoveTestData _ascIntraBlockMoveTestData = new AscIntraBlockMoveTestData();

  /**
   * These strings must match the ones compared in handleDataInit.
   */
  public static final List<String> RESET_DATA_VALID_COMMANDS = Arrays.asList("reset-ches", "setup-test-data", "reset-ches-move-data");

}
