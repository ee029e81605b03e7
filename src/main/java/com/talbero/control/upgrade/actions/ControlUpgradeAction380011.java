/*
 * Widens the position id and name columns of three control tables to 20 and 46 characters for
 * build 380011. On Oracle, the index on each of the four anchor columns is dropped before the
 * columns are altered, and geometry metadata for the same columns is created afterwards if needed,
 * using the spatial base class. For the whole run the logger is forced to INFO so progress is
 * recorded; it is then restored to its previous level. Errors are logged and returned in the
 * MessageCollector rather than thrown.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.spatial.upgrade.SpatialUpgradeActionBase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.BadSqlGrammarException;

public class ControlUpgradeAction380011  extends SpatialUpgradeActionBase {
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public MessageCollector upgradeTask() {

        // getLevel can be null when the level is inherited; the finally block restores whatever
        // value it had, including null.
        Level previousLevel = LOGGER.getLevel();
        LOGGER.setLevel(Level.INFO);

        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        try{

            LOGGER.info("Starting ControlUpgradeAction380011");

            // Only Oracle gets the index drops; other databases go straight to the column changes.
            if (_dbHelper.isDatabaseType(DatabaseType.ORACLE)) {
                _dbHelper.dropIndexIfExists("CTL_CHE_TRIP_HISTORY", new String[]{"TO_POS_ANCHOR"});
                _dbHelper.dropIndexIfExists("CTL_CHE_TRIP_HISTORY", new String[]{"THROUGH_POS_ANCHOR"});
                _dbHelper.dropIndexIfExists("CTL_CHE_TRIP_HISTORY", new String[]{"FROM_POS_ANCHOR"});
                _dbHelper.dropIndexIfExists("CTL_DRIVE_INSTRUCTION", new String[]{"POS_ANCHOR"});
            }

            // Id columns become 20 characters and name columns 46. Note that ctl_crane_instruction
            // uses the column name pos_loc_id.
            _dbHelper.alterVarcharColumnLength("ctl_drive_instruction", "pos_locid", 20);
            _dbHelper.alterVarcharColumnLength("ctl_drive_instruction", "pos_name", 46);
            _dbHelper.alterVarcharColumnLength("ctl_che_trip_history", "from_pos_locid", 20);
            _dbHelper.alterVarcharColumnLength("ctl_che_trip_history", "to_pos_locid", 20);
            _dbHelper.alterVarcharColumnLength("ctl_che_trip_history", "through_pos_locid", 20);
            _dbHelper.alterVarcharColumnLength("ctl_che_trip_history", "from_pos_name", 46);
            _dbHelper.alterVarcharColumnLength("ctl_che_trip_history", "to_pos_name", 46);
            _dbHelper.alterVarcharColumnLength("ctl_che_trip_history", "through_pos_name", 46);
            _dbHelper.alterVarcharColumnLength("ctl_crane_instruction", "pos_loc_id", 20);

            // Runs only after all column changes succeed; if any alter throws, this step is
            // skipped and the exception goes to the collector.
            if (_dbHelper.isDatabaseType(DatabaseType.ORACLE)) {
                createGeometryMetadataIfNeeded("CTL_CHE_TRIP_HISTORY", "TO_POS_ANCHOR");
                createGeometryMetadataIfNeeded("CTL_CHE_TRIP_HISTORY", "THROUGH_POS_ANCHOR");
                createGeometryMetadataIfNeeded("CTL_CHE_TRIP_HISTORY", "FROM_POS_ANCHOR");
                createGeometryMetadataIfNeeded("CTL_DRIVE_INSTRUCTION", "POS_ANCHOR");
            }

            LOGGER.info("ControlUpgradeAction380011 executed Successfully!");
        }catch (BadSqlGrammarException ex) {
            LOGGER.error(ex);
            messageCollector.registerExceptions(ex);
        }catch (Exception exception) {
            LOGGER.error("Problem in increasing length of pos_locid and pos_name columns in tables of control module : " + exception);
            messageCollector.registerExceptions(exception);
        }
        finally {
            // Runs on success and on failure, so the temporary INFO level never outlasts this
            // call.
            LOGGER.setLevel(previousLevel);
        }

        return messageCollector;
    }

    private static final Integer BUILD_NUMBER = 380011;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction380011.class);
}
