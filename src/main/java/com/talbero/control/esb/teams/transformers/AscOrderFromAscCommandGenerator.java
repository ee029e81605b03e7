/*
 * Builds an "asc_orders" message map from an ASC command map. Command fields are copied under
 * ASCORD_ keys, the order version is fixed to 1, both vehicle types are fixed to 0, and
 * WI_CONTAINER gets a new empty list. The container id comes from a database lookup of the single
 * unit visit at the command's origin position, run in a persistence transaction under the "teams1"
 * adapter's user context. The lookup gives null when the origin is absent, can't be parsed, holds
 * zero or several unit visits, or the transaction reports errors. ASCORD_WAREF is named as the
 * order's primary key field.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.eci.api.IEciOrderFromEciCommandGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.sun.istack.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class AscOrderFromAscCommandGenerator implements IEciOrderFromEciCommandGenerator {

	@Override
	@NotNull
	public Map<String, Object> getNewEciOrderMap(@NotNull Map<String, Object> inAscCommandMap) {
		Map<String, Object> newAscOrdMap = new HashMap<String, Object>();
        List<Map<String, Object>> inEciWiMessageList = new ArrayList<Map<String, Object>>();
		new EciMessageMutator(newAscOrdMap, inAscCommandMap)

			.setEciMessageField("ECIMESSAGETYPE", "asc_orders")
			.copyEciMessageField("ASCORD_COMMANDGKEY", "ASCCOM_COMMANDGKEY")
        .copyEciMessageField("ASCORD_COMMANDVERSION", "ASCCOM_COMMANDVERSION")
        .setEciMessageField("ASCORD_ORDERVERSION", 1)
				.copyEciMessageField("ASCORD_STATUS", "ASCCOM_STATUS")
            .setEciMessageField("ASCORD_CONTAINERID", findContainerId(inAscCommandMap))
				.copyEciMessageField("ASCORD_CHEID", "ASCCOM_CHEID")
				.copyEciMessageField("ASCORD_ORIGIN", "ASCCOM_ORIGIN")
				.setEciMessageField("ASCORD_ORIGVEHICLETYPE", Short.valueOf((short) 0))
				.setEciMessageField("ASCORD_DESTVEHICLETYPE", Short.valueOf((short) 0))
				.copyEciMessageField("ASCORD_PLANNEDDESTINATION", "ASCCOM_ACTUALDESTINATION")
            .setEciMessageField("WI_CONTAINER", inEciWiMessageList);

		return newAscOrdMap;
	}

	@Override
	public String getOrderSparcsPrimaryKeyField() {
		return "ASCORD_WAREF";
	}

  /**
   * Finds the id of the single unit at the command's origin position, or null if there is none or it cannot be determined.
   */
	@Nullable
	private static String findContainerId(@NotNull Map<String, Object> inAscCommandMap) {
			// A missing origin returns null before any transaction is opened.
			Object origin = inAscCommandMap.get("ASCCOM_ORIGIN");
			if (origin == null) {
				LogUtils.forceLogAtInfo(LOGGER, String.format("Unable to find container id for a null TEAMS origin position for(%s)", inAscCommandMap));
				return null;
			}
			// Checked only when assertions are enabled; without them a non-String origin throws
			// ClassCastException at the cast inside the transaction.
			assert origin instanceof String;
			UserContext userContext = new EciEventHelper("teams1").getUserContext();
			PersistenceTemplate persistenceTemplate = new PersistenceTemplate(userContext);
			// The callback passes its answer out through setResult, which is read back from the
			// template after invoke returns; errors land in the returned MessageCollector.
			MessageCollector mc = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
          LocPosition locPosition = TransformersHelper.createLocPositionFromLocString((String) origin);
          UnitFacilityVisit ufv = findUfvFor(locPosition);
					if (ufv == null) {
						LogUtils.forceLogAtInfo(LOGGER, String.format("no UFV found for locPosition(%s)", locPosition));
						setResult(null);
					} else {
						String unitId = ufv.getPrimaryEqId();
						setResult(unitId);
					}

				}
			});
			// On errors any stored result is ignored and null is returned.
			if (mc.hasError()) {
				LOGGER.error(String.format("error(s) encountered while trying to find container id for TEAMS ASC_COMMANDS message(%s): %s", inAscCommandMap, mc));
				return null;
			}

			return persistenceTemplate.getResult() == null ? null : (String) persistenceTemplate.getResult();
	}

  @Nullable
  private static UnitFacilityVisit findUfvFor(@Nullable LocPosition inLocPosition) {
    if (inLocPosition == null) {
      return null;
    }
    UnitFinder uf = (UnitFinder) Roastery.getBean("unitFinder");
    List<UnitFacilityVisit> ufvList = uf.findAllUfvByPosition(inLocPosition);
    if (ufvList.size() > 1) {
      LOGGER.error(String.format("unable to determine container to use because more than one UFV found for LocPosition(%s)", inLocPosition));
      return null;
    }
    if (ufvList.isEmpty()) {
      LOGGER.error(String.format("no UFVs found for LocPosition(%s)", inLocPosition));
      return null;
    }
    return ufvList.get(0);
  }

  private static final Logger LOGGER = Logger.getLogger(AscOrderFromAscCommandGenerator.class);

}
