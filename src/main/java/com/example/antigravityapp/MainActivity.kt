/*
 * Builds the screen in code, with a row of three buttons above a scrolling column, and redraws
 * that column from each state the view model emits. Button clicks and dialogs pass the user's
 * choices to the view model: the fuel type, the postal code and radius, or a GPS fix. A GPS fix
 * may first need a permission request, whose result calls locate again with the radius kept in
 * radiusForLocation. State is collected in a main-thread scope that onDestroy cancels, so redraws
 * stop with the activity.
 */
package com.example.antigravityapp

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.example.antigravityapp.data.FuelType
import com.example.antigravityapp.data.GasRepository
import com.example.antigravityapp.ui.main.MainScreenUiState
import com.example.antigravityapp.ui.main.MainScreenUiState.Success
import com.example.antigravityapp.ui.main.MainScreenViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * Only the uiState collection runs in this scope.
     */
    private val scope = MainScope()
    private lateinit var viewModel: MainScreenViewModel
    private lateinit var content: LinearLayout
    /**
     * Radius given to the last locate call, kept so that locate can run again with it after the
     * permission is granted; it is 0 until locate is first called.
     */
    private var radiusForLocation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controls = LinearLayout(this)
        controls.addView(button(R.string.title_combustible) { chooseFuelType() })
        controls.addView(button(R.string.btn_configure) { configure() })
        // The lambda reads viewModel only when the button is clicked, and by then onCreate has
        // assigned it below.
        controls.addView(button(R.string.btn_retry) { viewModel.refresh() })
        content = column()
        // Only content sits inside the ScrollView, so the buttons stay fixed while the station
        // list scrolls.
        setContentView(column().apply { addView(controls); addView(ScrollView(context).apply { addView(content) }) })
        viewModel = MainScreenViewModel(GasRepository(this))
        // collect does not return by itself, so this coroutine runs until scope.cancel(); each
        // emitted state replaces the whole column through show.
        scope.launch { viewModel.uiState.collect { show(it) } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Redraws from scratch: a spinner for Loading or while a Success is saving config, the message
     * for Error, and for Success a header plus one text per station in the order the state gives.
     */
    private fun show(state: MainScreenUiState) {
        content.removeAllViews()
        // A Success can show the spinner and its list together while the config is being saved.
        if (state == MainScreenUiState.Loading || (state as? Success)?.isSavingConfig == true) content.addView(ProgressBar(this))
        if (state is MainScreenUiState.Error) text(state.message)
        if (state !is Success) return
        // Header example: useGps false, postal code 28001, 10 km and Gasóleo A give "CP 28001 · 10
        // km · Gasóleo A", with the prefix taken from cp_prefix.
        val place = if (state.useGps) getString(R.string.gps_location) else getString(R.string.cp_prefix, state.postalCode)
        text("$place · ${state.radiusKm} km · ${state.selectedFuelType.displayName}")
        if (state.stations.isEmpty()) text(getString(R.string.no_stations_found))
        for (station in state.stations) {
            // The station name is always the first line, and the tests read it from there.
            text("${station.name}\n${station.address}\n${getString(R.string.per_liter, station.price)}")
        }
        // In saved GPS mode the model waits for a location.
        if (state.useGps && state.latitude == null) locate(state.radiusKm)
    }

    /**
     * Items are listed in FuelType.entries order, so `which` indexes the same entry; for example,
     * item 1 is GASOLINA_98.
     */
    private fun chooseFuelType() {
        AlertDialog.Builder(this).setTitle(R.string.title_combustible)
            .setItems(FuelType.entries.map { it.displayName }.toTypedArray()) { _, which ->
                viewModel.updateFuelType(FuelType.entries[which])
            }.show()
    }

    /**
     * The fields are pre-filled from the current Success state, and left empty otherwise.
     */
    private fun configure() {
        val state = viewModel.uiState.value as? Success
        val form = column()
        val postalCode = field(form, R.string.postal_code_label, state?.postalCode)
        val radius = field(form, R.string.radius_label, state?.radiusKm)
        // Text that is not a number falls back to the current radius, then to 0; for example,
        // "abc" with a current radius of 10 gives 10.
        fun radiusKm() = radius.text.toString().toIntOrNull() ?: state?.radiusKm ?: 0
        // Apply sends the postal code exactly as typed, Use GPS ignores the postal code field, and
        // Close does nothing.
        AlertDialog.Builder(this).setTitle(R.string.search_config).setView(form)
            .setPositiveButton(R.string.btn_apply_config) { _, _ -> viewModel.updateConfig(postalCode.text.toString(), radiusKm()) }
            .setNeutralButton(R.string.btn_use_gps) { _, _ -> locate(radiusKm()) }
            .setNegativeButton(R.string.btn_close, null).show()
    }

    /**
     * Either asks for permission and returns, or reads the cached GPS fix and passes it on.
     */
    private fun locate(radiusKm: Int) {
        radiusForLocation = radiusKm
        if (checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
            // The grant comes back through onRequestPermissionsResult, which calls locate again.
            return requestPermissions(arrayOf(ACCESS_FINE_LOCATION), 1)
        }
        // Only the last known GPS fix is read, and no new fix is requested; without one, the
        // method returns and the view model is not told.
        val location = getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return
        viewModel.updateLocation(location.latitude, location.longitude, radiusKm)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // One permission is requested, so only the first result counts; a denial does nothing.
        if (grantResults.firstOrNull() == PERMISSION_GRANTED) locate(radiusForLocation)
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun text(value: String, parent: LinearLayout = content) = parent.addView(TextView(this).apply { text = value })

    /**
     * Adds a label and then the EditText, so each field takes two children of form; a null value
     * leaves the field empty.
     */
    private fun field(form: LinearLayout, label: Int, value: Any?) =
        EditText(this).also { text(getString(label), form); it.setText(value?.toString()); form.addView(it) }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply { setText(label); setOnClickListener { onClick() } }
}
