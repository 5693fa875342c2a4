/*
 * Checks a remote JSON manifest for the newest build of the game client and compares it with the
 * installed package's version code. It then drives a single button through install, update, play,
 * permission and retry states. Network and file work run on one background thread, and each result
 * is posted back to the main thread, where showAction records the state that handleMainAction
 * later reads. An update goes: fetch the manifest, confirm install-from-unknown-sources
 * permission, download to a partial file, rename it, optionally check its SHA-256, check package,
 * version and signers, then hand the file to the system installer. A pending manifest, a pending
 * APK and a refresh flag carry this flow across a trip to the settings screen or installer, and
 * onResume picks it up from them.
 */
package com.cyvitor.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : Activity() {
    companion object {
        /**
         * Only this package is queried, launched, and accepted from a downloaded archive.
         */
        private const val GAME_PACKAGE = "com.muonline.client"
        private const val UPDATE_URL = "https://updates.example/downloads/versao.json"
        /**
         * One of the three hosts validateDownloadUrl accepts, and every redirect hop is checked
         * against the same list.
         */
        private const val UPDATE_HOST = "updates.example"
        /**
         * 2 GiB, that is 2,147,483,648 bytes; it is enforced both on the advertised Content-Length
         * and on the bytes actually read.
         */
        private const val MAX_DOWNLOAD_BYTES = 2L * 1024L * 1024L * 1024L
    }

    /**
     * Button state; LOADING and DOWNLOADING disable the button, and handleMainAction ignores
     * clicks in them.
     */
    private enum class Action { LOADING, INSTALL, UPDATE, PLAY, DOWNLOADING, PERMISSION, RETRY }
    /**
     * sha256 is null when the manifest gives none or a blank one, and downloadApk then skips the
     * hash comparison.
     */
    private data class UpdateManifest(val versionCode: Long, val apkUrl: String, val releaseNotes: String, val sha256: String?)

    /**
     * One worker thread, so a manifest fetch and a download never run at the same time;
     * shutdownNow in onDestroy interrupts it, and the download loop polls for that.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var releaseNotes: TextView
    private lateinit var mainButton: Button

    /**
     * Last manifest fetched successfully; INSTALL and UPDATE clicks download from it, or re-fetch
     * while it is still null.
     */
    private var updateManifest: UpdateManifest? = null
    /**
     * Set when a download was held back for lack of install permission; onResume starts that
     * download once permission is granted.
     */
    private var pendingDownloadManifest: UpdateManifest? = null
    /**
     * Downloaded and verified APK waiting for install permission; it is cleared before the
     * installer is launched.
     */
    private var pendingApk: File? = null
    private var currentAction: Action = Action.LOADING
    /**
     * True after the installer was started, so the next onResume re-reads the installed version
     * instead of assuming the install succeeded.
     */
    private var refreshAfterInstaller = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = immersiveFlags()
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        progressBar = findViewById(R.id.downloadProgress)
        progressText = findViewById(R.id.progressText)
        releaseNotes = findViewById(R.id.releaseNotes)
        mainButton = findViewById(R.id.mainButton)

        mainButton.setOnClickListener { handleMainAction() }
        // Views are bound before the first check because its result is posted to them.
        checkForUpdates()
    }

    override fun onResume() {
        super.onResume()
        // A held-back download is resumed first, and the method returns so the pending-APK and
        // refresh branches wait for a later resume.
        val manifest = pendingDownloadManifest
        if (manifest != null && canInstallPackages()) {
            pendingDownloadManifest = null
            downloadUpdate(manifest)
            return
        }
        if (pendingApk != null && canInstallPackages()) {
            val apk = pendingApk
            pendingApk = null
            apk?.let { launchInstaller(it) }
        } else if (pendingApk != null) {
            // Permission is still missing after returning from settings, so the screen stays in
            // PERMISSION and the button can reopen settings.
            showAction(Action.PERMISSION, "A instalação ainda não foi autorizada nas configurações.")
        } else if (refreshAfterInstaller) {
            // Cleared before checking so the refresh happens once per installer launch.
            refreshAfterInstaller = false
            checkForUpdates()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags are reapplied whenever focus returns, since the bars may have been
        // revealed while focus was elsewhere.
        if (hasFocus) window.decorView.systemUiVisibility = immersiveFlags()
    }

    override fun onDestroy() {
        // Clears keep-screen-on in case the activity is destroyed in the middle of a download.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Fetches the manifest and reads the installed version off the main thread, then posts the
     * state choice back. Example: installed 41 with manifest 42 gives UPDATE, installed 42 or 43
     * gives PLAY, and no package gives INSTALL.
     */
    private fun checkForUpdates() {
        showAction(Action.LOADING, getString(R.string.checking))
        executor.execute {
            try {
                val manifest = fetchManifest()
                val installedVersion = installedGameVersion()
                mainHandler.post {
                    updateManifest = manifest
                    releaseNotes.text = manifest.releaseNotes.ifBlank { getString(R.string.default_release_notes) }
                    when {
                        installedVersion == null -> showAction(Action.INSTALL, "O cliente ainda não está instalado.")
                        installedVersion < manifest.versionCode ->
                            showAction(Action.UPDATE, "Atualização disponível: versão ${manifest.versionCode}.")
                        else -> showAction(Action.PLAY, "Cliente atualizado (versão $installedVersion).")
                    }
                }
            } catch (error: Exception) {
                // Any failure, such as an HTTP status, the size limit, bad JSON or a rejected URL,
                // ends in RETRY with the exception message.
                mainHandler.post {
                    showAction(Action.RETRY, "Não foi possível consultar as atualizações: ${error.message ?: "erro de rede"}")
                }
            }
        }
    }

    /**
     * Reads at most 1,000,000 bytes of manifest, parses them as JSON and validates the fields; the
     * finally block disconnects the connection on every path.
     */
    private fun fetchManifest(): UpdateManifest {
        val connection = openRestrictedConnection(URL(UPDATE_URL))
        try {
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Servidor respondeu HTTP ${connection.responseCode}.")
            }
            // Content-Length is -1 when the server omits it, which passes this check; the read
            // loop below enforces the same bound either way.
            if (connection.contentLengthLong > 1_000_000L) {
                throw IllegalStateException("Arquivo de versão excede o limite permitido.")
            }
            val boundedText = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                var totalBytes = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    totalBytes += read
                    // The count is checked before writing, so at most 1,000,000 bytes are buffered
                    // and the 1,000,001st byte fails the read.
                    if (totalBytes > 1_000_000) throw IllegalStateException("Arquivo de versão excede o limite permitido.")
                    output.write(buffer, 0, read)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            }
            val json = JSONObject(boundedText)
            val versionCode = json.optLong("versionCode", -1L)
            val apkUrl = json.optString("apkUrl", "")
            // Notes fall back from releaseNotes to notes and then to an empty string;
            // checkForUpdates shows a default text when they are blank.
            val notes = json.optString("releaseNotes", json.optString("notes", ""))
            val sha256 = json.optString("sha256", "").ifBlank { null }
            // A missing versionCode defaults to -1 and fails here, as does 0.
            require(versionCode > 0) {
                "versionCode ausente ou inválido."
            }
            // Applies the same https-and-host rule to the APK URL now, so a bad manifest fails
            // before any download starts.
            validateDownloadUrl(URL(apkUrl))
            return UpdateManifest(versionCode, apkUrl, notes, sha256)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Follows redirects by hand so that each hop is validated: up to six requests, meaning five
     * redirects, before giving up. A relative Location is resolved against the current URL. The
     * returned connection already holds a response code and belongs to the caller, who must
     * disconnect it.
     */
    private fun openRestrictedConnection(initialUrl: URL): HttpURLConnection {
        var currentUrl = initialUrl
        repeat(6) {
            validateDownloadUrl(currentUrl)
            val connection = (currentUrl.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "MU-ACF-Launcher/1.0")
                setRequestProperty("Accept", "*/*")
            }
            val status = connection.responseCode
            // Any non-3xx status, errors included, is returned, and callers check the code
            // themselves.
            if (status !in 300..399) return connection
            val location = connection.getHeaderField("Location") ?: throw IllegalStateException("Redirecionamento sem destino.")
            // The redirect response is closed before the next hop opens.
            connection.disconnect()
            currentUrl = URL(currentUrl, location)
        }
        throw IllegalStateException("Redirecionamentos demais no servidor.")
    }

    /**
     * Accepts only https, one of three hosts matched exactly with no subdomains, and no user info;
     * anything else throws SecurityException.
     */
    private fun validateDownloadUrl(url: URL) {
        if (url.protocol != "https" ||
            url.host !in setOf(
                UPDATE_HOST,
                "github.com",
                "release-assets.githubusercontent.com"
            ) ||
            url.userInfo != null
        ) {
            throw SecurityException("URL recusada: use HTTPS no servidor oficial.")
        }
    }

    @Suppress("DEPRECATION")
    private fun installedGameInfo(): PackageInfo? =
        try {
            // Signing-certificate data is requested so signerDigests can compare the installed
            // signers with those of the downloaded archive.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            // API 33 and up use the PackageInfoFlags overload, and older levels use the int
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(GAME_PACKAGE, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                packageManager.getPackageInfo(GAME_PACKAGE, flags)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    private fun installedGameVersion(): Long? = installedGameInfo()?.let {
        // longVersionCode exists from API 28, and older levels widen the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
    }

    /**
     * Dispatches the click by the state last set through showAction.
     */
    private fun handleMainAction() {
        when (currentAction) {
            Action.INSTALL, Action.UPDATE -> updateManifest?.let { downloadUpdate(it) } ?: checkForUpdates()
            Action.PLAY -> launchGame()
            // A pending APK wins over a pending download; if neither is set, the click does
            // nothing.
            Action.PERMISSION -> pendingApk?.let { requestInstallPermission(it) }
                ?: pendingDownloadManifest?.let { requestDownloadPermission(it) }
            Action.RETRY -> checkForUpdates()
            Action.LOADING, Action.DOWNLOADING -> Unit
        }
    }

    /**
     * Starts the download only when the installer could be opened afterwards, and asks for
     * permission first otherwise. The screen stays on during the transfer, and success and failure
     * both clear that flag and hide progress on the main thread.
     */
    private fun downloadUpdate(metadata: UpdateManifest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages()) {
            // Antes de baixar, confirma que o Android
            // permitirá abrir o instalador ao término do download.
            requestDownloadPermission(metadata)
            return
        }
        pendingDownloadManifest = null
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showAction(Action.DOWNLOADING, "Preparando o download…")
        // Set after showAction, which hides these views for every state except DOWNLOADING.
        progressBar.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE
        // Stays indeterminate until publishProgress reports a known total.
        progressBar.isIndeterminate = true
        executor.execute {
            try {
                val apk = downloadApk(metadata)
                // Verification also runs on the worker thread, before the main thread receives the
                // file.
                verifyDownloadedApk(apk, metadata)
                mainHandler.post {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    progressBar.visibility = View.GONE
                    progressText.visibility = View.GONE
                    // Goes through the permission check again instead of launching directly, and
                    // falls back to PERMISSION if it is missing.
                    requestInstallPermission(apk)
                }
            } catch (error: Exception) {
                mainHandler.post {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    progressBar.visibility = View.GONE
                    progressText.visibility = View.GONE
                    showAction(Action.RETRY, "Falha ao baixar ou validar o APK: ${error.message ?: "erro inesperado"}")
                }
            }
        }
    }

    /**
     * Streams the APK into a .part file, then renames it to client-<versionCode>.apk, so a
     * complete file only appears under the final name. Any exception deletes the partial file and
     * is rethrown, and the connection is disconnected in every case.
     */
    private fun downloadApk(metadata: UpdateManifest): File {
        val connection = openRestrictedConnection(URL(metadata.apkUrl))
        val cacheDirectory = File(cacheDir, "updates")
        // The connection is already open at this point, so it is closed before throwing.
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            connection.disconnect()
            throw IllegalStateException("Não foi possível criar o cache de atualização.")
        }
        val target = File(cacheDirectory, "client-${metadata.versionCode}.apk")
        val partial = File(cacheDirectory, "client-${metadata.versionCode}.part")
        try {
            // Only 200 is accepted here, whereas the manifest fetch takes any 2xx.
            if (connection.responseCode != 200) {
                throw IllegalStateException("Servidor respondeu HTTP ${connection.responseCode}.")
            }
            val expectedBytes = connection.contentLengthLong
            // An unknown length of -1 passes, and the running count bounds it instead.
            if (expectedBytes > MAX_DOWNLOAD_BYTES) {
                throw IllegalStateException("APK excede o limite de 2 GiB.")
            }
            var downloadedBytes = 0L
            var lastProgressAt = SystemClock.elapsedRealtime()
            var lastProgressBytes = 0L
            connection.inputStream.use { input ->
                FileOutputStream(partial).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        // Polls the interrupt set by executor.shutdownNow, so leaving the activity
                        // stops the transfer.
                        if (Thread.currentThread().isInterrupted) throw InterruptedException("Download cancelado.")
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        if (downloadedBytes > MAX_DOWNLOAD_BYTES) {
                            throw IllegalStateException("APK excede o limite de 2 GiB.")
                        }
                        output.write(buffer, 0, read)
                        val now = SystemClock.elapsedRealtime()
                        // Progress is posted at most every 250 ms. Example: 1,048,576 bytes over
                        // 500 ms gives 2,097,152 B/s, shown as 2.0 MB/s.
                        if (now - lastProgressAt >= 250) {
                            val speed = (downloadedBytes - lastProgressBytes) * 1000.0 / (now - lastProgressAt)
                            publishProgress(downloadedBytes, expectedBytes, speed)
                            lastProgressAt = now
                            lastProgressBytes = downloadedBytes
                        }
                    }
                    // Forces the written bytes to storage before the rename.
                    output.fd.sync()
                }
            }
            // Final report with speed 0, so the display ends on the full byte count.
            publishProgress(downloadedBytes, expectedBytes, 0.0)
            // Skipped when the server gave no length.
            if (expectedBytes > 0 && downloadedBytes != expectedBytes) {
                throw IllegalStateException("Download incompleto: $downloadedBytes de $expectedBytes bytes.")
            }
            // An older file for the same version is replaced.
            if (target.exists() && !target.delete()) {
                throw IllegalStateException("Não foi possível substituir o APK em cache.")
            }
            if (!partial.renameTo(target)) {
                throw IllegalStateException("Não foi possível finalizar o arquivo APK.")
            }
            // The hash is compared case-insensitively; on a mismatch the renamed file is deleted
            // here, because the catch below only removes the .part file.
            metadata.sha256?.let { expectedHash ->
                val actualHash = sha256(target)
                if (!actualHash.equals(expectedHash, ignoreCase = true)) {
                    target.delete()
                    throw SecurityException("SHA-256 do APK não corresponde ao manifesto.")
                }
            }
            return target
        } catch (error: Throwable) {
            partial.takeIf { it.exists() }?.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a UI update that scales the bar to 0..1000 and the text to whole percent. Example:
     * 536,870,912 of 2,147,483,648 bytes gives 250 and 25%, shown as 512.0 MB / 2048.0 MB.
     */
    private fun publishProgress(downloaded: Long, total: Long, bytesPerSecond: Double) {
        mainHandler.post {
            progressBar.isIndeterminate = total <= 0
            if (total > 0) {
                progressBar.progress = ((downloaded * 1000L) / total).coerceIn(0, 1000).toInt()
            }
            val downloadedMb = formatMegabytes(downloaded)
            val totalMb = if (total > 0) formatMegabytes(total) else "?"
            // With no known total, the bar turns indeterminate and the total and percent show as
            // unknown.
            val percent = if (total > 0) "${((downloaded * 100L) / total).coerceIn(0, 100)}%" else "--%"
            val speed = formatMegabytes(bytesPerSecond.toLong())
            statusText.text = "Baixando atualização…"
            progressText.text = "$downloadedMb MB / $totalMb MB  ·  $percent  ·  $speed MB/s"
        }
    }

    /**
     * Divides by 1,048,576, so MB here means MiB, and uses the device locale for the decimal
     * separator.
     */
    private fun formatMegabytes(bytes: Long): String =
        String.format(Locale.getDefault(), "%.1f", bytes / 1_048_576.0)

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex digits; masking with 0xFF
     * turns a signed byte such as -1 into ff.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Rejects an archive that cannot be parsed, has another package name, or has a version code
     * different from the manifest's. If the game is already installed, its signer set must also
     * equal the archive's; with no installed game, only package and version are checked.
     */
    @Suppress("DEPRECATION")
    private fun verifyDownloadedApk(apk: File, metadata: UpdateManifest) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IllegalArgumentException("O arquivo baixado não é um APK válido.")
        if (archive.packageName != GAME_PACKAGE) {
            throw SecurityException("O APK não pertence ao pacote $GAME_PACKAGE.")
        }
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            archive.versionCode.toLong()
        }
        if (archiveVersion != metadata.versionCode) {
            throw SecurityException("A versão do APK não corresponde ao versionCode anunciado.")
        }

        val installed = installedGameInfo()
        if (installed != null) {
            val installedDigests = signerDigests(installed)
            val archiveDigests = signerDigests(archive)
            // Empty sets are rejected explicitly, because two empty sets would otherwise compare
            // equal.
            if (installedDigests.isEmpty() || archiveDigests.isEmpty()) {
                throw SecurityException("Não foi possível validar a assinatura do APK.")
            }
            if (installedDigests != archiveDigests) {
                throw SecurityException("A assinatura do APK difere da instalação existente.")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        } ?: return emptySet()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
        }.toSet()
    }

    /**
     * Below API 26 there is no per-app install permission to check, so it counts as granted.
     */
    private fun canInstallPackages(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    /**
     * When permission is missing, it stores the APK and opens this app's unknown-sources settings,
     * and onResume resumes from pendingApk. If settings cannot be opened, the state stays
     * PERMISSION with a manual instruction.
     */
    private fun requestInstallPermission(apk: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages()) {
            pendingApk = apk
            showAction(Action.PERMISSION, "Autorize instalações para o MU ACF Launcher nas configurações do Android.")
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            } catch (e: Exception) {
                showAction(Action.PERMISSION, "Abra as configurações do Android e permita instalar apps desconhecidos.")
            }
        } else {
            launchInstaller(apk)
        }
    }

    /**
     * Shares the cached APK through a content URI with read access granted to the receiving
     * installer. refreshAfterInstaller is set before starting, so returning from the installer
     * triggers a version re-check; failures in building the URI or starting the activity end in
     * RETRY.
     */
    private fun launchInstaller(apk: File) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            pendingApk = null
            refreshAfterInstaller = true
            startActivity(installIntent)
        } catch (error: Exception) {
            showAction(Action.RETRY, "Não foi possível abrir o instalador do Android: ${error.message ?: "erro"}")
        }
    }

    private fun launchGame() {
        // Null when the package is missing or has no launcher entry.
        val intent = packageManager.getLaunchIntentForPackage(GAME_PACKAGE)
        if (intent == null) {
            showAction(Action.RETRY, "O jogo não foi encontrado. Verifique a instalação.")
        } else {
            startActivity(intent)
        }
    }

    /**
     * The only place that sets currentAction, which handleMainAction reads; it also sets the
     * button text and whether the button is enabled.
     */
    private fun showAction(action: Action, message: String) {
        currentAction = action
        statusText.text = message
        mainButton.isEnabled = action !in setOf(Action.LOADING, Action.DOWNLOADING)
        mainButton.text = when (action) {
            Action.INSTALL -> getString(R.string.install_button)
            Action.UPDATE -> getString(R.string.update_button)
            Action.PLAY -> getString(R.string.play_button)
            Action.PERMISSION -> getString(R.string.install_permission_button)
            Action.RETRY -> getString(R.string.retry_button)
            Action.LOADING, Action.DOWNLOADING -> getString(R.string.loading_button)
        }
        // Progress views are hidden for every state but DOWNLOADING, so a leftover bar never shows
        // next to another action.
        if (action != Action.DOWNLOADING) {
            progressBar.visibility = View.GONE
            progressText.visibility = View.GONE
        }
    }

    /**
     * Makes the same settings trip as requestInstallPermission, but before downloading; it stores
     * the manifest so onResume starts the download once permission exists.
     */
    private fun requestDownloadPermission(manifest: UpdateManifest) {
        pendingDownloadManifest = manifest
        showAction(Action.PERMISSION, "Autorize a instalação antes de baixar o cliente para evitar baixar o arquivo novamente.")
        try {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            showAction(Action.PERMISSION, "Abra as configurações do Android e permita instalar apps desconhecidos antes de baixar.")
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; the flags are applied in
     * onCreate and on every focus gain.
     */
    @Suppress("DEPRECATION")
    private fun immersiveFlags(): Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}
