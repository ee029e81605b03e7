package com.talbero.control.esb;

import com.google.common.base.Function;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.ESBClientException;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.transport.NullPayload;

/**
 * Sample implementation of a JMS listener implemented as a Mule service.
 */
public class EciJmsMuleProcessor implements Function<IJmsMessageData, Boolean> {

  /**
   * ctor appropriate for spring configuration.
   */
	public EciJmsMuleProcessor(@NotNull final IESBClient inEsbClient, @Nullable String inDefaultEsbEndpoint) {
    _esbClient = inEsbClient;
    _defaultEsbEndpoint = inDefaultEsbEndpoint;
  }

	public EciJmsMuleProcessor(@Nullable String inDefaultEsbEndpoint) {
    // Fetches the client by bean name "esbClient" rather than taking it as an argument.
    _esbClient = (IESBClient) Roastery.getBean("esbClient");
    _defaultEsbEndpoint = inDefaultEsbEndpoint;
  }
  /**
   * @return True if no errors were encountered.
   */
	@Override
  public Boolean apply(IJmsMessageData inIJmsMessageData) {
    // Taken before the message is read, so the recorded start includes extraction; it is stored
    // only when a destination service property exists.
    final long startExecutionTime = ArgoUtils.timeNowMillis();
    Map<String, Object> esbMessageProperties;
    Object esbPayload;
    try {
      esbMessageProperties = inIJmsMessageData.getProperties();
      esbPayload = inIJmsMessageData.getPayload();
    } catch (Exception e) {
      LOGGER.error(String.format("The payload: [%s] was not of the required format. The  error encountered was [%s]",
              ControlEsbUtil.printableJmsMessagePayload(inIJmsMessageData), e));
      // If the properties or payload can't be read, nothing is forwarded.
      return false;
    }

    // Null properties count as having no destination, so the default endpoint applies.
    Object messageDestinationEsbService = esbMessageProperties == null ? null : esbMessageProperties.get("paramDestinationService");
    String esbServiceToUse;
    if (messageDestinationEsbService != null) {
      esbServiceToUse = "vm://" + messageDestinationEsbService;
      //TODO log real dest service if debug
      esbMessageProperties.put("EXECUTION_START_TIME", startExecutionTime);
    } else {
      esbServiceToUse = _defaultEsbEndpoint;
    }
    // Null only when there is no property and no default endpoint was configured.
    if (esbServiceToUse == null) {
      LOGGER.error(String.format("message without forwarding endpoint will be discarded: message[%s], properties[%s]",
              esbPayload, esbMessageProperties));
      return false;
    }
    try {
      CodeTimer codeTimer = new CodeTimer(LOGGER, Level.TRACE);
      _esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, esbServiceToUse, esbPayload, esbMessageProperties);
      // The timer logs at TRACE, but the timing is reported at INFO only when INFO is enabled.
      if (LOGGER.isInfoEnabled()) {
        codeTimer.report(Level.INFO, String.format("Sending synchronous message of type %s for groupId %s took", getMessageType(esbPayload), inIJmsMessageData.getGroupId()));
      }

    } catch (ESBClientException esbClientException) {
      LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(
              esbClientException,
              String.format("JMS message payload(%s) could not be forwarded to(%s)",
                      ControlEsbUtil.printableJmsMessagePayload(esbPayload), esbServiceToUse)), esbClientException);
      // Only ESBClientException is turned into false; other runtime exceptions from the send
      // propagate to the caller.
      return false;
    }


    return true;

  }
	@Nullable
  public String getMessageType(Object inEsbPayload) {
		Object messageTypeObject = null;
		// NullPayload is treated the same as null and yields no type.
		if (inEsbPayload != null && !(inEsbPayload instanceof NullPayload)) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> esbMap = (Map<String, Object>) inEsbPayload;
				messageTypeObject = esbMap.get("ECIMESSAGETYPE");
			} catch (ClassCastException cce) {
				// A payload that is not a map is logged, and the method returns a null type.
				LOGGER.error("Message payload was not Map<String,Object>", cce);
			}
			return messageTypeObject != null ? messageTypeObject.toString() : null;
		}
		else {
			return null;
		}

	}
  @NotNull
  private final IESBClient _esbClient;
  @Nullable
  private final String _defaultEsbEndpoint;

  @NotNull
	private static final Logger LOGGER = Logger.getLogger(EciJmsMuleProcessor.class);
}
