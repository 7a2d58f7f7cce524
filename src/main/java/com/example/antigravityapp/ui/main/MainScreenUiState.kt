/*
 * Models the screen as one of three states: loading, an error carrying a message, or a station
 * list together with the postal code, radius and fuel type it shows.
 */
package com.example.antigravityapp.ui.main

import com.example.antigravityapp.data.FuelType
import com.example.antigravityapp.data.GasStation

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Error(val message: String) : MainScreenUiState
    /**
     * Latitude and longitude default to null, so a Success can be built without coordinates;
     * isSavingConfig and useGps default to false.
     */
    data class Success(
        val stations: List<GasStation>,
        val postalCode: String,
        val radiusKm: Int,
        val selectedFuelType: FuelType,
        val isSavingConfig: Boolean = false,
        val latitude: Double? = null,
        val longitude: Double? = null,
        val useGps: Boolean = false
    ) : MainScreenUiState
}
