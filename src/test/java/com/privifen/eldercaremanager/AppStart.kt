/*
 * Boots MainActivity from a launcher intent and takes it through setup, which runs create, start,
 * resume and visible, so the decor view is measured and laid out before it is read. Native
 * graphics mode makes root.draw produce real pixels on the fixed 400×800 dp hdpi screen.
 */
package com.privifen.eldercaremanager

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privifen.eldercaremanager.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host, Robolectric (README: `mvn ... -Dtest=AppStart`): launches MainActivity as
 * the launcher would, prints the texts on the screen and writes target/screen-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class AppStart {

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.privifen.eldercaremanager", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val root = activity.window.decorView
        printTexts(root)
        // The width and height are nonzero only because setup laid out the window, and
        // createBitmap throws on a zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The screen.png system property overrides the path; the default is relative to the
        // working directory.
        val out = File(System.getProperty("screen.png", "target/screen-main.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
