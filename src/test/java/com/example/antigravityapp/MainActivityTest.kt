/*
 * Robolectric tests that run MainActivity end to end against a local FuelPriceService. Each test
 * instance starts that server and points the "fuel.api.base" property at it, so the repository
 * fetches from it. The tests click buttons by their label text, fill in dialogs, and poll until a
 * header text and the expected station names appear. Fetches run on the IO dispatcher, so await
 * idles the main looper and sleeps between checks. Saved settings carry over to a later start()
 * within the same test, and the persistence tests rely on this.
 */
package com.example.antigravityapp

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import stubs.FuelPriceService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val service = FuelPriceService().also { System.setProperty("fuel.api.base", it.url) }
    /**
     * Station names expected for the default search, in the order shown.
     */
    private val madrid = listOf("BP", "REPSOL", "CEPSA")

    @After
    fun stopService() = service.close()

    @Test
    fun startListsTheStationsWithinTheRadiusOfTheSavedPostalCodeCheapestFirst() {
        start().await("CP 28001 · 10 km · Gasóleo A", madrid)
    }

    @Test
    fun choosingAFuelTypeListsTheStationsThatSellIt() {
        val screen = start().await("Gasóleo A", madrid)
        screen.click(R.string.title_combustible)
        // Item 1 is "Gasolina 98 E5" in FuelType order.
        shadowOf(getLatestAlertDialog()).clickOnItem(1)
        screen.await("Gasolina 98 E5", listOf("REPSOL", "BP"))
    }

    @Test
    fun aConfiguredSearchIsListedAndKeptByANewStartAndAPostalCodeWithNoStationListsNone() {
        // Postal code 99999 has no stations, so the list is empty and the no-stations text
        // appears.
        start().await("CP 28001", madrid).configure("45001", "100", BUTTON_POSITIVE).await("CP 45001 · 100 km", listOf("GALP") + madrid)
        start().await("CP 45001 · 100 km", listOf("GALP") + madrid)
            .configure("99999", "1000", BUTTON_POSITIVE).await("No se encontraron", emptyList())
    }

    @Test
    fun gpsListsTheStationsAroundTheDeviceAndANewStartLocatesItAgain() {
        val application = RuntimeEnvironment.getApplication()
        // With the permission granted and a cached fix set, locate reads the fix without asking
        // for permission.
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION)
        val toledo = Location(GPS_PROVIDER).apply { latitude = 39.86; longitude = -4.02 }
        shadowOf(application.getSystemService(LocationManager::class.java)).setLastKnownLocation(GPS_PROVIDER, toledo)
        // The neutral button is Use GPS, here with a radius of 5 km.
        start().await("CP 28001", madrid).configure("28001", "5", BUTTON_NEUTRAL).await("Ubicación GPS · 5 km", listOf("GALP"))
        start().await("Ubicación GPS · 5 km", listOf("GALP"))
    }

    @Test
    fun retryFetchesAgainAndAfterAnErrorLoadsOnceTheServiceAnswers() {
        val screen = start().await("CP 28001", madrid)
        // The server has no handler under this path, so the fetch fails and the error text shown
        // contains the path.
        System.setProperty("fuel.api.base", service.url + "/missing")
        screen.click(R.string.btn_retry)
        screen.await("/missing/FiltroProducto/4", emptyList())
        System.setProperty("fuel.api.base", service.url)
        screen.click(R.string.btn_retry)
        screen.await("CP 28001", madrid)
    }

    /**
     * setup() takes a fresh activity through create, start and resume.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Matches each view whose text contains the string, ignoring case; buttons match too, since
     * they are TextViews.
     */
    private fun MainActivity.find(text: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.map { it as TextView }

    private fun MainActivity.click(label: Int) = find(getString(label))[0].performClick()

    /**
     * Polls up to 200 times, 25 ms apart, for about 5 seconds. Station texts are found by "€/L",
     * and the first lines must equal the expected names in order; otherwise the method throws.
     */
    private fun MainActivity.await(text: String, stations: List<String>): MainActivity {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (find(text).isNotEmpty() && find("€/L").map { it.text.lines()[0] } == stations) return this
            Thread.sleep(25)
        }
        error("Not shown: $text $stations")
    }

    private fun MainActivity.configure(postalCode: String, radiusKm: String, button: Int) = apply {
        click(R.string.btn_configure)
        val dialog = getLatestAlertDialog() as AlertDialog
        // Children 1 and 3 are the EditTexts, because field() adds each label before its input.
        val form = shadowOf(dialog).view as ViewGroup
        (form.getChildAt(1) as TextView).text = postalCode
        (form.getChildAt(3) as TextView).text = radiusKm
        dialog.getButton(button).performClick()
    }
}
