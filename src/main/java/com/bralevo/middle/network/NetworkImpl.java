package com.bralevo.middle.network;

import com.bralevo.middle.data.Repository;
import com.bralevo.unified.network.NCNetworkManager;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import okhttp3.OkHttpClient;

/**
 * The one WebSocket connection to the gateway the environment config names.
 */
public class NetworkImpl implements Network {
    private final NetworkConfiguration networkConfiguration;
    /**
     * One manager lives as long as this object, and every connect and forced reconnect goes
     * through it.
     */
    private final NCNetworkManager networkManager = new NCNetworkManager(new OkHttpClient());
    /**
     * Serialized because connection states and connect completions may come from different
     * threads.
     */
    private final Subject<String> connectEvents = PublishSubject.<String>create().toSerialized();
    private final Subject<String> reSubscribeEvents = PublishSubject.<String>create().toSerialized();
    private final Subject<String> reconnectEvents = PublishSubject.<String>create().toSerialized();

    public NetworkImpl(Repository repository) {
        networkConfiguration = new NetworkConfiguration(repository);
        // A true state (opened) goes to connectEvents and a false one (lost) to reconnectEvents,
        // each with the URL read at that moment.
        networkManager.getConnector().getConnectionStates().subscribe(open ->
                (open ? connectEvents : reconnectEvents).onNext(networkConfiguration.getGatewayUrl()));
    }

    @Override
    public NCNetworkManager getNetworkManager() {
        return networkManager;
    }

    @Override
    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    @Override
    public boolean isConnected() {
        return networkManager.hasConnection();
    }

    @Override
    public Completable checkNetworkConnection() {
        // Deferred so the connection is checked when subscribed, not when the Completable is
        // built.
        return Completable.defer(() -> isConnected() ? Completable.complete() : connect());
    }

    @Override
    public Completable forceReconnect() {
        // The resubscribe event is sent only after connect completes; a failed connect emits
        // nothing.
        return connect().doOnComplete(() -> reSubscribeEvents.onNext(networkConfiguration.getGatewayUrl()));
    }

    private Completable connect() {
        // Deferred so the gateway URL is read at subscribe time and follows a config change.
        return Completable.defer(() -> networkManager.getConnector().connect(networkConfiguration.getGatewayUrl()));
    }

    @Override
    public Observable<String> getConnectEventObservable() {
        return connectEvents;
    }

    @Override
    public Observable<String> getReSubscribeEventObservable() {
        return reSubscribeEvents;
    }

    @Override
    public Observable<String> getReconnectObservable() {
        return reconnectEvents;
    }
}
