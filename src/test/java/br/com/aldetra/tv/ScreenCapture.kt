package br.com.aldetra.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Draws every window that is on screen (activity first, then dialogs/popups, in the order they were added)
 * into one bitmap. Compose's captureToImage() times out under Robolectric, View.draw does not.
 * Needs @GraphicsMode(NATIVE).
 */
object ScreenCapture {
    fun capture(): Bitmap {
        val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views: List<View> = ReflectionHelpers.getField<List<View>>(wmg, "mViews").filter { it.isShown }
        val screen = views.first()
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (v in views) {
            val lp = v.layoutParams as? WindowManager.LayoutParams
            var x = 0f; var y = 0f
            if (v !== screen && lp != null) {
                // Robolectric does not place dialog windows: centre them (the default dialog gravity) and dim behind
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                x = (screen.width - v.width) / 2f; y = (screen.height - v.height) / 2f
            }
            canvas.save(); canvas.translate(x, y); v.draw(canvas); canvas.restore()
        }
        return bmp
    }

    /** Writes the capture to ${shot.dir:-target}/name and returns the file. */
    fun save(name: String, bmp: Bitmap = capture()): File {
        val dir = File(System.getProperty("shot.dir", "target")).apply { mkdirs() }
        val out = File(dir, name)
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${out.absolutePath} ${bmp.width}x${bmp.height}")
        return out
    }
}
