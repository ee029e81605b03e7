/*
 * Declares the control module's privileges as public static final IPrivilege constants, each
 * obtained from PrivilegeFactory.valueOf with a string identical to the field's own name. The
 * class has no state besides these constants and cannot be instantiated, so callers refer to them
 * as ControlPrivs.NAME. All fields are set during class initialization in textual order, when
 * ControlPrivs is first used; if any valueOf call throws, the class fails to initialize and none
 * of its constants can be read.
 */
package com.talbero.control.security;

import com.talbero.security.authorization.IPrivilege;
import com.talbero.security.authorization.PrivilegeFactory;

/**
 * Only the string, not the field name, is passed to PrivilegeFactory, so a new constant gets its
 * key from that literal; every existing field keeps the two equal.
 */
public class ControlPrivs {
  /**
   * Private and empty so no instance can be created from outside; everything here is reached
   * statically.
   */
  private ControlPrivs() {
  }

  /*
    Control Views needing privileges
   */
  public static final IPrivilege JOB_STEP_CONFIGURATION_VIEW = PrivilegeFactory.valueOf("JOB_STEP_CONFIGURATION_VIEW");
  /**
   * Built from its own key, separate from JOB_STEP_CONFIGURATION_VIEW; nothing in this class ties
   * the two together.
   */
  public static final IPrivilege JOB_STEP_CONFIGURATION_ADMIN = PrivilegeFactory.valueOf("JOB_STEP_CONFIGURATION_ADMIN");
  public static final IPrivilege JOB_STEP_PROJECTION_VIEW = PrivilegeFactory.valueOf("JOB_STEP_PROJECTION_VIEW");

  public static final IPrivilege TABLE_ASC_MOVES_VIEW = PrivilegeFactory.valueOf("TABLE_ASC_MOVES_VIEW"); // ASC Moves View (Table)
  /**
   * The trailing label differs from the key; the privilege is created from the string
   * TABLE_ITV_MOVES_VIEW, not from the label.
   */
  public static final IPrivilege TABLE_ITV_MOVES_VIEW = PrivilegeFactory.valueOf("TABLE_ITV_MOVES_VIEW"); // Automation Tasks (Table)
  public static final IPrivilege TABLE_RTG_MOVES_VIEW = PrivilegeFactory.valueOf("TABLE_RTG_MOVES_VIEW"); // RTG Moves (table)
  public static final IPrivilege TABLE_LANE_CHANGE_PLANS_VIEW = PrivilegeFactory.valueOf("TABLE_LANE_CHANGE_PLANS_VIEW"); // Lane Change Plans (table)
  /**
   * Distinct from TABLE_ASC_MOVES_VIEW above despite the shared TABLE_ASC_ prefix, because each
   * key is a separate whole string.
   */
  public static final IPrivilege TABLE_ASC_MOVE_STEP_VIEW = PrivilegeFactory.valueOf("TABLE_ASC_MOVE_STEP_VIEW"); // ASC Move Steps (Table)

  /*
    EXT automation privileges
   */
  public static final IPrivilege SYSEXT_AUTOMATION_AGV = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION_AGV");
  public static final IPrivilege SYSEXT_AUTOMATION_ASH = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION_ASH");
  public static final IPrivilege SYSEXT_AUTOMATION_ASC = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION_ASC");
  public static final IPrivilege SYSEXT_AUTOMATION_KALMAR_EAI_ASTR = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION_KALMAR_EAI_ASTR");
  public static final IPrivilege SYSEXT_AUTOMATION_DECKING = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION_DECKING");
  /**
   * Built from the bare string SYSEXT_AUTOMATION; the prefixed AGV, ASH, ASC and other constants
   * around it have their own keys, and nothing here makes this one imply or include them.
   */
  public static final IPrivilege SYSEXT_AUTOMATION = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION");
  public static final IPrivilege SYSEXT_AUTOMATION_QCAS = PrivilegeFactory.valueOf("SYSEXT_AUTOMATION_QCAS");
  public static final IPrivilege SYSEXT_RAIL_PLANNING_AND_CONTROL = PrivilegeFactory.valueOf("SYSEXT_RAIL_PLANNING_AND_CONTROL");
  public static final IPrivilege SYSEXT_AIC_MANAGER = PrivilegeFactory.valueOf("SYSEXT_AIC_MANAGER");

  /*
     Crane Control Privileges
  */
  public static final IPrivilege CRANE_AUTOMATION_API_PRIV = PrivilegeFactory.valueOf("CRANE_AUTOMATION_API_PRIV"); // Crane Control APIs
  /**
   * Starts the SYSEXT_ and CRUI_ constants grouped under the crane control heading; the grouping
   * is only by position in the source and does not affect the created privileges.
   */
  public static final IPrivilege SYSEXT_CONTROLROOM_PRIV = PrivilegeFactory.valueOf("SYSEXT_CONTROLROOM_PRIV");
  public static final IPrivilege SYSEXT_NVMT_PRIV = PrivilegeFactory.valueOf("SYSEXT_NVMT_PRIV");
  public static final IPrivilege CRUI_ACCESS = PrivilegeFactory.valueOf("CRUI_ACCESS");
  public static final IPrivilege CRUI_ALERTS_VIEW = PrivilegeFactory.valueOf("CRUI_ALERTS_VIEW");
  public static final IPrivilege CRUI_RTG_DETAIL_VIEW = PrivilegeFactory.valueOf("CRUI_RTG_DETAIL_VIEW");
  /**
   * Independent of TABLE_LANE_CHANGE_PLANS_VIEW: the keys differ in prefix and in plural form, so
   * they are different privileges.
   */
  public static final IPrivilege CRUI_LANE_CHANGE_PLAN_EDIT = PrivilegeFactory.valueOf("CRUI_LANE_CHANGE_PLAN_EDIT");
  public static final IPrivilege CRUI_RTG_SEQUENCER_RESULTS_VIEW = PrivilegeFactory.valueOf("CRUI_RTG_SEQUENCER_RESULTS_VIEW");
  public static final IPrivilege CRUI_YARD_CRANE_BALANCER_ACCESS = PrivilegeFactory.valueOf("CRUI_YARD_CRANE_BALANCER_ACCESS");
  public static final IPrivilege CRUI_CONFIG_PROVIDER_ACCESS = PrivilegeFactory.valueOf("CRUI_CONFIG_PROVIDER_ACCESS");
  public static final IPrivilege CRUI_CONFIG_PROVIDER_STRATEGY_MODIFY_ACCESS = PrivilegeFactory.valueOf("CRUI_CONFIG_PROVIDER_STRATEGY_MODIFY_ACCESS");
  public static final IPrivilege CRUI_CONFIG_PROVIDER_STRATEGY_DELETE_ACCESS = PrivilegeFactory.valueOf("CRUI_CONFIG_PROVIDER_STRATEGY_DELETE_ACCESS");
  public static final IPrivilege CRUI_CONFIG_PROVIDER_OPTIMIZATION_RESULTS_ACCESS = PrivilegeFactory.valueOf("CRUI_CONFIG_PROVIDER_OPTIMIZATION_RESULTS_ACCESS");
  public static final IPrivilege CRUI_CONFIG_PROVIDER_SET_STRATEGIES_ACCESS = PrivilegeFactory.valueOf("CRUI_CONFIG_PROVIDER_SET_STRATEGIES_ACCESS");
  /**
   * The STRATEGY_MODIFY and STRATEGIES_MODIFY keys differ only by singular and plural, so they
   * produce two distinct privileges, and a lookup string with the other form selects the other
   * one.
   */
  public static final IPrivilege CRUI_CONFIG_PROVIDER_STRATEGIES_MODIFY_ACCESS = PrivilegeFactory.valueOf("CRUI_CONFIG_PROVIDER_STRATEGIES_MODIFY_ACCESS");
  public static final IPrivilege CRUI_RTG_PROFILE_EDIT = PrivilegeFactory.valueOf("CRUI_RTG_PROFILE_EDIT");
  public static final IPrivilege CRUI_RAIL_ACCESS = PrivilegeFactory.valueOf("CRUI_RAIL_ACCESS");

  /*
  Vehicle Instructions Privileges
  */
  public static final IPrivilege TABLE_DRIVE_INSTRUCTIONS_VIEW = PrivilegeFactory.valueOf("TABLE_DRIVE_INSTRUCTIONS_VIEW");

  /*
  Automation Test View
  */
  public static final IPrivilege DEV_AUTOMATION_VIEW = PrivilegeFactory.valueOf("DEV_AUTOMATION_VIEW");
  
  /*
  QC Moves View
   */
  public static final IPrivilege TABLE_QC_MOVES_VIEW = PrivilegeFactory.valueOf("TABLE_QC_MOVES_VIEW");

  /*
  Crane Swap Management View
   */
  public static final IPrivilege CHE_SWAPS_VIEW = PrivilegeFactory.valueOf("CHE_SWAPS_VIEW");

  /*
    Inspect Crane Swap task
   */
  public static final IPrivilege INSPECT_CHE_SWAP = PrivilegeFactory.valueOf("INSPECT_CHE_SWAP");

  /*
    Perform swap action privilege
   */
  public static final IPrivilege CHE_SWAPS_UPDATE = PrivilegeFactory.valueOf("CHE_SWAPS_UPDATE");

  /*
    B.Navis Bin Claims Mgmt Table
   */
  public static final IPrivilege BIN_CLAIMS_VIEW = PrivilegeFactory.valueOf("BIN_CLAIMS_VIEW");

  /*
    Battery TP
   */
  public static final IPrivilege BATTERY_TP_VIEW = PrivilegeFactory.valueOf("BATTERY_TP_VIEW");
  /*
    Crane Instructions Table
  */
  public static final IPrivilege CRANE_INSTRUCTIONS_VIEW = PrivilegeFactory.valueOf("CRANE_INSTRUCTIONS_VIEW");

  /**
   * Shares the crane instructions heading with CRANE_INSTRUCTIONS_VIEW but is built from its own
   * key, giving a separate privilege from the view constant.
   */
  public static final IPrivilege CRANE_INSTRUCTIONS_UPDATE = PrivilegeFactory.valueOf("CRANE_INSTRUCTIONS_UPDATE");

  /*
   ECI Integration framework view
  */
  public static final IPrivilege ECI_ADAPTERS = PrivilegeFactory.valueOf("ECI_ADAPTERS");

  /**
   * Privilege needed to access the REST APIs.
   */
  public static final IPrivilege WORK_INSTRUCTION_API_PRIV = PrivilegeFactory.valueOf("WORK_INSTRUCTION_API_PRIV");

  /*
  * Power On Wheels view
  * */
  public static final IPrivilege POW_OVERVIEW_VIEW = PrivilegeFactory.valueOf("POW_OVERVIEW_VIEW");

  /**
   * Truck Visit Monitor view
   */
  public static final IPrivilege POW_MONITOR_VIEW = PrivilegeFactory.valueOf("POW_MONITOR_VIEW");

  /**
   * ASC Handling Mode Schedule Monitor
   */
  public static final IPrivilege ASC_SCHEDULE_MONITOR_VIEW = PrivilegeFactory.valueOf("ASC_SCHEDULE_MONITOR_VIEW");

  /**
   * Active Alarms view.
   */
  public static final IPrivilege ACTIVE_ALARMS_VIEW = PrivilegeFactory.valueOf("ACTIVE_ALARMS_VIEW");

  /**
   * Alarms Assign.
   */
  public static final IPrivilege ACTIVE_ALARMS_ASSIGN = PrivilegeFactory.valueOf("ACTIVE_ALARMS_ASSIGN");

  /**
   * Alarms Resolve.
   */
  public static final IPrivilege ALARMS_RESOLVE = PrivilegeFactory.valueOf("ALARMS_RESOLVE");

  /**
   * All problems view.
   */
  public static final IPrivilege ALL_ALARMS_VIEW = PrivilegeFactory.valueOf("ALL_ALARMS_VIEW");

  /*
    Automated RTG Charts
   */
  public static final IPrivilege SYSEXT_AUTO_RTG = PrivilegeFactory.valueOf("SYSEXT_AUTO_RTG");
  
  /*
   ASC Problem Enabler Privilege
  */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_ASC = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_ASC");
  
  /*
   Decking Problem Enabler Privilege
  */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_DECKING = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_DECKING");

  /*
   AHT Problem Enabler Privilege
  */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_AHT = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_AHT");

  /*
   AGV Problem Enabler Privilege
  */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_AGV = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_AGV");
  /*
  Ht Scheduler
    */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_HT_SCHEDULER = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_HT_SCHEDULER");
  /*
  Ht Scheduler
    */
  public static final IPrivilege SYSEXT_HT_SCHEDULER = PrivilegeFactory.valueOf("SYSEXT_HT_SCHEDULER");
  /*
  Ash Scheduler
    */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_ASH_BR_PRIORITY_SCHEDULER = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_ASH_BR_PRIORITY_SCHEDULER");

  /**
   * Several SYSEXT_PROBLEMTYPE_ constants share a suffix with SYSEXT_ constants declared earlier,
   * such as AUTOMATION with SYSEXT_AUTOMATION and AIC_MANAGER with SYSEXT_AIC_MANAGER; each is
   * created from its own string, so the match is in name only.
   */
  public static final IPrivilege SYSEXT_PROBLEMTYPE_AUTOMATION = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_AUTOMATION");

  public static final IPrivilege SYSEXT_PROBLEMTYPE_RAIL = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_RAIL");

  public static final IPrivilege SYSEXT_PROBLEMTYPE_AUTO_RTG = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_AUTO_RTG");

  public static final IPrivilege SYSEXT_PROBLEMTYPE_AIC_MANAGER = PrivilegeFactory.valueOf("SYSEXT_PROBLEMTYPE_AIC_MANAGER");

  /**
   * Last constant initialized; the class is fully set up only after this valueOf returns.
   */
  public static final IPrivilege SYSEXT_MANNED_SHUTTLE = PrivilegeFactory.valueOf("SYSEXT_MANNED_SHUTTLE");
}
