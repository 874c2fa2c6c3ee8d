package com.bralevo.unified.network;

import com.bralevo.core.client.api.IEventHandler;
import com.bralevo.core.client.api.RequestClass;
import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

import java.lang.reflect.Proxy;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import okhttp3.OkHttpClient;

/**
 * The app's side of the gateway connection: handlers by message class, service proxies whose
 * calls send requests, and request/reply calls as Singles.
 */
public class NCNetworkManager {
    private final Connector connector;

    public NCNetworkManager(OkHttpClient client) {
        connector = new Connector(client);
    }

    public Connector getConnector() {
        return connector;
    }

    public boolean hasConnection() {
        return connector.isConnected();
    }

    public <T> void registerEventHandler(IEventHandler<T> handler, Class<T> messageClass) {
        connector.getEventManager().addHandler(messageClass, handler);
    }

    /**
     * The messages of the class, for as long as the subscription lasts.
     */
    public <T> Observable<T> registerEventHandler(Class<T> messageClass) {
        return Observable.create(emitter -> {
            // A fresh handler per subscription, so each subscriber is added and removed on its
            // own, even for the same class.
            IEventHandler<T> handler = emitter::onNext;
            registerEventHandler(handler, messageClass);
            // Disposing removes the handler; the Observable never completes by itself.
            emitter.setCancellable(() -> removeHandler(handler, messageClass));
        });
    }

    public <T> void removeHandler(IEventHandler<T> handler, Class<T> messageClass) {
        connector.getEventManager().removeHandler(messageClass, handler);
    }

    /**
     * Removes every handler of the class.
     */
    public void clearMessageHandlers(Class<?> messageClass) {
        connector.getEventManager().clearHandlers(messageClass);
    }

    /**
     * An implementation of the service interface whose every call sends the request its method
     * names, built from the call's arguments.
     */
    public <T> T getServiceImplementation(Class<T> service) {
        // Every method called through the proxy needs a @RequestClass whose class has a public
        // constructor taking exactly that method's parameter types.
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            RequestClass request = method.getAnnotation(RequestClass.class);
            // When there is no connection, write's IllegalStateException reaches the caller of the
            // service method.
            connector.write(request.value().getConstructor(method.getParameterTypes())
                    .newInstance(args == null ? new Object[0] : args));
            // Nothing is returned; replies arrive only through registered handlers.
            return null;
        }));
    }

    /**
     * Makes the call and gives the first reply of the response class, or fails with an
     * ErrorResponseException when the error class comes first.
     */
    public <R, E> Single<R> apiCall(Class<R> responseClass, Class<E> errorClass, Consumer<NCNetworkManager> call) {
        return Single.create(emitter -> {
            // The first reply ends the Single, which removes both handlers.
            IEventHandler<R> onResponse = emitter::onSuccess;
            IEventHandler<E> onError = error -> emitter.onError(new ErrorResponseException(error));
            // Both handlers are in place before the call runs, so a reply arriving right after the
            // write is not missed.
            registerEventHandler(onResponse, responseClass);
            registerEventHandler(onError, errorClass);
            emitter.setCancellable(() -> {
                removeHandler(onResponse, responseClass);
                removeHandler(onError, errorClass);
            });
            // Replies are matched by class only, not by umid, so concurrent calls expecting the
            // same response class each take the first such reply. If the call throws, the Single
            // fails and both handlers are removed.
            call.accept(this);
        });
    }

    /**
     * A gateway error reply; its message is the error's description.
     */
    public static class ErrorResponseException extends Exception {
        private final Object response;

        public ErrorResponseException(Object response) {
            super(describe(response));
            this.response = response;
        }

        public Object getResponse() {
            return response;
        }

        private static String describe(Object response) {
            // For a DataResponseMessage whose data is an OGPBaseUmsgwError, the message is the
            // error description; otherwise it is the response's toString.
            Object data = response instanceof DataResponseMessage ? ((DataResponseMessage<?>) response).getData() : null;
            return data instanceof OGPBaseUmsgwError ? ((OGPBaseUmsgwError) data).getErrorDescription() : String.valueOf(response);
        }
    }
}
