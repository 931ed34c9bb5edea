package ru.evriro

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import ru.evriro.stub.SiteStub
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Общее для тестов: запуск MainActivity, как его запускает Android, сеть, меню, ожидание фоновых задач и диалоги. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Кадры идут по часам Robolectric, а не сразу: иначе бесконечное мигание солнышек не даёт очереди опустеть. */
    @Before
    fun frames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    private var site: SiteStub? = null
    lateinit var siteRoot: File

    /** Поднимает заглушку сайта на копии stubs/site: тест может менять содержимое сайта. */
    fun startSite() {
        siteRoot = Files.createTempDirectory("site").toFile()
        File("stubs/site").copyRecursively(siteRoot)
        site = SiteStub(siteRoot).start()
    }

    /** Закрывает приложение, как это делает Android: pause, stop, destroy. */
    fun close() {
        if (::controller.isInitialized && !activity.isDestroyed) {
            controller.pause().stop().destroy()
            idle()
        }
    }

    var mail: GreenMail? = null

    /** Почтовый сервер GreenMail на свободном порту с ящиком читателя; возвращает порт. */
    fun startMail(): Int {
        mail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply {
            start()
            setUser("reader@mail.example", "reader", "secret")
        }
        return mail!!.smtp.port
    }

    @After
    fun end() {
        close()
        site?.stop()
        mail?.stop()
    }

    /** Прогоняет очередь главного потока и кадр отрисовки: Robolectric сам окно не рисует, а меню DrawerLayout доезжает при отрисовке. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (::controller.isInitialized) activity.findViewById<View>(R.id.drawer_layout)?.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Ждёт, пока фоновая задача (AsyncTask) не приведёт к нужному состоянию. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000
        while (!cond()) {
            check(System.nanoTime() < end) { "не дождались: $what" }
            Thread.sleep(20)
            idle()
        }
    }

    fun setOnline(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setDefaultNetworkActive(on)
    }

    val navigation: NavigationView get() = activity.findViewById(R.id.nav_view)

    fun menu(id: Int) {
        navigation.menu.performIdentifierAction(id, 0)
        idle()
    }

    fun text(id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Поля почты на открытом экране настроек, как их вводит читатель. */
    fun mailFields(port: String, server: String = "127.0.0.1") {
        text(R.id.et_EmailFrom, "reader@mail.example")
        text(R.id.et_Serv, server)
        text(R.id.et_Port, port)
        text(R.id.et_Login, "reader")
        text(R.id.et_Pass, "secret")
    }

    fun fragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    fun dialogMessage(): String = shadowOf(dialog()).message.toString()

    fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        idle()
    }
}
