/*
 * Stand-in for the operator's Monitor SOAP web service, which can't be had here. See README.md.
 * Answers a known Username and Password from accounts.properties beside this file with that
 * account's figures, and an unknown pair with an empty MonitorResponse.
 */
package monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class MonitorServer {
    static final String PATH = "/mobidesktop-v2/service";
    static final String ACTION = "http://mobitel.si/MobiDesktop/Monitor";
    static final String NAMESPACE = "http://mobitel.si/MobiDesktop";
    private static HttpsServer server;

    /**
     * Serves https://127.0.0.1:443/mobidesktop-v2/service with the key in the JVM's trust store
     * (javax.net.ssl.trustStore). A port already taken is taken to be this server, started by
     * another class loader of the same JVM.
     */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        Properties accounts = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/monitor/accounts.properties"), StandardCharsets.UTF_8)) {
            accounts.load(r);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, exchange -> answer(exchange, accounts));
        server.start();
    }

    private static void answer(HttpExchange exchange, Properties accounts) throws java.io.IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        int status = 200;
        String body;
        try {
            if (!exchange.getRequestURI().getPath().equals(PATH) || action == null || !ACTION.equals(action.replace("\"", "")))
                throw new IllegalArgumentException("Unknown SOAPAction " + action);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String user = text(request, "Username");
            String password = text(request, "Password");
            String result = "";
            if (user != null && password != null && password.equals(accounts.getProperty(user + ".password")))
                result = result(accounts, user);
            body = "<MonitorResponse xmlns=\"" + NAMESPACE + "\">" + result + "</MonitorResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String result(Properties accounts, String user) {
        StringBuilder xml = new StringBuilder("<MonitorResult>");
        for (String name : new String[] {"Moneta", "Poraba", "Stanje"})
            xml.append(element(name, accounts.getProperty(user + "." + name, "")));
        xml.append("<Quotas>");
        String quota;
        for (int n = 1; (quota = accounts.getProperty(user + ".quota." + n)) != null; n++) {
            String[] f = quota.split(";", -1);
            xml.append("<Quota>").append(element("Description", f[0])).append(element("Unit", f[1]))
                    .append(element("Available", f[2])).append(element("Used", f[3])).append("</Quota>");
        }
        return xml.append("</Quotas></MonitorResult>").toString();
    }

    private static String text(Document document, String name) {
        NodeList nodes = document.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
