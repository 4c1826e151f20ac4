/*
 * Replacement of the maker's media server library (it can't be had here): while this service
 * runs, the items handed to serve are served over HTTP, by NanoHTTPD, to the TV.
 */
package com.vestel.http;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class MediaServerServiceImpl extends Service {

    private static final List<Uri> items = new ArrayList<Uri>();
    private static NanoHTTPD server;

    /**
     * Serves uri, starting this service, and returns its URL on the phone's address toward
     * tvAddress. It opens sockets, so it is not called on the main thread.
     */
    public static synchronized String serve(Context context, Uri uri, String tvAddress) throws IOException {
        final Context application = context.getApplicationContext();
        if (server == null) {
            server = new NanoHTTPD(0) {
                @Override
                public Response serve(IHTTPSession session) {
                    try {
                        Uri item;
                        synchronized (MediaServerServiceImpl.class) {
                            item = items.get(Integer.parseInt(session.getUri().split("/")[1]));
                        }
                        String type = application.getContentResolver().getType(item);
                        return newChunkedResponse(Response.Status.OK, type != null ? type : getMimeTypeForFile(item.getPath()),
                                application.getContentResolver().openInputStream(item));
                    } catch (IOException | RuntimeException e) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, String.valueOf(e));
                    }
                }
            };
            server.start();
        }
        items.add(uri);
        application.startService(new Intent(application, MediaServerServiceImpl.class));
        try (DatagramSocket route = new DatagramSocket()) {
            route.connect(InetAddress.getByName(tvAddress), 9);
            return "http://" + route.getLocalAddress().getHostAddress() + ":" + server.getListeningPort() + "/"
                    + (items.size() - 1) + "/" + Uri.encode(uri.getLastPathSegment());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Stops serving. */
    @Override
    public void onDestroy() {
        synchronized (MediaServerServiceImpl.class) {
            if (server != null) {
                server.stop();
                server = null;
            }
            items.clear();
        }
        super.onDestroy();
    }
}
