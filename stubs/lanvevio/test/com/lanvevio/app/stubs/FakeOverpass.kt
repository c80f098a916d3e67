// Stand-in for the OpenStreetMap Overpass API that FuelStations asks: an HTTP server on 127.0.0.1
// that answers a POSTed Overpass QL query (form field "data", "around:radius,lat,lon") with the
// fuel stations the run gives that lie within that radius, as Overpass JSON elements.
package com.lanvevio.app.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request counts in queries. Only the first around filter is read, and the rest of the query
 * is ignored. Unlike Overpass, which also answers GET, this stub gives an empty 400 to any request
 * that is not a POST or has no around filter.
 */
class FakeOverpass(private val stations: List<Triple<String, Double, Double>>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/interpreter"
    var queries = 0
        private set

    init {
        server.createContext("/api/interpreter") { ex ->
            queries++
            val form = ex.requestBody.readBytes().decodeToString()
            val q = URLDecoder.decode(form.substringAfter("data="), "UTF-8")
            val m = Regex("""around:(\d+),(-?[\d.]+),(-?[\d.]+)""").find(q)
            val body = if (ex.requestMethod != "POST" || m == null) null else {
                val (r, lat, lon) = m.destructured
                val els = JSONArray()
                stations.filter { dist(lat.toDouble(), lon.toDouble(), it.second, it.third) <= r.toDouble() }
                    .forEach { (name, la, lo) ->
                        els.put(JSONObject().put("type", "node").put("lat", la).put("lon", lo)
                            .put("tags", JSONObject().put("amenity", "fuel").put("name", name)))
                    }
                JSONObject().put("elements", els).toString().toByteArray()
            }
            ex.sendResponseHeaders(if (body == null) 400 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    private fun dist(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = p2 - p1; val dl = Math.toRadians(lon2 - lon1)
        val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    override fun close() = server.stop(0)
}
