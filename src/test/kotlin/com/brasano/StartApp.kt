package com.brasano

import android.graphics.Bitmap
import android.graphics.Canvas
import com.brasano.construction.BootstrapActivity
import com.brasano.testing.followFrom
import com.brasano.testing.deviceOnline
import com.brasano.testing.screenTexts
import com.brasano.testing.startBackend
import com.brasano.testing.waitUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the host's part only. It starts the backend replacement, points the
 * app at it, launches BootstrapActivity with the real App, follows the app's navigation to the
 * login screen, writes a screenshot to target/screenshots/start.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
	@Test
	fun start() {
		val server = startBackend()
		try {
			deviceOnline(RuntimeEnvironment.getApplication())
			val bootstrap = Robolectric.buildActivity(BootstrapActivity::class.java).setup().get()
			val screen = followFrom<android.app.Activity>(bootstrap)
			waitUntil { screen.window.decorView.width > 0 }
			val root = screen.window.decorView
			val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
			root.draw(Canvas(bitmap))
			val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
			file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
			println("Screen: ${screen.javaClass.simpleName}, screenshot: ${file.absolutePath}")
			screenTexts().forEach { println("  $it") }
		} finally {
			stopKoin()
			server.stop()
		}
	}
}
