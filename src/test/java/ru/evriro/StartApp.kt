package ru.evriro

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Запуск приложения: поднимает заглушку сайта (stubs/site) и направляет на неё прокси JVM, затем Robolectric
 * стартует MainActivity, как Android, даёт ему загрузить новости и сохраняет экран в target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun run() {
        startSite()
        start()
        repeat(3) {
            Thread.sleep(1000)
            idle()
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
