// Stand-in for the update server (updates.example): a small HTTPS server on 127.0.0.1 that serves the files of one
// folder by the request's path, 404 for anything else, with the key and certificate of the given keystore. The app
// reaches it through https.proxyHost/https.proxyPort: a proxy on 127.0.0.1 ([proxyPort]) tunnels each CONNECT to it.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class StubServer(private val root: File, keyStore: File, password: String) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val proxyPort: Int get() = proxy.localPort

    /** Holds the keystore's key for the server and trusts its certificate, for the clients. */
    val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        val keys = KeyStore.getInstance(keyStore, password.toCharArray())
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password.toCharArray())
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagers.init(keys)
        init(keyManagers.keyManagers, trustManagers.trustManagers, null)
    }

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        thread(isDaemon = true) {
            while (true) {
                val client = proxy.accept()
                thread(isDaemon = true) { tunnel(client) }
            }
        }
    }

    /** Reads the CONNECT request's header, answers 200, then copies bytes both ways until one side closes. */
    private fun tunnel(client: Socket) {
        val header = StringBuilder()
        while (!header.endsWith("\r\n\r\n")) header.append(client.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: return)
        val upstream = Socket(InetAddress.getLoopbackAddress(), server.address.port)
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        fun copy(from: Socket, to: Socket) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            from.close()
            to.close()
        }
        thread(isDaemon = true) { copy(upstream, client) }
        copy(client, upstream)
    }
}
