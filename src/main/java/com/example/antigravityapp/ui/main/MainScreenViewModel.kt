/*
 * Drives a screen that lists fuel stations. On creation it reads the saved config and either loads
 * stations for a postal code or enters GPS mode and waits for coordinates. Each public call reads
 * the current Success state, works out the query from it and starts a coroutine in viewModelScope.
 * That coroutine asks GasRepository for stations and publishes a new Success or an Error. All
 * state lives in one MutableStateFlow that is exposed read-only.
 */
package com.example.antigravityapp.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.antigravityapp.data.FuelType
import com.example.antigravityapp.data.GasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds one MainScreenUiState for the screen. Every load failure replaces it with Error, and the
 * public update methods act only on Success, except refresh, which loads again after an error.
 */
class MainScreenViewModel(
    private val gasRepository: GasRepository
) : ViewModel() {

    /**
     * Starts as Loading, so collectors get a value before the init coroutine has run.
     */
    private val _uiState = MutableStateFlow<MainScreenUiState>(MainScreenUiState.Loading)
    val uiState: StateFlow<MainScreenUiState> = _uiState.asStateFlow()

    init {
        // Runs when the ViewModel is built; refresh also calls it to recover from Error.
        loadInitialData()
    }

    private fun loadInitialData() {
        viewModelScope.launch {
            _uiState.value = MainScreenUiState.Loading
            try {
                val lastConfig = gasRepository.getConfig()
                // The fuel type is not read from the config, so every initial load, including a
                // retry after Error, resets the selection to this value.
                val fuelType = FuelType.GASOLEO_A // Default

                if (lastConfig.useGps) {
                    // No stations yet: they are loaded once a location is provided
                    _uiState.value = MainScreenUiState.Success(
                        stations = emptyList(),
                        postalCode = "GPS",
                        radiusKm = lastConfig.radiusKm,
                        selectedFuelType = fuelType,
                        useGps = true
                    )
                } else {
                    val stations = gasRepository.getStations(lastConfig.postalCode, fuelType.id, lastConfig.radiusKm)
                    _uiState.value = MainScreenUiState.Success(
                        stations = stations,
                        postalCode = lastConfig.postalCode,
                        radiusKm = lastConfig.radiusKm,
                        selectedFuelType = fuelType,
                        useGps = false
                    )
                }
            } catch (e: Exception) {
                // Catches failures from both getConfig and getStations; when the exception has no
                // message, this default text is shown.
                _uiState.value = MainScreenUiState.Error(e.message ?: "Error al cargar datos iniciales")
            }
        }
    }

    /**
     * Refresh does nothing while the state is Loading.
     */
    fun refresh() {
        val state = _uiState.value
        if (state is MainScreenUiState.Success) {
            // GPS mode without coordinates, as right after an initial load with useGps, takes the
            // postal-code branch.
            if (state.useGps && state.latitude != null && state.longitude != null) {
                fetchStationsByCoords(state.latitude, state.longitude, state.selectedFuelType, state.radiusKm)
            } else {
                // In that GPS case postalCode holds the marker "GPS", and that string is passed to
                // getStations as the postal code.
                fetchStationsByCp(state.postalCode, state.selectedFuelType, state.radiusKm)
            }
        } else if (state is MainScreenUiState.Error) {
            loadInitialData()
        }
    }

    fun updateFuelType(fuelType: FuelType) {
        val state = _uiState.value
        if (state is MainScreenUiState.Success) {
            // The new selection is published at once; the fetch receives the parameter because
            // state is the snapshot from before this change.
            _uiState.value = state.copy(selectedFuelType = fuelType)
            if (state.useGps && state.latitude != null && state.longitude != null) {
                fetchStationsByCoords(state.latitude, state.longitude, fuelType, state.radiusKm)
            } else {
                fetchStationsByCp(state.postalCode, fuelType, state.radiusKm)
            }
        }
    }

    fun updateConfig(postalCode: String, radiusKm: Int) {
        val state = _uiState.value
        if (state is MainScreenUiState.Success) {
            viewModelScope.launch {
                // Keeps the current stations visible with isSavingConfig instead of switching to
                // Loading.
                _uiState.value = state.copy(isSavingConfig = true)
                try {
                    // The config is saved before fetching; if saving fails, no fetch happens and
                    // the shown stations are replaced by Error.
                    gasRepository.saveConfig(postalCode, radiusKm)
                    val stations = gasRepository.getStations(postalCode, state.selectedFuelType.id, radiusKm)
                    // A new Success is built rather than a copy, which leaves GPS mode (useGps
                    // false) and clears isSavingConfig.
                    _uiState.value = MainScreenUiState.Success(
                        stations = stations,
                        postalCode = postalCode,
                        radiusKm = radiusKm,
                        selectedFuelType = state.selectedFuelType,
                        isSavingConfig = false,
                        useGps = false
                    )
                } catch (e: Exception) {
                    _uiState.value = MainScreenUiState.Error(e.message ?: "Error al actualizar configuración")
                }
            }
        }
    }

    fun updateLocation(lat: Double, lon: Double, radiusKm: Int) {
        val state = _uiState.value
        if (state is MainScreenUiState.Success) {
            // Coordinates are stored before the fetch so that a later refresh or fuel change can
            // reuse them through fetchStationsByCoords.
            _uiState.value = state.copy(
                latitude = lat,
                longitude = lon,
                radiusKm = radiusKm,
                useGps = true
            )
            // The GPS config is saved in its own coroutine, and the fetch below does not wait for
            // it.
            viewModelScope.launch {
                gasRepository.saveGpsConfig(true, radiusKm)
            }
            fetchStationsByCoords(lat, lon, state.selectedFuelType, radiusKm)
        }
    }

    /**
     * Unlike updateConfig, this replaces the whole state with Loading, so the previous stations
     * are hidden during the request.
     */
    private fun fetchStationsByCp(cp: String, fuelType: FuelType, radiusKm: Int) {
        viewModelScope.launch {
            _uiState.value = MainScreenUiState.Loading
            try {
                val stations = gasRepository.getStations(cp, fuelType.id, radiusKm)
                _uiState.value = MainScreenUiState.Success(
                    stations = stations,
                    postalCode = cp,
                    radiusKm = radiusKm,
                    selectedFuelType = fuelType,
                    useGps = false
                )
            } catch (e: Exception) {
                _uiState.value = MainScreenUiState.Error(e.message ?: "Error al obtener estaciones")
            }
        }
    }

    private fun fetchStationsByCoords(lat: Double, lon: Double, fuelType: FuelType, radiusKm: Int) {
        viewModelScope.launch {
            _uiState.value = MainScreenUiState.Loading
            try {
                val stations = gasRepository.getStationsByCoords(lat, lon, fuelType.id, radiusKm)
                // postalCode is set to "GPS" while coordinates are kept, so refresh and
                // updateFuelType take the coordinates branch next time.
                _uiState.value = MainScreenUiState.Success(
                    stations = stations,
                    postalCode = "GPS",
                    radiusKm = radiusKm,
                    selectedFuelType = fuelType,
                    latitude = lat,
                    longitude = lon,
                    useGps = true
                )
            } catch (e: Exception) {
                // On failure the coordinates are lost with the Success state; a refresh then goes
                // through loadInitialData.
                _uiState.value = MainScreenUiState.Error(e.message ?: "Error al obtener estaciones por coordenadas")
            }
        }
    }
}
