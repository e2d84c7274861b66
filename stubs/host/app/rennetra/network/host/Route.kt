// Part of the portal stand-in: sends every https URL the app opens to the same path on the local
// portal (http://127.0.0.1:<portal.port>). The factory can be set once per JVM, so the port is read
// from a System property at each connection.
package app.rennetra.network.host

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Route {
    fun install(port: Int) {
        System.setProperty("portal.port", port.toString())
        if (System.getProperty("portal.routed") != null) return
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL("http", "127.0.0.1", System.getProperty("portal.port").toInt(), u.file).openConnection()
            }
        }
        System.setProperty("portal.routed", "true")
    }
}
