/*
 * Sets up an AGV optimisation test by reading a problem snapshot from a spreadsheet, then building
 * matching yard, berth, vessel class, vessel visit, units and work instructions in the database.
 * setUp reads the snapshot first, because both the cleanup step and the move-creation step loop
 * over its moves. All database work runs between startHibernateWithUser and endHibernate. For DSCH
 * and LOAD moves, the quay-side waypoint of each snapshot move is replaced with a work-queue
 * waypoint for that QC's point of work, so subclasses see the changed snapshot through
 * getSnapshot.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.util.AbstractAgvExcelReader;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReader;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.TestShipBinGenerator;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardTestScope;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class AbstractBaseSnapshotBackedTest extends BaseControlTestCase {
  private static final Logger LOGGER = Logger.getLogger(AbstractBaseSnapshotBackedTest.class);
  private             AbstractAgvExcelReader _reader = null;
  private             AhtProblemSnapshot _snapshot = null;
  private             File _agvModelSpreadsheet = null;
  private             String _agvYardAllBlocksFile = null;
  private             String _agvYardId = null;
  private             String _berthFile = null;
  private             YardTestScope _theYardTestScope;
  private             String _vesselClassId;

  /**
   * Only stores the arguments; nothing is read or created until setUp. A null inSpreadsheet makes
   * the File constructor throw a NullPointerException.
   */
  public AbstractBaseSnapshotBackedTest(String inTestName, String inVslClassId, String inSpreadsheet, String inYardFile, String inYardId, String inBerthFile)
  {
    super(inTestName);

    _vesselClassId = inVslClassId;
    _agvModelSpreadsheet = new File(inSpreadsheet);
    _agvYardAllBlocksFile = inYardFile;
    _agvYardId = inYardId;
    _berthFile = inBerthFile;
  }

  @Override
  protected void setUp() throws Exception {
      super.setUp();

      LOGGER.setLevel(Level.DEBUG);

      // The spreadsheet is read before any Hibernate session starts. _snapshot must come back
      // non-null, since cleanupOldData and createMovesFromSnapshot call getMoves on it.
      _reader = new AgvExcelFileReader(_agvModelSpreadsheet);

      _snapshot = _reader.readAgvModel();


    // start us off with a test yard layout...
    super.changeModelForYard1111("ABSB01");
    // The yard scope built here supplies the yard gkey for the system user context below, and
    // subclasses get it back through getYardTestScope.
    _theYardTestScope = YardTestUtils.initYardTestScopeWithYardModel(_agvYardId, _agvYardAllBlocksFile);
    ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");

    UserContext context = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, _theYardTestScope.getYrdGkey(), Roastery.getBeanFactory());
    startHibernateWithUser(context);

    // The data source is set again after initBerthModel, so the vessel and move steps below run
    // with AUTOMATION whatever initBerthModel leaves set.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
    YardTestUtils.initBerthModel(_berthFile);
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    createVesselClass(_vesselClassId);

    createVesselVisit(_vesselClassId);

    // Purging runs before creation, so leftover units or work instructions with the same job ids
    // do not clash with the ones created next.
    cleanupOldData();  // delete wis / units

    createMovesFromSnapshot();

    endHibernate();
  }


    /**
     * Finds the vessel class or creates it as CELL. If it has no bin model, a new ship bin model
     * is created, loaded through Hibernate and attached. The ship bin model found or created by id
     * is then filled with default bins and attached before the class is saved.
     */
    private void createVesselClass(String inClassId)
    {
        String vesClassId = inClassId;

        VesselClass vesClass = VesselClass.findVesselClassById(vesClassId);
        if (vesClass == null)
        vesClass = VesselClass.createVesselClass(vesClassId, vesClassId, VesselTypeEnum.CELL);

        AbstractBin vesClassBinModel = vesClass.getVesclassBinModel();
        if (vesClassBinModel == null) {
            Serializable sandboxModelGkey = ShipBinModel.createShipBinModel(vesClassId).getAbnGkey();
            AbstractBin sandboxModel = (AbstractBin) _hibernateApi.load(AbstractBin.class, sandboxModelGkey);
            vesClass.updateBinModel(sandboxModel);
        }

        //Load the bin map
        ShipBinModel shipBinModel = ShipBinModel.findOrCreateShipBinModel(vesClassId);
        // Pending inserts are flushed before the generator fills the ship bin model.
        _hibernateApi.flush();

        TestShipBinGenerator binGenerator = new TestShipBinGenerator();
        binGenerator.fillShipBinModelWithDefault(shipBinModel);

        //Update sandbox model with ship bin
        vesClass.updateBinModel(shipBinModel);
        _hibernateApi.save(vesClass);
    }


  /**
   * Creates or gets the "POPEYE" visit in the thread's facility. The phase moves to ARRIVED only
   * from CREATED or INBOUND; a visit in any later phase keeps its phase.
   */
  private CarrierVisit createVesselVisit(String inClassId)
  {
      CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(inClassId, "POPEYE", ContextHelper.getThreadFacility());
      if(vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND)
      {
          vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
      }
    return vesselVisit;
  }


  /**
   * Takes the QC name from the quay-side waypoint: the start waypoint for DSCH and the end
   * waypoint for LOAD, compared ignoring case. The transfer zone is that name plus "T", so "QC01"
   * gives "QC01T". YARD and any other kind return null without creating a QC.
   */
  private PointOfWork findOrCreateQcPowForMove(IAhtMove inAgvMove)
  {
    PointOfWork outPow = null;
    String powName = null;
    MoveKind mvKnd = (MoveKind) inAgvMove.getMoveKind();
    if ( mvKnd.getNameKey().equalsIgnoreCase("DSCH"))
      powName = inAgvMove.getStartWaypoint().getNameKey();
    else if ( mvKnd.getNameKey().equalsIgnoreCase("LOAD"))
      powName = inAgvMove.getEndWaypoint().getNameKey();

    if ( powName != null )
    {
      LOGGER.debug("creating QC " + powName + " with TZ " + powName + "T");
      Che powChe = ControlTestUtils.initQcChe(powName, powName + "T");

      outPow = powChe.getChePointOfWork();
    }

    return(outPow);
  }


  /**
   * Each move's job id becomes the unit id, and the move kind decides where the unit starts and
   * which plan call builds its work instruction. Moves of a kind other than DSCH, LOAD or YARD get
   * no unit.
   */
  private void createMovesFromSnapshot() throws BizViolation
  {
    LOGGER.debug("createMovesFromSnapshot " + _snapshot.getMoves().size() + " AgvMoves");
    for(IAhtMove mv : _snapshot.getMoves())
    {
      UnitYardVisit uyv = null;
      WorkInstruction wi = null;

      PointOfWork qcPow = findOrCreateQcPowForMove(mv);

      MoveKind mvKnd = (MoveKind) mv.getMoveKind();

      if ( mvKnd.getNameKey().equalsIgnoreCase("DSCH"))
      {
        // The unit is placed on the vessel at the snapshot's vessel position, and its destination
        // is a yard slot derived from the end waypoint name.
        uyv = ControlTestUtils.createUnitOnVessel(mv.getJobId(), "4200", _vesselClassId, mv.getVesselPosition());

        String toPos = generateBlockPositionForTZWaypoint(mv.getEndWaypoint());

        // Either check throws a BizViolation carrying the move's text, which aborts setUp before
        // any later move is created.
        if ( qcPow == null )
          throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new Object[]{new String("Failed to create POW for move " + mv.toString())});

        if ( uyv.getUyvUfv() == null )
          throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new Object[]{new String("Failed to create unit in yard for move " + mv.toString())});

        wi = ControlTestUtils.planUnitDsch(uyv, toPos, qcPow);

        // The point of work gkey and name fill both id pairs of the new waypoint. This replaces
        // the spreadsheet's start waypoint inside the shared snapshot.
        mv.setStartWaypoint(new QcWorkQueueAhtWaypoint(qcPow.getPointofworkGkey(), qcPow.getPointofworkName(), qcPow.getPointofworkGkey(),qcPow.getPointofworkName()));
        LOGGER.debug("create DISCHARGE: " + wi.getPrimaryEqId() + " with waypoint " + mv.getStartWaypoint());
      }
      else if ( mvKnd.getNameKey().equalsIgnoreCase("LOAD"))
      {
        String fromPos = generateBlockPositionForTZWaypoint(mv.getStartWaypoint());
        uyv = ControlTestUtils.createUnitInYard(mv.getJobId(), "4200", fromPos);

        if ( qcPow == null )
          throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new Object[]{new String("Failed to create POW for move " + mv.toString())});

        if ( uyv.getUyvUfv() == null )
          throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new Object[]{new String("Failed to create unit in yard for move " + mv.toString())});

        wi = ControlTestUtils.planUnitLoad(uyv, _vesselClassId, mv.getVesselPosition(), qcPow);

        // As for discharges, the LOAD move's end waypoint in the snapshot becomes the QC's
        // work-queue waypoint.
        mv.setEndWaypoint(new QcWorkQueueAhtWaypoint(qcPow.getPointofworkGkey(), qcPow.getPointofworkName(), qcPow.getPointofworkGkey(),qcPow.getPointofworkName()));
        LOGGER.debug("create LOAD: " + wi.getPrimaryEqId() + " with waypoint " + mv.getEndWaypoint());
      }
      else if ( mvKnd.getNameKey().equalsIgnoreCase("YARD"))
      {
        // Both ends are yard slots derived from the waypoint names. No QC is involved, so only the
        // unit is checked.
        String fromPos = generateBlockPositionForTZWaypoint(mv.getStartWaypoint());
        String toPos = generateBlockPositionForTZWaypoint(mv.getEndWaypoint());

        uyv = ControlTestUtils.createUnitInYard(mv.getJobId(), "4200", fromPos);
        if ( uyv.getUyvUfv() == null )
          throw BizViolation.create(ControlPropertyKeys.INFO, new Exception(), null, null, new Object[]{new String("Failed to create unit in yard for move " + mv.toString())});

        wi = ControlTestUtils.planUnitYardMove(uyv, toPos);

        LOGGER.debug("create YARD: " + wi.getPrimaryEqId());
      }
    }
  }


  /**
   * Keeps the first four characters of the waypoint name and appends "15", "1" and ".1". For
   * example, "TZ01A" gives "TZ01151.1". Names shorter than four characters throw
   * StringIndexOutOfBoundsException from substring.
   */
  private String generateBlockPositionForTZWaypoint(IAhtWaypoint inWaypoint)
  {
    AbstractBin binForTesting = null;

      // lets create bin names based on the wpt name
    String outStr = new String(inWaypoint.getNameKey().substring(0,4));
    outStr += "15";
    outStr += "1";
    outStr += ".1";

    return(outStr);
  }


  /**
   * All work instructions are purged first, then each unit named by a move's job id. Duplicate job
   * ids are simply purged twice.
   */
  private void cleanupOldData()
  {
    ControlTestUtils.purgeAllWorkInstructions();

    for(IAhtMove mv : _snapshot.getMoves())
      ControlTestUtils.purgeUnit(mv.getJobId());
  }

  /**
   * Returns the same snapshot instance that setUp changed, with QC work-queue waypoints in place
   * of the spreadsheet ones for DSCH and LOAD moves.
   */
  protected AhtProblemSnapshot getSnapshot() {
      return _snapshot;
  }
  protected YardTestScope getYardTestScope() {
        return _theYardTestScope;
    }
}
