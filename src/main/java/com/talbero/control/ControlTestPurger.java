package com.talbero.control;

import java.util.List;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.units.Unit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <pre>
 * Removes control's entity tables rows
 * </pre>
 * 
 */

public class ControlTestPurger
{
  private final HibernateApi	_hapi	= HibernateApi.getInstance();

  /**
   * Runs purge() inside a PersistenceTemplate for the given user context and logs the elapsed time.
   */
  public final void doPurge(UserContext inUserContext) throws Exception
  {
	  // Timed around the whole template call, so the figure covers more than purge() itself.
	  long startBegin = 0L;
	  startBegin = System.currentTimeMillis();
      new PersistenceTemplate(inUserContext).throwIfError().invokeRunnable(new PersistenceTemplate.RunnableWithTemplate() {
          public void run() throws Exception {
              purge();
          }
      });

      LOGGER.info("purge elapsed time: " + (System.currentTimeMillis() - startBegin) + "ms");
  }

  /**
   * Order matters. Referencing tables go before the tables they point to, and each table is
   * flushed before the next. Truck transactions are cancelled first, before any rows go.
   */
  protected void purge() throws Exception {

    AscTestUtils.cancelAllTruckTransactions();

	purgeEntityTable("RtgMove");
	purgeEntityTable("QcMove");
    purgeEntityTable("StackStatus");
    purgeEntityTable("MoveKindAllowed");
    purgeEntityTable("AscMove");

    purgeEntityTable("TransferTimeHistory");
                                       
    purgeEntityTable("JobStepProjection");
    
    purgeEntityTable("EcEvent");
    purgeEntityTable("MoveEvent");
    purgeEntityTable("EcAlarm");
    purgeEntityTable("Event");
    
	final String[] instructionsNames = new String[] { "WorkInstruction", "DriveInstruction", "CheSwap" };
	for (String name : instructionsNames)
	{
	  purgeEntityTable(name);
	}

	purgeEntityTable("WorkAssignment");

	// Be sure to delete the Chezone entities after all other entities that
	// reference it are purged.
	purgeEntityTable("CheZone");

    // Be sure to delete the Che entities after all other entities that
    // reference it are purged.
    purgeEntityTable("Che");
  }


  
  /**
   * Force-deletes every entity matched by the query.
   */
	protected void purgeForceDelete(DomainQuery inDomainQuery)
	{
		// Loads every matching row into memory before deleting; an empty result deletes nothing.
		List<Object> entityList = _hapi.findEntitiesByDomainQuery(inDomainQuery);
		for (Object anEntity : entityList)
		{
			_hapi.delete(anEntity, true);
		}
	}

  protected void purgeUnits()
  {
    UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager");
    DomainQuery dq = QueryUtils.createDomainQuery("Unit");
    List<Unit> entityList = _hapi.findEntitiesByDomainQuery(dq);
    for (Unit anEntity : entityList)
    {
      unitManager.purgeUnit(anEntity);
    }
    // One flush after all units, not one per unit.
    _hapi.flush();
  }
  
	protected void purgeEntityTable(String inEntityName)
	{
		LOGGER.trace("purgeEntityTable() " + inEntityName);
		DomainQuery dq = QueryUtils.createDomainQuery(inEntityName);
		purgeForceDelete(dq);
		_hapi.flush();
	}
	
  private static final Logger LOGGER = Logger.getLogger(ControlTestPurger.class);
  static
  {
	  // Fixed at INFO, so the trace line in purgeEntityTable stays silent unless the level is
	  // lowered.
	  LOGGER.setLevel(Level.INFO);
  }
}
