package com.talbero.yard.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

/** Stand-in for the host platform's yard facade: only what this module calls. */
public interface IYardBizFacade {

    /** Creates the logical blocks the yard model needs and lacks. */
    void findAndCreateMissingRequiredLogicalBlocks(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inYardGkey);

    /** @return the yard position of the geographic point in the yard bin model, or null */
    Point getXYPointFromGeoPoint(UserContext inUserContext, MessageCollector inMessageCollector, Serializable inYardBinModelGkey, Double inLatitude,
                                 Double inLongitude);
}
