package com.cyvitor.launcher

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun serve() = Host.serve()

    @Test
    fun checkOffersInstallWhenClientMissing() {
        val activity = Host.start().get()
        Host.settle(activity)
        assertEquals("O cliente ainda não está instalado.", Host.status(activity))
        assertEquals(activity.getString(R.string.install_button), Host.button(activity).text)
        assertEquals("Versão 2 do cliente de teste.", Host.notes(activity))
    }
}
