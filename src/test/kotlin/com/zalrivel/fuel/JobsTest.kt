/*
 * Drives the whole app under Robolectric: each test builds a Watch, which launches MainActivity
 * with a FuelSensor on the shadowed adapter, then acts through taps, sensor events and the main
 * looper's clock. Results are read from the printed screen, the command bytes the sensor received,
 * the fuel_prefs preferences and the Wearable data items. A sample is nine numbers in packet
 * order: flowLpm, totalLiters, tankPct, tankLiters, tankCapacity, pressureKpa, battV, ms,
 * flowState.
 */
package com.zalrivel.fuel

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.google.android.gms.wearable.Wearable
import com.zalrivel.fuel.presentation.BleFuelClient
import com.zalrivel.fuel.presentation.BlePerms
import com.zalrivel.fuel.presentation.BleTelem
import com.zalrivel.fuel.presentation.FuelDataSync
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test a job of ../shared/JOBS.md, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("fuel_prefs", 0)
    /**
     * A flow of 2 L/min, 12.5 L used, 40 % and 20 L in a 50 L tank, 150 kPa, 3.7 V, 1000 ms and
     * flowState 1; the expected screens below derive from these.
     */
    private val sample = listOf(2.0, 12.5, 40.0, 20.0, 50.0, 150.0, 3.7, 1000.0, 1.0)

    /**
     * The infix and binds tighter than !=, so this tests the masked flag bit.
     */
    private fun Watch.keepsScreenOn() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
    /**
     * Idling after each send lets the telemetry update and the recomposition run before any
     * assertion.
     */
    private fun Watch.receive(readings: List<Double>) = apply { sensor.send(readings); idle() }
    private fun published() = Wearable.getDataClient(app).dataItems.result.toList()

    @Test
    fun j1_startShowsMainScreenAndSavedKeepAwake() {
        prefs.edit().putBoolean("keep_awake", true).commit()
        val watch = Watch().start()
        // Before any telemetry the screen shows zeros, a 50 L tank and dashes for runtime.
        watch.assertShows("Zalrivel Fuel", "Idle", "Fuel: 0 %", "Tank 50 L", "(0 L Remaining)", "Runtime: --",
            "Pressure: 0 kPa", "Batt: 0 V", "Setup")
        assertTrue(watch.keepsScreenOn())
    }

    @Test
    fun j2_connectsOnceAllowedAndReturnsToIdleOnDisconnect() {
        val watch = Watch().connect()
        // The app asks for exactly the permissions that BlePerms gives for this SDK level.
        assertEquals(BlePerms.required().toList(), shadowOf(watch.activity).lastRequestedPermission.requestedPermissions.toList())
        watch.assertShows("Connected")
        watch.sensor.disconnect()
        watch.idle()
        watch.assertShows("Idle")
        // The poll job ends on disconnect; advertising again and then pausing and resuming is
        // enough to reconnect.
        assertFalse(watch.activity.pollingJob!!.isActive)
        watch.sensor.advertise()
        watch.controller.pause().resume()
        watch.sensor.accept()
        watch.idle()
        watch.assertShows("Connected")
    }

    @Test
    fun deniedPermissionBluetoothOffOrMissingServiceStaysIdle() {
        // Denying permission opens no GATT; a grant made later is picked up within 1000 ms of
        // looper time, without another answer.
        val denied = Watch().apply { sensor.advertise(); start(); answerPermissions(allow = false) }
        assertTrue(shadowOf(denied.sensor.device).bluetoothGatts.isEmpty())
        denied.assertShows("Idle")
        shadowOf(app).grantPermissions(*BlePerms.required())
        denied.idle(1000)
        assertEquals(1, shadowOf(denied.sensor.device).bluetoothGatts.size)
        // With the adapter off, the client never leaves Idle.
        val off = Watch(bluetoothOn = false).apply { sensor.advertise(); start() }
        assertEquals(BleFuelClient.ConnState.Idle, off.activity.ble.state.value)
        // A sensor without the fuel service is connected, then closed back to Idle.
        val bare = Watch().apply { sensor.advertise(); start(); sensor.accept(offerService = false); idle() }
        bare.assertShows("Idle")
    }

    @Test
    fun j3_telemetryShowsAndFlashesLed() {
        val watch = Watch().connect()
        assertFalse(watch.screen.dump().contains("Flow:"))
        watch.receive(sample)
        // Runtime 10m is 20 L over 2 L/min.
        watch.assertShows("Fuel: 40 %", "Tank 50 L", "(20 L Remaining)", "Runtime: 10m", "Flow: 2 L/min",
            "Pressure: 150 kPa", "Batt: 3.7 V")
        // A green circle flashes for each sample and is gone within 800 ms.
        assertTrue(watch.screen.dump().contains("bg=green shape=circle"))
        watch.idle(800)
        assertFalse(watch.screen.dump().contains("bg=green shape=circle"))
    }

    @Test
    fun j4_eachSampleReplacesThePublishedItem() {
        // The second sample changes tankPct (index 2) to 35; only one item remains, and it holds
        // the latest values.
        Watch().connect().receive(sample).receive(sample.mapIndexed { i, v -> if (i == 2) 35.0 else v })
        val item = published().single()
        assertEquals(FuelDataSync.FUEL_PATH, item.uri.path)
        assertEquals(35f, item.dataMap.values["tankPct"])
        assertEquals(1, item.dataMap.values["flowState"])
    }

    @Test
    fun j5_clearDeletesThePublishedItem() {
        val watch = Watch().connect().receive(sample)
        runBlocking { watch.activity.fuelDataSync.clearFuelData() }
        assertTrue(published().isEmpty())
    }

    @Test
    fun j6_pollsEvery10sWhileConnectedUntilPausedAndStopsOnDestroy() {
        val watch = Watch().connect()
        // Command 09 goes out on connect and then every 10 s while resumed; pausing stops it, and
        // destroying the activity closes the GATT.
        assertEquals(listOf("09"), watch.sent())
        watch.idle(10_000)
        assertEquals(listOf("09", "09"), watch.sent())
        watch.controller.pause()
        watch.idle(30_000)
        assertEquals(2, watch.sent().size)
        watch.controller.stop().destroy()
        assertTrue(shadowOf(shadowOf(watch.sensor.device).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun j7_setTankSizeSendsSavesAndShows() {
        val watch = Watch().connect()
        watch.click("Setup")
        watch.screen.pick("Tank capacity in liters", 120)
        watch.idle()
        watch.click("Set Tank Size")
        // 03 is the command; 120 as a little-endian float32 is 0x42F00000, sent as 00 00 F0 42.
        assertEquals("03 00 00 F0 42", watch.sent().last())
        assertEquals(120f, prefs.getFloat("tank_cap_L", 0f))
        watch.assertShows("Sent!")
        watch.idle(2000)
        assertFalse(watch.shows("Sent!"))
        watch.click("Back")
        watch.assertShows("Tank 120 L")
    }

    @Test
    fun j8_calibrateRestartAndClearErrorsSendTheirCommands() {
        val watch = Watch().connect()
        watch.click("Setup")
        listOf("Calibrate", "Restart ESP-NOW", "Clear Errors").forEach(watch::click)
        // Calibrate, Restart ESP-NOW and Clear Errors send 04, 05 and 08, in tap order.
        assertEquals(listOf("04", "05", "08"), watch.sent().takeLast(3))
        watch.assertShows("Sent!")
    }

    @Test
    fun commandWhileNotConnectedWritesNothing() {
        val watch = Watch().start()
        watch.click("Setup")
        watch.click("Set Tank Size")
        watch.assertShows("Not connected!")
        assertTrue(watch.sent().isEmpty())
        // Nothing is sent or saved when not connected, and the notice clears after 2 s.
        assertFalse(prefs.contains("tank_cap_L"))
        watch.idle(2000)
        assertFalse(watch.shows("Not connected!"))
    }

    @Test
    fun j9_keepAwakeSwitchSavesAndSetsTheFlag() {
        val watch = Watch().start()
        watch.click("Setup")
        watch.click("Keep Awake")
        assertTrue(prefs.getBoolean("keep_awake", false) && watch.keepsScreenOn())
        watch.click("Keep Awake")
        assertFalse(prefs.getBoolean("keep_awake", true) || watch.keepsScreenOn())
    }

    @Test
    fun j10_flowForTankLevelShowsCapacityLessTotalClampedAtZero() {
        val watch = Watch().connect().receive(sample)
        watch.click("Setup")
        watch.click("Use Flow for Tank Level")
        watch.click("Back")
        assertTrue(prefs.getBoolean("use_flow_tank", false))
        // Flow mode uses capacity less totalLiters: 50 − 12.5 = 37.5 L, which is 75 % of 50 and
        // 18.75 min at 2 L/min, shown as 18m.
        watch.assertShows("Fuel: 75 %", "(37.5 L Remaining)", "Runtime: 18m")
        watch.receive(sample.mapIndexed { i, v -> if (i == 1) 60.0 else v })
        // 60 L used exceeds the 50 L tank, so remaining clamps to 0 and runtime shows dashes.
        watch.assertShows("Fuel: 0 %", "(0 L Remaining)", "Runtime: --")
    }

    @Test
    fun j11_flowModeSavesAndSendsWhenConnected() {
        val watch = Watch().connect()
        watch.click("Setup")
        watch.click("High")
        assertEquals(1, prefs.getInt("flow_mode", 0))
        // High is flow mode 1, sent as command 01 with payload 01.
        assertEquals("01 01", watch.sent().last())
    }

    @Test
    fun j12_backReturnsToMainScreen() {
        val watch = Watch().start()
        watch.click("Setup")
        watch.assertShows("Calibrate Tank")
        watch.click("Back")
        watch.assertShows("Zalrivel Fuel")
        assertFalse(watch.shows("Calibrate Tank"))
    }

    @Test
    fun capacityFallsBackToSavedSizeThenLitresOverPercent() {
        prefs.edit().putFloat("tank_cap_L", 80f).commit()
        // Capacity 0 in the packet falls back to the saved 80 L, so 20 L is 25 %.
        val watch = Watch().connect().receive(sample.mapIndexed { i, v -> if (i == 4) 0.0 else v })
        watch.assertShows("Tank 80 L", "Fuel: 25 %")
        watch.click("Setup")
        watch.screen.pick("Tank capacity in liters", 0)
        watch.idle()
        watch.click("Set Tank Size")
        watch.click("Back")
        // With 0 saved, capacity comes from litres over percent: 20 L / 40 % = 50 L.
        watch.assertShows("Tank 50 L", "Fuel: 40 %")
        watch.receive(listOf(2.0, 12.5, 0.0, 20.0, 0.0, Double.NaN, 3.7, 1000.0, 1.0))
        // With percent, capacity and saved size all 0, no capacity can be derived; a NaN pressure
        // prints as dashes.
        watch.assertShows("Tank --", "Fuel: 0 %", "Pressure: --")
    }

    @Test
    fun runtimeShowsHoursAndMinutesOrDashesWithoutFlow() {
        // 150 L at 1 L/min lasts 150 min, shown as 2h 30m; 0.005 L/min counts as no flow.
        val watch = Watch().connect().receive(listOf(1.0, 0.0, 75.0, 150.0, 200.0, 0.0, 3.7, 0.0, 0.0))
        watch.assertShows("Runtime: 2h 30m")
        watch.receive(listOf(0.005, 0.0, 75.0, 150.0, 200.0, 0.0, 3.7, 0.0, 0.0))
        watch.assertShows("Runtime: --")
    }

    @Test
    fun telemetryPacketIsLittleEndianInFieldOrderAndShortOnesAreDropped() {
        val packet = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN)
            .apply { (1..7).forEach { putFloat(it.toFloat()) }; putInt(-1); put(-1) }.array()
        assertEquals(
            BleTelem(1f, 2f, 3f, 4f, 5f, 6f, 7f, 4294967295L, 255),
            BleFuelClient.parseTelem(packet),
        )
        assertEquals(null, BleFuelClient.parseTelem(packet.copyOf(32)))
    }
}
