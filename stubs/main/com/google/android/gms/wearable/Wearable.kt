// Stand-in for the Wearable Data Layer of Play services (not on Maven Central): this watch's data
// items, kept in memory for each application. A put replaces the item at the same path.
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import java.util.WeakHashMap

object Wearable {
    private val clients = WeakHashMap<Context, DataClient>()

    @Synchronized
    fun getDataClient(context: Context): DataClient = clients.getOrPut(context.applicationContext) { DataClient() }
}

class DataClient internal constructor() {
    private val items = linkedMapOf<String, DataItem>()

    val dataItems: Task<DataItemBuffer> get() = synchronized(items) { Task(DataItemBuffer(items.values.toList())) }

    fun putDataItem(request: PutDataRequest): Task<DataItem> = synchronized(items) {
        val item = DataItem(Uri.Builder().scheme("wear").authority(LOCAL_NODE).path(request.path).build(), request.dataMap)
        items[request.path] = item
        Task(item)
    }

    fun deleteDataItems(uri: Uri): Task<Int> = synchronized(items) {
        Task(if (items.remove(uri.path) != null) 1 else 0)
    }

    private companion object {
        const val LOCAL_NODE = "local"
    }
}

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataItemBuffer internal constructor(items: List<DataItem>) : Iterable<DataItem> by items {
    fun release() {}
}

class DataMap {
    internal val values = linkedMapOf<String, Any>()

    fun putFloat(key: String, value: Float) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, dataMap)

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class PutDataRequest internal constructor(internal val path: String, internal val dataMap: DataMap) {
    /** Urgency only hurries delivery to other nodes; this store is local. */
    fun setUrgent() = this
}
