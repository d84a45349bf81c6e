package com.zalrivel.fuel.presentation

import android.Manifest
import android.os.Build

/** The runtime permissions that BLE scanning and connecting need on this Android version. */
object BlePerms {
    fun required(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
}
