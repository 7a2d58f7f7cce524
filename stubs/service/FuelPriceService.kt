// Stand-in for the fuel-price REST service: FiltroProducto/<id> lists the stations.csv rows that
// have a price in the column headed <id>.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

/**
 * Serves fixed stations.csv rows on a random loopback port, not live prices; an unknown id or one
 * naming any of the first five columns gives an empty list.
 */
class FuelPriceService : AutoCloseable {
    private val rows = File("stubs/service/stations.csv").readLines().map { it.split(';') }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}/EstacionesTerrestres"

    init {
        server.createContext("/EstacionesTerrestres/FiltroProducto/") { exchange ->
            val column = rows[0].indexOf(exchange.requestURI.path.substringAfterLast('/'))
            val stations = rows.drop(1).filter { column > 4 && it[column].isNotEmpty() }.map { row ->
                JSONObject((0..4).associate { rows[0][it] to row[it] } + ("PrecioProducto" to row[column]))
            }
            val body = JSONObject(mapOf("ListaEESSPrecio" to JSONArray(stations))).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
