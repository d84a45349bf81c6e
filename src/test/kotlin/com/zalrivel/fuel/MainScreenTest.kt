package com.zalrivel.fuel

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun startShowsMainScreen() {
        val watch = Watch().start()
        val text = watch.screen.dump()
        assertTrue(text.contains("\"Zalrivel Fuel\""))
        assertTrue(text.contains("\"Idle\""))
        watch.screen.find("Setup")
    }
}
