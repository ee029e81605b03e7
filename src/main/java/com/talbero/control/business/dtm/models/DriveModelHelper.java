/*
 * Looks up an extension library by name and returns its class instance when that instance is an
 * IDriveModelConfig. The drive models call it from their constructors with the name constants
 * below.
 */
package com.talbero.control.business.dtm.models;

import com.talbero.argo.ContextHelper;
import com.talbero.control.portal.dtm.models.IDriveModelConfig;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.yard.YardPropertyKeys;

public class DriveModelHelper {

	public static final String DRIVE_MODEL_CONFIG_PROVIDER =  "DriveModelConfig";
	public static final String CANTILEVER_DRIVE_MODEL_CONFIG_PROVIDER = "CantileverDriveModelConfig";

	public static IDriveModelConfig getDriveModelConfig(String inModelConfigName) throws BizViolation {

		//Find the Active INSTANCE of the DRIVE MODEL CONFIG extension

		final IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService =
			(IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>)
				PortalApplicationContext.getBean("extensionService");
		// The collector is passed to the library lookup, but its contents are not read here.
		final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		UserContext userContext = ContextHelper.getThreadUserContext();
		// Without a thread user context the lookup is skipped and null is returned, so callers
		// must accept a null config.
		if(userContext == null) {
			return null;
		}
		// There are three outcomes. No extension found throws BizViolation carrying
		// NO_ACTIVE_EXTENSION and the requested name. A found extension whose class instance is
		// not an IDriveModelConfig gives null. Otherwise that instance is returned as the config.
		IExtension extension = extensionService.findLibraryByName(userContext, mc, inModelConfigName);
		Object extensionClassInstance = null;
		if (extension != null) {
			final IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
			extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
			if (extensionClassInstance instanceof IDriveModelConfig) {
				return (IDriveModelConfig) extensionClassInstance;
			}
		} else {
			throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, inModelConfigName);
		}
		return null;
	}
}
