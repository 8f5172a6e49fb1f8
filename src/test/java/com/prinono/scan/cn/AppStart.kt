/*
 * Launches the app from Splash with a launcher intent, then follows each activity it opens in turn
 * until none is started within the wait. For each screen it prints the name and saves a PNG of its
 * window, plus one of any dialog that screen owns. The server is started before the app and
 * stopped at the end. Host.connectivityChanged is sent only after Splash has been set up.
 */
package com.prinono.scan.cn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.prinono.scan.cn.ui.activity.Splash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File

/**
 * The start: the stand-in server, then the app as a phone starts it from its launcher icon.
 * Prints each activity the app shows and writes its screenshot under target/screenshots.
 * Run with: mvn test -Dtest=AppStart (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = StandInServer.start()
        Host.runServices()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(Host.app, Splash::class.java)
        var activity: Activity = Robolectric.buildActivity(Splash::class.java, launcher).setup().get()
        Host.connectivityChanged()
        var shown = 0
        show(activity, ++shown)
        // Host.waitFor returns false when no further activity starts in time, which ends the walk.
        // Each next activity is built from the intent the previous one started.
        while (Host.waitFor(activity) { Host.hasNext() }) {
            activity = Host.openNext()!!.get()
            show(activity, ++shown)
        }
        server.stop()
    }

    private fun show(activity: Activity, n: Int) {
        val name = activity.javaClass.simpleName
        println("showing: $name")
        snap(activity.window.decorView, "$n-$name")
        // Only a dialog that is still showing and owned by this activity is captured, so a dialog
        // from an earlier screen is not saved again.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.ownerActivity == activity }
            ?.let { snap(it.window!!.decorView, "$n-$name-dialog") }
    }

    private fun snap(view: View, name: String) {
        // A view that has not been laid out has zero size, and Bitmap.createBitmap rejects a zero
        // dimension, so such a view is skipped.
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.path}")
    }
}
