/*
 * Suspending helper that opens the Material3 drawer through DrawerState.open, so it must run
 * inside a coroutine.
 */
package com.t4a.guitartuner.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
