package com.t4a.guitartuner.utils

/**
 * Formats notes in the notation stored in Prefs. Koin hands it to ComposeViewModel.
 */
class NoteFormatter(private val prefs: Prefs)
