/*
 * Checks the work the activity does against the site stub. This covers the opening-hours dialog,
 * the news suns on the home screen with their stored read flags and version, the clubs page with
 * its style and reload, and each library section built from its list. It also covers saving lists
 * and images under filesDir/books, the list-update offer, and the app update download and install.
 * Page checks read the data Robolectric's WebView shadow last got through loadDataWithBaseURL, so
 * they look at the generated HTML. Each test starts the stub first and often seeds siteRoot,
 * filesDir or the Options preferences before start(), because what the activity does at start
 * depends on them.
 */
package ru.evriro

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class SiteJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val options get() = app.getSharedPreferences("Options", Context.MODE_PRIVATE)

    /**
     * Gives "" while the WebView has no data yet, so waitUntil can poll it before the load
     * finishes.
     */
    private fun page(webView: Int): String =
        shadowOf(activity.findViewById<WebView>(webView)).lastLoadDataWithBaseURL?.data ?: ""

    /**
     * Reads wv_text inside the latest dialog; the dialog must exist and its page must already be
     * loaded.
     */
    private fun dialogPage(): String =
        shadowOf(dialog()!!.findViewById<WebView>(R.id.wv_text)).lastLoadDataWithBaseURL.data

    private fun dialogTitle() = dialog()?.let { shadowOf(it).title.toString() }

    /**
     * Suns are found by plain view ids 1, 2, … rather than resource ids, and the result is null
     * when no view has that id.
     */
    private fun sun(number: Int): ImageButton? = activity.findViewById(number)

    /**
     * Maps each saved news id to its fl_new string, read from filesDir/news.json.
     */
    private fun savedFlags() = JsonParser.parseString(File(app.filesDir, "news.json").readText()).asJsonArray
        .associate { it.asJsonObject["id"].asString to it.asJsonObject["fl_new"].asString }

    private fun news(vararg items: String) = "[" + items.joinToString(",") + "]"

    /**
     * Only id, expire, text_middle and fl_new vary; every other field is fixed.
     */
    private fun item(id: String, expire: String, middle: String, flNew: String = "0") =
        """{"id": "$id", "expire": "$expire", "text_top": "1", "text_middle": "$middle", "text_bottom": "3", "url": "u", "fl_new": "$flNew"}"""

    @Test
    fun clockButtonShowsOpeningHoursOrWarnsOffline() {
        startSite()
        start()
        val clock = navigation.getHeaderView(0).findViewById<ImageButton>(R.id.ib_timeWork)
        clock.performClick()
        // The dialog appears once the background load finishes, so its title is polled.
        waitUntil("время работы") { dialogTitle() == "Время работы" }
        assertTrue(dialogPage().contains("Понедельник — выходной"))
        // The clock button must be enabled again after the load, ready for the offline press
        // below.
        assertTrue(clock.isEnabled)
        setOnline(false)
        clock.performClick()
        idle()
        assertEquals("Отсутствует соединение с интернет!", dialogMessage())
    }

    @Test
    fun newsSunsKeepReadFlagsBlinkOpenTheirTextAndFollowRotation() {
        startSite()
        // The site list starts with a version object of 3 and holds three items, of which 13 has
        // already expired. The saved copy holds only item 11 marked read, and the stored version
        // is 2, below the site's.
        File(siteRoot, "news.json").writeText(news("""{"version": "3"}""", item("11", "31.12.2099", "Утренник"),
            item("12", "31.12.2099", "Выставка"), item("13", "01.01.2020", "Прошло")))
        File(app.filesDir, "news.json").writeText(news(item("11", "31.12.2099", "Утренник")))
        options.edit().putInt("version_news", 2).commit()
        start()
        waitUntil("солнышки") { sun(2) != null }
        // Item 13 has expired and gets no sun, leaving two. Only the new item 12 blinks, while 11
        // keeps its saved read flag.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ll_Top).childCount)
        assertNull(sun(1)!!.animation)
        assertNotNull(sun(2)!!.animation)
        // After the load, version 3 is stored and news_update points to the future. The merged
        // flags keep 11 read, while new 12 and expired 13 get 1.
        assertEquals(3, options.getInt("version_news", 0))
        assertTrue(options.getLong("news_update", 0) > System.currentTimeMillis())
        assertEquals(mapOf("11" to "0", "12" to "1", "13" to "1"), savedFlags())
        // Opening a sun's text stops its blinking and writes fl_new 0 for that item to the file.
        sun(2)!!.performClick()
        idle()
        assertTrue(dialogPage().contains("Выставка"))
        assertNull(sun(2)!!.animation)
        assertEquals(mapOf("11" to "0", "12" to "0", "13" to "1"), savedFlags())
        // The landscape change recreates the activity. ll_Top must turn vertical and still hold
        // two suns.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(app.resources.configuration)
        idle()
        assertEquals(LinearLayout.VERTICAL, activity.findViewById<LinearLayout>(R.id.ll_Top).orientation)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ll_Top).childCount)
        // The expected tile width is 88 dp in pixels: at xdpi 160 that gives 88, and at 320 it
        // gives 176.
        val tile = Math.round(88 * activity.resources.displayMetrics.xdpi / 160)
        assertEquals(tile, activity.findViewById<TextView>(R.id.ib_Prod).layoutParams.width)
    }

    @Test
    fun savedNewsIsShownOfflineAndWhenTheVersionIsTheSame() {
        startSite()
        // The saved item 11 is unread and the network is down, so the one blinking sun comes from
        // the file alone.
        File(app.filesDir, "news.json").writeText(news(item("11", "31.12.2099", "Утренник", "1")))
        setOnline(false)
        start()
        assertNotNull(sun(1)!!.animation)
        assertNull(sun(2))
        close()
        setOnline(true)
        // With version_news 3 stored, the restart online must end with news_update at 0 and a
        // single sun from the kept list.
        options.edit().putInt("version_news", 3).commit()
        start()
        waitUntil("версия новостей проверена") { options.getLong("news_update", 0) == 0L && sun(1) != null }
        assertNull(sun(2))
    }

    @Test
    fun clubsPageIsStyledReloadsAndWarnsOffline() {
        startSite()
        start()
        menu(R.id.nav_kruzhki)
        assertEquals("Кружки и клубы", activity.title)
        // The clubs page loads in the background, and the DIV.ad .i_day rule shows the added
        // styling.
        waitUntil("страница кружков") { page(R.id.web_view_swd).contains("Клуб «Читайка»") }
        assertTrue(page(R.id.web_view_swd).contains("DIV.ad .i_day"))
        // Rewriting the stub file and pressing action_reload must fetch the page again rather than
        // reuse the first load.
        File(siteRoot, "events.html").writeText("<h2>Новое расписание</h2>")
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        waitUntil("новая страница") { page(R.id.web_view_swd).contains("Новое расписание") }
        // The night-mode change recreates the activity, and the page must load again with the
        // latest content.
        RuntimeEnvironment.setQualifiers("+night")
        controller.configurationChange(app.resources.configuration)
        waitUntil("страница после смены темы") { page(R.id.web_view_swd).contains("Новое расписание") }
        // вторая страница со своим адресом и тегом не меняет адрес и оформление первой
        val policy = FragShowWebData.newInstance(activity.SITE_DOMAIN + "/confid.php?mobil", "")
        activity.fragmentTransaction(policy, "politika", true)
        idle()
        // commitNow removes the policy synchronously, so the reload below acts on the clubs
        // fragment alone.
        activity.supportFragmentManager.beginTransaction().remove(policy).commitNow()
        File(siteRoot, "events.html").writeText("<h2>Третье расписание</h2>")
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        waitUntil("страница кружков после второй") { page(R.id.web_view_swd).contains("Третье расписание") }
        assertTrue(page(R.id.web_view_swd).contains("DIV.ad .i_day"))
        // Offline, reload only warns. Choosing the clubs item again adds no kruzhki fragment and
        // gives the same warning.
        setOnline(false)
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        idle()
        assertEquals("Отсутствует соединение с интернет!", dialogMessage())
        menu(R.id.nav_home)
        menu(R.id.nav_kruzhki)
        assertNull(fragment("kruzhki"))
        assertEquals("Отсутствует соединение с интернет!", dialogMessage())
    }

    @Test
    fun everyLibrarySectionBuildsItsCardsFromTheSiteList() {
        startSite()
        start()
        menu(R.id.nav_library)
        // Each menu id pairs with the name used in its image file names. The page must contain the
        // section title with книга 2 and an image named after the section with 1.
        for ((id, name) in listOf(R.id.nav_lib_igra to "nesigr", R.id.nav_lib_zadachi to "zadachi",
            R.id.nav_lib_masterim to "masterim", R.id.nav_lib_prazdnik to "prazdnik", R.id.nav_lib_nezpodel to "nezpodel",
            R.id.nav_lib_volruki to "volruki", R.id.nav_lib_teatr to "teatr", R.id.nav_lib_lepim to "lepim",
            R.id.nav_lib_bumaga to "bumaga")) {
            menu(id)
            val title = activity.title
            // title is read after menu(), because each section sets its own title and the cards
            // are expected to carry it.
            waitUntil(name) { page(R.id.web_view).contains("<b>$title: книга 2</b>") }
            assertTrue(page(R.id.web_view).contains("<img src='http://www.booksite.example/roditel/forchild/img_"))
            assertTrue(page(R.id.web_view).contains("/${name}1."))
        }
    }

    @Test
    fun savedSectionIsReadBackReloadsAndHidesImagesWhenAsked() {
        startSite()
        start()
        menu(R.id.nav_options)
        // With both save boxes on, opening a section stores its list as teatr.json and its images
        // under img_mama in filesDir/books. The page must then point its images at those local
        // files.
        click(R.id.cb_save_content)
        click(R.id.cb_save_img)
        menu(R.id.nav_library)
        menu(R.id.nav_lib_teatr)
        waitUntil("список") { page(R.id.web_view).contains("Театр: книга 2") }
        val books = File(app.filesDir, "books")
        assertTrue(File(books, "teatr.json").readText().contains("Театр: книга 1"))
        assertTrue(File(books, "img_mama/teatr1.jpg").length() > 0)
        assertTrue(page(R.id.web_view).contains("<img src='file://${books.absolutePath}/img_mama/teatr1.jpg'"))
        // The site list changes, but returning to teatr still shows the saved list, and only
        // action_reload fetches the new one.
        File(siteRoot, "roditel/forchild/mama/teatr.json").writeText("""[{"text": "3"}, {"url": "/img_mama/teatr1.jpg", "text": "Новая книга"}]""")
        menu(R.id.nav_lib_lepim)
        waitUntil("другой список") { page(R.id.web_view).contains("Лепим: книга 2") }
        menu(R.id.nav_lib_teatr)
        waitUntil("сохранённый список") { page(R.id.web_view).contains("Театр: книга 2") }
        shadowOf(activity).clickMenuItem(R.id.action_reload)
        waitUntil("новый список") { page(R.id.web_view).contains("Новая книга") }
        menu(R.id.nav_options)
        // cb_show_img starts checked, so this click turns images off and the next page has no
        // <img> at all.
        click(R.id.cb_show_img)
        menu(R.id.nav_lib_bumaga)
        waitUntil("список без картинок") { page(R.id.web_view).contains("Бумага: книга 2") }
        assertFalse(page(R.id.web_view).contains("<img"))
    }

    @Test
    fun newerListOnTheSiteBringsTheUpdateDialogWhoseButtonReloads() {
        startSite()
        // The saved teatr list with teatr and teatr_ver both at 1 and show_mess_update on leads to
        // the old list shown and an update offered.
        File(app.filesDir, "books").mkdirs()
        File(app.filesDir, "books/teatr.json").writeText("""[{"url": "/img_mama/teatr1.jpg", "text": "Старая книга"}]""")
        options.edit().putBoolean("save_content", true).putBoolean("show_mess_update", true)
            .putLong("teatr", 1).putInt("teatr_ver", 1).commit()
        start()
        menu(R.id.nav_library)
        menu(R.id.nav_lib_teatr)
        waitUntil("диалог обновления") { dialog()?.isShowing == true && dialogMessage().startsWith("Доступно обновление списка.") }
        assertTrue(page(R.id.web_view).contains("Старая книга"))
        // Accepting fetches the list from the site, shows it, and overwrites the saved file.
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil("обновлённый список") { page(R.id.web_view).contains("Театр: книга 2") }
        assertTrue(File(app.filesDir, "books/teatr.json").readText().contains("Театр: книга 2"))
    }

    @Test
    fun newerAppIsOfferedDownloadedAndInstalledAtTheNextStart() {
        startSite()
        // A handler activity for ACTION_VIEW with the APK MIME type gives the install intent a
        // target.
        val installer = ComponentName("host.installer", "host.installer.Install")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/vnd.android.package-archive")
        })
        start()
        // Android передаёт приёмнику, зарегистрированному активностью, саму активность как context,
        // а Robolectric — её ContextImpl, поэтому тест доставляет смену сети так, как Android
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.broadcastReceiver === activity.receiver && it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
        // After this connectivity change the update offer is expected.
        activity.receiver.onReceive(activity, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil("предложение обновить") { dialogTitle() == "Обновите приложение" }
        assertTrue(dialog()!!.findViewById<TextView>(R.id.tv_TextUpdate).text.startsWith("Доступна новая версия 1.1."))
        // The button is clicked directly instead of through press(), and the dialog closing marks
        // the end of the download into the external files dir.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val apk = File(app.getExternalFilesDir(null), "evriro/evriro.apk")
        waitUntil("загрузка") { dialog()?.isShowing == false }
        // The downloaded file must match the stub's apk, and the install intent must carry the APK
        // type.
        assertEquals(File(siteRoot, "app/evriro.apk").readText(), apk.readText())
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertInstallerGets(install, apk)
        // After a restart, the already downloaded version is offered for install without a new
        // download.
        close()
        start()
        assertEquals("Новая версия 1.1 доступна для установки.", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitUntil("установка") { shadowOf(app).peekNextStartedActivity() != null }
        assertInstallerGets(shadowOf(app).nextStartedActivity, apk)
    }

    /** Установщик — другое приложение: файл ему даётся через content://, с правом чтения. */
    private fun assertInstallerGets(install: Intent, apk: File) {
        // Checks the content scheme and the read grant flag, and that the URI resolves through the
        // content resolver to the same text as the file.
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(apk.readText(), app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }
}
