package com.lanvevio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colores de los eventos. Frenada/aceleración/giro reutilizan la paleta de combustible
 *  (rojo/verde/naranja); el resto son tonos fijos. */
object EventColors {
    /**
     * These are composable because they delegate to FuelColors. The fixed tones below can be read
     * outside composition.
     */
    @Composable fun brake(): Color = FuelColors.red()
    @Composable fun accel(): Color = FuelColors.green()
    @Composable fun turn(): Color = FuelColors.orange()
    val refuel = Color(0xFF42A5F5)   // azul
    val gap = Color(0xFFAB47BC)      // morado
    val resumed = Color(0xFF26A69A)  // verde azulado
    val other = Color(0xFF90A4AE)    // gris azulado
}
