/*
 * Runs one BLE session: startScanAndConnect moves Idle to Scanning, the first filtered scan result
 * stops the scan and opens GATT (Connecting), and service discovery turns on telemetry
 * notifications and sets Connected. Telemetry packets are parsed and published on telem, and
 * sendCommand writes only in Connected. The state, gatt and cmdChar are shared by the public calls
 * and the platform callbacks. close resets all three, so a disconnect or a missing service returns
 * to Idle, ready for a new scan.
 */
package com.zalrivel.fuel.presentation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * BLE link to the fuel-tank sensor: scans for its service, connects, subscribes to telemetry
 * notifications and writes setup commands.
 */
@SuppressLint("MissingPermission")
class BleFuelClient(private val context: Context) {

    /**
     * Moves forward only through Scanning and Connecting to Connected, and close is the only way
     * back to Idle.
     */
    sealed class ConnState {
        object Idle : ConnState()
        object Scanning : ConnState()
        object Connecting : ConnState()
        object Connected : ConnState()
    }

    private val _state = MutableStateFlow<ConnState>(ConnState.Idle)
    val state: StateFlow<ConnState> = _state

    private val _telem = MutableStateFlow<BleTelem?>(null)
    val telem: StateFlow<BleTelem?> = _telem

    private var gatt: BluetoothGatt? = null
    private var cmdChar: BluetoothGattCharacteristic? = null

    /**
     * Looked up again on every read, so it is null whenever the BluetoothManager or adapter is
     * missing or the adapter is off.
     */
    private val scanner get() = context.getSystemService(BluetoothManager::class.java)?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results that arrive after the first, before stopScan takes effect, are dropped here,
            // so a scan leads to one connectGatt call.
            if (_state.value != ConnState.Scanning) return
            scanner?.stopScan(this)
            _state.value = ConnState.Connecting
            gatt = result.device.connectGatt(context, false, gattCallback)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any state other than connected, including a failed connect, closes and returns to
            // Idle; status is not checked.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices() else close()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(SERVICE_UUID)
            val telemChar = service?.getCharacteristic(TELEM_UUID)
            if (telemChar == null) {
                Log.w(TAG, "Fuel service not found")
                close()
                return
            }
            // Notifications arrive only once they are enabled locally and the CCCD on the sensor
            // is written; without the descriptor only the local part is done.
            gatt.setCharacteristicNotification(telemChar, true)
            telemChar.getDescriptor(CCCD_UUID)?.let { gatt.writeDescriptor(it, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) }
            // Null when the service lacks the command characteristic; the state still becomes
            // Connected, and sendCommand then logs and drops each command.
            cmdChar = service.getCharacteristic(CMD_UUID)
            _state.value = ConnState.Connected
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == TELEM_UUID) parseTelem(value)?.let { _telem.value = it }
        }
    }

    /** Scans for the fuel service; without an adapter, or with Bluetooth off, stays Idle. */
    fun startScanAndConnect() {
        val scanner = scanner
        if (scanner == null) {
            Log.w(TAG, "Bluetooth unavailable or off")
            return
        }
        // A call while Scanning, Connecting or Connected does nothing, so repeated starts open no
        // second scan.
        if (_state.value != ConnState.Idle) return
        _state.value = ConnState.Scanning
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
    }

    /** Writes [cmd] followed by [payload] to the command characteristic, when connected. */
    fun sendCommand(cmd: Int, payload: ByteArray = ByteArray(0)) {
        val gatt = gatt
        val cmdChar = cmdChar
        if (_state.value != ConnState.Connected || gatt == null || cmdChar == null) {
            Log.w(TAG, "Not connected, command $cmd ignored")
            return
        }
        // The command byte keeps only the low 8 bits of cmd; for example, cmd 3 with the
        // little-endian float 120 as payload writes 03 00 00 F0 42.
        gatt.writeCharacteristic(cmdChar, byteArrayOf(cmd.toByte()) + payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    fun stop() {
        if (_state.value == ConnState.Scanning) scanner?.stopScan(scanCallback)
        gatt?.disconnect()
        close()
    }

    private fun close() {
        gatt?.close()
        gatt = null
        cmdChar = null
        _state.value = ConnState.Idle
    }

    companion object {
        private const val TAG = "BleFuelClient"
        val SERVICE_UUID: UUID = UUID.fromString("a3f1e000-7c2d-4b8e-9f10-2c5d6e7f8a90")
        val TELEM_UUID: UUID = UUID.fromString("a3f1e001-7c2d-4b8e-9f10-2c5d6e7f8a90")
        val CMD_UUID: UUID = UUID.fromString("a3f1e002-7c2d-4b8e-9f10-2c5d6e7f8a90")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Seven 4-byte floats, a 4-byte counter and 1 flag byte: 28 + 4 + 1 = 33; longer packets
         * are accepted and the extra bytes ignored.
         */
        const val TELEM_SIZE = 33

        /** 7 x float32, uint32 ms, uint8 flowState, little-endian; a shorter packet is dropped. */
        fun parseTelem(bytes: ByteArray): BleTelem? {
            if (bytes.size < TELEM_SIZE) return null
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // Each read advances the buffer, so fields come out in packet order; masking makes the
            // last two unsigned, so int -1 gives 4294967295 and byte -1 gives 255.
            return BleTelem(b.float, b.float, b.float, b.float, b.float, b.float, b.float,
                b.int.toLong() and 0xFFFFFFFFL, b.get().toInt() and 0xFF)
        }
    }
}
