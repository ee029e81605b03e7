package com.talbero.control.esb.tls.transformers.outbound;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.DriveTimeMatrixRequest;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;

import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * MULE transformer to generate drive time matrix request messages
 */
public class DriveTimeMatrixRequestTransformer extends AbstractTransformer {

  /**
   *
   * @param inSrc The TLS source map
   * @param inEnc the encoding
   * @return If inSrc not an instance of Map, then inSrc is returned. Else, a drive time matrix request.
   * @throws TransformerException if the transformer fails
   */
  @Override
  protected Object doTransform(Object inSrc, String inEnc) throws TransformerException {

    // Input that is not a map is passed on unchanged, without creating a request.
    if(!(inSrc instanceof Map)) {

      TlsTransformerUtils.logAtDebug(LOGGER_DTMRT, "Can't transform into DriveTimeMatrixRequest because inSrc not a map!");
      return inSrc;
    }

    Map map = (Map)inSrc;

    DriveTimeMatrixRequest req =
        (DriveTimeMatrixRequest) EciExtensionUtils.transformN4ToEci((String) map.get("eciAdapterId"),
                                                      EciBizMetafield.ECI_REQUEST,
                                                      createDriveTimeMatrixRequest());

    // A null result or one without a request ID means the groovy transformation vetoed the
    // request; null is returned instead of the map.
    if (req == null || req.getRequestID() == null) {

      LOGGER_DTMRT.info("DriveTimeMatrixRequest discarded by groovy.");

      return null;
    }

    LOGGER_DTMRT.info("DriveTimeMatrixRequest created and transformed");

    // The request is stored into the incoming map, which is returned rather than copied.
    map.put("tls_request_message", req);

    return map;

  }

  /**
   * Populate and return an empty <code>DriveTimeMatrixRequest</code>.
   * <p>
   * Since <code>DriveTimeMatrixRequest</code> just consists of timestamp and
   * request ID only, so basically the <code>DriveTimeMatrixRequest</code>
   * will be empty at the end.
   *
   * @return The empty DriveTimeMatrixRequest
   *
   */
  @NotNull
  private static DriveTimeMatrixRequest createDriveTimeMatrixRequest() {

    DriveTimeMatrixRequest req = new DriveTimeMatrixRequest();

    req.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
    // A random UUID serves as the ID, since the request carries no other field to build one from.
    req.setRequestID(UUID.randomUUID().toString());

    return req;
  }

  private static final Logger LOGGER_DTMRT = Logger.getLogger(DriveTimeMatrixRequestTransformer.class);

}
