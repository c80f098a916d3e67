package com.lanvevio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// In-memory snapshot of the last loaded dashboard data, kept for the
// lifetime of the process.
internal object HomeCache { var data by mutableStateOf<HomeData?>(null) }
