// Stand-in for the fuel-tank sensor (a device), played through Robolectric's BLE shadows. It
// advertises the fuel service, accepts the connection, offers the service with its telemetry and
// command characteristics, notifies the readings it is given as telemetry packets once subscribed,
// and records every command written to it. It computes nothing by itself.
package com.zalrivel.fuel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import com.zalrivel.fuel.presentation.BleFuelClient.Companion.CCCD_UUID
import com.zalrivel.fuel.presentation.BleFuelClient.Companion.CMD_UUID
import com.zalrivel.fuel.presentation.BleFuelClient.Companion.SERVICE_UUID
import com.zalrivel.fuel.presentation.BleFuelClient.Companion.TELEM_UUID
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class FuelSensor(adapter: BluetoothAdapter, private val address: String = "24:0A:C4:5E:00:01") {
    val device = adapter.getRemoteDevice(address)
    private val scanner = adapter.bluetoothLeScanner
    private val cccd = BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)
    private val telemChar = BluetoothGattCharacteristic(TELEM_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(cccd) }
    private val cmdChar = BluetoothGattCharacteristic(CMD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(telemChar); addCharacteristic(cmdChar) }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    private val BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")

    /** Every command the app wrote, command byte first. */
    val commands = mutableListOf<ByteArray>()

    /** Puts an advertisement (flags, complete list of 128-bit service UUIDs) before the next scan. */
    fun advertise() {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
        shadowOf(scanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos()))
    }

    /** Accepts the app's connection and offers the fuel service (or only a battery service) to its discovery. */
    fun accept(offerService: Boolean = true) {
        val gatt = shadowOf(device).bluetoothGatts.last()
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        this.gatt = gatt
        this.app = app
        shadow.addDiscoverableService(if (offerService) service else BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY))
        shadow.allowCharacteristicNotification(telemChar)
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (c.uuid == CMD_UUID) commands += c.value.clone()
                app.onCharacteristicWrite(g, c, status)
            }
        }
        shadow.notifyConnection(address)
    }

    /** Drops the link, as when the sensor goes out of range. */
    fun disconnect() = shadowOf(gatt).notifyDisconnection(address)

    /** Notifies one telemetry packet: nine numbers in BleTelem's order, once the app subscribed. */
    fun send(readings: List<Double>) {
        if (!cccd.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        val b = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN)
        readings.take(7).forEach { b.putFloat(it.toFloat()) }
        b.putInt(readings[7].toLong().toInt()).put(readings[8].toInt().toByte())
        app!!.onCharacteristicChanged(gatt!!, telemChar, b.array())
    }
}
