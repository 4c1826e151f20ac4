/*
 * Stand-in for the DLNA library's renderer controller (the library can't be had here). It searches
 * the network for UPnP media renderers in rounds, with SSDP at the same discovery address(es) as
 * the TV search, reports each renderer that answers and each that stops answering, and sends
 * AVTransport actions (SOAP over HTTP) to the selected renderer. Calls arrive on the main thread.
 */
package com.vestel.vsdlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vestel.supertvcommunicator.VSSuperTVCommunicator;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class VSRendererController {

    private static final String TAG = "VSRendererController";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /** How long one search round waits for answers; a renderer silent for a round is removed. */
    private static final int ROUND_TIME = 1500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService actions = Executors.newSingleThreadExecutor();
    private final Map<String, VSDevice> renderers = new HashMap<String, VSDevice>();
    private VSRendererControllerListener eventListener;
    private VSRendererStatusListener statusListener;
    private DatagramSocket socket;
    private VSDevice selectedRenderer;

    public VSRendererController(Context context) {
    }

    public void setEventListener(VSRendererControllerListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setStatusListener(VSRendererStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /** Searches for renderers until destroy is called. */
    public void start() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.d(TAG, "renderer search not started: " + e);
            return;
        }
        final DatagramSocket search = socket;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Set<String> answered = new HashSet<String>();
                        VSSuperTVCommunicator.search(search, MEDIA_RENDERER, ROUND_TIME, new BiConsumer<InetAddress, String>() {
                            public void accept(InetAddress address, String answer) {
                                for (String line : answer.split("\r\n")) {
                                    if (line.toUpperCase().startsWith("LOCATION:")) {
                                        answered.add(line.substring(9).trim());
                                    }
                                }
                            }
                        });
                        for (String location : answered) {
                            if (!renderers.containsKey(location)) {
                                final VSDevice renderer;
                                try {
                                    renderer = describe(location);
                                } catch (IOException | RuntimeException e) {
                                    Log.d(TAG, "no AVTransport at " + location + ": " + e);
                                    continue;
                                }
                                renderers.put(location, renderer);
                                post(search, new Runnable() {
                                    public void run() {
                                        eventListener.deviceAdded(renderer);
                                    }
                                });
                            }
                        }
                        for (Iterator<Map.Entry<String, VSDevice>> it = renderers.entrySet().iterator(); it.hasNext(); ) {
                            final VSDevice renderer = it.next().getValue();
                            if (!answered.contains(renderer.getDevice().getIdentity().getDescriptorURL().toString())) {
                                it.remove();
                                post(search, new Runnable() {
                                    public void run() {
                                        eventListener.deviceRemoved(renderer);
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "renderer search ended: " + e);
                }
            }
        }).start();
    }

    /** Reads a renderer's description for the control URL of its AVTransport service. */
    private static VSDevice describe(String location) throws IOException {
        URL url = new URL(location);
        String description;
        try (InputStream in = url.openStream()) {
            description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int service = description.indexOf(AV_TRANSPORT);
        int start = description.indexOf("<controlURL>", service) + "<controlURL>".length();
        String control = description.substring(start, description.indexOf("</controlURL>", start)).trim();
        return new VSDevice(new RemoteDevice(new RemoteDeviceIdentity(url)), new URL(url, control));
    }

    public void configureSelectedRenderer(VSDevice renderer) {
        selectedRenderer = renderer;
    }

    /** Has the selected renderer load the media at uri. */
    public void setAVTransportURI(String uri) {
        perform("SetAVTransportURI", "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", new Runnable() {
            public void run() {
                eventListener.setAVTransportActionPerformed();
            }
        });
    }

    /** Has the selected renderer play the media it loaded. */
    public void play() {
        perform("Play", "<Speed>1</Speed>", new Runnable() {
            public void run() {
                eventListener.playActionPerformed();
            }
        });
    }

    /** Invokes action on the selected renderer's AVTransport, in the order actions are asked for. */
    private void perform(final String action, final String arguments, final Runnable performed) {
        final VSDevice renderer = selectedRenderer;
        final DatagramSocket search = socket;
        actions.execute(new Runnable() {
            public void run() {
                UpnpResponse failure;
                try {
                    HttpURLConnection connection = (HttpURLConnection) renderer.avTransportControlURL.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                    connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                                + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + action + "></s:Body></s:Envelope>")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        post(search, performed);
                        return;
                    }
                    failure = new UpnpResponse(connection.getResponseCode(), connection.getResponseMessage());
                } catch (IOException | RuntimeException e) {
                    failure = new UpnpResponse(0, String.valueOf(e));
                }
                final UpnpResponse operation = failure;
                post(search, new Runnable() {
                    public void run() {
                        eventListener.actionFailed(new ActionInvocation(action), operation, action + " failed: " + operation);
                    }
                });
            }
        });
    }

    /** Stops the search; nothing more is reported. */
    public void destroy() {
        if (socket != null) {
            socket.close();
        }
        actions.shutdown();
    }

    /** Runs runnable on the main thread unless search has been destroyed by then. */
    private void post(final DatagramSocket search, final Runnable runnable) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!search.isClosed()) {
                    runnable.run();
                }
            }
        });
    }
}
