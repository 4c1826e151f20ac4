/*
 * Stand-in for the TV library's BaseCommand (the library can't be had here): a command sent as one
 * line to the current TV's command port, off the main thread; the TV's one-line answer, or the
 * failure, comes back on the main thread.
 */
package com.vestel.supertvcommunicator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class BaseCommand {

    /** Why a command got no answer. */
    public enum StatusCode { NO_TV, CONNECTION_FAILED }

    private final String command;

    BaseCommand(String command) {
        this.command = command;
    }

    public void sendToTV() {
        final VSSuperTVCommunicator communicator = VSSuperTVCommunicator.getInstance();
        final TV tv = communicator.getTV();
        if (tv == null || tv.getIpAddress() == null) {
            communicator.post(new Runnable() {
                public void run() {
                    onFailure(StatusCode.NO_TV);
                }
            });
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(tv.getIpAddress(), tv.getCommandPort()), 5000);
                    socket.setSoTimeout(5000);
                    socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
                    final String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (answer == null) {
                        throw new IOException("no answer");
                    }
                    communicator.post(new Runnable() {
                        public void run() {
                            onAnswer(answer);
                        }
                    });
                } catch (IOException e) {
                    Log.d("BaseCommand", command + " failed: " + e);
                    communicator.post(new Runnable() {
                        public void run() {
                            onFailure(StatusCode.CONNECTION_FAILED);
                        }
                    });
                }
            }
        }).start();
    }

    /** The TV's answer to this command. */
    void onAnswer(String answer) {
    }

    public abstract void onFailure(StatusCode statusCode);
}
