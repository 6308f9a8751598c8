/*
 * Pairs a language's display name with its code; both fields are mutable and may be null.
 */
package com.t4a.guitartuner.models

class LanguageSpinnerItem(var name: String?, var code: String?)
