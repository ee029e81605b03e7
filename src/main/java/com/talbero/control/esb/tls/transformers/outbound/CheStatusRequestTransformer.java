package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CHEStatusRequest;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * MULE transformer to generate Che status request messages
 */
public class CheStatusRequestTransformer extends AbstractTransformer {


  /**
   * Convert into a {@link CHEStatusRequest} if the given src is a map, else pass on.
   * @param inSrc
   * @param inEnc
   * @return
   * @throws TransformerException
   */
  @Override
  protected Object doTransform(Object inSrc, String inEnc) throws TransformerException {

    // Anything other than a map is passed on unchanged.
    if (!(inSrc instanceof Map)) {

      TlsTransformerUtils.logAtDebug(LOGGER_CSRT, "Can't transform into CHEStatusRequest because inSrc not a map!");
      return inSrc;
    }

    Map map = (Map) inSrc;

    String cheName = (String) map.get("cheName");

    CHEStatusRequest req = (CHEStatusRequest) EciExtensionUtils.transformN4ToEci((String) map.get("eciAdapterId"),
        EciBizMetafield.ECI_REQUEST,
        createCheStatusRequest(cheName));

    // The groovy transformation can veto the request by returning null or clearing its request ID;
    // null is then returned instead of the map.
    if (req == null || req.getRequestID() == null) {

      TlsTransformerUtils.logAtInfo(LOGGER_CSRT, "CHEStatusRequest for cheName (%s) is discarded by groovy", cheName);

      return null;
    }

    TlsTransformerUtils.logAtDebug(LOGGER_CSRT, "cheName (%s) transformed into CHEStatusRequest", cheName);

    // The incoming map itself is updated and returned, not a copy.
    map.put("tls_request_message", req);

    return map;
  }


  /**
   * Construct the CHEStatusRequest from the given cheId.
   *
   * @param inCheId  CHE ID that will be set in <code>CHEStatusRequest</code>
   *
   * @return An constructed CHEStatusRequest with the given cheId
   */
  @NotNull
  private static CHEStatusRequest createCheStatusRequest(@NotNull final String inCheId) {

    CHEStatusRequest req = new CHEStatusRequest();

    // The ID includes the current milliseconds, so requests for the same CHE differ unless made
    // within the same millisecond; a missing cheName appears as "null".
    req.setRequestID("CHE_" + inCheId + "-" + String.valueOf(System.currentTimeMillis()));
    req.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
    req.setCHEID(inCheId);

    return req;
  }

  private static final Logger LOGGER_CSRT = Logger.getLogger(CheStatusRequestTransformer.class);

}
