/*
 * Publishes BleTelem readings to the Wearable Data Layer under one fixed path, and deletes items
 * at that path. publishFuelData builds one urgent data map per call at FUEL_PATH. clearFuelData
 * lists the app's data items and deletes those whose path matches. Both methods catch and log
 * every exception instead of throwing, so callers get no signal that a call failed.
 */
package com.zalrivel.fuel.presentation

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/**
 * Wearable Data Layer sync for fuel telemetry.
 */
class FuelDataSync(private val context: Context) {

    /**
     * Resolved on first access, so constructing FuelDataSync does not call getDataClient.
     */
    private val dataClient by lazy { Wearable.getDataClient(context) }

    /** Publishes the current fuel telemetry as an urgent data item. */
    suspend fun publishFuelData(telem: BleTelem) {
        try {
            val request = PutDataMapRequest.create(FUEL_PATH).apply {
                dataMap.putFloat("tankPct",      telem.tankPct)
                dataMap.putFloat("tankLiters",   telem.tankLiters)
                dataMap.putFloat("tankCapacity",  telem.tankCapacity)
                dataMap.putFloat("flowLpm",       telem.flowLpm)
                dataMap.putFloat("totalLiters",   telem.totalLiters)
                dataMap.putFloat("pressureKpa",   telem.pressureKpa)
                dataMap.putFloat("battV",         telem.battV)
                // The device's publish time is used rather than telem.ms, so each call yields a
                // changed map even for identical readings.
                dataMap.putLong("timestamp",      System.currentTimeMillis())
                dataMap.putInt("flowState",       telem.flowState)
            }.asPutDataRequest().setUrgent()
            // Suspends until the put task finishes; a failed task throws here and is logged below.
            dataClient.putDataItem(request).await()
            Log.d(TAG, "Published fuel data: ${telem.tankPct}% (${telem.tankLiters}L)")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to publish fuel data: ${e.message}")
        }
    }

    /** Deletes published fuel telemetry items from the Data Layer. */
    suspend fun clearFuelData() {
        try {
            // This returns items from every node, which is why each one is filtered by path.
            val existing = dataClient.dataItems.await()
            try {
                existing.forEach { item ->
                    if (item.uri.path == FUEL_PATH) {
                        dataClient.deleteDataItems(item.uri).await()
                    }
                }
            } finally {
                // The returned buffer holds resources and must be released after iteration, even
                // when a delete fails.
                existing.release()
            }
            Log.d(TAG, "Cleared fuel data from Data Layer")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to clear fuel data: ${e.message}")
        }
    }

    companion object {
        private const val TAG       = "FuelDataSync"
        /**
         * Public so that code outside this class can match items against the same path.
         */
        const val FUEL_PATH         = "/fuel/telemetry"
    }
}
