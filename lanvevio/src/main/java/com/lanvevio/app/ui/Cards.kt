/*
 * Shared card and stat building blocks for the app's screens, drawn from the current MaterialTheme
 * colours and type and keeping no state of their own. SectionCard is the outer container; its
 * header row appears only when a title, trailing content or onOpen is given. StatGrid lays tiles
 * out in pairs by handing each one a weighted Modifier, which StatTile takes as its modifier
 * parameter. KeyStats is a single row of equal columns, while Pill, IconLeadText and LegendDot are
 * small inline labels. Legend and StatusChip are thin wrappers over IconLeadText and Pill.
 */
package com.lanvevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Rounded card with an optional header (icon, title, trailing content, and a chevron when it
 *  opens something). The whole card takes the tap when [onOpen] or [onClick] is set. */
@Composable
fun SectionCard(
    title: String? = null,
    icon: Int? = null,
    onOpen: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // onOpen wins over onClick when both are set, so onClick is then never called; with neither
    // set the card gets no clickable and ignores taps.
    val tap = onOpen ?: onClick
    // Clipping before clickable keeps the tap ripple inside the rounded corners; the Surface shape
    // only draws the background.
    Surface(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .then(if (tap != null) Modifier.clickable(onClick = tap) else Modifier),
        shape = RoundedCornerShape(20.dp),
        color = cs.surfaceContainer,
    ) {
        Column(Modifier.padding(16.dp)) {
            // An icon alone does not bring up the header; it is drawn only inside a header that a
            // title, trailing content or onOpen has opened.
            if (title != null || trailing != null || onOpen != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (icon != null) {
                        Icon(painterResource(icon), null, tint = cs.primary, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    // The weighted title fills the leftover width and pushes trailing content and
                    // the chevron to the end; a null title becomes empty text so that push still
                    // happens.
                    Text(title ?: "", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    trailing?.invoke()
                    if (onOpen != null) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = cs.onSurfaceVariant)
                    }
                }
                // The 12 dp gap between header and content is added only together with the header.
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}

/** Two tiles a row; each cell gets an equal share of the width. */
@Composable
fun StatGrid(items: List<@Composable (Modifier) -> Unit>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(2) pairs the items in order, e.g. five items give rows of 2, 2 and 1.
        items.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each lambda must apply the Modifier it receives; the equal split only works if
                // the weight reaches the tile.
                row.forEach { it(Modifier.weight(1f)) }
                // An odd last tile keeps half the width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** A label over a large value with its unit, and an optional sub-line. */
@Composable
fun StatTile(
    label: String,
    value: String,
    unit: String = "",
    modifier: Modifier = Modifier,
    sub: String? = null,
    accent: Color? = null,
) {
    val cs = MaterialTheme.colorScheme
    // The caller's modifier comes first, so a weight from StatGrid sizes the whole tile before
    // clipping, background and padding apply.
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainerLow)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant, maxLines = 1)
        // Bottom alignment plus the unit's 3 dp bottom padding lifts the smaller unit text off the
        // row's lower edge beside the large value.
        Row(verticalAlignment = Alignment.Bottom) {
            // accent recolours only the value; the label, unit and sub-line keep onSurfaceVariant.
            Text(value, style = StatValueStyle, color = accent ?: cs.onSurface, maxLines = 1)
            // The default empty unit draws nothing, so no lone leading space is added after the
            // value.
            if (unit.isNotEmpty()) {
                Text(" $unit", style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 3.dp))
            }
        }
        if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
    }
}

/** A row of headline numbers, each with its unit and label. */
@Composable
fun KeyStats(stats: List<KeyStat>) {
    val cs = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth()) {
        // Every stat gets weight 1, so n stats split the row into n equal columns, e.g. four stats
        // take a quarter each.
        stats.forEach { s ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(s.value, style = StatValueStyle, maxLines = 1)
                    if (s.unit.isNotEmpty()) {
                        Text(" ${s.unit}", style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant,
                            modifier = Modifier.padding(bottom = 3.dp))
                    }
                }
                Text(s.label, style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant)
            }
        }
    }
}

/** Small rounded label, optionally led by an icon. */
@Composable
fun Pill(
    text: String,
    bg: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
    fg: Color = MaterialTheme.colorScheme.primary,
    icon: Int? = null,
) {
    // The Int argument to RoundedCornerShape is a percentage, so 50 gives fully rounded ends at
    // any height.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // The icon is tinted with fg so it matches the text colour.
            Icon(painterResource(icon), null, tint = fg, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = fg, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** Text led by a small icon in the same colour; no icon, text alone. */
@Composable
fun IconLeadText(text: String, icon: Int?, style: TextStyle, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(painterResource(icon), null, tint = color, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(text, style = style, color = color)
    }
}

/** A coloured dot and its label; an empty label draws the dot alone. */
@Composable
fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clipping to CircleShape before the background turns the 8 dp box into a round dot.
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        if (label.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A tinted icon and its label. */
@Composable
fun Legend(src: Int, color: Color, label: String) {
    // src is not nullable, so unlike a direct IconLeadText call a legend always has an icon.
    IconLeadText(label, src, MaterialTheme.typography.labelSmall, color)
}

/** A small status label in its colour, over the same colour faded. */
@Composable
fun StatusChip(text: String, color: Color) {
    // Uses a 12 percent faded background instead of Pill's default 15 percent primary, and no
    // icon.
    Pill(text, color.copy(alpha = 0.12f), color)
}
