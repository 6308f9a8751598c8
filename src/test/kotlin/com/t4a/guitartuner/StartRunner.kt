package com.t4a.guitartuner

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start runner: launches the app as Android does (T4Application from the manifest, the
 * launcher intent to MainActivity), prints what the screen shows and draws it to a PNG under
 * target/start/, after each click and after a restart. Run it with
 *   mvn test -Dtest=StartRunner [-Dmic=110|-Dmic=file.wav] [-Dgrant=false] [-Dclicks="text;text"] [-Drestart=true]
 */
class StartRunner : AppTest() {
    private val out = File(System.getProperty("startDir") ?: "target/start").apply { mkdirs() }

    @Test
    fun start() {
        if (System.getProperty("grant", "true") != "true") {
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        }
        System.getProperty("mic")?.takeIf { it.isNotBlank() }?.let {
            feedMicrophone(it.toDoubleOrNull()?.let { hz -> MicrophoneSource.sine(hz) } ?: MicrophoneSource.wav(File(it)))
        }
        var controller = launch()
        // The host's part: the user answers the microphone request
        if (shadowOf(controller.get()).lastRequestedPermission != null) {
            answerMicrophoneRequest(controller, System.getProperty("grant", "true") == "true")
        }
        show(controller, "start")
        System.getProperty("clicks", "").split(";").filter { it.isNotBlank() }.forEachIndexed { i, label ->
            if (!controller.click(label)) println("== click ${i + 1}: nothing clickable shows \"$label\"")
            show(controller, "click-${i + 1}")
        }
        if (System.getProperty("restart") == "true") {
            controller.pause().stop().destroy()
            controller = launch()
            show(controller, "restart")
        }
    }

    private fun show(controller: ActivityController<MainActivity>, name: String) {
        settle(500)
        val activity = controller.get()
        println("== $name: ${activity.javaClass.simpleName} / ${controller.destinations().joinToString { it.javaClass.simpleName }}")
        controller.screen().forEach { println("   $it") }
        // The topmost window: a dialog when one shows, else the activity's
        val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window
        val decor = window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(out, "$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> $png")
    }
}
