package com.lanvevio.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import android.content.Context

/**
 * The vehicles this app knows about (make/model/year), the selected vehicle and the fuel-price currency.
 * The selection and currency are remembered locally in SharedPreferences.
 */
object CarCatalog {

    class Make(val id: String, val name: String)

    class Model(val id: String, val makeId: String, val name: String, val year: Int, val imageRes: Int?) {
        /**
         * Throws if no make has this makeId, so every entry in models must use an id listed in
         * makes.
         */
        val make: Make get() = makes.first { it.id == makeId }
        val title: String get() = "${make.name} $name"
    }

    val makes = listOf(Make("honda", "Honda"))

    val models = listOf(
        Model("honda_elevate_2026", "honda", "Elevate", 2026, R.drawable.car_honda_elevate_2026),
        Model("honda_elevate_2023", "honda", "Elevate", 2023, R.drawable.car_honda_elevate_2023)
    )

    /**
     * Newest year first: the 2026 Elevate comes before the 2023 one. An unknown makeId gives an
     * empty list.
     */
    fun modelsOf(makeId: String): List<Model> = models.filter { it.makeId == makeId }.sortedByDescending { it.year }
    fun model(id: String?): Model? = models.firstOrNull { it.id == id }

    /** The selected vehicle — null until one is picked. Compose-observable. */
    val selected: MutableState<Model?> = mutableStateOf<Model?>(null)

    private var prefs: SharedPreferences? = null
    private var currencyCode: String? = null

    /** The stored fuel-price currency — null when none is saved. */
    val currency: String? get() = currencyCode

    fun init(context: Context) {
        // Loads only once. Later calls keep the in-memory selection and currency rather than
        // reloading them.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("car", Context.MODE_PRIVATE)
        // A stored id that is no longer in models maps to null, so the vehicle reads as not
        // picked.
        selected.value = model(p.getString("modelId", null))
        currencyCode = p.getString("currency", null)
        prefs = p
    }

    /** Store the fuel-price currency; blank clears it. */
    fun setCurrency(symbol: String?) {
        currencyCode = symbol?.takeIf { it.isNotBlank() }
        // Before init, prefs is null. The currency then changes in memory but is not saved.
        prefs?.edit()?.putString("currency", currencyCode)?.apply()
    }

    fun select(model: Model?) {
        selected.value = model
        // Like setCurrency, this only persists after init; a null model stores a null id.
        prefs?.edit()?.putString("modelId", model?.id)?.apply()
    }
}
