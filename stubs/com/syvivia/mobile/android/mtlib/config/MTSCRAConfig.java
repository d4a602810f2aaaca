/*
 * Stand-in for the card reader library's audio configuration client (the library is not served by
 * any registry). It posts the request to the configuration web service as a small XML document
 * and parses the XML reply:
 *
 *   request  <ConfigurationRequest Version="102.01" User="..." Password="..." ReaderType="0">
 *              <Property Index="3">Android</Property><Property Index="5">MODEL</Property>
 *            </ConfigurationRequest>
 *   reply    <ConfigurationResponse><Property Key="MODEL">configuration</Property></ConfigurationResponse>
 *
 * The system property mtscra.config.url, when set, takes the place of the URL the caller names;
 * ConfigurationServer sets it to its own address on 127.0.0.1.
 */
package com.syvivia.mobile.android.mtlib.config;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class MTSCRAConfig
{
    public static final String URL_PROPERTY = "mtscra.config.url";

    private final String mVersion;

    public MTSCRAConfig(String version)
    {
        mVersion = version;
    }

    /**
     * Returns the reply's XML; a failed request throws.
     */
    public String getConfigurationXML(String user, String password, int readerType, SCRAConfigurationDeviceInfo deviceInfo, String url, int timeout)
    {
        StringBuilder request = new StringBuilder("<ConfigurationRequest Version=\"" + escape(mVersion) + "\" User=\"" + escape(user)
                + "\" Password=\"" + escape(password) + "\" ReaderType=\"" + readerType + "\">");
        for (Map.Entry<Integer, String> property : deviceInfo.mProperties.entrySet())
        {
            request.append("<Property Index=\"" + property.getKey() + "\">" + escape(property.getValue()) + "</Property>");
        }
        request.append("</ConfigurationRequest>");

        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, url)).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads each Property of the reply as key and value; a reply that is not XML throws.
     */
    public ProcessMessageResponse getConfigurationResponse(String xml)
    {
        ProcessMessageResponse response = new ProcessMessageResponse();
        try
        {
            NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("Property");
            for (int i = 0; i < properties.getLength(); i++)
            {
                Element property = (Element) properties.item(i);
                response.mProperties.put(property.getAttribute("Key"), property.getTextContent());
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return response;
    }

    /**
     * The model's configuration string, or "" when the reply holds none for it.
     */
    public String getConfigurationParams(String model, ProcessMessageResponse response)
    {
        String params = response.mProperties.get(model);
        return (params != null) ? params : "";
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
