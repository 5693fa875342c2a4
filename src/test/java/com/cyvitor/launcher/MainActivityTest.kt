/*
 * Robolectric tests that drive MainActivity against the HTTPS update server set up by Host. Each
 * case serves a versao.json, may register a fake installed client in the shadow package manager,
 * starts the activity, clicks its main button and then checks the status text, the button label
 * and the intent that was started. The failure cases run as loops: every entry serves its own
 * manifest and starts a fresh activity, so no screen state carries over between entries.
 */
package com.cyvitor.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIncrementalManager::class])
class MainActivityTest {
    private val game = "com.muonline.client"
    private val signer = Signature("0102030405")
    private val packageManager get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    @Before
    fun serve() {
        // FileProvider keeps its paths across tests while each test has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Called without arguments, this rewrites versao.json with the default file, so a manifest
        // served by an earlier test does not leak into this one.
        Host.serve()
        // Install permission is granted by default; only the permission test revokes it, and it
        // restores it itself.
        packageManager.setCanRequestPackageInstalls(true)
    }

    /**
     * Builds a manifest whose defaults announce version 2 at /downloads/client.apk. The extra text
     * is pasted raw before the closing brace, so it must start with a comma, as in ,"sha256":
     * "00". The notes text is inserted without escaping.
     */
    private fun json(versionCode: Int = 2, apk: String = "client.apk", notes: String = "Notas", extra: String = "") =
        """{"versionCode": $versionCode, "apkUrl": "https://updates.example/downloads/$apk", "releaseNotes": "$notes"$extra}"""

    /**
     * A PackageInfo with the given version and exactly one signer, set through ShadowSigningInfo
     * because SigningInfo has no public setter.
     */
    private fun client(version: Long, signature: Signature) = PackageInfo().apply {
        packageName = game
        longVersionCode = version
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signature)) }
    }

    /**
     * Besides the package, this registers an activity with a MAIN/LAUNCHER filter, so a launch
     * intent for the game package can resolve.
     */
    private fun installClient(version: Long) {
        packageManager.installPackage(client(version, signer))
        val component = ComponentName(game, "$game.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** What Android reads from the downloaded client-N.apk; Robolectric's own parse drops the signers. */
    private fun archiveAnswer(activity: MainActivity, signature: Signature) =
        packageManager.setPackageArchiveInfo(File(activity.cacheDir, "updates/client-2.apk").absolutePath, client(2, signature))

    private fun started(): MainActivity = Host.start().get()

    /**
     * Clicking returns only after the screen settles, meaning the button is enabled again or an
     * activity was started, or after Host's 20 s limit.
     */
    private fun click(activity: MainActivity) {
        Host.button(activity).performClick()
        Host.settle(activity)
    }

    private fun assertInstallerOpened(activity: MainActivity) {
        // nextStartedActivity takes the intent off the queue, so each started activity can be
        // checked only once.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.cyvitor.launcher.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun assertScreen(activity: MainActivity, status: String, button: Int) {
        assertEquals(status, Host.status(activity))
        assertEquals(activity.getString(button), Host.button(activity).text)
    }

    @Test
    fun checkOffersInstallWhenClientMissing() {
        val activity = started()
        assertScreen(activity, "O cliente ainda não está instalado.", R.string.install_button)
        assertEquals("Versão 2 do cliente de teste.", Host.notes(activity))
    }

    @Test
    fun checkOffersUpdateBelowAndPlayAtAnnouncedVersion() {
        // The notes are a single space, and the screen is expected to fall back to the
        // default_release_notes string.
        Host.serve(json(notes = " "))
        installClient(1)
        val outdated = started()
        assertScreen(outdated, "Atualização disponível: versão 2.", R.string.update_button)
        assertEquals(outdated.getString(R.string.default_release_notes), Host.notes(outdated))
        installClient(2)
        assertScreen(started(), "Cliente atualizado (versão 2).", R.string.play_button)
    }

    @Test
    fun installDownloadsOpensInstallerAndChecksAgainOnReturn() {
        val controller = Host.start()
        val activity = controller.get()
        click(activity)
        assertInstallerOpened(activity)
        assertTrue(File(activity.cacheDir, "updates/client-2.apk").isFile)
        // Pausing and resuming makes the activity check again; with nothing installed, it returns
        // to the install screen.
        controller.pause().resume()
        Host.settle(activity)
        assertScreen(activity, "O cliente ainda não está instalado.", R.string.install_button)
    }

    @Test
    fun updateWithSameSignerOpensInstaller() {
        installClient(1)
        val activity = started()
        // This must come after started(), because the path depends on the activity's cacheDir, and
        // before the click, so the downloaded file is read with this answer.
        archiveAnswer(activity, signer)
        click(activity)
        assertInstallerOpened(activity)
    }

    @Test
    fun installAsksPermissionFirstAndGoesOnOnceAllowed() {
        packageManager.setCanRequestPackageInstalls(false)
        val controller = Host.start()
        val activity = controller.get()
        click(activity)
        assertEquals(activity.getString(R.string.install_permission_button), Host.button(activity).text)
        // Settings is expected to open on this app's own package URI.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.cyvitor.launcher", settings.dataString)
        packageManager.setCanRequestPackageInstalls(true)
        controller.pause().resume()
        Host.settle(activity)
        assertInstallerOpened(activity)
    }

    @Test
    fun playStartsClientOrSaysItIsMissing() {
        installClient(2)
        val activity = started()
        click(activity)
        val launch = shadowOf(activity).nextStartedActivity
        assertEquals(game, launch.component!!.packageName)
        assertEquals(Intent.ACTION_MAIN, launch.action)
        // Removing the package after the first launch makes the second click fail to find the
        // game.
        packageManager.deletePackage(game)
        click(activity)
        assertScreen(activity, "O jogo não foi encontrado. Verifique a instalação.", R.string.retry_button)
    }

    @Test
    fun checkFailuresOfferRetryThatAsksAgain() {
        // A null body means versao.json is deleted, so the server answers 404. The other entries
        // serve version 0, a foreign host and a plain-HTTP URL.
        val failures = listOf(
            "Servidor respondeu HTTP 404." to null,
            "versionCode ausente ou inválido." to json(versionCode = 0),
            "URL recusada: use HTTPS no servidor oficial." to
                """{"versionCode": 2, "apkUrl": "https://elsewhere.example/client.apk"}""",
            "URL recusada: use HTTPS no servidor oficial." to
                """{"versionCode": 2, "apkUrl": "http://updates.example/downloads/client.apk"}""",
        )
        for ((reason, served) in failures) {
            if (served == null) File(Host.downloads, "versao.json").delete() else Host.serve(served)
            val activity = started()
            assertScreen(activity, "Não foi possível consultar as atualizações: $reason", R.string.retry_button)
            // The default manifest is restored before the retry, so the retry must reach the
            // install screen.
            Host.serve()
            click(activity)
            assertScreen(activity, "O cliente ainda não está instalado.", R.string.install_button)
        }
    }

    @Test
    fun downloadChecksRefuseBadApks() {
        // Each entry gives the expected reason, the manifest and, if set, a signer that differs
        // from the installed client's. The cases are a sha256 of "00", version 3 announced for the
        // same APK, the manifest itself downloaded as the APK, and version 1 installed with the
        // APK signed by someone else.
        val failures = listOf(
            Triple("SHA-256 do APK não corresponde ao manifesto.", json(extra = ""","sha256": "00""""), null),
            Triple("A versão do APK não corresponde ao versionCode anunciado.", json(versionCode = 3), null),
            Triple("O arquivo baixado não é um APK válido.", json(apk = "versao.json"), null),
            Triple("A assinatura do APK difere da instalação existente.", json(), Signature("0a0b0c")),
        )
        for ((reason, served, otherSigner) in failures) {
            Host.serve(served)
            // Only the signature case installs a client, since the signer comparison needs an
            // existing installation.
            if (otherSigner != null) installClient(1)
            val activity = started()
            if (otherSigner != null) archiveAnswer(activity, otherSigner)
            click(activity)
            assertScreen(activity, "Falha ao baixar ou validar o APK: $reason", R.string.retry_button)
        }
    }
}
