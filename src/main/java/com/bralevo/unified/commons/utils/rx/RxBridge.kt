package com.bralevo.unified.commons.utils.rx

/**
 * Joins the app's RxJava 1 and RxJava 2 streams: each create() turns one version's stream into the
 * other's, passing items, errors and completion through and cancelling the source when the result
 * is cancelled.
 */
object RxBridge {
    /**
     * T is non-null because RxJava 2 rejects null items, which RxJava 1 allows.
     */
    @JvmStatic
    fun <T : Any> create(source: rx.Observable<T>): io.reactivex.Observable<T> =
            io.reactivex.Observable.create { emitter ->
                val subscription = source.subscribe({ emitter.onNext(it) }, { emitter.tryOnError(it) }, { emitter.onComplete() })
                // tryOnError is used because an error that arrives after the result is disposed is
                // then dropped rather than sent to the global error handler.
                emitter.setCancellable { subscription.unsubscribe() }
            }

    @JvmStatic
    fun <T> create(source: io.reactivex.Observable<T>): rx.Observable<T> =
            rx.Observable.create<T>({ emitter ->
                val disposable = source.subscribe({ emitter.onNext(it) }, { emitter.onError(it) }, { emitter.onCompleted() })
                // BUFFER keeps every item the RxJava 1 subscriber has not yet requested; none are
                // dropped.
                emitter.setCancellation { disposable.dispose() }
            }, rx.Emitter.BackpressureMode.BUFFER)

    @JvmStatic
    fun <T : Any> create(source: rx.Single<T>): io.reactivex.Single<T> =
            io.reactivex.Single.create { emitter ->
                val subscription = source.subscribe({ emitter.onSuccess(it) }, { emitter.tryOnError(it) })
                emitter.setCancellable { subscription.unsubscribe() }
            }

    @JvmStatic
    fun <T> create(source: io.reactivex.Single<T>): rx.Single<T> =
            rx.Single.create { subscriber ->
                val disposable = source.subscribe({ subscriber.onSuccess(it) }, { subscriber.onError(it) })
                // Disposes the RxJava 2 source when the RxJava 1 subscriber unsubscribes.
                subscriber.add(rx.subscriptions.Subscriptions.create { disposable.dispose() })
            }
}
