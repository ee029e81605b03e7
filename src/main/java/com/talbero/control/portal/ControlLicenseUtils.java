/*
 * Static helpers for license checks in control code: each one looks up a feature id by its name
 * and asks whether that feature is enabled for a user context.
 */
package com.talbero.control.portal;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.portal.UserContext;
import com.talbero.security.license.feature.FeatureIdFactory;

public final class ControlLicenseUtils {

  public static final String AUTOMATED_YARD_CRANE_TWIN_LIFT = "AUTOMATED_YARD_CRANE_TWIN_LIFT";

  /**
   * The private constructor stops instances being made; only the static methods are meant to be
   * used.
   */
  private ControlLicenseUtils() {}

  public static boolean isTwinLiftByAutomatedYcFeatureEnabled() {
    return FeatureIdFactory.valueOf(AUTOMATED_YARD_CRANE_TWIN_LIFT).isEnabled(ContextHelper.getThreadUserContext());
  }

  /**
   * Uses the user context bound to the current thread.
   */
  public static boolean isKalmarEaiAutostradFeatureEnabled() {
    return isKalmarEaiAutostradFeatureEnabled(ContextHelper.getThreadUserContext());
  }

  public static boolean isKalmarEaiAutostradFeatureEnabled(UserContext inUserContext) {
    return FeatureIdFactory.valueOf("KALMAR_EAI_AUTOSTRAD").isEnabled(inUserContext);
  }

}
