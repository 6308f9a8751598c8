/*
 * Hosts the Compose tuner screen inside a fragment: it inflates a layout holding a ComposeView,
 * then gives that view MainScreen wrapped in a Koin context and a light Material theme built from
 * the app's colors.
 */
package com.t4a.guitartuner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import com.t4a.guitartuner.R
import com.t4a.guitartuner.ui.MainScreen
import com.t4a.guitartuner.ui.theme.Colors
import org.koin.androidx.compose.KoinAndroidContext
import timber.log.Timber

class ComposeTunerFragment: Fragment() {
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		Timber.d("DebugCompose : onCreateView of ComposeTunerFragment")

		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// to the container itself.
		val view = inflater.inflate(R.layout.fragment_tuner_compose, container, false)
		view.findViewById<ComposeView>(R.id.compose_view).apply {
			// Ties disposal of the composition to the fragment's view lifecycle, so it is torn
			// down when the view is destroyed.
			setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
			setContent {
				// Provides the Koin context to MainScreen and everything composed under it.
				KoinAndroidContext {
					// Medium shapes are set to CircleShape, so components that use the medium
					// shape draw fully rounded.
					MaterialTheme(
						colorScheme = lightColorScheme(
							primary = Colors.mainColor,
							primaryContainer = Color.White,
							secondary = Colors.secondaryColor,
							secondaryContainer = Colors.lightGray,
							surface = Colors.lightGray,
							surfaceVariant = Colors.veryLightGray,
							surfaceTint = Colors.lightGray
						),
						shapes = Shapes(
							medium = CircleShape
						)
					) {
						MainScreen()
					}
				}
			}
		}
		return view
	}
}
