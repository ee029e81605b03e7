package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// Builds simulation automation models.
public class AutomationModelFactory {

  // Kind of automated RMG used by a model
  private enum AutoRmgType {
    /**
     * Selects the attribute names and the ITV kind used when building the no-pending model.
     */
    autoRmgTypeAsc,
    autoRmgTypeCarmg
  }

  // Holds the RMG attribute names and default values
  private static class AutoRmgConstants {
    // Constructor populates the constants given the RMG machine type
    AutoRmgConstants(AutoRmgType inAutoRmgType) {
      // Any value other than autoRmgTypeAsc, null included, takes the CARMG branch, because equals
      // is called on the constant.
      if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
        // ASC settings
        _rmgTypeString = "isAsc";
        _rmgHoistDurationString = "ascHoistDuration";
        _rmgSpeedString = "ascSpeed";
        _defaultRmgHoistDuration = 15l;
        _defaultRmgSpeed = 4.25d;
      } else {
        // CARMG settings
        _rmgTypeString = "isCarmg";
        _rmgHoistDurationString = "carmgHoistDuration";
        _rmgSpeedString = "ascSpeed";
        _defaultRmgHoistDuration = 15l;
        _defaultRmgSpeed = 4.25d;
      }
    }

    public String _rmgTypeString = null;
    public String _rmgHoistDurationString = null;
    public String _rmgSpeedString = null;
    public long _defaultRmgHoistDuration = 0;
    public double _defaultRmgSpeed = 0;
  }

  /**
   * Agent set passed to the builder for the ASH model.
   */
  public static final String[] ASH_AGENTS = {"QC", "ASC", "ASH", "OTR"};

  /**
   * Create a model with one QC twin-discharging onto AGVs and return a world model built from it.
   *
   * @return AutomationWorldModel The ASC-TWIN World Model
   */
  public static AutomationWorldModel buildVesselTwinDischargeOneQcModel() {
    // Time is taken once so the POW access times and every estimated move time share one base.
    long n = now();
    // Create the model builder
    AutomationModelBuilder modelBuilder;
    modelBuilder = new AutomationModelBuilder("VesselTwinDischargeOneQcModel");
    // Only the ASC/AGV agents are kept for this model.
    modelBuilder.removeCarmgUtrAgents();

    // ASC Configuration
    SimAscSchedulerConfiguration ascSchedulerConfiguration;
    ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
    // Both schedulers are disabled, so the pending assignments built below drive the model rather
    // than any scheduling.
    ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(ascSchedulerConfiguration);

    // AGV Configuration
    SimAgvSchedulerConfiguration agvSchedulerConfiguration;
    agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
    agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(agvSchedulerConfiguration);

    // Use a single pool for all equipment
    // YARD Represents UNIT starting point
    SimPOW yardPow = new SimPOW("YARD");
    yardPow.setAttribute("powLastAccessTime", new Date(n));

    modelBuilder.addPOW(yardPow);

    // Create and add qc1 crane to model
    SimChe craneChe = getCraneChe("QC1");
    modelBuilder.addChe(craneChe);

    // Create and add POW for crane
    SimPOW pow = getCranePow(craneChe, 50l, n);

    modelBuilder.addPOW(pow);
    SimVessel vessel = new SimVessel("VESSEL A");
    vessel.getAssignedPows().add(pow);
    modelBuilder.addVessel(vessel);

    // Create the discharge queue
    SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
    dischargeQueue.setPow(pow);

    // Create the transfer queue
    SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

    // Create and assign the AGV itv Pool
    SimPool agvPool = new SimPool("AGV");
    // The yard POW and the crane POW share one pool, and every AGV is added to it below.
    yardPow.setPool(agvPool);
    pow.setPool(agvPool);
    modelBuilder.addPool(agvPool);


    SimBin previousTransferZone = null;
    SimBin previousVesselLocation = null;
    // Each ASC TZ serves two vessel bays: 1,2 -- 3,4 -- 5,6 -- 7,8 -- 9,10
    int bay = 1;
    // Five ASC/TZ pairs with two vessel bays each give ten bays, ten units and five twin pairs.
    for (int i = 1; i <= 5; i++) {
      // Create the ASC Block
      SimBin ascBlock = getAscBlock("ASC" + i);
      // Create the TZ Block
      SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
      modelBuilder.addBlock(ascBlock).addBlock(transferZone);
      // Create the transfer zone slot
      createTZSlot(transferZone);

      // Create the paths between neighbouring transfer zones
      if (previousTransferZone != null) {
        // Neighbouring transfer zones are linked both ways at cost 25. Each zone is linked to its
        // vessel bays at cost 100.
        SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
        modelBuilder.addPath(toPrev);
      }
      previousTransferZone = transferZone;

      // Build the ASC
      SimChe ascChe = new SimChe("ASC" + i);
      ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
      ascChe.setAttribute("isAsc", Boolean.TRUE);
      ascChe.setAttribute("ascHoistDuration", 15l);
      ascChe.setAttribute("ascSpeed", 4.25d);
      // Configure new style assigned locations
      ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
      modelBuilder.addChe(ascChe);

      // Build the AGV
      SimChe agvChe = new SimChe("AGV" + i);
      agvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
      agvChe.setAttribute("isAgv", Boolean.TRUE);
      agvChe.setAttribute("agvSpeed", 4.2d);
      agvChe.setAttribute("agvLiftDuration", 15l);

      // Assign the AGV to the pool
      agvChe.setPool(agvPool);
      modelBuilder.addChe(agvChe);

      // Create ASC and AGV work instructions

      List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
      for (int j = 1; j <= 2; j++) {

        // bay is post-incremented and kept across the outer loop, so the ten vessel bins are BAY1
        // to BAY10. For example, i = 3, j = 1 gives BAY5.
        SimBin vesselLocation = new SimBin("BAY" + bay++);
        vesselLocation.setAttribute("isVessel", Boolean.TRUE);

        modelBuilder.addBlock(vesselLocation);
        // Paths to pick up and deliver locations
        SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
        modelBuilder.addPath(toVesselPath);
        SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
        modelBuilder.addPath(fromVesselPath);

        // Path between vessel locations
        if (previousVesselLocation != null) {
          SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
          modelBuilder.addPath(fromPrev);
          SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
          modelBuilder.addPath(toPrev);
        }

        // previousVesselLocation is carried into the next ASC iteration, so the bays form one
        // chain. BAY2 is also linked to BAY3 even though they belong to different transfer zones.
        previousVesselLocation = vesselLocation;

        // Create the unit to be moved
        SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), vesselLocation);
        // The estimated move time below is computed from i, not j, so both units of a twin get the
        // same estimate. Unit names follow 2 * (i - 1) + j; for example, i = 3, j = 2 gives UNIT6.
        modelBuilder.addUnit(dischargeUnit);

        // Generate an estimated move time
        Date emt = calculateEstimatedMoveTime(pow, n, i);

        // Create Work instructions for the discharges on the queue
        SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
        // Create work instructions for the transfers on the queue
        SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
        // Assign the transfer instruction to the ASC
        ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
        // Save the discharge WIs in a list so they can be twinned and assigned to the AGV
        dischargeWis.add(dischargeWi);
      }

      // Twin the WIs and assign them to the AGV
      dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
      // This relies on the inner loop running exactly twice. get(1) fails if it runs once, and a
      // third WI would be left out of the twin. Each WI names the other as its companion, and the
      // one from the lower bay is dispatched first.
      dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
      dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
      dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
      // The same list is handed to both the AGV and QC assignments, so both machines work the same
      // two WI objects.
      SimAssignment simAssignment = new SimAssignment(agvChe, dischargeWis);
      // Set the move purpose
      simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);

      // The AGV gets both twinned discharges as one ITV_RECEIVE assignment. Each ASC instead gets
      // one single-WI assignment per transfer.
      agvChe.getPendingAssignments().add(simAssignment);
      // Assign the discharge WIs to the QC
      craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));

    }

    return modelBuilder.buildWorldModel();
  }

  /**
   * Same layout as the AGV twin model, but with ASH machines on grounded transfer zones and a
   * shared QC transfer zone.
   */
  public static AutomationWorldModel buildVesselTwinDischargeGroundedOneQcModel() {
    long n = now();
    // Create a builder with the ASH agents
    AutomationModelBuilder modelBuilder = new AutomationModelBuilder("VesselTwinDischargeGroundedOneQcModel", ASH_AGENTS);

    // ASC Configuration
    SimAscSchedulerConfiguration ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
    ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(ascSchedulerConfiguration);

    // ASH Configuration
    SimAshSchedulerConfiguration ashSchedulerConfiguration = new SimAshSchedulerConfiguration("ASH_CFG");
    ashSchedulerConfiguration.setSchedulerRunDisabled(Boolean.TRUE);
    modelBuilder.addConfiguration(ashSchedulerConfiguration);

    // Use a single pool for all equipment

    // POW Model
    // YARD Represents UNIT starting point
    SimPOW yardPow = new SimPOW("YARD");
    yardPow.setAttribute("powLastAccessTime", new Date(n));

    modelBuilder.addPOW(yardPow);

    // Create and add qc1 crane to model
    SimChe craneChe = getCraneChe("QC1");
    modelBuilder.addChe(craneChe);

    // Create and add POW for crane
    SimPOW pow = getCranePow(craneChe, 50l, n);

    modelBuilder.addPOW(pow);

    // Create the POW TZ and assign it
    SimBin qcTz = getQcTz(pow, "TZ" + craneChe.getId(), true);
    // The QC transfer zone is flagged and set as the crane POW's TZ, and the discharge queue is
    // located there.
    qcTz.setAttribute("isQcTp", Boolean.TRUE);
    pow.setPowTz(qcTz);
    modelBuilder.addBlock(qcTz);

    // Vessel
    SimVessel vessel = new SimVessel("VESSEL A");
    vessel.getAssignedPows().add(pow);
    modelBuilder.addVessel(vessel);

    // Create the discharge queue
    SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
    dischargeQueue.setPow(pow);
    dischargeQueue.setLocation(qcTz);

    // Create the transfer queue
    SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

    // Create and assign the ASH pool
    SimPool ashPool = new SimPool("ASH");
    yardPow.setPool(ashPool);
    pow.setPool(ashPool);
    modelBuilder.addPool(ashPool);


    SimBin previousTransferZone = null;
    SimBin previousVesselLocation = null;

    int bay = 1;
    for (int i = 1; i <= 5; i++) {
      // Create the ASC Block
      SimBin ascBlock = getAscBlock("ASC" + i);
      // Create the TZ Block
      SimBin transferZone = getWSTransferZoneBlock("TZ" + i, ascBlock);
      // Every yard transfer zone is marked grounded in this model.
      transferZone.setAttribute("locIsGrounded", Boolean.TRUE);

      modelBuilder.addBlock(ascBlock).addBlock(transferZone);
      // Create the transfer zone slot
      createTZSlot(transferZone);

      // Create the paths between the QC transfer zone and this transfer zone
      SimPath fromQcTz = new SimPath(qcTz, transferZone, 100l);
      // Each yard transfer zone is linked both ways to the single QC transfer zone at cost 100,
      // besides the chain to its neighbours.
      modelBuilder.addPath(fromQcTz);
      SimPath toQcTz = new SimPath(transferZone, qcTz, 100l);
      modelBuilder.addPath(toQcTz);
      // Create the paths between neighbouring transfer zones
      if (previousTransferZone != null) {
        SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
        modelBuilder.addPath(toPrev);
      }
      previousTransferZone = transferZone;

      // Build the ASC
      SimChe ascChe = new SimChe("ASC" + i);
      ascChe.setLocation(getBlockLocation(ascBlock, 1, 1, 1));
      ascChe.setAttribute("isAsc", Boolean.TRUE);
      ascChe.setAttribute("ascHoistDuration", 15l);
      ascChe.setAttribute("ascSpeed", 4.25d);
      // Configure new style assigned locations
      ascChe.getAssignedLocations().addAll(Arrays.asList(ascBlock, transferZone));
      modelBuilder.addChe(ascChe);

      // Build the ASH
      SimChe ashChe = new SimChe("ASH" + i);
      ashChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));
      ashChe.setAttribute("isAsh", Boolean.TRUE);
      ashChe.setAttribute("ashSpeed", 8.3d);
      ashChe.setAttribute("ashLiftDuration", 20l);

      // Assign the ASH to the pool
      ashChe.setPool(ashPool);
      modelBuilder.addChe(ashChe);

      // Create ASC and ASH work instructions
      List<SimInstruction> dischargeWis = new ArrayList<SimInstruction>();
      for (int j = 1; j <= 2; j++) {

        SimBin vesselLocation = new SimBin("BAY" + bay++);
        vesselLocation.setAttribute("isVessel", Boolean.TRUE);

        modelBuilder.addBlock(vesselLocation);
        // Paths to pick up and deliver locations
        SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
        modelBuilder.addPath(toVesselPath);
        SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
        modelBuilder.addPath(fromVesselPath);

        // Path between vessel locations
        if (previousVesselLocation != null) {
          SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
          modelBuilder.addPath(fromPrev);
          SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
          modelBuilder.addPath(toPrev);
        }

        previousVesselLocation = vesselLocation;

        // Create the unit to be moved
        SimUnit dischargeUnit = getUnit("UNIT" + (2 * (i - 1) + j), vesselLocation);
        modelBuilder.addUnit(dischargeUnit);

        // Generate an estimated move time
        Date emt = calculateEstimatedMoveTime(pow, n, i);

        // Create Work instructions for the discharges on the queue
        SimWork dischargeWi = getDischargeWork(dischargeQueue, transferZone, dischargeUnit, emt);
        // Create work instructions for the transfers on the queue
        SimWork transferWi = getTransferWork(transferQueue, getBlockLocation(ascBlock, j, 1, 1), dischargeUnit, WiMoveKindEnum.VeslDisch, emt);
        // Assign the transfer instruction to the ASC
        ascChe.getPendingAssignments().add(new SimAssignment(ascChe, Arrays.asList(transferWi)));
        // Save the discharge WIs in a list so they can be twinned and assigned to the ASH
        dischargeWis.add(dischargeWi);
      }

      // Twin the WIs and assign them to the ASH
      dischargeWis.get(0).setAttribute("workTwinCompanion", dischargeWis.get(1));
      dischargeWis.get(0).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_FIRST.convertTo());
      dischargeWis.get(1).setAttribute("workTwinCompanion", dischargeWis.get(0));
      dischargeWis.get(1).setAttribute("workItvDispatchOrder", JobExecutionOrderEnum.TWIN_SECOND.convertTo());
      SimAssignment simAssignment = new SimAssignment(ashChe, dischargeWis);
      // Set the move purpose
      simAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
      ashChe.getPendingAssignments().add(simAssignment);
      // Assign the discharge WIs to the QC
      craneChe.getPendingAssignments().add(new SimAssignment(craneChe, dischargeWis));
    }

    return modelBuilder.buildWorldModel();
  }

  /**
   * Create a model with one QC and ten ASC/AGV pairs, with no pending yard work.
   */
  public static AutomationWorldModel buildVesselDischargeOneQcNoPendingModel() {
    // Builds the ASC variant with AGVs.
    return buildVesselDischargeOneQcNoPendingModel(AutoRmgType.autoRmgTypeAsc);
  }

  /**
   * Builds the CARMG variant, which uses UTRs in a pool named UTR.
   */
  public static AutomationWorldModel buildVesselDischargeOneQcCarmgNoPendingModel() {
    return buildVesselDischargeOneQcNoPendingModel(AutoRmgType.autoRmgTypeCarmg);
  }

  /**
   * Builds one QC with ten RMG/TZ/bay groups. Each unit has only a QC discharge assignment and no
   * RMG or ITV work.
   */
  private static AutomationWorldModel buildVesselDischargeOneQcNoPendingModel(AutoRmgType inAutoRmgType) {
    long n = now();
    // Create the model builder
    AutomationModelBuilder modelBuilder;

    modelBuilder = new AutomationModelBuilder("VesselDischargeOneQcNoPendingModel");

    // Build the appropriate RMG constants set
    AutoRmgConstants autoRmgConstants = new AutoRmgConstants(inAutoRmgType);

    // Same test as in AutoRmgConstants, so a null type also builds a CARMG run with the ASC and
    // AGV agents removed.
    if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
      modelBuilder.removeCarmgUtrAgents();
      // ASC Configuration
      SimAscSchedulerConfiguration ascSchedulerConfiguration;
      ascSchedulerConfiguration = new SimAscSchedulerConfiguration("ASC_CFG");
      // Unlike the twin models, the scheduler is enabled here with a run limit of 2. This pairs
      // with the QC-only pending work created in the loop.
      ascSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
      ascSchedulerConfiguration.setSchedulerRunLimit(2l);

      modelBuilder.addConfiguration(ascSchedulerConfiguration);

      // AGV Configuration
      SimAgvSchedulerConfiguration agvSchedulerConfiguration;
      agvSchedulerConfiguration = new SimAgvSchedulerConfiguration("AGV_CFG");
      agvSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
      modelBuilder.addConfiguration(agvSchedulerConfiguration);
    } else {
      // This is a carmg run, remove ASC and AGV agents
      modelBuilder.removeAscAgvAgents();
      // Create the CARMG scheduler configuration
      SimCarmgSchedulerConfiguration carmgSchedulerConfiguration;
      carmgSchedulerConfiguration = new SimCarmgSchedulerConfiguration("CARMG_CFG");
      carmgSchedulerConfiguration.setSchedulerRunDisabled(Boolean.FALSE);
      carmgSchedulerConfiguration.setSchedulerRunLimit(2l);
      modelBuilder.addConfiguration(carmgSchedulerConfiguration);
    }

    // Use a single pool for all equipment
    // YARD Represents UNIT starting point
    SimPOW yardPow = new SimPOW("YARD");


    yardPow.setAttribute("powLastAccessTime", new Date(n));

    modelBuilder.addPOW(yardPow);
    // Create and add qc1 crane to model
    SimChe craneChe = getCraneChe("QC1");
    modelBuilder.addChe(craneChe);

    // Create and add POW for crane
    SimPOW pow = getCranePow(craneChe, 50l, n);
    modelBuilder.addPOW(pow);

    SimVessel vessel = new SimVessel("VESSEL A");
    vessel.getAssignedPows().add(pow);
    modelBuilder.addVessel(vessel);


    // Create the discharge queue
    SimWorkQueue dischargeQueue = new SimWorkQueue("DISCHARGES");
    dischargeQueue.setPow(pow);
    // Create the transfer queue
    new SimWorkQueue("Transfer");

    // Create and assign the itv Pool
    SimPool itvPool = null;
    // The pool name follows the ITV kind created in the loop: AGV for ASC runs and UTR otherwise.
    if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
      itvPool = new SimPool("AGV");
    } else {
      itvPool = new SimPool("UTR");
    }
    yardPow.setPool(itvPool);
    pow.setPool(itvPool);
    modelBuilder.addPool(itvPool);


    SimBin previousTransferZone = null;
    SimBin previousVesselLocation = null;
    // Units here are numbered UNIT11 to UNIT20. unitNo is advanced in the loop header together
    // with bay and i.
    int unitNo = 11;
    // One vessel bay, RMG block and ITV per iteration
    for (int bay = 1, i = 1; i <= 10; i++, bay++, unitNo++) {

      SimBin vesselLocation = new SimBin("BAY" + bay);
      vesselLocation.setAttribute("isVessel", Boolean.TRUE);
      // Each vessel bay is set as its own bollard.
      vesselLocation.setAttribute("vesselBayBollard", vesselLocation);
      modelBuilder.addBlock(vesselLocation);

      // Create the RMG and TZ Blocks

      SimBin rmgBlock = getAutoRmgBlock("ASC" + i, inAutoRmgType);
      SimBin transferZone = getWSTransferZoneBlock("TZ" + i, rmgBlock);
      modelBuilder.addBlock(rmgBlock).addBlock(transferZone);
      // Create the transfer zone slot
      createTZSlot(transferZone);

      // Paths to pick up and deliver locations
      SimPath toVesselPath = new SimPath(transferZone, vesselLocation, 100l);
      modelBuilder.addPath(toVesselPath);
      SimPath fromVesselPath = new SimPath(vesselLocation, transferZone, 100l);
      modelBuilder.addPath(fromVesselPath);

      // Path between TZs
      if (previousTransferZone != null) {
        SimPath fromPrev = new SimPath(previousTransferZone, transferZone, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(transferZone, previousTransferZone, 25l);
        modelBuilder.addPath(toPrev);
      }

      // Path between vessel locations
      if (previousVesselLocation != null) {
        SimPath fromPrev = new SimPath(previousVesselLocation, vesselLocation, 25l);
        modelBuilder.addPath(fromPrev);
        SimPath toPrev = new SimPath(vesselLocation, previousVesselLocation, 25l);
        modelBuilder.addPath(toPrev);
      }

      previousTransferZone = transferZone;
      previousVesselLocation = vesselLocation;

      // Create the RMG
      SimChe rmgChe = new SimChe("ASC" + i);
      rmgChe.setLocation(getBlockLocation(rmgBlock, 1, 1, 1));
      // Attribute names and default values come from AutoRmgConstants, so they follow the RMG type
      // of the run.
      rmgChe.setAttribute(autoRmgConstants._rmgTypeString, Boolean.TRUE);
      rmgChe.setAttribute(autoRmgConstants._rmgHoistDurationString, autoRmgConstants._defaultRmgHoistDuration);
      rmgChe.setAttribute(autoRmgConstants._rmgSpeedString, autoRmgConstants._defaultRmgSpeed);

      // Configure new style assigned locations
      rmgChe.getAssignedLocations().addAll(Arrays.asList(rmgBlock, transferZone));
      modelBuilder.addChe(rmgChe);

      // Build the ITV type needed for this run
      SimChe itvChe = null;
      if (AutoRmgType.autoRmgTypeAsc.equals(inAutoRmgType)) {
        itvChe = new SimChe("AGV" + i);
        itvChe.setAttribute("isAgv", Boolean.TRUE);
        itvChe.setAttribute("agvSpeed", 4.2d);
        itvChe.setAttribute("agvLiftDuration", 15l);
      } else {
        itvChe = new SimChe("UTR" + i);
        itvChe.setAttribute("isUtr", Boolean.TRUE);
        itvChe.setAttribute("agvSpeed", 4.2d);
      }
      // The ITV starts at its transfer zone, whichever kind it is.
      itvChe.setLocation(getBlockLocation(transferZone, 1, 1, 1));

      // Assign the AGV/UTR to the pool
      itvChe.setPool(itvPool);
      modelBuilder.addChe(itvChe);

      // Create the unit to be moved
      SimUnit dischargeUnit = getUnit("UNIT" + unitNo, vesselLocation);
      modelBuilder.addUnit(dischargeUnit);

      // Create the discharge work instruction on the queue
      SimWork dischargeWi = getDischargeWork(dischargeQueue, getBlockLocation(rmgBlock, 2, 1, 1), dischargeUnit,
          calculateEstimatedMoveTime(pow, n, i));
      // Assign the discharge to the QC
      craneChe.getPendingAssignments().add(new SimAssignment(craneChe, Arrays.asList(dischargeWi)));
    }

    return modelBuilder.buildWorldModel();
  }

}
