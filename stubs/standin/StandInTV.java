/*
 * The stand-in TV: a plain stand-in for the TV (a device that can't be had here), JDK only. Run it
 * by hand with `java stubs/standin/StandInTV.java [options]`; tests start it in-process. It plays
 * one TV on a loopback address and prints each request it answers:
 * - the TV search and the media renderer search (SSDP M-SEARCH on UDP --ip:--port);
 * - commands on its command port: START_FOLLOW_TV (its stream, or the --error status),
 *   STOP_FOLLOW_TV, and EVENTS, a connection that gets FOLLOW_TV_STOPPED when "stop" is typed;
 * - as a DLNA media renderer: its description and AVTransport SetAVTransportURI and Play, on
 *   which it fetches the URI and prints its size and content type.
 * Options: --ip (127.0.0.1), --port (1900), --name, --mac, --model, --incompatible, --old (its
 * info has no command port), --rtsp-port (8554), --rtsp-over-http, --stream (live.ts),
 * --key k1,k2,k3,k4 (an encrypted stream's four 8-hex-digit key parts), --error STATUS.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTV implements Closeable {

    static final String TV_TARGET = "urn:milatia:device:tv:1";
    static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    /** Each line this TV printed. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    private final Map<String, String> options = new HashMap<>();
    private final List<Socket> events = new CopyOnWriteArrayList<>();
    private final String ip;
    private final DatagramSocket discovery;
    private final ServerSocket commands;
    private final HttpServer http;
    private volatile String currentURI;

    public StandInTV(String... args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true");
        }
        ip = option("--ip", "127.0.0.1");
        InetAddress address = InetAddress.getByName(ip);
        discovery = new DatagramSocket(new InetSocketAddress(address, Integer.parseInt(option("--port", "1900"))));
        commands = new ServerSocket(0, 50, address);
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/", this::answerHttp);
        http.start();
        start(this::answerSearches);
        start(this::acceptCommands);
        print("TV \"" + option("--name", "Polaroid TV") + "\" on " + ip + ", discovery port " + getDiscoveryPort());
    }

    public static void main(String[] args) throws Exception {
        StandInTV tv = new StandInTV(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            tv.type(line);
        }
        Thread.currentThread().join();
    }

    public int getDiscoveryPort() {
        return discovery.getLocalPort();
    }

    /** A line typed on standard input: "stop" sends the follow TV stopped event. */
    public void type(String line) {
        if (line.trim().equals("stop")) {
            for (Socket socket : events) {
                try {
                    socket.getOutputStream().write("FOLLOW_TV_STOPPED\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    events.remove(socket);
                }
            }
            print("sent FOLLOW_TV_STOPPED to " + events.size() + " event connection(s)");
        }
    }

    private String option(String name, String byDefault) {
        return options.getOrDefault(name, byDefault);
    }

    private void print(String line) {
        printed.add(line);
        System.out.println("[stand-in TV " + ip + "] " + line);
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** The TV's info, as its search answer carries it. */
    private String info() {
        return "name=" + option("--name", "Polaroid TV") + "\nmac=" + option("--mac", "00:11:22:33:44:55")
                + "\nmodel=" + option("--model", "TV") + "\ncompatible=" + !options.containsKey("--incompatible")
                + (options.containsKey("--old") ? "" : "\ncommandPort=" + commands.getLocalPort())
                + "\nrtspPort=" + option("--rtsp-port", "8554") + "\nrtspOverHttp=" + options.containsKey("--rtsp-over-http") + "\n";
    }

    private void answerSearches() {
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String answer;
                if (request.contains("ST: " + TV_TARGET + "\r\n")) {
                    answer = "HTTP/1.1 200 OK\r\nST: " + TV_TARGET + "\r\n\r\n" + info();
                } else if (request.contains("ST: " + MEDIA_RENDERER + "\r\n")) {
                    // A renderer's search answer here carries only the status line, ST and
                    // LOCATION, while an SSDP search answer under the UPnP device architecture
                    // also carries CACHE-CONTROL, EXT, SERVER and USN headers.
                    answer = "HTTP/1.1 200 OK\r\nST: " + MEDIA_RENDERER + "\r\nLOCATION: http://" + ip + ":"
                            + http.getAddress().getPort() + "/description.xml\r\n\r\n";
                } else {
                    continue;
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                print("answered the search for " + answer.split("\r\n")[1].substring(4) + " from " + packet.getSocketAddress());
            }
        } catch (IOException e) {
            print("discovery closed");
        }
    }

    private void acceptCommands() {
        try {
            while (true) {
                Socket socket = commands.accept();
                start(() -> answerCommand(socket));
            }
        } catch (IOException e) {
            print("command port closed");
        }
    }

    private void answerCommand(Socket socket) {
        try {
            String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            print("command " + command);
            if ("EVENTS".equals(command)) {
                events.add(socket);
                return;
            }
            String answer = "OK";
            if ("START_FOLLOW_TV".equals(command)) {
                answer = options.containsKey("--error") ? "ERROR " + option("--error", "")
                        : "OK rtsp://" + ip + ":" + option("--rtsp-port", "8554") + "/" + option("--stream", "live.ts")
                        + (options.containsKey("--key") ? "|" + option("--key", "").replace(',', '|') : "");
            }
            socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            print("answered " + answer);
            socket.close();
        } catch (IOException e) {
            print("command failed: " + e);
        }
    }

    private void answerHttp(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (exchange.getRequestURI().getPath().equals("/description.xml")) {
            print("sent the renderer description");
            // This description holds only deviceType, friendlyName and one service with its
            // controlURL; a UPnP device description also needs a UDN for the device and an SCPDURL
            // and eventSubURL for each service.
            answer = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + MEDIA_RENDERER
                    + "</deviceType><friendlyName>" + option("--name", "Polaroid TV") + "</friendlyName><serviceList><service><serviceType>"
                    + AV_TRANSPORT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                    + "<controlURL>/AVTransport/control</controlURL></service></serviceList></device></root>";
        } else {
            // Every request other than the description is answered 200 with an empty SOAP Body,
            // whatever action it names; a UPnP device answers an action with a response element
            // holding its out arguments, or with HTTP 500 and a SOAP fault for an action it does
            // not support.
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
            if (action.contains("#SetAVTransportURI")) {
                currentURI = body.substring(body.indexOf("<CurrentURI>") + 12, body.indexOf("</CurrentURI>"));
                print("AVTransport SetAVTransportURI " + currentURI);
            } else if (action.contains("#Play")) {
                print("AVTransport Play");
                String uri = currentURI;
                // Play reads the loaded URI through once and prints its size instead of rendering
                // it; without a SetAVTransportURI before, uri is null, and the failed fetch is
                // printed.
                start(() -> fetch(uri));
            }
            answer = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body/></s:Envelope>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Fetches what it was told to play, as a renderer would. */
    private void fetch(String uri) {
        try {
            URLConnection connection = new URL(uri).openConnection();
            try (InputStream in = connection.getInputStream()) {
                print("fetched " + uri + ": " + in.readAllBytes().length + " bytes, " + connection.getContentType());
            }
        } catch (IOException | RuntimeException e) {
            print("could not fetch " + uri + ": " + e);
        }
    }

    @Override
    public void close() throws IOException {
        discovery.close();
        commands.close();
        http.stop(0);
        for (Socket socket : events) {
            socket.close();
        }
    }
}
