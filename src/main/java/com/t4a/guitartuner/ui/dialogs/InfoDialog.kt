/*
 * Shows a modal card with a centred title and start-aligned body text, both read as string
 * resources from the given InfoDialogs value. Dismissal by back press or an outside tap, as the
 * platform Dialog reports it, only calls onDismissRequest, so the caller must clear its own state
 * to close the card. A null value renders nothing.
 */
package com.t4a.guitartuner.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.t4a.guitartuner.ui.theme.Colors

import timber.log.Timber

@Composable
fun InfoDialog(dialogs: InfoDialogs? = null, onDismissRequest: () -> Unit) {

    // Logged on every composition before the null check, so even empty renders appear in the log.
    Timber.d("ComposeRendering: InfoDialog")

        if (dialogs == null) return

        // Turning off the platform default width lets the card size itself to 80% of the window
        // width instead of the dialog's fixed default.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {


            // Shadow comes before clip so the elevation outline is drawn outside the rounded clip;
            // padding comes after background so the white fill also covers the 24dp inner margin.
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(16.dp),
                    )
                    .fillMaxWidth(0.8f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {

                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // The title spans the full column width so TextAlign.Center can centre it,
                    // while the body below stays start-aligned.
                    Text(
                        text = stringResource(dialogs.title),
                        modifier = Modifier.fillMaxWidth(),
                        color = Colors.topAreaBackground,
                        fontSize = 22.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(12.dp))

                    Box(modifier = Modifier.padding(8.dp), contentAlignment = Alignment.TopStart) {
                        Text(
                            text = stringResource(dialogs.text),
                            color = Colors.mediumGray,
                            fontSize = 14.sp,
                            lineHeight = 17.sp
                        )
                    }
                }
            }
        }

}
