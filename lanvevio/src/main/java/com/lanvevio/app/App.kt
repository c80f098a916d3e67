/*
 * Builds the app's top-level navigation from two saved values: the chosen tab and a stack of route
 * strings shown above the tab pages. App shows either the tab host or the route on top of the
 * stack. The push, pop and showDay helpers build new stack lists and hand them to the setter they
 * are given. Each screen keeps its remembered state in one SaveableStateHolder under a route#depth
 * key, and pop clears that key, so a popped screen starts fresh next time. Tabs draws the pages
 * under a floating pill-shaped bar and a gradient scrim, and BarItems draws one equal-width item
 * per Tab entry.
 */
package com.lanvevio.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvevio.app.ui.DayScreen
import com.lanvevio.app.ui.DayTabs
import com.lanvevio.app.ui.FuelScreen
import com.lanvevio.app.ui.LocalBottomBarSpace
import com.lanvevio.app.ui.SettingsScreen
import com.lanvevio.app.ui.DiagnosticsScreen
import com.lanvevio.app.ui.TripDetailScreen
import com.lanvevio.app.ui.HomeScreen
import com.lanvevio.app.ui.TripsScreen
import com.lanvevio.app.ui.ElevateTheme
import java.time.LocalDate

@Composable
fun AppRoot() = ElevateTheme { App() }

@Composable
fun App() {
    // Tabs survive rotation + process death.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    // Holds route strings "trip:<id>", "day:<ISO date>", "settings" or "diag". The last element is
    // the visible screen, and an empty list shows the tabs. Every change replaces the list instead
    // of mutating it.
    var stack by rememberSaveable { mutableStateOf(listOf<String>()) }
    // One holder stores every destination's saved state; pop uses it to discard the state of the
    // screen it removes.
    val saved = rememberSaveableStateHolder()
    // Back first pops the stack, and only at tab level does it return to HOME. On HOME with an
    // empty stack the handler is disabled, so the system handles back.
    BackHandler(enabled = stack.isNotEmpty() || tab != Tab.HOME) {
        if (stack.isNotEmpty()) pop(saved, stack) { stack = it } else tab = Tab.HOME
    }
    // Drilldown transitions slide horizontally; every destination keeps its
    // scroll & form state via rememberSaveable + the saveable state holder
    // (keyed by destination + depth).
    val top = stack.lastOrNull()
    // The target pairs the route with the depth, so swapping one day for another at the same depth
    // is still a new target. forward is true when depth grows or stays equal. For example, depth
    // 1→2 slides the new screen in from a third of the width on the right, and 2→1 slides it in
    // from the left.
    AnimatedContent(
        targetState = (top ?: "tabs") to stack.size,
        transitionSpec = {
            val forward = targetState.second >= initialState.second
            (slideInHorizontally(tween(250)) { if (forward) it / 3 else -it / 3 } + fadeIn(tween(250)))
                .togetherWith(slideOutHorizontally(tween(250)) { if (forward) -it / 3 else it / 3 } + fadeOut(tween(200)))
        },
        label = "nav",
    ) { (route, depth) ->
        saved.SaveableStateProvider(key = "$route#$depth") {
            // The tab host nests per-tab state under "tab:<name>" keys inside the "tabs#0" key, so
            // switching tabs keeps each tab's scroll.
            if (route == "tabs") Tabs(
                tab = tab,
                onTab = { tab = it },
                content = { t ->
                    saved.SaveableStateProvider(key = "tab:${t.name}") {
                        when (t) {
                            // Opening a day calls DayTabs.reset() before pushing. Opening fuel
                            // switches tabs instead of pushing a route.
                            Tab.HOME -> HomeScreen(
                                onOpenTrip = { push(stack) { stack = it }("trip:$it") },
                                onOpenDay = { DayTabs.reset(); push(stack) { stack = it }("day:$it") },
                                onOpenFuel = { tab = Tab.FUEL },
                            )
                            Tab.TRIPS -> TripsScreen(
                                onOpenTrip = { push(stack) { stack = it }("trip:$it") },
                                onOpenDay = { DayTabs.reset(); push(stack) { stack = it }("day:$it") },
                            )
                            Tab.FUEL -> FuelScreen()
                            // Settings reached as a tab gets no back action; when pushed as
                            // "settings" it gets one.
                            Tab.MORE -> SettingsScreen(onBack = null, onDiagnostics = { push(stack) { stack = it }("diag") })
                        }
                    }
                },
            )
            else when {
                // The text after the prefix must parse as a Long; any other text makes toLong
                // throw.
                route.startsWith("trip:") -> TripDetailScreen(
                    tripId = route.removePrefix("trip:").toLong(),
                    onBack = { pop(saved, stack) { stack = it } },
                )
                // LocalDate.parse reads the ISO form that LocalDate.toString writes in showDay.
                // Moving to another day goes through showDay, so days don't pile up on the stack.
                route.startsWith("day:") -> DayScreen(
                    date = LocalDate.parse(route.removePrefix("day:")),
                    onBack = { pop(saved, stack) { stack = it } },
                    onTrip = { push(stack) { stack = it }("trip:$it") },
                    onDay = { d -> showDay(stack, saved, { stack = it }, d) },
                )
                route == "settings" -> SettingsScreen(
                    onBack = { pop(saved, stack) { stack = it } },
                    onDiagnostics = { push(stack) { stack = it }("diag") },
                )
                route == "diag" -> DiagnosticsScreen(onBack = { pop(saved, stack) { stack = it } })
            }
        }
    }
}
/**
 * Returns a pusher bound to the stack as it was when the lambda was built. Calling it with
 * "trip:7" on ["day:X"] sets ["day:X", "trip:7"].
 */
private fun push(stack: List<String>, set: (List<String>) -> Unit): (String) -> Unit =
    { set(stack + it) }
/**
 * Does nothing on an empty stack, so an extra back call can't remove below the tab level.
 */
private fun pop(saved: SaveableStateHolder, stack: List<String>, set: (List<String>) -> Unit) {
    if (stack.isEmpty()) return
    // The key must match the one App built for this screen: the route plus the current size, which
    // equals the depth AnimatedContent received.
    saved.removeState("${stack.last()}#${stack.size}")
    set(stack.dropLast(1))
}
// Replaces a day already on top of the stack instead of stacking a second one.
internal fun showDay(
    stack: List<String>,
    saved: SaveableStateHolder,
    set: (List<String>) -> Unit,
    date: LocalDate,
) {
    val top = stack.lastOrNull()
    // For example, ["trip:7", "day:A"] becomes ["trip:7", "day:B"] and stays at depth 2, while
    // ["trip:7"] grows to ["trip:7", "day:B"]. pop first drops day A's saved state. Its own set
    // call is then overwritten by the replacement list, which is built from the same original
    // stack.
    if (top != null && top.startsWith("day:")) {
        pop(saved, stack, set)
        set(stack.dropLast(1) + "day:$date")
    } else {
        set(stack + "day:$date")
    }
}

@Composable
private fun Tabs(tab: Tab, onTab: (Tab) -> Unit, content: @Composable (Tab) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // Holds the measured bar height in pixels. It is 0 until the first onSizeChanged, so on the
    // first frame pages reserve only the 12 dp gap.
    var barPx by remember { mutableIntStateOf(0) }
    val gap = 12.dp
    val barH = with(density) { barPx.toDp() }
    // Pages scroll under the transparent bar; tabs publish their bottom scroll
    // space so content ends above the bar (nothing is ever permanently hidden).
    Box(Modifier.fillMaxSize().background(cs.background)) {
        // Publishes the bar height plus the gap to every tab page through LocalBottomBarSpace.
        CompositionLocalProvider(LocalBottomBarSpace provides barH + gap) {
            Crossfade(tab, label = "tab", animationSpec = tween(180), content = content)
        }
        // Plain bottom scrim: deep enough for the scrollbar to read against,
        // transparent at the top edge — pages scroll across the whole width.
        val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // The scrim covers the nav inset, the gap, the bar and 36 dp above it.
        val barTotal = navBottom + gap + barH + 36.dp
        val scrimStart = navBottom + gap + barH * 0.6f   // nav inset + gap + 60% of the bar
        // f is the share of the scrim's height from its bottom up to 60% of the bar's height. The
        // gradient runs top to bottom, so 1 - f marks that point. For example, a 24 dp inset and a
        // 64 dp bar give barTotal 136 dp and scrimStart 74.4 dp, so f ≈ 0.547. That puts alpha
        // 0.55 at about 0.25 and alpha 0.92 at about 0.45 of the height, fully opaque at the
        // bottom.
        val f = scrimStart / barTotal
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(barTotal).background(
                Brush.verticalGradient(
                    0f to cs.background.copy(alpha = 0f),
                    ((1f - f) * 0.55f) to cs.background.copy(alpha = 0.55f),
                    (1f - f) to cs.background.copy(alpha = 0.92f),
                    1f to cs.background,
                )
            )
        )
        // 50 is a percentage of the size, so both ends of the bar are fully rounded into a pill.
        val shape = RoundedCornerShape(50)
        // Light theme floats over content: lift it with a soft shadow.
        // Dark theme sits on the background: border instead (no shadow).
        val dark = isSystemInDarkTheme()
        // The bar's measured height is written to barPx, which moves the scrim and the published
        // bottom space. A change recomposes Tabs with the new values.
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = gap).onSizeChanged { barPx = it.height },
            shape = shape,
            color = cs.surfaceContainer,
            shadowElevation = if (dark) 0.dp else 16.dp,
            border = if (dark) BorderStroke(1.dp, cs.outlineVariant) else null,
        ) {
            BarItems(tab, onTab, Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
        }
    }
}
// All tabs share the bar equally; icon and label tint with selection.
// Active tint = Material primary.
@Composable
private fun BarItems(tab: Tab, onTab: (Tab) -> Unit, modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Adds one item per Tab entry in declaration order, each weighted 1f so all items share
        // the width equally.
        Tab.entries.forEach { t ->
            val sel = t == tab
            val tint = if (sel) cs.primary else cs.onSurfaceVariant
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                    .selectable(selected = sel, onClick = { onTab(t) }, role = Role.Tab)
                    .padding(vertical = 8.dp),
            ) {
                // A tab with a drawable icon must also have iconOff, since the unselected case
                // dereferences it with !!. Tabs with no icon fall back to the filled or outlined
                // Home vector.
                val icon = if (t.icon != null) painterResource(if (sel) t.icon else t.iconOff!!)
                else if (sel) rememberVectorPainter(Icons.Filled.Home)
                else rememberVectorPainter(Icons.Outlined.Home)
                Icon(painter = icon, contentDescription = null, tint = tint, modifier = Modifier.size(26.dp))
                Spacer(Modifier.height(4.dp))
                Text(
                    t.label,
                    color = tint,
                    fontSize = 12.sp,
                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}
