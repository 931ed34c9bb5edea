/*
 * Drives MainActivity through the AppTest helpers with the network reported as down. It checks the
 * start screen, drawer navigation by fragment tag and title, the home tiles, back and exit
 * handling, the intents started from the drawer header, and the press colour of the about labels.
 * Every test calls start() first. It then acts through menu(), click() or direct view calls
 * followed by idle(), because fragment transactions and drawer changes settle only after the main
 * looper has run.
 */
package ru.evriro

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.MotionEvent
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private val drawer: DrawerLayout get() = activity.findViewById(R.id.drawer_layout)

    /**
     * JUnit runs the superclass frames() first and this next, so the network is already down when
     * any test builds the activity.
     */
    @Before
    fun offline() = setOnline(false)

    @Test
    fun startsOnHomeWithDrawerMenuInOrder() {
        start()
        assertTrue(fragment("home")!!.isVisible)
        assertEquals("Городская библиотека", activity.title)
        val menu = navigation.menu
        // Menu.size() and getItem() count hidden items too, so the library sections are listed
        // between Библиотеки and Настройки although they start hidden, as the next assertion
        // shows.
        assertEquals(
            listOf("Главная", "Продление книг", "Кружки и клубы", "Библиотеки", "Игры", "Задачки", "Мастерим",
                "Праздник", "Незатейливые поделки", "Волшебные руки", "Театр", "Лепим", "Бумага",
                "Настройки", "О программе", "Выход"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertFalse(menu.findItem(R.id.nav_lib_igra).isVisible)
    }

    @Test
    fun drawerItemsShowTheirScreensUnderTheirTitles() {
        start()
        // Each triple is menu id, fragment tag and expected title. Home comes last, so the loop
        // ends on the start screen, whose title differs from its menu text.
        for ((id, tag, title) in listOf(
            Triple(R.id.nav_prodlenie, "prodlenie", "Продление книг"),
            Triple(R.id.nav_options, "options", "Настройки"),
            Triple(R.id.nav_about, "about", "О программе"),
            Triple(R.id.nav_home, "home", "Городская библиотека"))) {
            menu(id)
            assertTrue(tag, fragment(tag)!!.isVisible)
            assertEquals(title, activity.title)
        }
        // Choosing Библиотеки keeps the current screen and swaps the drawer items instead: section
        // items show and main items hide. Choosing it again swaps them back.
        menu(R.id.nav_library)
        assertTrue(navigation.menu.findItem(R.id.nav_lib_teatr).isVisible)
        assertFalse(navigation.menu.findItem(R.id.nav_home).isVisible)
        menu(R.id.nav_lib_teatr)
        // Every section uses the fragment tagged books, so only the title tells which one is
        // shown.
        assertTrue(fragment("books")!!.isVisible)
        assertEquals("Театр", activity.title)
        menu(R.id.nav_library)
        assertFalse(navigation.menu.findItem(R.id.nav_lib_teatr).isVisible)
        assertTrue(navigation.menu.findItem(R.id.nav_home).isVisible)
    }

    @Test
    fun homeTilesOpenTheirScreens() {
        start()
        activity.findViewById<android.view.View>(R.id.ll_Prod).performClick()
        idle()
        assertTrue(fragment("prodlenie")!!.isVisible)
        menu(R.id.nav_home)
        activity.findViewById<android.view.View>(R.id.ll_About).performClick()
        idle()
        assertEquals("О программе", activity.title)
        menu(R.id.nav_home)
        // The ll_Bib tile opens the drawer with the section items already shown, while the home
        // fragment stays visible.
        activity.findViewById<android.view.View>(R.id.ll_Bib).performClick()
        idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(navigation.menu.findItem(R.id.nav_lib_igra).isVisible)
        assertTrue(fragment("home")!!.isVisible)
    }

    @Test
    fun backTogglesTheDrawerAndExitAsksFirst() {
        start()
        // The first back press opens the closed drawer and the second closes it, so back alone
        // never finishes the activity here.
        activity.onBackPressed()
        idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        menu(R.id.nav_exit)
        assertEquals("Закрыть приложение?", dialogMessage())
        assertFalse(activity.isFinishing)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerContactsStartMapDialAndBrowser() {
        start()
        // Gives the package manager one handler activity for each action and data scheme the
        // header links produce, so those implicit intents have a target.
        val pm = shadowOf(activity.packageManager)
        for ((app, action, scheme) in listOf(Triple("maps", Intent.ACTION_VIEW, "https"),
            Triple("dialer", Intent.ACTION_DIAL, "tel"), Triple("browser", Intent.ACTION_VIEW, "http"))) {
            val component = ComponentName("host.$app", "host.$app.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
            })
        }
        val header = navigation.getHeaderView(0)
        // nextStartedActivity removes the intent it returns, so each click must start exactly one
        // intent, or the next round would read a leftover one.
        for ((id, action, uri) in listOf(
            Triple(R.id.tv_Address, Intent.ACTION_VIEW, "https://yandex.ru/maps/?ll=0.000000%2C0.000000&z=16"),
            Triple(R.id.tv_Phone1, Intent.ACTION_DIAL, "tel:12-34-56"),
            Triple(R.id.tv_Phone2, Intent.ACTION_DIAL, "tel:12-34-57"),
            Triple(R.id.tv_Site, Intent.ACTION_VIEW, "http://www.booksite.example"))) {
            header.findViewById<TextView>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(uri, started.dataString)
        }
    }

    @Test
    fun aboutLabelsTurnYellowWhilePressed() {
        start()
        menu(R.id.nav_about)
        for (id in listOf(R.id.tv_res_4_about, R.id.tv_res_5_about, R.id.tv_res_6_about, R.id.tv_res_7_about)) {
            val label = activity.findViewById<TextView>(id)
            // ACTION_DOWN must turn the label yellow and ACTION_UP must restore white, for each of
            // the four labels in turn.
            label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            assertEquals(Color.YELLOW, label.currentTextColor)
            label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
            assertEquals(Color.WHITE, label.currentTextColor)
        }
    }
}
