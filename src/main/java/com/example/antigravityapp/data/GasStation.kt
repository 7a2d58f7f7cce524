/*
 * One station's name, address, postal code, position and price for one fuel.
 */
package com.example.antigravityapp.data

data class GasStation(
    val name: String,
    val address: String,
    val postalCode: String,
    val latitude: Double,
    val longitude: Double,
    val price: Double
)
