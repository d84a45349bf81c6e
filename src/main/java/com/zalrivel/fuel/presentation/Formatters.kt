package com.zalrivel.fuel.presentation

import java.util.Locale

/** The value to one decimal (a whole number without it) and its unit; null or not finite: "--". */
private fun formatOrDefault(value: Float?, unit: String): String =
    if (value == null || !value.isFinite()) "--" else "${String.format(Locale.US, "%.1f", value).removeSuffix(".0")} $unit"

fun formatPercentOrDefault(value: Float?) = formatOrDefault(value, "%")
fun formatLitersOrDefault(value: Float?) = formatOrDefault(value, "L")
fun formatFlowOrDefault(value: Float?) = formatOrDefault(value, "L/min")
fun formatPressureOrDefault(value: Float?) = formatOrDefault(value, "kPa")
fun formatBattOrDefault(value: Float?) = formatOrDefault(value, "V")
