// Stand-in for the update server (updates.example): a small HTTP server on 127.0.0.1 that serves the files of one
// folder by the request's path, 404 for anything else. The app reaches it through http.proxyHost/http.proxyPort.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StubServer(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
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
    }
}
