/*
 * Sends a command string to an HTTP endpoint as a form-style POST and returns the reply body. The
 * message is wrapped as XMLRDT(...), URL-encoded and appended to fixed STAF command parameters,
 * and the reply is read back line by line.
 */
package com.talbero.control.business;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class XmlRdtTestUtils {
    private XmlRdtTestUtils() {
    }

    public static String postXmlRdt(String inServerUrl, String inMessage) throws IOException {

        URL obj = new URL(inServerUrl);
        URLConnection con = obj.openConnection();
        con.setDoOutput(true);

        String urlParameters = "type=STAF&send=Send+Command&command=";
        String xmlRdtMessage = "XMLRDT(" + inMessage + ")";
        // For the message a b the command XMLRDT(a b) is encoded as XMLRDT%28a+b%29.
        String encodedMessage = URLEncoder.encode(xmlRdtMessage, "UTF-8");
        urlParameters = urlParameters + encodedMessage;

        // Send post request
        con.setDoOutput(true);
        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.writeBytes(urlParameters);
            wr.flush();
        }

        StringBuffer response;

        // Reading starts only after the body is written and closed; each line gains a trailing
        // newline, so an empty reply yields an empty string.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()))) {

            String inputLine;
            response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
                response.append("\n");
            }
        }

        return response.toString();
    }
}
