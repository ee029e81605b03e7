/*
 * Starts the module through ModuleStart.start with the port property at 0. It then parses
 * control-module-beans.xml from the class path and checks every top-level bean against Roastery's
 * bean factory; beans that are not prototypes must also come back as one instance from both
 * Roastery and PortalApplicationContext. Stopping happens in finally, after which the scheduler
 * must be shut down and, if an HTTP server was created, its port must refuse connections.
 */
package com.talbero.host;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the module's start and looks up every bean the module defines. */
public class ModuleStartTest {

    @Test
    public void startDefinesEveryModuleBeanWithItsOwnClass() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        final ModuleStart start = ModuleStart.start();
        try {
            assertTrue(start.getScheduler().isStarted());
            final NodeList beans;
            try (InputStream in = getClass().getResourceAsStream("/control-module-beans.xml")) {
                beans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()
                        .getElementsByTagName("bean");
            }
            int checked = 0;
            for (int i = 0; i < beans.getLength(); i++) {
                final Element bean = (Element) beans.item(i);
                // getElementsByTagName returns beans at any depth, so inner beans are skipped
                // here: only direct children of the root beans element count.
                if (!bean.getParentNode().getNodeName().equals("beans")) {
                    continue;
                }
                final String id = bean.getAttribute("id");
                final Class<?> type = Class.forName(bean.getAttribute("class"));
                assertEquals(id, type, Roastery.getBeanFactory().getType(id));
                // A prototype bean gives a new object on each lookup, so the instance checks are
                // made only for other scopes.
                if (!"prototype".equals(bean.getAttribute("scope"))) {
                    final Object found = Roastery.getBean(id);
                    assertSame(id, type, found.getClass());
                    assertSame(id, found, PortalApplicationContext.getBean(id));
                }
                checked++;
            }
            // Guards against a file with no top-level beans, where the loop would pass without
            // checking anything.
            assertTrue(checked > 0);
        } finally {
            start.stop();
        }
        assertTrue(start.getScheduler().isShutdown());
        if (start.getHttpServer() != null) {
            // Takes the port from the server's own address, since the property gave 0.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), start.getHttpServer().getAddress().getPort())) {
                fail("the HTTP server still listens");
            } catch (ConnectException expected) {
                // stopped
            }
        }
    }
}
