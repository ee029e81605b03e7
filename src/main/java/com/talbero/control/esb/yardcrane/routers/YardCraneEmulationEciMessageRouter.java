/*
 * Builds a message router for the yard crane emulation by handing the parent router a map from ECI
 * queue name to delivery strategy. The map's one entry sends yc_command_queue messages to the VM
 * endpoint of the emulation's send-response flow. The whole class is marked deprecated.
 */
package com.talbero.control.esb.yardcrane.routers;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.standard.routers.EciN4EsbMessageRouter;
import com.talbero.control.esb.standard.routers.SingleEndpointDeliveryStrategy;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class YardCraneEmulationEciMessageRouter extends EciN4EsbMessageRouter {
  /**
   * Virtual machine endpoint definition of the yard crane emulation send response flow endpoint
   * @deprecated
   */
  @Deprecated
  public static final String VM_YC_EMULATION_SEND_RESPONSE_FLOW_ENDPOINT =
      "vm://yc-emulation-send-response-flow-endpoint";

  @Deprecated
  public YardCraneEmulationEciMessageRouter(@NotNull final EsbConfigurationTypeEnum inEsbEmulationConfigurationTypeEnum) {
    // A static helper builds the map because it has to be ready as an argument to super, before
    // any instance code can run.
    super(inEsbEmulationConfigurationTypeEnum, getYardCraneEmulationEciMessageDeliveryStrategyMap());
  }

  @Deprecated
  @NotNull
  public static Map<String, IEciEsbMessageDeliveryStrategy> getYardCraneEmulationEciMessageDeliveryStrategyMap() {
    // Every call returns a new mutable map, so a caller can add entries without changing the map
    // of another router.
    final Map<String, IEciEsbMessageDeliveryStrategy> yardCraneEmulationDeliveryStrategyMap =
        new HashMap<>(16);

    yardCraneEmulationDeliveryStrategyMap.put(
        "yc_command_queue",
        new SingleEndpointDeliveryStrategy(VM_YC_EMULATION_SEND_RESPONSE_FLOW_ENDPOINT)
    );

    return yardCraneEmulationDeliveryStrategyMap;
  }
}
