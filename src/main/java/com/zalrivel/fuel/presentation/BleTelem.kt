/*
 * Holds one telemetry reading; FuelDataSync copies every field except ms into a Data Layer map.
 */
package com.zalrivel.fuel.presentation

data class BleTelem(
    val flowLpm: Float,
    val totalLiters: Float,
    val tankPct: Float,
    val tankLiters: Float,
    val tankCapacity: Float,
    val pressureKpa: Float,
    val battV: Float,
    val ms: Long,
    val flowState: Int
)
