/*
 * Answers a drive time matrix request by running the TLS drive time emulation inside a persistence
 * transaction. The transaction runs under the user context of the ECI adapter named "tls1", which
 * is obtained through the "controlEciAdapterFactoryBean" bean. Failures are collected in the
 * MessageCollector that invoke returns and are only logged, so the caller is never told of an
 * error.
 */
package com.talbero.control.eci.tls.emulation;

import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;

/**
 * Triggers generation of DriveTimeMatrixResponses from the TLS emulator
 */
public class TlsDriveTimeMatrixRequestEmulationHelper
{
	/**
	 * Handle receiving a DriveTimeMatrix request by triggering the emulator to generate drive time response(s)
	 */
	public void handleDriveTimeMatrixRequest()
	{
		// The user context is resolved on each call, so the adapter factory bean and the tls1
		// adapter must be available whenever a request arrives.
		final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(resolveUserContext());
		final MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback()
		{
			@Override
			protected void doInTransaction()
			{
				LogUtils.forceLogAtDebug(
					LOGGER
					, "Received DriveTimeMatrixRequest, triggering drive time emulator..."
				);

				// Run the drive time emulator
				TlsControlTestUtils.runTlsDriveTimeEmulation();
			}
		});

		// Errors raised inside the transaction appear here instead of propagating; they are logged
		// and the method returns normally.
		if (messageCollector.hasError())
		{
			LOGGER.error("An error occurred in handleDriveTimeMatrixRequest :: " + messageCollector.toString());
		}
	}

	private UserContext resolveUserContext()
	{
		// The cast throws ClassCastException if the bean registered under this name is of another
		// type.
		IEciAdapterFactory eciAdapterFactory = (IEciAdapterFactory) PortalApplicationContext.getBean("controlEciAdapterFactoryBean");
		IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, "tls1");
		return eciAdapter.getUserContext();
	}


	private static final Logger LOGGER = Logger.getLogger(TlsDriveTimeMatrixRequestEmulationHelper.class);
}
