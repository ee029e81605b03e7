package com.talbero.control.presentation.command;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.ui.message.OptionDialog;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Opens the SQL query override table only when the ECI service is enabled and the adapter type
 * supports overrides.
 */
public class OpenEciSqlQueryOverrideCommand extends VariformUiCommand {
  /**
   * {@link VariformUiCommand#VariformUiCommand(String)}
   */
  public OpenEciSqlQueryOverrideCommand() {
    super("TABLE_ECI_SQL_QUERY_OVERRIDE");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object execute(@Nullable Map<String, Object> inArguments) {

    // Check if ECI service is enabled. If not prompt the user with error message and return.
    IEciClientPropertyReader eciClientPropertyReader = (IEciClientPropertyReader) PortalApplicationContext.
            getBean("eciClientPropertyReader");
    if (!eciClientPropertyReader.isEciServiceEnabled()) {
      OptionDialog.showError(ControlPropertyKeys.ECI_SERVICE_DISABLED_MESSAGE,
              ControlPropertyKeys.ECI_SERVICE_DISABLED_TITLE);
      // Returns null after showing the error, so no screen is launched.
      return null;
    }

    // Get currently enabled ECI adapter type and launch the screen only for supported adapter types.
    UserContext userContext = getRequestContext().getUserContext();
    // A null adapter type becomes an empty string. That value is rejected by the check below, and
    // toUpperCase cannot throw on it.
    String eciAdapterType = Objects.toString(eciClientPropertyReader.getEnabledEciAdapterType(EciClientUtils.getScope(userContext)), "");
    // The comparison is case-sensitive. Only the exact lowercase values pass.
    if (!"yardcrane".equals(eciAdapterType) && !"autodb".equals(eciAdapterType)) {
      OptionDialog.showError(ControlPropertyKeys.ECI_QUERY_OVERRIDE_NOT_SUPPORTED_MESSAGE, new Object[]{eciAdapterType.toUpperCase()},
              ControlPropertyKeys.ECI_QUERY_OVERRIDE_NOT_SUPPORTED_TITLE);
      return null;
    }

    // Always initialize the variform attributes before launching.
    setAlwaysInitAttributes(true);

    // Invoke Variform UI launch flow.
    return super.execute(inArguments);
  }
}
