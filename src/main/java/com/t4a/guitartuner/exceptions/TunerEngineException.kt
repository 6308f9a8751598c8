package com.t4a.guitartuner.exceptions

/**
 * Thrown by the tuner engine when the AudioRecord can't be stopped or released.
 */
class TunerEngineException(message: String) : Exception(message)
