package com.t4a.guitartuner

import android.graphics.Picture
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import android.view.View
import android.view.ViewGroup
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import com.t4a.guitartuner.utils.Prefs
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * A microphone for ShadowAudioRecord: 16-bit samples at 8000 Hz (the tuner's rate) from next(),
 * delivered in real time as a device would.
 */
open class MicrophoneSource(private val next: (Long) -> Double) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = sizeInBytes / 2
        for (i in 0 until count) {
            val value = (next(position++) * 16000).toInt()
            audioData[offsetInBytes + 2 * i] = value.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
        }
        Thread.sleep(count * 1000L / SAMPLE_RATE)
        return count * 2
    }

    companion object {
        const val SAMPLE_RATE = 8000

        fun sine(frequency: Double) = MicrophoneSource { sin(2 * PI * frequency * it / SAMPLE_RATE) }

        /** A 16-bit PCM WAV file, its first channel taken at 8000 Hz, played in a loop. */
        fun wav(file: File): MicrophoneSource {
            val bytes = file.readBytes()
            val channels = bytes[22].toInt()
            val rate = (bytes[24].toInt() and 0xFF) or ((bytes[25].toInt() and 0xFF) shl 8) or
                    ((bytes[26].toInt() and 0xFF) shl 16)
            val samples = (bytes.size - 44) / (2 * channels)
            return MicrophoneSource { n ->
                val i = 44 + 2 * channels * ((n * rate / SAMPLE_RATE) % samples).toInt()
                ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xFF)) / 32768.0
            }
        }
    }
}

/**
 * The app as Android starts it, with Koin stopped after each test and the microphone silent again.
 * Compose keeps per-JVM state that Robolectric's reset between tests breaks, so a test that runs
 * the screens stands alone in its class (Surefire gives each class its own JVM).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: T4Application get() = ApplicationProvider.getApplicationContext()

    /** The app's own Prefs (Koin's single: another instance would not see what it caches). */
    val prefs: Prefs get() = GlobalContext.get().get()

    /** The microphone is granted unless a test denies it. */
    @Before
    fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Starts the app from its launcher intent, as Android does, and lets it settle. */
    fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            launched += it
            settle(1500)
        }
    }

    private val launched = ArrayList<ActivityController<MainActivity>>()

    /** Answers the app's pending microphone request as the user would, in the system's dialog over the activity. */
    fun answerMicrophoneRequest(controller: ActivityController<MainActivity>, granted: Boolean) {
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        controller.pause()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        controller.resume()
        settle()
    }

    /** The fragments the navigation host shows. */
    fun ActivityController<MainActivity>.destinations() =
        get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null

    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The root views of the windows of this test's activities and of the dialogs they show. */
    private fun windows(): List<View> = launched.filter { !it.get().isDestroyed }.map { it.get().window.decorView } +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** The Compose nodes of every window. */
    fun ActivityController<MainActivity>.nodes(): List<SemanticsNode> =
        windows().flatMap { composeRoots(it) }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.flatten() }

    /** The texts and descriptions of the shown plain views (the View dialogs). */
    private fun viewTexts(view: View): List<String> = if (!view.isShown) emptyList() else when (view) {
        is ViewRootForTest -> emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> listOfNotNull(view.contentDescription?.toString())
    }

    /** The texts and content descriptions on screen. */
    fun ActivityController<MainActivity>.screen(): List<String> =
        (nodes().flatMap { texts(it) } + windows().flatMap { viewTexts(it) }).filter { it.isNotBlank() }

    /** The shown View dialog's view that shows text (or has that description). */
    fun dialogView(text: String): View? = windows().firstNotNullOfOrNull { findView(it, text) }

    private fun findView(view: View, text: String): View? = when {
        !view.isShown -> null
        (view as? TextView)?.text?.toString() == text || view.contentDescription?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks what shows label (or, for a label, the control beside it), then lets the app settle. */
    fun ActivityController<MainActivity>.click(label: String): Boolean {
        waitFor(2000) { label in screen() }
        val node = nodes().firstOrNull { label in texts(it) }?.let { clickableNear(it) }
        if (node != null) {
            node.config[SemanticsActions.OnClick].action!!.invoke()
        } else {
            (dialogView(label) ?: return false).performClick()
        }
        settle(1000)
        return true
    }

    /** Moves the slider whose range is range to value, as a drag that ends there would. */
    fun ActivityController<MainActivity>.slide(range: ClosedFloatingPointRange<Float>, value: Float) {
        nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range }
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle(500)
    }

    /**
     * What a tap on node reaches: the node or its nearest clickable ancestor (a button's text), else
     * the nearest clickable that follows it (the switch after its label).
     */
    private fun clickableNear(node: SemanticsNode): SemanticsNode? {
        var child = node
        while (true) {
            if (child.clickable()) return child
            val parent = child.parent ?: return null
            parent.children.dropWhile { it.id != child.id }.drop(1)
                .firstNotNullOfOrNull { sibling -> sibling.flatten().firstOrNull { it.clickable() } }
                ?.takeIf { !parent.clickable() }?.let { return it }
            child = parent
        }
    }

    fun feedMicrophone(source: ShadowAudioRecord.AudioRecordSource) = ShadowAudioRecord.setSourceProvider { source }

    /**
     * Lets the main looper run for the given time of the app's clock, in small steps, then draws
     * each window once as a display would (Compose lays out new content when it is drawn).
     */
    fun settle(millis: Long = 1000) {
        repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        windows().filter { it.width > 0 }.forEach { it.draw(Picture().beginRecording(it.width, it.height)) }
    }

    /** Waits, in real time (the tuner's thread and coroutine delays run on it), until condition holds. */
    fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        repeat((timeoutMillis / 20).toInt()) {
            if (condition()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return condition()
    }

    @After
    fun releaseApp() {
        stopKoin()
        ShadowAudioRecord.clearSource()
    }
}
