/*
 * Feeds the samples from the readings property into a connected Watch, prints the screen after
 * connecting and after each sample, then lists the received commands in hex.
 */
package com.zalrivel.fuel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: `mvn -q test -Dtest=StartApp -Dreadings="2,12.5,40,20,50,150,3.7,1000,1"`.
 * Starts the app, connects it to the sensor stand-in, sends each sample and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // A missing or empty property gives no samples; a sample that is not exactly nine numbers
        // fails the run with the expected layout.
        val samples = System.getProperty("readings").orEmpty().split(';').filter { it.isNotBlank() }.map { sample ->
            val numbers = sample.split(',').map { it.trim().toDoubleOrNull() }
            require(numbers.size == 9 && numbers.all { it != null }) {
                "readings: expected nine numbers a sample (flowLpm,totalLiters,tankPct,tankLiters,tankCapacity," +
                    "pressureKpa,battV,ms,flowState), samples separated by ';'; got \"$sample\""
            }
            numbers.map { it!! }
        }
        val watch = Watch().connect()
        println("== connected\n${watch.screen.dump()}")
        samples.forEachIndexed { i, sample ->
            watch.sensor.send(sample)
            watch.idle()
            println("== sample ${i + 1}: $sample\n${watch.screen.dump()}")
            // One second of looper time passes between samples.
            watch.idle(1000)
        }
        println("== commands received by the sensor")
        watch.sent().forEach(::println)
    }
}
