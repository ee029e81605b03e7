/*
 * JDBC-based ECI adapter for Teams. The constructor looks up the user context for the adapter id
 * and fills in default field transformer names. postInitialize() publishes two application status
 * messages, STARTING and then UP, through a message router. The helper methods look up a message's
 * gkey field by its ECIMESSAGETYPE in a fixed table and build a readable identifier from the type
 * and that gkey.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ECI adapter implementation for Teams.
 */
public class TeamsEciAdapter extends JdbcEciAdapter {
  public TeamsEciAdapter(@NotNull String inAdapterId) throws BizViolation {
    super(inAdapterId);
    // The context is looked up once here, and getUserContext() returns this same instance for the
    // life of the adapter.
    _userContext = EciConfigurationHelper.getUserContext(inAdapterId);

    // Set the defaults for the TeamsAdapter field transformers
    if (getInboundFieldTransformerName() == null) {
      // The defaults apply only when no name is already set at this point, so a name set earlier
      // is kept.
      setInboundFieldTransformerName(DEFAULT_TEAMS_INBOUND_TRANSFORMER);
    }

    if (getOutboundFieldTransformerName() == null) {
      setOutboundFieldTransformerName(DEFAULT_TEAMS_OUTBOUND_TRANSFORMER);
    }
  }

  @NotNull
  @Override
  public UserContext getUserContext() {
    return _userContext;
  }

  @Override
  public void postInitialize() {
    super.postInitialize();

    // Post a status message on startup
    EciMessageMutator applicationStatusMessage = new EciMessageMutator("sparcs_application_status")
            .setEciMessageField("SYSTEMID", "SPARCS N4")
            .setEciMessageField("STATUS", "STARTING");

    // One router handles both messages, and both come from the same mutator. The UP message is
    // made by overwriting STATUS, so SYSTEMID carries over and STARTING is always processed before
    // UP.
    TeamsSparcsEciMessageRouter teamsSparcsEciMessageRouter = new TeamsSparcsEciMessageRouter();
    teamsSparcsEciMessageRouter.processMap(applicationStatusMessage.getEciMessage());

    // Post another status message right after the STARTING one to bring the status to UP
    applicationStatusMessage.setEciMessageField("STATUS", "UP");
    teamsSparcsEciMessageRouter.processMap(applicationStatusMessage.getEciMessage());
  }

  @Nullable
  public Long getTeamsMessageGkey(@NotNull Map<String, Object> inTeamsEciMessageMap) {
    EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inTeamsEciMessageMap);
    String eciMessageType = eciMessageAccessor.getEciMessageFieldValue(String.class, "ECIMESSAGETYPE");

    // A linear scan in which the first matching type wins. A type missing from the table, or a
    // null type, returns null.
    for (String[] gkeyFieldEntry : TEAMS_GKEYFIELDS) {
      if (gkeyFieldEntry[0].equals(eciMessageType)) {
        return eciMessageAccessor.getEciMessageFieldValue(Long.class, gkeyFieldEntry[1]);
      }
    }

    return null;
  }

  @Nullable
  public String getTeamsMessageIdentifier(@NotNull Map<String, Object> inTeamsEciMessageMap) {
    EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inTeamsEciMessageMap);
    String eciMessageType = eciMessageAccessor.getEciMessageFieldValue(String.class, "ECIMESSAGETYPE");
    Long gkey = getTeamsMessageGkey(inTeamsEciMessageMap);

    if (gkey != null) {
      // Example: type "qc_orders" with QCCOM_ORDERGKEY 42 gives "qc_orders:42"; with no gkey, the
      // type alone is returned, which may itself be null.
      return String.format("%s:%d", eciMessageType, gkey);

    } else {
      return eciMessageType;
    }
  }

  // Gkey field name per Teams ECI message type
  private static final String[][] TEAMS_GKEYFIELDS = new String[][] {{"agv_commands", "AGVCOM_COMMANDGKEY"},
                                                                     {"agv_orders", "AGVCOM_ORDERGKEY"},
                                                                     {"asc_commands", "ASCCOM_COMMANDGKEY"},
                                                                     {"asc_orders", "ASCCOM_ORDERGKEY"},
                                                                     {"qc_commands", "QCCOM_COMMANDGKEY"},
                                                                     {"qc_orders", "QCCOM_ORDERGKEY"}};

  // Field transformer names
  public static final String DEFAULT_TEAMS_OUTBOUND_TRANSFORMER = "DefaultN4ToTeamsFieldTransformer";
  public static final String DEFAULT_TEAMS_INBOUND_TRANSFORMER = "DefaultTeamsToN4FieldTransformer";

  // Member vars
  @NotNull
  private final UserContext _userContext;
}
