/*
 * Stand-in for the TV library's communicator (the library can't be had here). It searches the
 * network for TVs with an SSDP M-SEARCH sent to the discovery address(es) of the system property
 * "milatia.discovery" (host:port, comma separated; the SSDP multicast group by default), keeps the
 * TV in use, and holds an event connection to it whose events reach every StatusListener.
 * Callbacks arrive on the main thread.
 */
package com.vestel.supertvcommunicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class VSSuperTVCommunicator {

    private static final String TAG = "VSSuperTVCommunicator";
    private static final String TV_SEARCH_TARGET = "urn:milatia:device:tv:1";
    /** How long a TV search waits for answers, in milliseconds. */
    static final int DETECTION_TIME = 3000;
    private static final VSSuperTVCommunicator instance = new VSSuperTVCommunicator();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    private Context context;
    private TV tv;
    private TVDetectionListener detectionListener;
    private DatagramSocket search;
    private Socket events;

    public static VSSuperTVCommunicator getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public TV getTV() {
        return tv;
    }

    /** Uses this TV from now on, and listens to its events. */
    public void setTV(final TV tv) {
        this.tv = tv;
        closeQuietly(events);
        events = null;
        if (tv == null || tv.getIpAddress() == null || tv.getCommandPort() == 0) {
            return;
        }
        final Socket socket = new Socket();
        events = socket;
        new Thread(new Runnable() {
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(tv.getIpAddress(), tv.getCommandPort()), 5000);
                    socket.getOutputStream().write("EVENTS\n".getBytes(StandardCharsets.UTF_8));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String event; (event = reader.readLine()) != null; ) {
                        Log.d(TAG, "event from the TV: " + event);
                        if (event.equals("FOLLOW_TV_STOPPED")) {
                            for (final StatusListener listener : statusListeners) {
                                post(new Runnable() {
                                    public void run() {
                                        listener.onFollowMeTVStopped();
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "event connection closed: " + e);
                }
            }
        }).start();
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    /** Whether the phone has a connected network. */
    public boolean checkReachability() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setTVDetectionListener(TVDetectionListener listener) {
        detectionListener = listener;
    }

    /** Searches for TVs for DETECTION_TIME; a search still running is dropped first. */
    public void startDetectTVs() {
        closeQuietly(search);
        final TVDetectionListener listener = detectionListener;
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.d(TAG, "TV search not started: " + e);
            return;
        }
        search = socket;
        listener.onTvDetectionStarted();
        new Thread(new Runnable() {
            public void run() {
                final Set<String> answered = new HashSet<String>();
                try {
                    search(socket, TV_SEARCH_TARGET, DETECTION_TIME, new BiConsumer<InetAddress, String>() {
                        public void accept(InetAddress address, String answer) {
                            if (!answered.add(address.getHostAddress())) {
                                return;
                            }
                            try {
                                final TV found = createTVFromResponse(answer.substring(answer.indexOf("\r\n\r\n") + 4), address.getHostAddress());
                                found.setOnline(true);
                                deliver(socket, new Runnable() {
                                    public void run() {
                                        listener.onTVFound(found);
                                    }
                                });
                            } catch (IOException e) {
                                Log.d(TAG, "TV at " + address + " left out: " + e.getMessage());
                            }
                        }
                    });
                    deliver(socket, new Runnable() {
                        public void run() {
                            search = null;
                            socket.close();
                            listener.onTvDetectionStopped(true);
                        }
                    });
                } catch (IOException e) {
                    Log.d(TAG, "TV search ended: " + e);
                }
            }
        }).start();
    }

    /** Stops the running search, which then reports hasTimedOut. */
    public void stopDetectTvs(boolean hasTimedOut) {
        if (search != null) {
            closeQuietly(search);
            search = null;
            detectionListener.onTvDetectionStopped(hasTimedOut);
        }
    }

    /** The TV that TV.saveTV stored, offline until a search finds it again; null if none. */
    public static TV getSavedTV(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TV.SAVED_TV, Context.MODE_PRIVATE);
        try {
            String raw = preferences.getString("raw", null);
            return raw == null ? null : getInstance().createTVFromResponse(raw, preferences.getString("ip", null));
        } catch (IOException e) {
            return null;
        }
    }

    /** A TV from the info it sent; an old TV, whose info has no command port, is refused. */
    public TV createTVFromResponse(String raw, String ip) throws IOException {
        TV tv = new TV(raw, ip);
        if (tv.getCommandPort() == 0) {
            throw new IOException("no command port in the TV's info");
        }
        return tv.getModel().equals("MB100") ? new MB100TV(raw, ip) : tv;
    }

    /**
     * Sends an SSDP M-SEARCH for target to each discovery address, then hands each answer for
     * that target, with its sender, to answer until millis have passed. Closing the socket ends it
     * with an IOException.
     */
    public static void search(DatagramSocket socket, String target, int millis, BiConsumer<InetAddress, String> answer) throws IOException {
        for (String address : System.getProperty("milatia.discovery", "239.255.255.250:1900").split(",")) {
            int colon = address.lastIndexOf(':');
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address.trim() + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                    + target + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length,
                    new InetSocketAddress(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1)))));
        }
        byte[] buffer = new byte[8192];
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout((int) left);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (text.contains("ST: " + target + "\r\n")) {
                answer.accept(packet.getAddress(), text);
            }
        }
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Posts runnable to the main thread, where it runs only while socket's search is current. */
    private void deliver(final DatagramSocket socket, final Runnable runnable) {
        post(new Runnable() {
            public void run() {
                if (search == socket) {
                    runnable.run();
                }
            }
        });
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }
}
