/*
 * Shows a target note in large white centred text over the top-area background, with an optional
 * smaller gray line under it. The note is an AnnotatedString, so the caller can style parts of it.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.ui.theme.dejaVuSansFamily

@Composable
fun TargetNoteView(
  modifier: Modifier = Modifier,
  targetNote: AnnotatedString,
  additionalInfo: String? = null,
) {
  // The Box centres the column both ways within whatever size the caller's modifier gives it.
  Box(
    modifier.background(Colors.topAreaBackground),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The Column aligns its children at Start, so each Text fills the width and centres its own
      // text.
      Text(
        modifier = Modifier.fillMaxWidth(),
        text = targetNote,
        color = Color.White,
        fontSize = 36.sp,
        fontFamily = dejaVuSansFamily,
        textAlign = TextAlign.Center,
      )
      // When additionalInfo is null the second line is left out entirely, but an empty string
      // still adds a Text.
      if (additionalInfo != null) {
        Text(
          modifier = Modifier.fillMaxWidth(),
          text = additionalInfo,
          color = Colors.lightGray,
          fontSize = 16.sp,
          fontFamily = dejaVuSansFamily,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}
