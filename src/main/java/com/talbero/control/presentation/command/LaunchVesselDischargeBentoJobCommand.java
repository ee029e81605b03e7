package com.talbero.control.presentation.command;

import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.FrameworkBizMetafield;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.ui.command.SubmitFormCommand;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Launches the vessel discharge Bento sender job for the job group chosen on the form.
 */
public class LaunchVesselDischargeBentoJobCommand extends SubmitFormCommand {

  /**
   * Initiates immediate triggering of Vessel Discharge Bento push job, for a selected JobGroup.
   *
   * @param inEntityName               Entity being worked on.
   * @param inEntityGkey               Gkey of the Entity being worked on.
   * @param inOutFieldChanges          Form input fields
   * @return the response holding any registered errors
   */
  @NotNull
  @SuppressWarnings({"OverlyBroadCatchBlock"}) //justification: catching & registering exceptions for error reporting.
  @Override
  public BizResponse submit(String inEntityName, Serializable inEntityGkey, FieldChanges inOutFieldChanges) {

    //Get Control Biz Facade Bean from spring
    IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
    BizResponse response = new BizResponse();

    try {
      FieldChange change = inOutFieldChanges.getFieldChange(FrameworkBizMetafield.JOB_GROUP);
      // The job group value must be a String holding a Long. A missing field or non-numeric text
      // throws here and is caught below.
      Long jobGroupGkey = Long.parseLong((String) change.getNewValue());

      // The same response is passed in, so the facade can register its own errors on it.
      controlBizFacade.launchVesselDischargeBentoSenderJob(FrameworkPresentationUtils.getUserContext(), response, jobGroupGkey);
      LOGGER.info("LaunchVesselDischargeBentoJobCommand successfully initiated launch of vessel discharge bento sender job.");
    } catch (Exception inException) {
      //register all errors from above operation, if any.
      response.registerExceptions(inException);
    }

    // Failures are never thrown to the caller. They arrive as exceptions registered on this
    // response.
    return response;
  }

  private static final Logger LOGGER = Logger.getLogger(LaunchVesselDischargeBentoJobCommand.class);
}
