package com.talbero.control.portal.service;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.control.portal.ICraneSlotOccupantPositionLoader;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.context.server.IServerConfig;
import com.talbero.framework.portal.context.server.service.AbstractLifecycleService;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Loads the crane slot occupant positions during system startup
 */
public class CraneSlotOccupantLifecycleService extends AbstractLifecycleService {
	private static final Logger LOGGER = LogManager.getLogger(CraneSlotOccupantLifecycleService.class);
	
	/**
	 * Overriding the initialization method of AbstractLifecycleService defined in portal framework to populate the crane slot occupant positions
	 */
	@Override
	public void initialize(IServerConfig inConfig) {
		// Loading runs as the system user at global scope, not under any single facility or yard
		// context.
		UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.GLOBAL, null);
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        
        ICraneSlotOccupantPositionLoader slotOccupantPositionLoader = (ICraneSlotOccupantPositionLoader) PortalApplicationContext.getBean("craneSlotOccupantPositionLoader");
        
        // The loader reports problems into the collector. They are only logged below, so a failed
        // load does not make initialize fail.
        loadCraneSlotOccupantPositions(slotOccupantPositionLoader, userContext, messageCollector);
        
        if (messageCollector.containsMessage()) {
            logStartupMessages(inConfig, userContext, "Loading of crane slot occupant positions has some errors: ", "Please notify your System administrator.", messageCollector);
        }
	}
	
	/**
	 * Loads the crane positions for all active yards unless the crane slot occupant positions are already loaded.
	 *
	 * @return true if a load was done, false if the positions were already loaded
	 */
	public boolean loadCraneSlotOccupantPositions(ICraneSlotOccupantPositionLoader inSlotOccupantPositionLoader, UserContext inUserContext, MessageCollector inMessageCollector) {
		
		// check if the crane slot occupant positions already exists, if so do not load
		boolean isAnyCraneSlotOccupantLoaded = inSlotOccupantPositionLoader.areCraneSlotOccupantPositionsLoaded(inUserContext, inMessageCollector);
  		
		// finish the load process of crane slot occupant positions, if they are not loaded
		if (!isAnyCraneSlotOccupantLoaded) {
			// The timer logs at WARN so the start message and the total load time still appear
			// when INFO output is filtered out.
			CodeTimer timer = new CodeTimer(LOGGER, Level.WARN);
			timer.reportInterval("CraneInventory: About to load crane positions for all active yards...");
			inSlotOccupantPositionLoader.loadCranePositionsForAllActiveYards(inUserContext, inMessageCollector);
			timer.reportTotalInterval("CraneInventory: Done loading crane positions for all active yards.");
			return true;
		}
		// Positions already existed, so nothing was loaded and no timing was logged. Callers can
		// tell this case from a fresh load by the return value.
		return false;
	}
}
