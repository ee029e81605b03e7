/*
 * Turns the boolean CONTROL_AGV_LOAD_SWAP_AT_ASC setting into the CONTROL_AHT_SWAP_AT_YC choice,
 * inside one persistence transaction run as the system user. upgradeTask finds the stored setting
 * rows of the old key and writes one new-key value for each row, at that row's own scope. If no
 * row exists, it writes one value at the new key's widest scope. updateConfigValue maps the
 * boolean to the stored string. The logger is raised to INFO for the run and restored on both
 * return paths.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.control.ControlConfig;
import com.talbero.framework.ConfigSettingField;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.configuration.ConfigSetting;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This upgrade action transfers information from key CONTROL_AGV_LOAD_SWAP_AT_ASC into config
 * CONTROL_AHT_SWAP_AT_YC.
 * If CONTROL_AGV_LOAD_SWAP_AT_ASC key is not set, we set CONTROL_AHT_SWAP_AT_YC from its default value.
 * If CONTROL_AGV_LOAD_SWAP_AT_ASC key is set to true, we set CONTROL_AHT_SWAP_AT_YC to CANCEL_CURRENT_AHT_WA.
 * If CONTROL_AGV_LOAD_SWAP_AT_ASC key is set to false, we set CONTROL_AHT_SWAP_AT_YC to DO_NOT_ALLOW.
 */
public class ControlUpgradeAction380016 extends AbstractUpgradeAction {
  private static final Integer BUILD_NUMBER = 380016;
  /**
   * Looked up from the bean registry when the action is constructed, not when upgradeTask runs.
   */
  private final ConfigProvider _configProvider = (ConfigProvider) Roastery.getBean("configProvider");
  private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction380016.class);

  public Integer getBuildNumber() {
    return BUILD_NUMBER;
  }

  @Override
  public MessageCollector upgradeTask() {
    // The earlier level is kept so the forced INFO level can be undone before each return below.
    Level previousLevel = LOGGER.getLevel();
    LOGGER.setLevel(Level.INFO);

    LOGGER.info("Upgrade ControlUpgradeAction380016 begin.");

    final UserContext userContext = UserContextUtils.getSystemUserContext();
    // Without a system user there is no scope coordinate to write at, so nothing is persisted and
    // a freshly created, empty collector is returned.
    if (userContext == null) {
      LOGGER.error("ControlUpgradeAction380016: user context is null, upgrade function not executed.");
      LOGGER.setLevel(previousLevel);
      return MessageCollectorFactory.createMessageCollector();
    }

    PersistenceTemplate cb = new PersistenceTemplate(userContext);
    MessageCollector mc = cb.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        DomainQuery extractEntityUpdateDq = QueryUtils.createDomainQuery("ConfigSetting")
            .addDqPredicate(PredicateFactory.eq(ConfigSettingField.CNFIG_ID, ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC.getConfigId()));

        List<ConfigSetting> configSettingList = HibernateApi.getInstance().findEntitiesByDomainQuery(extractEntityUpdateDq);
        if (configSettingList.isEmpty()) {
          // With no stored row, the value goes at the new key's maximum scope level, and the gkey
          // comes from the system user's coordinate at that same level.
          long configScope = ControlConfig.CONTROL_AHT_SWAP_AT_YC.getMaxScope();
          ScopeCoordinates scopeCoordinates = userContext.getScopeCoordinate();
          Serializable scopeGkey = scopeCoordinates.getScopeLevelCoord((int)configScope);
          updateConfigValue(userContext, configScope, scopeGkey, (Boolean) ControlConfig.CONTROL_AGV_LOAD_SWAP_AT_ASC.getConfigDefaultValue());
        } else {
          LOGGER.info("total number of ConfigSetting records found to update "  + configSettingList.size());
          for (ConfigSetting cfg : configSettingList) {
            // Boolean.valueOf(String) is true only for "true" in any letter case. So "TRUE" gives
            // CANCEL_CURRENT_AHT_WA, while "false", "yes" or a null value give DO_NOT_ALLOW. Each
            // row keeps its own scope, so a yard-level row and a complex-level row produce two
            // separate new settings.
            updateConfigValue(userContext, cfg.getCnfigScope(), cfg.getCnfigScopeGkey(), Boolean.valueOf(cfg.getCnfigValue()));
          }
        }
        LOGGER.info("ControlUpgradeAction380016 executed Successfully !!!");
      }
    });

    if (mc.hasError()) {
      LOGGER.error("UpgradeTask: Problem in ControlUpgradeAction380016 while executing the upgrade function." + mc.getMessages());
    } else {
      LOGGER.info("Upgrade ControlUpgradeAction380016 end");
    }

    LOGGER.setLevel(previousLevel);
    return mc;
  }

  /**
   * Writes at exactly the scope level and gkey passed in, so the caller decides where the new
   * value lands. The old key's row is not touched here.
   */
  private void updateConfigValue(UserContext inUserContext, long inScope, Serializable inScopeGkey, boolean inIsEnabled){
    String configValue;
    if(inIsEnabled){
      configValue = "CANCEL_CURRENT_AHT_WA";
    } else{
      configValue = "DO_NOT_ALLOW";
    }
    _configProvider.persistConfigSetting(inUserContext,
                                         ControlConfig.CONTROL_AHT_SWAP_AT_YC,
                                         configValue,
                                         inScope, inScopeGkey);

  }
}
