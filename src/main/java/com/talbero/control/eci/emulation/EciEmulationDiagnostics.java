/*
 * Looks up the emulation context for an ECI adapter id and reports it as a formatted status string
 * for a management view. The lookup goes from the adapter id to its ESB configuration type, then
 * to the test helper container registered for that type, then to the container's helper and
 * finally to the helper's context. If any link is missing the lookup yields null, and the status
 * string prints that null. init and destroy only log at debug.
 */
package com.talbero.control.eci.emulation;

import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Diagnostic views for the ECI emulation infrastructure.
 */
public class EciEmulationDiagnostics implements EciEmulationDiagnosticsMBean {

  public EciEmulationDiagnostics() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("created");
    }
  }

  public void init() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("init");
    }
  }

  public void destroy() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("destroy");
    }
  }

  @Override
  @NotNull
  public String getEmulationContextStatus(@NotNull final String inEciAdapterId) {
    // String.format prints a null context as "null", so an adapter with no registered emulation
    // gives "ECI(a1) context status: null" instead of throwing.
    return String.format("ECI(%s) context status: %s", inEciAdapterId, getEciEmulationContext(inEciAdapterId));
  }

  @Nullable
  private static EciEmulationTestHelperContainer<?> getEciEmulationTestHelperContainer(@NotNull final String inEciAdapterId) {
    // The adapter id is first mapped to its ESB configuration type, because the container registry
    // is looked up by that type and not by the id itself.
    final EsbConfigurationTypeEnum esbConfigurationTypeEnum = EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum(inEciAdapterId);
    return EciEmulationTestHelper.getEciEmulationTestHelperContainer(EciEmulationTestHelperContainer.class, esbConfigurationTypeEnum);
  }

  @Nullable
  private static EciEmulationTestHelper getEciEmulationTestHelper(@NotNull final String inEciAdapterId) {
    @Nullable final EciEmulationTestHelperContainer<?> eciEmulationTestHelperContainer = getEciEmulationTestHelperContainer(inEciAdapterId);

    // A null container ends the chain here, and getEciEmulationContext turns this null into its
    // own null result.
    if (eciEmulationTestHelperContainer == null) {
      return null;
    }

    return eciEmulationTestHelperContainer.getEciEmulationTestHelper();
  }


  @Nullable
  private static EciEmulationContext getEciEmulationContext(@NotNull final String inEciAdapterId) {
    @Nullable final EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper(inEciAdapterId);

    if (eciEmulationTestHelper == null) {
      return null;
    }

    return eciEmulationTestHelper.getEciEmulationContext();
  }


  private static final Logger LOGGER = Logger.getLogger(EciEmulationDiagnostics.class);
}
