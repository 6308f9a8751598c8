/*
 * Renders one string-selection key of the tuner as a round light-gray button with a bold note
 * label. The caller owns the selection state and the click action; the button only shows
 * isSelected through its outline and passes clicks on.
 */
package com.t4a.guitartuner.ui.tuner

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.t4a.guitartuner.ui.theme.Colors
import com.t4a.guitartuner.ui.theme.dejaVuSansFamily

@Composable
fun TunerKeyButton(
    modifier: Modifier,
    noteName: AnnotatedString,
    isSelected: Boolean = false,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Colors.lightGray,
            contentColor = Color.Black
        ),
        modifier = modifier,
        contentPadding = PaddingValues(0.dp),
        border = BorderStroke(4.dp, if (isSelected) Colors.secondaryColor else Color.Transparent),
    ) {
        Text(
            text = noteName,
            fontSize = 16.sp,
            fontFamily = dejaVuSansFamily,
            fontWeight = FontWeight.Bold,
        )
    }
}
