package com.cyvitor.launcher

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start, not a test: serves the stub files, opens MainActivity as Android does and prints its screen.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Host.serve()
        val activity = Host.start().get()
        println("Status: ${Host.status(activity)}")
        println("Botão: ${Host.button(activity).text}")
        println("Notas: ${Host.notes(activity)}")
    }
}
