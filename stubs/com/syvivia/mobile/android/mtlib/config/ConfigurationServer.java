/*
 * Stand-in for the configuration web service that answers a phone model's audio configuration
 * (the service can't be reached from here). It listens on 127.0.0.1, reads the request MTSCRAConfig
 * posts (its Property with Index 5 is the model) and replies with that model's configuration from
 * the data file models.properties beside it (MODEL=configuration, one line a model), or with no
 * Property for a model the file lacks.
 */
package com.syvivia.mobile.android.mtlib.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

public class ConfigurationServer
{
    public static final String DATA_FILE = "stubs/com/syvivia/mobile/android/mtlib/config/models.properties";

    /**
     * Starts the server on a free port of 127.0.0.1 and points MTSCRAConfig's URL_PROPERTY at it.
     */
    public static HttpServer start() throws IOException
    {
        final Properties models = new Properties();
        try (InputStream in = new FileInputStream(DATA_FILE))
        {
            models.load(in);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                int status = 200;
                String reply = "<ConfigurationResponse>";
                try
                {
                    NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(exchange.getRequestBody()).getElementsByTagName("Property");
                    for (int i = 0; i < properties.getLength(); i++)
                    {
                        Element property = (Element) properties.item(i);
                        String configuration = models.getProperty(property.getTextContent());
                        if ("5".equals(property.getAttribute("Index")) && configuration != null)
                        {
                            reply += "<Property Key=\"" + MTSCRAConfig.escape(property.getTextContent()) + "\">" + MTSCRAConfig.escape(configuration) + "</Property>";
                        }
                    }
                    reply += "</ConfigurationResponse>";
                }
                catch (Exception e)
                {
                    status = 400;
                    reply = "";
                }

                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
        });
        server.start();

        System.setProperty(MTSCRAConfig.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }
}
