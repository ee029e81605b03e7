/*
 * Saves a job step configuration form through the control business facade. An entity key that is
 * present means the record exists and is updated. A null key means a new record is created, and
 * its new key becomes the return value. Errors are collected into the returned BizResponse rather
 * than thrown.
 */
package com.talbero.control.presentation.ui.command;

import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.ui.command.IDoSubmitCommand;

import java.io.Serializable;
import java.util.Map;

public class JobStepConfigurationDoSubmitCommand implements IDoSubmitCommand {

	@Override
	public BizResponse execute(Map<String, Object> inAttrs, String inEntityName, Serializable inEntityGkey, FieldChanges inOutFieldChanges) {
		BizResponse response = new BizResponse();
		try {
			UserContext userContext = FrameworkPresentationUtils.getUserContext();
			// The facade is looked up from the application context on every submit instead of
			// being held in a field.
			IControlBizFacade bizFacade = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
			// The key decides between update and create, so a new form must arrive with a null
			// gkey.
			if (inEntityGkey != null) {
				bizFacade.updateJobStepConfiguration(userContext,response.getMessageCollector(),inEntityGkey,inOutFieldChanges);
			} else {
				inEntityGkey = bizFacade.createJobStepConfiguration(userContext,response.getMessageCollector(),inOutFieldChanges);
			}
			// The caller gets back the existing key after an update or the newly created key after
			// a create.
			response.setReturnValue(inEntityGkey);
		} catch(Exception e) {
			// Exceptions are registered on the response so the caller always receives a
			// BizResponse, never a thrown error.
			response.registerExceptions(e);
		}
		return response;
	}

	/**
	 * Holds no resources, so there is nothing to release.
	 */
	@Override
	public void dispose() {
	}
}
