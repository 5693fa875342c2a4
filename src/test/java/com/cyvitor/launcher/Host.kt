package com.cyvitor.launcher

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

// Test-side helpers: the stub update server behind the JVM's HTTPS proxy settings, its certificate trusted, and
// MainActivity started and watched as Android runs it.
object Host {
    val downloads = File("target/www/downloads")

    /** Serves [json] as versao.json (the stubs' own file by default); the server starts once per JVM. */
    fun serve(json: String = File("stubs/versao.json").readText()) {
        if (System.getProperty("https.proxyPort") == null) {
            val server = StubServer(downloads.parentFile, File("target/stub.jks"), "stubpass")
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.socketFactory)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", server.proxyPort.toString())
        }
        File(downloads, "versao.json").writeText(json)
    }

    /** Starts MainActivity as Android does and waits for its first screen. */
    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(it.get()) }

    /** Runs the main looper until [done] holds, for at most 20 s. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > deadline) return
            Thread.sleep(10)
        }
    }

    /** Waits for the screen to settle: the button enabled again, or another activity started. */
    fun settle(activity: MainActivity) =
        waitUntil { button(activity).isEnabled || shadowOf(activity).peekNextStartedActivity() != null }

    fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.statusText).text.toString()
    fun button(activity: MainActivity): Button = activity.findViewById(R.id.mainButton)
    fun notes(activity: MainActivity) = activity.findViewById<TextView>(R.id.releaseNotes).text.toString()
}
