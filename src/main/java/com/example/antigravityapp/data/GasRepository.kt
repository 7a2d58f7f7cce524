/*
 * Stores the search settings in private shared preferences and downloads station prices over HTTP.
 * A postal-code search is centred on the average position of that code's stations, and a GPS
 * search on the coordinates it is given. Both keep stations within radiusKm of the centre and sort
 * them cheapest first. Each search downloads the full list for the fuel type again.
 */
package com.example.antigravityapp.data

import android.content.Context
import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

class GasRepository(context: Context) {
    data class Config(val postalCode: String, val radiusKm: Int, val useGps: Boolean)

    private val prefs = context.getSharedPreferences("search_config", Context.MODE_PRIVATE)

    /**
     * The defaults apply until something has been saved.
     */
    fun getConfig() =
        Config(prefs.getString("postal_code", "28001")!!, prefs.getInt("radius_km", 10), prefs.getBoolean("use_gps", false))

    /**
     * Saving a postal code also turns GPS mode off; apply() writes the change in the background.
     */
    fun saveConfig(postalCode: String, radiusKm: Int) =
        prefs.edit().putString("postal_code", postalCode).putInt("radius_km", radiusKm).putBoolean("use_gps", false).apply()

    /**
     * The stored postal code is left unchanged.
     */
    fun saveGpsConfig(useGps: Boolean, radiusKm: Int) =
        prefs.edit().putBoolean("use_gps", useGps).putInt("radius_km", radiusKm).apply()

    // Around where the postal code's own stations stand.
    suspend fun getStations(postalCode: String, fuelTypeId: Int, radiusKm: Int): List<GasStation> {
        val stations = fetch(fuelTypeId)
        /**
         * The postal code must match exactly; with no match, the result is empty and no distance
         * filter runs.
         */
        val inCode = stations.filter { it.postalCode == postalCode }.ifEmpty { return emptyList() }
        /**
         * The centre is the mean latitude and the mean longitude; for example, stations at 40.0
         * and 40.2 give 40.1.
         */
        return near(stations, inCode.map { it.latitude }.average(), inCode.map { it.longitude }.average(), radiusKm)
    }

    suspend fun getStationsByCoords(lat: Double, lon: Double, fuelTypeId: Int, radiusKm: Int) =
        near(fetch(fuelTypeId), lat, lon, radiusKm)

    /**
     * distanceBetween writes the distance in metres into meters[0], and that single array is
     * reused for every station; a 5 km radius keeps stations up to and including 5000 m away.
     */
    private fun near(stations: List<GasStation>, lat: Double, lon: Double, radiusKm: Int): List<GasStation> {
        val meters = FloatArray(1)
        return stations.filter {
            Location.distanceBetween(lat, lon, it.latitude, it.longitude, meters)
            meters[0] <= radiusKm * 1000
        }.sortedBy { it.price }
    }

    /**
     * Runs on the IO dispatcher; the "fuel.api.base" system property, which the tests set,
     * replaces the default base URL.
     */
    private suspend fun fetch(fuelTypeId: Int) = withContext(Dispatchers.IO) {
        val base = System.getProperty("fuel.api.base",
            "https://sedeaplicaciones.minetur.gob.es/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres")
        // Any network or JSON failure throws to the caller.
        val list = JSONObject(URL("$base/FiltroProducto/$fuelTypeId").readText()).getJSONArray("ListaEESSPrecio")
        (0 until list.length()).map { i ->
            val station = list.getJSONObject(i)
            // Numbers arrive with decimal commas, so "1,459" becomes 1.459; any other text throws
            // NumberFormatException.
            fun number(key: String) = station.getString(key).replace(',', '.').toDouble()
            GasStation(station.getString("Rótulo"), station.getString("Dirección"), station.getString("C.P."),
                number("Latitud"), number("Longitud (WGS84)"), number("PrecioProducto"))
        }
    }
}
