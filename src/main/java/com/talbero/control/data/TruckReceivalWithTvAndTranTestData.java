/*
 * Sets up a truck receive-export test scenario in which the truck visit and its transaction
 * already exist before the truck reaches the transfer point. initUnits closes old truck visits,
 * purges the unit and recreates the chassis. It then runs initTruckVisitAndTransaction, which
 * prepares the gate and exchange lane, creates the truck visit, creates a receive-export
 * transaction that must yield a work instruction to the destination slot, and marks the ingate
 * stage done. arriveTruckAtTp then sends a notify-arrival XML message through the generic web
 * service. The lane stored by createTestGate is read by createTruckVisit, so createTestGate has to
 * run first.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.ArgoWebServicesFacade;
import com.talbero.argo.webservice.IArgoWebService;
import com.talbero.argo.webservice.types.v1_0.GenericInvokeResponseWsType;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.api.RoadManager;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Test data for truck receival WITH truck visit and transaction already created. 
 */
public class TruckReceivalWithTvAndTranTestData extends BasicTruckReceivalTestData {
	/**
	 * Equipment type id used both for the container created in createTransaction and for the
	 * chassis profile attached in createTruckVisit.
	 */
	public static final String TRANS_UNIT_EQUIP_TYPE = "4200";
	
    /**
     * Message template whose %name% placeholders arriveTruckAtTp fills with String.replace; each
     * placeholder appears exactly once.
     */
    private static final String NOTIFY_ARRIVAL_MESSAGE = "<gate> \n <notify-arrival> \n" +
        "<gate-id>%gateId%</gate-id> \n" +
        "<stage-id>%stageId%</stage-id> \n" +
        "<exchange-area-id>%exchAreaId%</exchange-area-id> \n" +
        "<lane-id>%laneId%</lane-id> \n" +
        "<truck id=\"%truckId%\"/></notify-arrival> \n</gate>";
	
	/**
	 * Set by createTestGate and read by createTruckVisit for the visit's exchange-lane gkey. It is
	 * null until createTestGate runs, and the resulting NullPointerException in createTruckVisit
	 * ends in Assert.fail.
	 */
	private ExchangeLane _exchangeLane;

	/**
	 * Initialize units.  Create visit, transaction. Get gates in correct state.
	 * 
	 * @throws BizViolation
	 */
	@Override
	public void initUnits() throws BizViolation {
        // The manager is fetched from the bean registry and used here only to auto-close earlier
        // truck visits, so a stale open visit for the same truck does not remain.
        RoadManager rm = (RoadManager)Roastery.getBean("roadManager");
        
        // Close Non Operated Visits
        rm.autoCloseTruckVisits(5l);
        
        // Remove unit from database
        ControlTestUtils.purgeUnit(getUnitId());
        // The chassis must exist before createTransaction puts getChassisId() into the
        // transaction's chassis number.
        createChassisEquipment();
        
        // Runs last because it needs the purged unit id and the recreated chassis.
        initTruckVisitAndTransaction();
    }
	
	/**
	 * Order matters: the gate step stores the lane used by the visit, the visit is required for
	 * the transaction, and the transaction is what gets submitted as done at ingate.
	 */
	private void initTruckVisitAndTransaction() throws BizViolation {		
        
        // Find or create the test gate and the exchange lane
        Gate gate = createTestGate();
        
        // Include / exclude the gate tasks this test relies on
        includeExcludeNecessaryTasks(gate);
                
        // Create a new truck visit
        TruckVisitDetails tvdtls = createTruckVisit();
        
        // Uses the one-argument overload, so no sequence number is set on the transaction.
        TruckTransaction tran = createTransaction(tvdtls);
        
        // Mark this transaction as done for Gate
        submitTransactionDoneForGate(tvdtls, tran);
	}

	/**
	 * Besides finding the gate, links a lane named by getDestinationLsTzPos() to the exchange area
	 * named by getDestinationAscLsTzName(), creating either one if it is absent.
	 */
	public Gate createTestGate() {
        Gate gate = RoadTestUtils.findOrCreateTestGate();
      
        // Create an exchange lane using the tp lane id and add it to the exchange area
        ExchangeArea area = ExchangeArea.findOrCreate(getDestinationAscLsTzName());
        
        _exchangeLane = ExchangeLane.findOrCreate(getDestinationLsTzPos(), area);
        Set exchangeAreaLanes = area.getXchareaLanes();
        // An area with no lanes yet can return a null set, so a new set is made before the lane is
        // added.
        if (exchangeAreaLanes == null) {
        	exchangeAreaLanes = new HashSet();
        }
        exchangeAreaLanes.add(_exchangeLane);
       
        area.setXchareaLanes(exchangeAreaLanes);
        // Flushes so the area-lane link is written before later steps look up the area and the
        // lane.
        HibernateApi.getInstance().flush();

        return gate;
    }

	/**
	 * Configures the test gate by including six tasks and excluding one. Three of the included
	 * tasks are receive-export tasks at ingate, one is an ingate task run on submit, and two are
	 * yard tasks run on arrival. The yard stage is the one arriveTruckAtTp names in its message.
	 */
	public static void includeExcludeNecessaryTasks(@NotNull Gate inGate) {
        RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "PlanUnitIntoYard", (String[][]) null);
        RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "CreateContainerVisit", (String[][]) null);
        RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "PlaceContainerOnTruck", (String[][]) null);
        RoadTestUtils.includeTask(inGate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);
        RoadTestUtils.includeTask(inGate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
        RoadTestUtils.includeTask(inGate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);

        // Exclude Create Truck Visit Document
        RoadTestUtils.excludeTask(inGate, false, "ingate", "CreateTruckVisitDocument", GateTaskTimingEnum.ON_SUBMIT);
	}

	public TruckVisitDetails createTruckVisit() {
        // Create a new truck visit
        TruckVisitDetails tvdtls = null;
        try {
            // Looks up the area by the same name createTestGate used, so it finds that area's
            // gkey.
            ExchangeArea xcharea = ExchangeArea.findById(getDestinationAscLsTzName());
            Assert.assertNotNull(xcharea);

            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.GATE_ID, "TEST_GATE");
            fcs.setFieldChange(RoadField.TVDTLS_NEXT_STAGE_ID, "ingate");
            fcs.setFieldChange(RoadField.TVDTLS_TRUCK_ID, getTruckIdOrLicenseNbr());
            fcs.setFieldChange(RoadField.TVDTLS_EXCHANGE_LANE, _exchangeLane.getLaneGkey());
            fcs.setFieldChange(RoadField.TVDTLS_NEXT_EXCHANGE_AREA, xcharea.getXchareaGkey());

            // The field changes bind the visit to the test gate, the ingate stage, the stored lane
            // and the area.
            tvdtls = RoadTestUtils.createTruckVisit(getTruckIdOrLicenseNbr(), null, fcs);
            Assert.assertNotNull(tvdtls);

            // The visit gkey is kept in the inherited field for later steps of the test.
            _tvGkey = tvdtls.getCvdGkey();

        } catch (Exception inEx) {
            // Any exception from the lookup or creation becomes a test failure with the exception
            // text. Assert.fail throws, so the code after the catch runs only on success.
            Assert.fail("Error Creating Truck Visit [" + inEx.toString() + " ]");
        }
        
        // Attaches a chassis profile of the shared equipment type to the visit after it is
        // created.
        ChassisProfile chassisProfile = ChassisProfile.findOrCreate(TRANS_UNIT_EQUIP_TYPE, 2, null, null, null, null);
        Assert.assertNotNull(tvdtls);
        tvdtls.setTvdtlsChassisProfile(chassisProfile);
        return tvdtls;
	}


    /**
     * Creates a receive export transaction.
     * @param inTruckVisitDetails - Truck visit to add Tran to.
     * @return            TruckTransaction
     * @throws BizViolation
     */
    public TruckTransaction createTransaction(@NotNull TruckVisitDetails inTruckVisitDetails) throws BizViolation {
        // Passes null, so the TRAN_SEQ_NBR branch in the overload is skipped.
        return  createTransaction(inTruckVisitDetails, null);
    }

    /**
     * Creates a receive export transaction.
     * @param inTruckVisitDetails - Truck visit to add Tran to.
     * @param inSequenceNo	- Sequence number of specific invocation.	
     * @return            TruckTransaction
     * @throws BizViolation
     */
    @NotNull
    public TruckTransaction createTransaction(@NotNull TruckVisitDetails inTruckVisitDetails, @Nullable
    										Integer inSequenceNo) throws BizViolation {
        LOGGER.debug("Creating unit transaction for " + getUnitId() + " dest =  " + getDestination());
        
        // Create a container (Unit Facility Visit)
        UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(getUnitId(), TRANS_UNIT_EQUIP_TYPE, UfvTransitStateEnum.S20_INBOUND);
        // The unit, facility-visit and yard-visit gkeys, plus the work-instruction gkey found
        // below, are stored in inherited fields for use after this method returns.
        _ufvGkey = ufv.getUfvGkey();
        
        // Uses the yard-visit for the yard bound to the current thread; the work instruction is
        // later read from it.
        UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
        _uyvGkey = uyv.getUyvGkey();

        // This is a static setter, so the zero stays in effect for later code in the same JVM, not
        // just this transaction.
        TruckTransaction.setUnitTranCreatedInterval(0);

        TruckTransaction tran = null;

        try {
            FieldChanges fcs = new FieldChanges();
            fcs.setFieldChange(RoadField.TRAN_CTR_NBR, getUnitId());
            fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
            // With the defaults the notes become "QAPOS#010181.1;CREATEWI#;QAXAREA#01LS;".
            fcs.setFieldChange(RoadField.TRAN_NOTES, "QAPOS#" + getDestination() + ";CREATEWI#" +
                    ";QAXAREA#" + getDestinationAscLsTzName() + ";");
            // Set container type
            fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, ufv.getFieldValue(UnitField.UFV_PRIMARY_EQTYPE_ID));
            fcs.setFieldChange(RoadField.TRAN_EXCHANGE_AREA_ID, getDestinationAscLsTzName());
            fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, Integer.valueOf(getPositionOnTruck()));

            fcs.setFieldChange(RoadField.TRAN_CHS_NBR, getChassisId());
            
            // Set Center-To-Chassis Back setting
            fcs.setFieldChange(RoadField.TRAN_CTR_CENTER_TO_CHASSIS_BACK_MM, Long.valueOf(getCtrCenterToChassisBackMm()));
            
            // Door direction: Aft
            fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, DoorDirectionEnum.AFT);
            
            // The sequence number is set only when the caller supplies one, which lets several
            // transactions be ordered on one visit.
            if (inSequenceNo != null) {
            	fcs.setFieldChange(RoadField.TRAN_SEQ_NBR, inSequenceNo);
            }

            // After this call the yard visit is expected to have a work instruction, which the
            // asserts below check.
            tran = RoadTestUtils.createReceiveExportTruckTransaction(inTruckVisitDetails, fcs);

            WorkInstruction nextWorkInstruction = uyv.getNextWorkInstruction();
            Assert.assertNotNull(nextWorkInstruction);
            
            _putWiGkey = nextWorkInstruction.getWiGkey();
            Assert.assertNotNull(_putWiGkey);
            
            LocPosition wiToPosition = nextWorkInstruction.getWiToPosition();
            Assert.assertNotNull(wiToPosition);
            
            ufv.getUfvUnit();
            
            // With the defaults the instruction must target slot "010181.1", the value set by
            // setDestination.
            Assert.assertEquals(getDestination(), wiToPosition.getPosSlot());
            
            Assert.assertEquals(tran.getTranExchangeAreaId(), getDestinationAscLsTzName());

        } catch (Exception inException) {
            // Only exceptions reach this line. An AssertionError from the checks above is an
            // Error, not an Exception, so it propagates with its own message.
            Assert.fail("Error Creating Transaction [" + inException.toString() + " ]");
        }
        // Guards the return so callers relying on @NotNull never receive null.
        Assert.assertNotNull(tran);
        return tran;
    }

    /**
     * Mark a transaction as done in the ingate
     * @param inTruckVisitDetails TruckVisitDetails
     * @param inTran TruckTransaction
     */
    public void submitTransactionDoneForGate(@NotNull TruckVisitDetails inTruckVisitDetails, @NotNull TruckTransaction inTran) {

        try {
            // Marks the ingate stage as done for the given transaction, which runs the ingate
            // tasks timed ON_SUBMIT, such as AssignExchangeLane.
            RoadTestUtils.submitStageDone(inTruckVisitDetails, inTran, "ingate");
        } catch (Exception inException) {
            Assert.fail("Error submitting Transaction as done [" + inException.toString() + " ]");
        }
    }
 
    /**
     * Cancels the first active transaction found for the unit's container.
     */
    public void cancelTransaction(@NotNull String inCntrNumber) {

        try {
            final RoadManager rm = (RoadManager) Roastery.getBean("roadManager");
            // Transactions are looked up by getUnitId().
            List<TruckTransaction> trans = RoadTestUtils.findTransactionsForContainer(getUnitId());
            if (trans != null) {
                Iterator iterator = trans.iterator();
                while (iterator.hasNext()) {
                    TruckTransaction tran = (TruckTransaction) iterator.next();
                    // Inactive transactions are skipped. The method returns after cancelling the
                    // first active one, so any later active transactions stay in place. A null
                    // list does nothing.
                    if (tran.isActive()) {
                        LOGGER.info("Cancelling TruckTransaction " + tran);
                        rm.cancelTruckTransaction(tran);
                        return;
                    }
                }
            }
        } catch (Exception inException) {
            Assert.fail("Error cancelling Transaction [" + inException.toString() + " ]");
        }
    }
    
    /**
     * Sends the message as the admin user to report the truck's arrival at the yard stage, which
     * can start the tasks timed ON_ARRIVAL.
     */
    @Override
    public void arriveTruckAtTp() throws BizViolation{
    	String notifyArrivalMsg = NOTIFY_ARRIVAL_MESSAGE;
    	notifyArrivalMsg = notifyArrivalMsg.replace("%gateId%", "TEST_GATE");
    	notifyArrivalMsg = notifyArrivalMsg.replace("%stageId%", "yard");
    	notifyArrivalMsg = notifyArrivalMsg.replace("%exchAreaId%", getDestinationAscLsTzName());
    	notifyArrivalMsg = notifyArrivalMsg.replace("%laneId%", getDestinationLsTzPos());
    	notifyArrivalMsg = notifyArrivalMsg.replace("%truckId%", getTruckIdOrLicenseNbr());
    	
        // Authenticates with an empty scope. The operator, complex, facility and yard scope is
        // passed separately on the invoke call.
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
    	
   		IArgoWebService ws = new ArgoWebServicesFacade(adminUserContext);
		ScopeCoordinateIdsWsType scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

		// The message is sent through genericInvoke with the scope built above.
		GenericInvokeResponseWsType wsResponse	=	ws.genericInvoke(scopeCoordinatesWSType, notifyArrivalMsg);
		wsResponse.getCommonResponse();
    }    
    
    
    /**
     * Get a test data instance for a particular truck container position.
     * @param inTruckContainerPosition
	 * @return
	 */
	@NotNull
	public static TruckReceivalWithTvAndTranTestData getTestDataForTruckPosition(@NotNull ITruckContainerPosition inTruckContainerPosition) {

		// Applies the defaults first, then overrides only the truck position and the
		// container-center-to-chassis-back distance taken from the given position.
		TruckReceivalWithTvAndTranTestData testData = new TruckReceivalWithTvAndTranTestData();
		testData.populateWitDefaultValues();
		testData.setPositionOnTruck(inTruckContainerPosition.getPositionOnTruck());
		testData.setCtrCenterToChassisBackMm(inTruckContainerPosition.getCtrCenterToChassisBackMm());
		return testData;
	}
	
	
    /**
     * Populate all the defaults for unit.
     */
    @Override
    public void populateWitDefaultValues() {
        // Populate the super classes having default values
        super.populateWitDefaultValues();
        
        // The same ASC is used for fetch, carry and put. The container id and chassis id are the
        // ones purged and recreated by initUnits.
        setUnitId("TEST40FT001");
        setChassisId("CHSZ0000001");
        setFetchCheName("ASC01");
        setCarryCheName("ASC01");
        setPutCheName("ASC01");
        setTruckIdOrLicenseNbr("T100");
        
        setDestinationAscBlock("01ASC");
        setDestinationAscLsTzName("01LS");
        // This slot is the one createTransaction asserts as the work instruction's target.
        setDestination("010181.1");
        setDestinationPositionEcsFormat("YARD.01ASC.1.018.1");
        setDestinationLsTzPosition("010021.1");
        setAutoDbPosDestinationAscLsTz("LSTP.01LS.1.002.1");
    }   
	
    /**
     * Purges and recreates the chassis equipment.
     * 
     * @throws BizViolation
     */
    public void createChassisEquipment() throws BizViolation {
        // Detach transactions from the chassis before purging it
        clearReferencesToChassis(getChassisId());

        // Units carrying the chassis are purged and flushed before the equipment itself, so no
        // persisted unit still refers to it when it is removed.
        InventoryTestUtils.purgeUnitsByEqId(getChassisId());
        HibernateApi.getInstance().flush();
        InventoryTestUtils.purgeEquipment(getChassisId());

        // Create Chassis
        Chassis.findOrCreateChassis(getChassisId(), "CH40", DataSourceEnum.TESTING);
    }
    
    
    /**
     * Does nothing when the chassis does not exist. Otherwise it detaches the chassis from every
     * truck transaction whose chassis field holds its gkey.
     */
    private static void clearReferencesToChassis(@NotNull String inChassisId) {

        Chassis chs = Chassis.findChassis(inChassisId);
        if (chs == null) {
            return;
        }
        
        // Find all transactions that reference this chassis
        DomainQuery dq = QueryUtils.createDomainQuery("TruckTransaction").addDqPredicate(PredicateFactory.eq(RoadField.TRAN_CHASSIS, chs.getEqGkey()));
        // Matches on the chassis gkey, so only transactions linked to this exact chassis entity
        // are found.
        List<TruckTransaction> tranList = (List<TruckTransaction>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        for (TruckTransaction tran : tranList) {
            tran.setTranChassis(null);
        }
    }

}
