/*
 * Answers ESB configuration attribute queries with an ActiveMQ broker URL and supplies no XML
 * snippet. For "brokerURL" it asks the current node's center status: a NULL status gives one
 * direct TCP URL, and any other status gives a failover URL over every configured center node.
 * Both read the "amqConfigParser" bean.
 */
package com.talbero.control.esb.mule;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBActiveMQConfigGenerator;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;

import java.util.List;

public class EsbClusterConfiguration implements ESBConfigSnippetGenerator {


  @Override
  public String getXml(String inType) {
    // No XML snippet; an empty string rather than null.
    return "";
  }

  public String getAttributeValue(String inAttr) {
    if (BROKER_URL.equals(inAttr)) {
      ESBActiveMQConfigGenerator generator = (ESBActiveMQConfigGenerator) Roastery.getBean("amqConfigParser");
      BooleanTriStateEnum isCenter = ESBServerHelper.isCurrentNodeAsCenter();
      String url = "";
      // Only the NULL tri-state picks the single dev URL; TRUE and FALSE both fall through to
      // failover.
      if (BooleanTriStateEnum.NULL.equals(isCenter))
        url = "tcp:" + "//" + generator.getN4DevAmqUrl() + ":" + generator.getAmqPort();
      else
        url = getFailoverCenterNodeUris();
      return url;
    }
    // Any attribute other than "brokerURL" gets an empty string, not null.
    return "";
  }

  private static String getFailoverCenterNodeUris() {
    ESBActiveMQConfigGenerator configure = (ESBActiveMQConfigGenerator) Roastery.getBean("amqConfigParser");
    StringBuilder buffer = new StringBuilder();
    List<ESBActiveMQConfigGenerator.AddressInfo> list = configure.getCenterNodesSettings();
    buffer.append("failover:(");
    for (int i = 0; i<list.size(); i++)
    {
      if (i > 0)
        buffer.append(",");
      buffer.append("tcp://" +list.get(i).getAddress() + ":" + list.get(i).getIpPort());
    }
    buffer.append(")");
    return buffer.toString();
  }

  private static final String BROKER_URL = "brokerURL";
}
