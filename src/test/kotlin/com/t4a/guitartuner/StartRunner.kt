package com.t4a.guitartuner

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start runner: launches the app as Android does (T4Application from the manifest, the
 * launcher intent to MainActivity), prints what the screen shows and draws it to a PNG under
 * target/start/, after each click and after a restart. Run it with
 *   mvn test -Dtest=StartRunner [-Dmic=110|-Dmic=file.wav] [-Dgrant=false] [-Dclicks="text;text"] [-Drestart=true]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner : AppTest() {
    private val out = File(System.getProperty("startDir") ?: "target/start").apply { mkdirs() }

    @Test
    fun start() {
        if (System.getProperty("grant", "true") == "true") {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        System.getProperty("mic")?.takeIf { it.isNotBlank() }?.let {
            feedMicrophone(it.toDoubleOrNull()?.let { hz -> MicrophoneSource.sine(hz) } ?: MicrophoneSource.wav(File(it)))
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        show(controller, "start")
        System.getProperty("clicks", "").split(";").filter { it.isNotBlank() }.forEachIndexed { i, label ->
            val node = nodes(controller).firstOrNull { label in texts(it) && it.clickable() }
                ?: nodes(controller).firstOrNull { label in texts(it) }?.let { clickableAncestor(it) }
            if (node == null) {
                println("== click ${i + 1}: nothing clickable shows \"$label\"")
            } else {
                node.config[SemanticsActions.OnClick].action!!.invoke()
            }
            show(controller, "click-${i + 1}")
        }
        if (System.getProperty("restart") == "true") {
            controller.pause().stop().destroy()
            controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            show(controller, "restart")
        }
    }

    private fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null

    private fun clickableAncestor(node: SemanticsNode): SemanticsNode? =
        if (node.clickable()) node else node.parent?.let { clickableAncestor(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private fun nodes(controller: ActivityController<MainActivity>) =
        composeRoots(controller.get().window.decorView).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.flatten() }

    private fun show(controller: ActivityController<MainActivity>, name: String) {
        settle(1500)
        val activity = controller.get()
        val destination = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .joinToString { it.javaClass.simpleName }
        println("== $name: ${activity.javaClass.simpleName} / $destination")
        nodes(controller).flatMap { texts(it) }.filter { it.isNotBlank() }.forEach { println("   $it") }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(out, "$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> $png")
    }
}
