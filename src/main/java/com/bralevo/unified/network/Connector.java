package com.bralevo.unified.network;

import com.bralevo.core.messages.api.Message;
import com.bralevo.unified.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The one WebSocket to the gateway: each frame is one message as JSON,
 * {"ID":type,"umid":number,...}; inbound messages go to the event manager by class.
 */
public class Connector {
    private static final String TAG = "Connector";

    private final OkHttpClient client;
    private final EventManager eventManager = new EventManager();
    /**
     * Never reset, so umids keep rising across reconnects; incrementAndGet makes the first message
     * 1, the next 2, and so on.
     */
    private final AtomicInteger umid = new AtomicInteger();
    /** True when a connection opens, false when an open connection is lost. */
    private final Subject<Boolean> connectionStates = PublishSubject.<Boolean>create().toSerialized();
    /**
     * Volatile because OkHttp runs listener callbacks on its own threads while write and
     * disconnect run on callers' threads. Null means no open connection.
     */
    private volatile WebSocket webSocket;

    Connector(OkHttpClient client) {
        this.client = client;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public Observable<Boolean> getConnectionStates() {
        return connectionStates;
    }

    public boolean isConnected() {
        return webSocket != null;
    }

    /**
     * Drops any current connection and opens one to the url; completes when it is open.
     */
    public Completable connect(String url) {
        return Completable.create(emitter -> {
            // The old socket is cleared first, so its later onClosing or onFailure no longer
            // matches in lost() and emits no false.
            disconnect();
            client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    // Set only on open, so isConnected and write see no connection while the
                    // handshake is pending.
                    webSocket = socket;
                    connectionStates.onNext(true);
                    emitter.onComplete();
                }

                @Override
                public void onMessage(WebSocket socket, String text) {
                    Message message = MessageTypes.fromJson(text);
                    if (message == null) {
                        Logger.w(TAG, "Unknown message " + text);
                    } else {
                        eventManager.dispatchEvent(message);
                    }
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    // Answers the server's close with the same code to finish the close handshake.
                    socket.close(code, null);
                    lost(socket);
                }

                @Override
                public void onFailure(WebSocket socket, Throwable t, Response response) {
                    Logger.w(TAG, "Connection failed", t);
                    lost(socket);
                    // After onOpen has completed the Completable, tryOnError does nothing, and a
                    // later failure shows only as false on connectionStates.
                    emitter.tryOnError(t instanceof IOException ? t : new IOException(t));
                }
            });
        });
    }

    private void lost(WebSocket socket) {
        // Only the current socket counts, so false is emitted at most once per opened connection,
        // even if onClosing and onFailure both arrive.
        if (webSocket == socket) {
            webSocket = null;
            connectionStates.onNext(false);
        }
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        // Cleared before closing, so the socket's own closing callbacks find it gone, and a
        // deliberate disconnect is not reported as lost.
        webSocket = null;
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    /**
     * Numbers the message and sends it; throws when there is no connection.
     */
    public void write(Message message) {
        WebSocket socket = webSocket;
        if (socket == null) {
            throw new IllegalStateException("No connection to the gateway");
        }
        // The number is written into the caller's message object, so sending the same object again
        // renumbers it.
        message.umid = umid.incrementAndGet();
        socket.send(MessageTypes.toJson(message));
    }
}
