package com.bralevo.middle.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The device's location for the middle layer, on the main thread (the geolocation SDK started from
 * it registers its listeners there): the newest last known fix, else the next fix of an enabled
 * provider. With no provider on, or no permission, it is a location without a fix (0, 0).
 */
class LocationHelper(private val context: Context) {

    val location: Single<Location>
        get() = Single.create<Location> { emitter ->
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            try {
                // This takes the newest fix across all providers, enabled or not. Providers with
                // no fix are dropped.
                val known = manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
                // The passive provider is skipped because it only relays fixes that other
                // providers obtain.
                val provider = manager.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
                if (known != null || provider == null) {
                    // Location("") has latitude and longitude 0 and an empty provider name.
                    emitter.onSuccess(known ?: Location(""))
                } else {
                    val listener = LocationListener { emitter.onSuccess(it) }
                    // This removes the listener if the subscriber disposes before a fix arrives.
                    emitter.setCancellable { manager.removeUpdates(listener) }
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            } catch (e: SecurityException) {
                emitter.onSuccess(Location(""))
            }
        }.subscribeOn(AndroidSchedulers.mainThread())
}
