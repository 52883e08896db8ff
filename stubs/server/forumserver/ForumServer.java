package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the forum server the app's forum module talks to (plain JDK, loopback only). It
 * answers in key=value lines: GET /info gives the forum's flags; POST /signin checks a user's
 * password and hands out a fresh token; GET /account gives the account of a live token (header
 * Authorization); POST /signout ends that token. Flags and users come from forum.properties.
 * Start: java stubs/server/forumserver/ForumServer.java [port] [data file]
 */
public final class ForumServer
{
    private final Properties data = new Properties();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public ForumServer(int port, String dataFile) throws IOException
    {
        Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8);
        data.load(reader);
        reader.close();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String user = token == null ? null : tokens.get(token);
        Properties answer = new Properties();
        int status = 200;
        if (path.equals("/info"))
        {
            for (String key : data.stringPropertyNames())
            {
                if (!key.startsWith("user.")) answer.setProperty(key, data.getProperty(key));
            }
        }
        else if (path.equals("/signin"))
        {
            Map<String, String> form = form(exchange.getRequestBody());
            String[] fields = data.getProperty("user." + form.get("username"), "").split(" ");
            if (fields.length > 1 && fields[0].equals(form.get("password")))
            {
                token = UUID.randomUUID().toString();
                tokens.put(token, form.get("username"));
                answer.setProperty("token", token);
            }
            else status = 401;
        }
        else if (path.equals("/account") && user != null)
        {
            String[] fields = data.getProperty("user." + user).split(" ");
            answer.setProperty("userName", user);
            answer.setProperty("userId", fields[1]);
            answer.setProperty("canMessage", fields[2]);
            if (fields.length > 3) answer.setProperty("avatarUrl", fields[3]);
        }
        else if (path.equals("/signout") && user != null)
        {
            tokens.remove(token);
            answer.setProperty("signedOut", "1");
        }
        else status = path.matches("/(account|signout)") ? 401 : 404;

        StringWriter writer = new StringWriter();
        answer.store(writer, null);
        byte[] body = writer.toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> form(InputStream in) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new ForumServer(port, args.length > 1 ? args[1] : "stubs/server/forum.properties");
        System.out.println("forum server stand-in on http://localhost:" + port);
    }
}
