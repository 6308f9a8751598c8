package com.t4a.guitartuner.utils

/**
 * The notations in which note names are shown, each with the names of the twelve semitones from C.
 */
enum class NoteLanguages(val names: List<String>) {
    Standard(listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")),
    Solfege(listOf("Do", "Do#", "Re", "Re#", "Mi", "Fa", "Fa#", "Sol", "Sol#", "La", "La#", "Si"))
}
