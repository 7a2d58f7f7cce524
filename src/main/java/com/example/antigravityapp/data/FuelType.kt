/*
 * Fuel types to choose from, each pairing a product id with its display name.
 */
package com.example.antigravityapp.data

enum class FuelType(val id: Int, val displayName: String) {
    GASOLINA_95(1, "Gasolina 95 E5"),
    GASOLINA_98(3, "Gasolina 98 E5"),
    GASOLEO_A(4, "Gasóleo A"),
    GASOLEO_PREMIUM(5, "Gasóleo Premium")
}
