/*
 * Draws an instrument head as a vector image that fills its parent. InstrumentSVGView builds a
 * vector painter with a 700 by 900 viewport. The painter's content is the singleton
 * instrumentHeadGroup, which nests a "strings" group around stringPaths, and Image then draws it.
 * The preview wraps the view in a box of exactly that size. INSTRUMENT_HEADS_PATHS is a separate
 * lookup of SVG path data, keyed first by instrument and then by part name.
 */
package com.t4a.guitartuner.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Keyed by instrument ("banjo4") and then by part ("strings", "head", "pegs", "tuners", "test").
 * Each inner array holds one SVG path-data string, and blank lines separate groups of entries.
 * Both levels are mutable HashMaps, so a lookup with an unknown key returns null, and any code
 * holding the map can change its shared contents.
 */
val INSTRUMENT_HEADS_PATHS = hashMapOf(
    "banjo4" to hashMapOf(
        "strings" to arrayOf(
            //paths
            arrayOf("m299.16,749.15h-5.88l-45.9-167.86h5.88l45.9,167.86Z"),
            arrayOf("m299.16,971.67h-5.88v-222.6h5.88v222.6Z"),

            arrayOf("m336.91,971.67h-5.88v-222.6h5.88v222.6Z"),
            arrayOf("m336.91,749.15h-5.88l-108.68-496.9,5.42-2.1,109.13,499Z"),

            arrayOf("m376.82,971.67h-5.88v-222.6h5.88v222.6Z"),
            arrayOf("m376.82,749.15h-5.88l103.19-507.24,4.74,5.89-102.05,501.35Z"),

            arrayOf("m416.74,971.67h-5.88v-222.6h5.88v222.6Z"),
            arrayOf("m416.74,749.15h-5.88l38.02-168.16h5.88l-38.02,168.16Z")
        ),
        "head" to arrayOf(
            //paths
            arrayOf("m430.46,971.67h-161.62v-222.81h161.62v222.81Z"),
            arrayOf("m349.65,748.85h-80.81s-9.07-90.15-79.2-140.93c-39.64-26.62-36.14-116.74-24.09-137.12,11.11-26.87,36.18-74.88,48.01-103.54,15.58-48.72-36.72-57.32-67.98-53.83-12.43-24.65-25.53-65.29-23.91-99.15-.82-72.55,31.44-118.76,68.25-141.6,42.63-26.15,82.4-9.58,159.33-64.61,76.93,55.03,116.7,38.46,159.33,64.61,36.81,22.84,69.07,69.06,68.25,141.6,1.61,33.86-11.48,74.5-23.91,99.15-31.26-3.49-83.56,5.11-67.98,53.83,11.82,28.66,36.9,76.67,48.01,103.54,12.05,20.38,15.55,110.51-24.09,137.12-70.13,50.78-78.39,140.93-78.39,140.93h-80.81Z"),
            arrayOf("m430.46,749.15v29.45h-161.62v-29.45h161.62")
        ),
        "pegs" to arrayOf(
            //paths
            arrayOf("m217.13,563.45h-91v-30.81h91v30.81Z"),
            arrayOf("m71.29,490.65h57.16c11.5,34.58,9.46,73.5,0,114.79h-57.16c-20.7-38.76-23.12-77.08,0-114.79Z"),

            arrayOf("m189.15,262.99h-91v-30.81h91v30.81Z"),
            arrayOf("m43.31,190.19h57.16c11.5,34.58,9.46,73.5,0,114.79h-57.16c-20.7-38.76-23.12-77.08,0-114.79Z"),

            arrayOf("m507.22,232.18h91v30.81h-91v-30.81Z"),
            arrayOf("m653.06,304.98h-57.16c-9.46-41.29-11.5-80.21,0-114.79h57.16c23.12,37.71,20.7,76.03,0,114.79Z"),

            arrayOf("m471.58,532.64h91v30.81h-91v-30.81Z"),
            arrayOf("m617.42,605.44h-57.16c-9.46-41.29-11.5-80.21,0-114.79h57.16c23.12,37.71,20.7,76.03,0,114.79Z")
        ),
        "tuners" to arrayOf(
            //paths
            arrayOf("m489.29,545.17c0,20.48-16.6,37.08-37.08,37.08s-37.08-16.6-37.08-37.08,16.6-37.08,37.08-37.08,37.08,16.6,37.08,37.08Z"),
            arrayOf("m483.08,545.17c0,17.05-13.82,30.87-30.87,30.87s-30.87-13.82-30.87-30.87,13.82-30.87,30.87-30.87,30.87,13.82,30.87,30.87Z"),
            arrayOf("m468.43,545.17c0,8.96-7.26,16.22-16.22,16.22s-16.22-7.26-16.22-16.22,7.26-16.22,16.22-16.22,16.22,7.26,16.22,16.22Z"),

            arrayOf("m286.63,545.17c0,20.48-16.6,37.08-37.08,37.08s-37.08-16.6-37.08-37.08,16.6-37.08,37.08-37.08,37.08,16.6,37.08,37.08Z"),
            arrayOf("m280.42,545.17c0,17.05-13.82,30.87-30.87,30.87s-30.87-13.82-30.87-30.87,13.82-30.87,30.87-30.87,30.87,13.82,30.87,30.87Z"),
            arrayOf("m265.76,545.17c0,8.96-7.26,16.22-16.22,16.22s-16.22-7.26-16.22-16.22,7.26-16.22,16.22-16.22,16.22,7.26,16.22,16.22Z"),

            arrayOf("m254.21,236.63c0,20.48-16.6,37.08-37.08,37.08s-37.08-16.6-37.08-37.08,16.6-37.08,37.08-37.08,37.08,16.6,37.08,37.08Z"),
            arrayOf("m248,236.63c0,17.05-13.82,30.87-30.87,30.87s-30.87-13.82-30.87-30.87,13.82-30.87,30.87-30.87,30.87,13.82,30.87,30.87Z"),
            arrayOf("m233.34,236.63c0,8.96-7.26,16.22-16.22,16.22s-16.22-7.26-16.22-16.22,7.26-16.22,16.22-16.22,16.22,7.26,16.22,16.22Z"),

            arrayOf("m526.37,236.63c0,20.48-16.6,37.08-37.08,37.08s-37.08-16.6-37.08-37.08,16.6-37.08,37.08-37.08,37.08,16.6,37.08,37.08Z"),
            arrayOf("m520.16,236.63c0,17.05-13.82,30.87-30.87,30.87s-30.87-13.82-30.87-30.87,13.82-30.87,30.87-30.87,30.87,13.82,30.87,30.87Z"),
            arrayOf("m505.51,236.63c0,8.96-7.26,16.22-16.22,16.22s-16.22-7.26-16.22-16.22,7.26-16.22,16.22-16.22,16.22,7.26,16.22,16.22Z")
        ),
        "test" to arrayOf(
            arrayOf("M201.725,236.63a15.405,15.405 0 1,0 30.81,0a15.405,15.405 0 1,0 -30.81,0")
        )
    )
)



/**
 * Takes no parameters, so every call draws the same painter content.
 */
@Composable
fun InstrumentSVGView() {
    // The default size and the viewport are both 700 by 900, so at intrinsic size one path unit
    // equals one dp. The content lambda receives the viewport width and height but ignores them.
    // autoMirror = false keeps the drawing unflipped in right-to-left layouts.
    val painter = rememberVectorPainter(
        defaultWidth = 700.dp,
        defaultHeight = 900.dp,
        viewportWidth = 700f,
        viewportHeight = 900f,
        autoMirror = false,
        content = ComposableSingletonsInstrumentSVGView.instrumentHeadGroup
    )
    // Image scales the painter with its default ContentScale.Fit and centre alignment, which keeps
    // the 7:9 ratio. For example, in a 350 by 900 dp space the scale is min(350/700, 900/900) =
    // 0.5, giving a 350 by 450 dp drawing centred vertically.
    Image(painter = painter, "lalala",
        Modifier.fillMaxSize()
    )
}

@Preview
@Composable
fun InstrumentSVGViewPreview() {
    // The box matches the painter's 700 by 900 dp default size, so the preview shows the drawing
    // at a scale of exactly 1.
    Box(Modifier.width(700.dp).height(900.dp)) {
        InstrumentSVGView()
    }
}
