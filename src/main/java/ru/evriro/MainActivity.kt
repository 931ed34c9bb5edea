/*
 * Runs a drawer-driven single activity: a menu choice becomes a screen number, get_fragment builds
 * the matching fragment, and that fragment is swapped into frame_main. Nine of the screens are
 * book libraries, each set up by four path strings. Network work goes through checkUpdate inside
 * two AsyncTask classes: getTimeWork fetches working hours and getAppVersion fetches the server's
 * version. Each task holds the activity only between link and unLink. Lifecycle methods relink,
 * hand over or cancel these tasks, and hashCode_AsTask_TW marks which working-hours task is
 * current. A connectivity receiver, live only between onResume and onPause, throttles version
 * checks and update offers through times kept in SharedPreferences.
 */
package ru.evriro

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * The activity is its own drawer listener. onNavigationItemSelected is both the user's callback
 * and a helper that Current_ItemMenu_Selected calls directly to swap the main and library menu
 * groups.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate before anything else uses it. setDrawerEnabled and setDrawerListener
     * reconfigure it, so neither may run before onCreate has built the drawer.
     */
    lateinit var toggle: ActionBarDrawerToggle
    //Типы dialog и id
    val ALERT_RESET = 1
    /**
     * Dialog codes are passed as id_alert to showMessage, which hands them unchanged to
     * MyAlertDialog.getDialog; the dialog built for each code is decided there, not here.
     */
    val ALERT_WARNING = 2
    val ALERT_EXIT = 3
    val ALERT_UPDATE_BOOKS = 4
    val ALERT_TIME_WORK = 5
    val ALERT_APP_UPDATE = 6
    val ALERT_APP_INSTALL = 7
    //Типы иконок в диалоговом окне
    val ICON_WARNING = 1
    /**
     * The icon code travels the same way as the dialog code. onBackPressed passes 0, which matches
     * neither constant.
     */
    val ICON_INFO = 2
    //Номера фрагментов  !!! НОМЕРА Fragment-ов ПOTOM ИСПОЛЬЗУЮТСЯ КАК ИНДЕКСЫ БИБЛИОТЕК! СОХРАНЯТЬ СТРОГИЙ ПОРЯДОК ПЕРЕЧИСЛЕНИЯ Fragment-ов!
    val FRAG_HOME = 0
    /**
     * These numbers are also read back as positions in nav_view's menu: get_fragment,
     * onBackPressed and setDrawerListener call menu.getItem(num_fragment) for the title. No
     * constant uses 3.
     */
    val FRAG_PRODLENIE = 1
    val FRAG_KRUZHKI = 2
    /**
     * FRAG_LIB_IGRA through FRAG_LIB_BUMAGA must stay one contiguous range.
     * Current_ItemMenu_Selected tests membership with in FRAG_LIB_IGRA..FRAG_LIB_BUMAGA, so a
     * library number outside it would be treated as a main-menu screen.
     */
    val FRAG_LIB_IGRA = 4
    val FRAG_LIB_ZADACHI = 5
    val FRAG_LIB_MASTERIM = 6
    val FRAG_LIB_PRAZDNIK = 7
    val FRAG_LIB_NEZPODEL = 8
    val FRAG_LIB_VOLRUKI = 9
    val FRAG_LIB_TEATR = 10
    val FRAG_LIB_LEPIM = 11
    val FRAG_LIB_BUMAGA = 12
    /**
     * Options and About come after the library range, so Current_ItemMenu_Selected handles them
     * with the main group.
     */
    val FRAG_OPTIONS = 13
    val FRAG_ABOUT = 14

    /**
     * Base for every request made here: the clubs page, the working-hours page and the version
     * check. FragBooks also receives it, together with the books_* paths.
     */
    val SITE_DOMAIN = "http://www.booksite.example"

    /**
     * -1 means no screen has been shown yet. A fresh start keeps -1, so onCreate adds FragHome; a
     * restored bundle supplies 0 or more, so the initial add is skipped.
     */
    var num_fragment = -1 // Номер Fragment-a
    /**
     * Holds the title read in onCreate before the bundle can override it. get_fragment puts it
     * back for FRAG_HOME, because the home title is not taken from the menu.
     */
    private var app_title: CharSequence = ""
    var fl_open_library = false // Отображены ли элементы меню для выбора библиотеки
    /**
     * onNavigationItemSelected resets this to 1 after every handled item. nav_exit sets it to 2
     * and calls onBackPressed first, so the Exit item goes through the confirmation dialog. Only 0
     * finishes the task.
     */
    var fl_app_close = 1 // Действие по нажатию кнопки Назад: 1 - закрыть меню при открытом меню, при закрытом меню открыть его, больше 1 - спросить, выйти ли из программы, 0 - выйти из программы
    /**
     * Each library case in get_fragment sets the four books_* strings together. They are saved in
     * onSaveInstanceState and restored in onCreate, so they outlive recreation even though they
     * are only ever passed to FragBooks.newInstance.
     */
    var books_page_site = ""
    var books_img_site = ""
    var books_img_folder = ""
    var books_json_file = ""
    /**
     * Identity of the getTimeWork task whose result is still wanted. The task compares its own
     * hshCode with this value in doInBackground, onPostExecute and onCancelled. In onCreate it is
     * taken from the retained task; with none, it is the hashCode of null, which Kotlin gives as
     * 0.
     */
    var hashCode_AsTask_TW = 0

    /**
     * Set only by showMessage called with fl_update true, which the receiver does for its update
     * offer. Once non-null, each connectivity broadcast first drops any running version task.
     */
    var dialogUpdate: AlertDialog? = null
    /**
     * Compared with app_newVerCode. An update is offered, or a downloaded package kept, only while
     * the server's code is strictly greater than this one.
     */
    var app_versionCode = 2   // Версия кода программы
    /**
     * readOptions loads this (0 when absent) and getAppVersion overwrites it from a background
     * thread. writeOptions persists it only when an offer is shown.
     */
    var app_newVerCode = 0    // Версия кода новой программы
    var app_newVerName = "" // Имя версии новой программы
    /**
     * File name inside the evriro folder. onStart and the receiver each build the same full path
     * from it.
     */
    var FileNameApp = "evriro.apk"
    /**
     * At most one version task is referenced at a time. Every replacement path unlinks and cancels
     * the old one first, and onRetainCustomNonConfigurationInstance drops it instead of carrying
     * it over a rotation.
     */
    private var AsTask_AppV: getAppVersion? = null
    /**
     * Epoch milliseconds before which no check or offer is made. readOptions turns a stored 0 into
     * now, so the first broadcast after install may check at once. Each offer pushes the value one
     * calendar day ahead.
     */
    var app_time_update: Long = 0 // Время, когда предложение обновления станет актуальным
    var version_news: Int = 0 // Версия новостей
    var news_update: Long = 0
    /**
     * Unlike the version task, this one is handed across configuration changes through the
     * non-configuration instance and relinked in onStart.
     */
    private var AsTask_TW: getTimeWork? = null

    /**
     * Shared by getMasFromJson on the caller's thread and by getAppVersion on its background
     * thread.
     */
    val gson = Gson()
    val BROADCAST_ACTION = "android.net.conn.CONNECTIVITY_CHANGE"
    var intentFilter = IntentFilter(BROADCAST_ACTION)
    /**
     * Runs on each connectivity change while the activity is resumed. If a newer version is
     * already known, it only re-offers the update: at most once per day, and only when the package
     * file is not already downloaded. Otherwise, once app_time_update has passed, it replaces any
     * running getAppVersion with a new one.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BROADCAST_ACTION) {
                val fl_InetConnect = isInternetConnected()
                // A running version task is dropped when an update dialog already exists or there
                // is no connection. unLink comes first, so the cancelled task's onCancelled cannot
                // reach this activity.
                if ((dialogUpdate != null) || (!fl_InetConnect))   //Если диалог обновления создан или нет подключения к Интернету, то отменить задачу обновления
                    if (AsTask_AppV != null) {
                        try {
                            AsTask_AppV!!.unLink()
                            AsTask_AppV!!.cancel(false)
                        } catch (_: Exception) {
                        }
                        AsTask_AppV = null
                    }
                var pathDownloadApp: String
                var fullPathDownloadApp: File
                // A known newer version skips the network check entirely; this block returns in
                // every case. Example: app_newVerCode 3, app_versionCode 2, no file, and
                // app_time_update an hour ago: the dialog is shown and the next offer moves to the
                // same hour tomorrow.
                if (app_newVerCode > app_versionCode) {   // Новая версия уже известна
                    // Below Android 10 the folder lives in shared external storage; from Android
                    // 10 it lives in the app-specific external directory. onStart builds the
                    // identical path, so the two must change together.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        pathDownloadApp =
                            Environment.getExternalStorageDirectory().absolutePath + "/evriro"
                    } else {
                        pathDownloadApp = "${getExternalFilesDir(null)}/evriro"
                    }
                    fullPathDownloadApp = File(pathDownloadApp, FileNameApp)
                    // A package already on disk is left to onStart's install prompt, so no repeat
                    // offer is made here.
                    if (fullPathDownloadApp.exists() && fullPathDownloadApp.isFile)
                    //Если файл обновления уже загружен
                        return
                    val now_time_lng = Date().time
                    if (app_time_update < now_time_lng) {
//Время предложения обновления наступило
                        var calend = GregorianCalendar()
                        // GregorianCalendar is lenient by default, so adding 1 to DAY_OF_MONTH
                        // rolls over month ends. For example, 31 January plus one becomes 1
                        // February; the time of day is kept.
                        calend.set(Calendar.DAY_OF_MONTH, calend.get(Calendar.DAY_OF_MONTH) + 1)
                        app_time_update = calend.timeInMillis//Планируем следующее предложение после еще 1 дня
                        // The postponed time is persisted at once, so restarting the process does
                        // not repeat the offer within the day.
                        writeOptions()
                        var mess = "Доступна новая версия $app_newVerName.\n"
                        mess += "Оновите сейчас или загрузите новый файл " + "\"evriro.apk\" с нашего сайта позже."
                        // Passing true stores the dialog in dialogUpdate, which from then on makes
                        // broadcasts drop any version task.
                        showMessage(
                            ALERT_APP_UPDATE,
                            ICON_INFO,
                            "Обновите приложение",
                            mess,
                            true
                        )//сохраняем диалог обновления
                    }
                    return
                }
                // No newer version is known yet. The same daily limit still applies before going
                // to the network.
                if (app_time_update > Date().time)
                    return
                if (AsTask_AppV != null) {
                    try {
                        AsTask_AppV!!.unLink()
                        AsTask_AppV!!.cancel(false)
                        AsTask_AppV = null
                    } catch (_: Exception) {
                    }
                }
                // link has to come before execute, because doInBackground does nothing while the
                // task has no activity. Any failure here is swallowed.
                try {
                    AsTask_AppV =
                            getAppVersion()  //Проверка наличия новой версии на сайте
                    AsTask_AppV!!.link(context as MainActivity)
                    AsTask_AppV!!.execute("$SITE_DOMAIN/app/?app_ver")
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Builds the drawer, restores screen state, picks up a retained working-hours task, shows home
     * on a fresh start, then loads options and asks for storage permission. readOptions runs after
     * the bundle restore and owns the version fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Closing the drawer re-syncs the checked menu item with num_fragment. That also swaps the
        // visible menu group back when it no longer matches the current screen.
        toggle = object : ActionBarDrawerToggle(this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(vi: View) {
            }

            override fun onDrawerClosed(vi: View) {
                Current_ItemMenu_Selected()
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // Подсветка контактных данных при нажатии
        val tv_onTouch = object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
                }
                return false
            }
        }
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(
            R.id.tv_Address
        ).setOnTouchListener(tv_onTouch)
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(
            R.id.tv_Phone1
        ).setOnTouchListener(tv_onTouch)
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(
            R.id.tv_Phone2
        ).setOnTouchListener(tv_onTouch)
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(
            R.id.tv_Site
        ).setOnTouchListener(tv_onTouch)

        // Read before the bundle can set title, so app_title keeps the activity's own initial
        // title.
        app_title = title.toString()
        if (savedInstanceState != null) {
            num_fragment = savedInstanceState.getInt("num_fragment", 0)
            title = savedInstanceState.getCharSequence("title", app_title)
            fl_app_close = savedInstanceState.getInt("fl_app_close", 1)
            // Bundle.getString with a default returns that default both for a missing key and for
            // a stored null, so the !! cannot fail.
            books_page_site = savedInstanceState.getString("books_page_site", "")!!
            books_img_site = savedInstanceState.getString("books_img_site", "")!!
            books_img_folder = savedInstanceState.getString("books_img_folder", "")!!
            books_json_file = savedInstanceState.getString("books_json_file", "")!!
        }
        // Null on a fresh start or when nothing was retained. A retained task is still unlinked at
        // this point; onStart links it to this new instance.
        AsTask_TW = lastCustomNonConfigurationInstance as getTimeWork? // задача, сохранённая при смене конфигурации
        hashCode_AsTask_TW = AsTask_TW.hashCode()
        // Only a fresh start still has -1. Here add is used rather than replace because frame_main
        // is still empty.
        if (num_fragment < 0) {
            fragmentTransaction(FragHome(), "home", true)
            num_fragment = 0
        }
        // Runs on every creation, so the version fields always come from preferences, even after
        // rotation.
        readOptions()
        checkPermission()
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 1 only while it is not granted. The
     * request is asynchronous and returns before the user answers.
     */
    fun checkPermission() {
// Проверяем разрешение на запись во внешнюю память, если его нет - запрашиваем у пользователя
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val listPermissionsNeeded: MutableList<String> = ArrayList()
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(
                this,
                listPermissionsNeeded.toTypedArray(),
                1
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver only exists while the activity is resumed, so connectivity changes during a
        // pause start no version check.
        registerReceiver(receiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        // Must pair with registerReceiver in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver)
    }

    /**
     * Runs on a configuration change, before this instance is destroyed. The working-hours task is
     * detached and returned, to be relinked in onStart of the new instance. The version task is
     * cancelled and dropped, because a later broadcast starts a new one.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        if (AsTask_TW != null) {
            AsTask_TW!!.unLink()
        }
        if (AsTask_AppV != null) {
            try {
                AsTask_AppV!!.unLink()
                AsTask_AppV!!.cancel(false)
            } catch (_: Exception) {
            }
            AsTask_AppV = null
        }
        return AsTask_TW
    }

    /**
     * Everything saved here is read back in onCreate under the same keys. The key names must stay
     * in step in both places.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
// Сохраняем текущее состояние экрана
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putInt("num_fragment", num_fragment)
        savedInstanceState.putInt("fl_app_close", fl_app_close)
        savedInstanceState.putCharSequence("title", title)
        savedInstanceState.putString("books_page_site", books_page_site)
        savedInstanceState.putString("books_img_site", books_img_site)
        savedInstanceState.putString("books_img_folder", books_img_folder)
        savedInstanceState.putString("books_json_file", books_json_file)
    }

    /**
     * Relinks any tasks to this instance, then inspects the download folder. If the package exists
     * and the known server code is higher, the install prompt appears. Otherwise the stale file is
     * deleted, and then its folder too if that is now empty.
     */
    override fun onStart() {
        super.onStart()
        if (AsTask_TW != null) {
            AsTask_TW!!.link(this)
        }
        if (AsTask_AppV != null) {
            AsTask_AppV!!.link(this)
        }
// Проверяем, загружен ли файл, если загружен - предлагаем установить его
        val pathDownloadApp: String
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pathDownloadApp = Environment.getExternalStorageDirectory().absolutePath + "/evriro"
        } else {
            pathDownloadApp = "${getExternalFilesDir(null)}/evriro"
        }
        val fullPathDownloadApp = File(pathDownloadApp, FileNameApp)
        if (fullPathDownloadApp.exists() && fullPathDownloadApp.isFile) {
            // Example: preferences say 3 and app_versionCode is 2, so the prompt shows. A build
            // whose app_versionCode is 3 or more treats the same file as stale and deletes it.
            if (app_newVerCode > app_versionCode) {
                var mess = "Новая версия $app_newVerName доступна для установки."
                showMessage(
                    ALERT_APP_INSTALL,
                    ICON_INFO,
                    "Установите приложение",
                    mess,
                    false
                )
            } else {     //Если загруженная версия кода устарела, удаляем ее - папка будет удалена только если она пустая
                fullPathDownloadApp.delete()
                // File.delete on a directory succeeds only when it is empty, so any other file in
                // the folder keeps the folder.
                File(pathDownloadApp).delete()
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * isChangingConfigurations is true during rotation; then the working-hours task was already
     * handed over and must survive. In all other cases both tasks are unlinked before
     * cancel(false), so their onCancelled finds no activity and touches no views.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (AsTask_TW != null && !isChangingConfigurations) {
            try {
                AsTask_TW!!.unLink()
                AsTask_TW!!.cancel(false)
            } catch (_: Exception) {
            }
            AsTask_TW = null
        }
        if (AsTask_AppV != null) {
            try {
                AsTask_AppV!!.unLink()
                AsTask_AppV!!.cancel(false)
            } catch (_: Exception) {
            }
            AsTask_AppV = null
        }
    }

    /**
     * Called when the drawer closes. It reads the checked state of Exit and Libraries and whether
     * the first library item is visible, which shows the current group. It makes the group match
     * num_fragment, then checks that screen's item. Example: screen 7 with the main group visible,
     * so the groups swap and nav_lib_prazdnik gets checked.
     */
    private fun Current_ItemMenu_Selected() {   //Отметка пользователем текущего пунка меню
        var NavMenuItem = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_exit)
        val fl_check_exit = NavMenuItem.isChecked
        NavMenuItem = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_library)
        val fl_check_library = NavMenuItem.isChecked
        NavMenuItem = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_igra)
        when (num_fragment) {
            in FRAG_LIB_IGRA..FRAG_LIB_BUMAGA -> {
                if ((!NavMenuItem.isVisible) || fl_check_library || fl_check_exit) {  //Ставим пункт меню, если меню библиотек не отображено, либо выбран пункт "Выход", либо выбран пункт "Библиотеки"
                    if (!NavMenuItem.isVisible) { //ЕСЛИ НЕ ВИДНО ПУНКТОВ МЕНЮ ВЫБОРА БИБЛИОТЕК, ВЫПОЛНЯЕМ ПУНКТ МЕНЮ "БИБЛИОТЕКИ"
                        // The nav_library branch does not change num_fragment, so no fragment is
                        // reloaded. The call also resets fl_app_close to 1. The screen number is
                        // still saved and restored around the call.
                        val n_frg = num_fragment
                        onNavigationItemSelected(
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(
                                R.id.nav_library
                            )
                        )
                        num_fragment = n_frg
                    }
                    when (num_fragment) {
                        FRAG_LIB_IGRA -> NavMenuItem = findViewById<NavigationView>(R.id.nav_view).menu.findItem(
                            R.id.nav_lib_igra
                        )
                        FRAG_LIB_ZADACHI -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_zadachi)
                        FRAG_LIB_MASTERIM -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_masterim)
                        FRAG_LIB_PRAZDNIK -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_prazdnik)
                        FRAG_LIB_NEZPODEL -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_nezpodel)
                        FRAG_LIB_VOLRUKI -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_volruki)
                        FRAG_LIB_TEATR -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_teatr)
                        FRAG_LIB_LEPIM -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_lepim)
                        FRAG_LIB_BUMAGA -> NavMenuItem =
                            findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_bumaga)
                        else -> return
                    }
                    // The item is checked only when it is not already checked, so a drawer close
                    // that changes nothing leaves the menu as it is.
                    if (!NavMenuItem.isChecked)
                        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(
                            NavMenuItem
                        )
                }
            }
            else -> {
                // Outside the library range the main group must be visible, so a visible library
                // group is swapped back.
                if (NavMenuItem.isVisible) {   //ЕСЛИ ВИДНЫ
                    val n_frg = num_fragment
                    onNavigationItemSelected(
                        findViewById<NavigationView>(R.id.nav_view).menu.findItem(
                            R.id.nav_library
                        )
                    )
                    num_fragment = n_frg
                }
                when (num_fragment) {
                    FRAG_HOME -> NavMenuItem = findViewById<NavigationView>(R.id.nav_view).menu.findItem(
                        R.id.nav_home
                    )
                    FRAG_PRODLENIE -> NavMenuItem =
                        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_prodlenie)
                    FRAG_KRUZHKI -> NavMenuItem =
                        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_kruzhki)
                    FRAG_OPTIONS -> NavMenuItem = findViewById<NavigationView>(
                        R.id.nav_view
                    ).menu.findItem(R.id.nav_options)
                    FRAG_ABOUT -> NavMenuItem = findViewById<NavigationView>(
                        R.id.nav_view
                    ).menu.findItem(R.id.nav_about)
                    else -> return
                }
                if (!NavMenuItem.isChecked)
                    findViewById<NavigationView>(R.id.nav_view).setCheckedItem(
                        NavMenuItem
                    )
            }
        }
    }

    /**
     * Behaviour depends on fl_app_close. With 1, an open drawer closes; if a politika fragment is
     * present, it is removed and FragProdlenie shown again; otherwise the drawer opens. With 2 or
     * more the user is asked to confirm. With 0 the task finishes.
     */
    override fun onBackPressed() {
        when (fl_app_close) {
            1 -> //поведение при активном меню и отображении основного окна
                if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(
                        GravityCompat.START
                    )
                } else {
                    // The politika branch requires a fragment tagged prodlenie to exist; the
                    // unchecked cast at the next step throws otherwise.
                    val web_frg = supportFragmentManager.findFragmentByTag("politika")
                    if (web_frg != null) {
                        // The title is taken from the menu item at position num_fragment,
                        // restoring the screen title the web page replaced.
                        title =
                            findViewById<NavigationView>(R.id.nav_view).menu.getItem(num_fragment).title
                        // Unlocks the drawer and brings back the menu indicator that
                        // setDrawerEnabled(false) replaced while the web page was showing.
                        setDrawerEnabled(true)
                        val prodlenie = supportFragmentManager.findFragmentByTag("prodlenie")
                        val prodlenie_frg = prodlenie as FragProdlenie
                        prodlenie_frg.set_fl_show_mess(true)
                        fragmentHideShow(prodlenie_frg, true, web_frg)
                    } else
                        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                }

            in 2..Int.MAX_VALUE ->       //поведение при нажатии кнопки в теле приложения - спросить закроем?
                showMessage(ALERT_EXIT, 0, "Выход", "Закрыть приложение?")

            0 -> {             //Закрытие приложения при последнем нажатии кнопки Назад
                // finishAndRemoveTask (API 21 and up) also removes the task from recents.
                // finishAffinity (API 16 and up) finishes this and the activities below it with
                // the same affinity. Older systems only finish this activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity()
                    } else finish()
                }
                super.onBackPressed()
            }
        }
    }

    // Включение или блокировка бокового меню
    fun setDrawerEnabled(enabled: Boolean) {
        // When disabled, the drawer is locked closed and the menu indicator becomes an Up arrow;
        // its taps go to the listener from setDrawerListener. Enabling reverses both. syncState
        // then redraws the indicator for the new mode.
        val lockMode = if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED
        else DrawerLayout.LOCK_MODE_LOCKED_CLOSED
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(lockMode)
        toggle.isDrawerIndicatorEnabled = enabled
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(!enabled)
            actionbar.setDisplayShowHomeEnabled(enabled)
            actionbar.setHomeButtonEnabled(enabled)
        }
        toggle.syncState()
    }

    // Обработчик кнопки навигации на панели инструментов
    fun setDrawerListener(frag: Fragment, ftag: String) {
        // Acts only while the indicator is off, that is, while setDrawerEnabled(false) is in
        // effect. It then does what the politika branch of onBackPressed does, but for the
        // fragment tagged ftag. frag must be a FragProdlenie or the cast throws.
        toggle.setToolbarNavigationClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!toggle.isDrawerIndicatorEnabled) {
                    title = findViewById<NavigationView>(R.id.nav_view).menu.getItem(
                        num_fragment
                    ).title
                    setDrawerEnabled(true)
                    val web_frg = supportFragmentManager.findFragmentByTag(ftag)
                    val prodlenie_frg = frag as FragProdlenie
                    prodlenie_frg.set_fl_show_mess(true)
                    fragmentHideShow(prodlenie_frg, true, web_frg)
                }
            }
        })
    }

    /**
     * Maps a menu id to num_fragment. get_fragment runs only when the number changed, so
     * reselecting the current screen does not recreate it. Clubs need a connection and otherwise
     * keep the drawer open. Libraries only swaps menu groups. Exit returns early through
     * onBackPressed and skips the reset of fl_app_close.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean { //    Обрабатываем выбор пункта меню
        var fl_close = true               //    Закрывать ли меню после выбора
        val n_frg = num_fragment
        when (item.itemId) {
            R.id.nav_home -> num_fragment = FRAG_HOME
            R.id.nav_prodlenie -> num_fragment = FRAG_PRODLENIE
            R.id.nav_kruzhki -> {
                if (!isInternetConnected()) {
                    try {
                        showMessage(ALERT_WARNING, ICON_WARNING, "", "Отсутствует соединение с интернет!")
                    } catch (_: Exception) {
                    }
                    fl_close = false
                } else {
                    num_fragment = FRAG_KRUZHKI
                }
            }
            R.id.nav_options -> num_fragment = FRAG_OPTIONS
            R.id.nav_about -> num_fragment = FRAG_ABOUT
            R.id.nav_exit -> {
                fl_app_close = 2
                onBackPressed()
                return true
            }

            R.id.nav_library -> {//    Переключаем отображение пунктов выбора библиотеки и основных пунктов меню
                // The first library item's visibility tells which group is shown. The library
                // group and each of the five main items are flipped, so two calls in a row give
                // back the original menu.
                var NavMenuItem = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_lib_igra)
                if ((!fl_open_library) || (!NavMenuItem.isVisible)) {
                    findViewById<NavigationView>(R.id.nav_view).menu.setGroupVisible(
                        R.id.navGroupLib,
                        !NavMenuItem.isVisible
                    )
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_home)
                        .setVisible(
                            !findViewById<NavigationView>(R.id.nav_view).menu.findItem(
                                R.id.nav_home
                            ).isVisible
                        )
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_prodlenie)
                        .setVisible(
                            !findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_prodlenie).isVisible
                        )
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_kruzhki)
                        .setVisible(
                            !findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_kruzhki).isVisible
                        )
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_options)
                        .setVisible(
                            !findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_options).isVisible
                        )
                    findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_about)
                        .setVisible(
                            !findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_about).isVisible
                        )
                }
                // The drawer stays open after the swap, so the user can pick an item from the
                // group just shown.
                fl_open_library = false
                fl_close = false
            }

            R.id.nav_lib_igra -> num_fragment =
                FRAG_LIB_IGRA

            R.id.nav_lib_zadachi -> num_fragment =
                FRAG_LIB_ZADACHI

            R.id.nav_lib_masterim -> num_fragment =
                FRAG_LIB_MASTERIM

            R.id.nav_lib_prazdnik -> num_fragment =
                FRAG_LIB_PRAZDNIK

            R.id.nav_lib_nezpodel -> num_fragment =
                FRAG_LIB_NEZPODEL

            R.id.nav_lib_volruki -> num_fragment =
                FRAG_LIB_VOLRUKI

            R.id.nav_lib_teatr -> num_fragment =
                FRAG_LIB_TEATR

            R.id.nav_lib_lepim -> num_fragment =
                FRAG_LIB_LEPIM

            R.id.nav_lib_bumaga -> num_fragment =
                FRAG_LIB_BUMAGA
        }
        // Comparing with the value saved on entry avoids rebuilding the screen for a repeated
        // choice or for items that leave the number alone.
        if (n_frg != num_fragment) {
            get_fragment()
        }
        if (fl_close) {     // Закрываем боковое меню
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        }
        fl_app_close = 1    // Действие по нажатию кнопки Назад: 1 - закрыть меню при открытом меню, при закрытом меню открыть его
        return true
    }

    /**
     * Builds the fragment for num_fragment, replaces frame_main with it, and titles the activity
     * from the menu item at that position; home keeps app_title instead. Each library case first
     * stores its four path strings in the books_* fields, then passes them with SITE_DOMAIN to
     * FragBooks.newInstance. Unknown numbers change nothing.
     */
    fun get_fragment() {
        var tag: String
        var frgm: Fragment? = null
        when (num_fragment) {
            FRAG_HOME -> {
                tag = "home"
                frgm = FragHome()
                title = app_title

            }

            FRAG_PRODLENIE -> {
                tag = "prodlenie"
                frgm = FragProdlenie()
            }

            FRAG_KRUZHKI -> {
                tag = "kruzhki"
                // The clubs page is loaded through FragShowWebData with the fixed events address
                // and the tag as its second argument.
                frgm = FragShowWebData.newInstance("$SITE_DOMAIN/events/?mobil", tag)
            }

            FRAG_OPTIONS -> {
                tag = "options"
                frgm = FragOptions()
            }

            FRAG_ABOUT -> {
                tag = "about"
                frgm = FragAbout()
            }

            FRAG_LIB_IGRA -> {
                // The page query and the json file name use the same collection name, for example
                // nesigr and /nesigr.json. The image path and folder are shared within each group
                // of libraries.
                books_page_site = "/roditel/forchild.php?json=nesigr"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_papa"
                books_json_file = "/nesigr.json"
                // All nine library screens share the tag books. A lookup by tag therefore finds
                // whichever library is currently shown.
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_ZADACHI -> {
                books_page_site = "/roditel/forchild.php?json=zadachi"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_papa"
                books_json_file = "/zadachi.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_MASTERIM -> {
                books_page_site = "/roditel/forchild.php?json=masterim"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_papa"
                books_json_file = "/masterim.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_PRAZDNIK -> {
                // Libraries 7 to 12 use a different page path and image folder than 4 to 6. Each
                // case differs only in its collection name.
                books_page_site = "/roditel/forchild/mama.php?json=prazdnik"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_mama"
                books_json_file = "/prazdnik.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_NEZPODEL -> {
                books_page_site = "/roditel/forchild/mama.php?json=nezpodel"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_mama"
                books_json_file = "/nezpodel.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_VOLRUKI -> {
                books_page_site = "/roditel/forchild/mama.php?json=volruki"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_mama"
                books_json_file = "/volruki.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_TEATR -> {
                books_page_site = "/roditel/forchild/mama.php?json=teatr"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_mama"
                books_json_file = "/teatr.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_LEPIM -> {
                books_page_site = "/roditel/forchild/mama.php?json=lepim"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_mama"
                books_json_file = "/lepim.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            FRAG_LIB_BUMAGA -> {
                books_page_site = "/roditel/forchild/mama.php?json=bumaga"
                books_img_site = "/roditel/forchild"
                books_img_folder = "/img_mama"
                books_json_file = "/bumaga.json"
                tag = "books"
                frgm = FragBooks.newInstance(
                    SITE_DOMAIN,
                    books_page_site,
                    books_img_site,
                    books_img_folder,
                    books_json_file
                )
            }

            else -> return
        }
        // Every branch that reaches this point has assigned frgm. num_fragment > 0 skips home,
        // whose title was already set to app_title.
        if (frgm != null) {
            fragmentTransaction(frgm, tag)
            if (num_fragment > 0) {
                title =
                    findViewById<NavigationView>(R.id.nav_view).menu.getItem(num_fragment).title
            }
        }
    }

    //    Функция смены содержимого основного окна фрагмента
    fun fragmentTransaction(
        frgm: Fragment,
        ftag: String,
        fl_add: Boolean = false,
        fl_add_stack: Boolean = false
    ) {
        // With fl_add, the fragment is added on top of frame_main's content; onCreate uses this
        // once, while the container is still empty. Otherwise replace removes what is there.
        // fl_add_stack puts the transaction on the back stack. commit is asynchronous, so the
        // fragment cannot be found by tag until it runs.
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (fl_add) {
            fragmentTransaction.add(R.id.frame_main, frgm, ftag)
        } else {
            fragmentTransaction.replace(R.id.frame_main, frgm, ftag)
        }
        if (fl_add_stack) {
            fragmentTransaction.addToBackStack(null)
        }
        fragmentTransaction.commit()
    }

    /**
     * A single transaction shows or hides frgm and optionally removes frgm_del, so returning from
     * a web page swaps both fragments together.
     */
    fun fragmentHideShow(frgm: Fragment, fl_show: Boolean = true, frgm_del: Fragment? = null) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (fl_show) {
            fragmentTransaction.show(frgm)
        } else {
            fragmentTransaction.hide(frgm)
        }
        if (frgm_del != null) {
            fragmentTransaction.remove(frgm_del)
        }
        fragmentTransaction.commit()
    }

    //  Проверить, есть ли подключение к Интернету
    fun isInternetConnected(): Boolean {
        // Below Android 6 the active NetworkInfo's connected flag decides. From 6 on, the active
        // network counts only with cellular or Wi-Fi transport, so for example Ethernet alone
        // gives false. A missing service or any exception also gives false.
        var fl_con = false
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cm != null) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val ni = cm.activeNetworkInfo
                    if (ni != null) {
                        fl_con = ni.isConnected
                    }
                } else {
                    val an = cm.activeNetwork
                    if (an != null) {
                        val nc = cm.getNetworkCapabilities(an)
                        if (nc != null) {
                            fl_con =
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(
                                    NetworkCapabilities.TRANSPORT_WIFI
                                )
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        return fl_con
    }

    //    Функция вызова диалогового окна в зависимости от его кода
    fun showMessage(
        id_alert: Int,
        id_icon: Int,
        titl: String,
        mes: String,
        fl_update: Boolean = false
    ) {
        // getDialog may return null, which the safe call skips. With fl_update, dialogUpdate takes
        // this result even when it is null.
        var alertDialog = MyAlertDialog(this, id_icon, titl, mes).getDialog(id_alert)
        if (fl_update)
            dialogUpdate = alertDialog
        alertDialog?.show()
    }

    //Функция отображения сообщения Toast из любого места
    fun toastShow(txt: String) {
        // A long toast centred on the screen rather than at its default position.
        val t = Toast.makeText(this, txt, Toast.LENGTH_LONG)
        t.setGravity(Gravity.CENTER, 0, 0)
        t.show()
    }

    //    Скрываем виртуальную клавиатуру при касании вне поля ввода
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // On every finger-down, a focused EditText loses focus and the keyboard hides, even when
        // the touch lands on that field itself. super still dispatches the event afterwards, so a
        // touched field can take focus again.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                view.clearFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    // Отработка нажатий на контактные данные
    fun onClickContact(v: View) {
        // Phone lines dial the text shown in the view, the site line opens that text as a URI, and
        // the address line opens a fixed map link. resolveActivity prevents an
        // ActivityNotFoundException when no app can handle the intent.
        var intent: Intent? = null
        val tView = v as TextView
        when (tView.id) {
            R.id.tv_Address -> intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://yandex.ru/maps/?ll=0.000000%2C0.000000&z=16")
                )
            R.id.tv_Phone2, R.id.tv_Phone1 -> intent =
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tView.text))
            R.id.tv_Site -> intent = Intent(Intent.ACTION_VIEW, Uri.parse(tView.text.toString()))
        }
        if (intent != null) {
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    // Запускаем асинхронную таску узнать время работы
    fun onClickTimeWork(v: View) {
        // A new tap abandons any running task. hashCode_AsTask_TW is zeroed and the task unlinked
        // before cancel, so none of its callbacks match, and the button is reset. Without a
        // connection only a warning is shown.
        if (AsTask_TW != null) {
            try {
                AsTask_TW!!.unLink()
                hashCode_AsTask_TW = 0
                AsTask_TW!!.cancel(false)
            } catch (_: Exception) {
            }
            (findViewById<ImageButton>(R.id.ib_timeWork)).setImageResource(R.drawable.ic_time_work)
            (findViewById<ImageButton>(R.id.ib_timeWork)).isEnabled = true
            AsTask_TW = null
        }
        if (!isInternetConnected()) {
            showMessage(ALERT_WARNING, ICON_WARNING, "", "Отсутствует соединение с интернет!")
            return
        }
        try {
            AsTask_TW = getTimeWork()
            val TW_as = AsTask_TW
            if (TW_as != null) {
                TW_as.link(this)
                // The hash is stored before execute, because doInBackground compares against it
                // and would otherwise return an empty result.
                hashCode_AsTask_TW = TW_as.hashCode()
                TW_as.execute("${SITE_DOMAIN}/contact/?mobil")
            }
        } catch (_: Exception) {
        }
    }

    //    В опции записываем данные о новой версии программы
    fun writeOptions() {
        try {
            // Writes only the three update fields, under the same keys readOptions uses. apply
            // saves asynchronously, and any failure is ignored.
            val sPref = getSharedPreferences("Options", MODE_PRIVATE).edit()
            sPref.putInt("app_newVerCode", app_newVerCode)
            sPref.putString("app_newVerName", app_newVerName)
            sPref.putLong("app_time_update", app_time_update)
            sPref.apply()
        } catch (_: Exception) {
        }
    }

    //   Читаем настройки программы
    private fun readOptions() {
        // Missing keys fall back to 0 or an empty name. The !! after getString is caught, so a
        // stored null also becomes an empty name.
        val sPref: SharedPreferences = getSharedPreferences("Options", MODE_PRIVATE)
        app_newVerCode = sPref.getInt("app_newVerCode", 0)
        try {
            app_newVerName = sPref.getString("app_newVerName", "")!!
        } catch (_: Exception) {
            app_newVerName = ""
        }
        app_time_update = sPref.getLong("app_time_update", 0)
        // A missing time becomes now, which allows a version check from the first broadcast.
        if (app_time_update == 0L) app_time_update = Date().time

        version_news = sPref.getInt("version_news", 0)
        news_update = sPref.getLong("news_update", 0)
    }

    //    Сохраняем массив данных в файл по указанному пути
    fun SaveFileBin(buf: ByteArray, length: Int, fullpath: String): Boolean {
        // Writes the first length bytes of buf and creates missing parent folders, returning false
        // if they cannot be made or on IOException. FileOutputStream truncates an existing file,
        // so it ends up holding exactly those bytes. A length beyond buf.size throws
        // IndexOutOfBoundsException, which is not caught here.
        val fl = File(fullpath)
        try {
            if (fl.parentFile != null)
                if (!fl.parentFile!!.exists())     //Если родительского каталога нет
                    if (!fl.parentFile!!.mkdirs()) return false  //Создаем все недостающие каталоги
            fl.createNewFile()
            val fos = FileOutputStream(fl)
            val dos = DataOutputStream(fos)
            try {
                dos.write(buf, 0, length)
                dos.flush()
            } finally {
                dos.close()
                fos.close()
            }
        } catch (_: IOException) {
            return false
        }
        return true
    }

    //    Читаем массив байтов json-файла
    @Throws(IOException::class)
    fun FileJsonRead(path_file: String): ByteArray? {
        // Returns null when the path is not an existing file or reading throws. Otherwise the
        // buffer is sized from available() and filled by a single read call.
        var bufArr: ByteArray? = null
        var fis: FileInputStream? = null
        val fl = File(path_file)
        if (fl.exists() && fl.isFile) {
            try {
                fis = FileInputStream(fl)
                val buf = ByteArray(fis.available())
                fis.read(buf)
                bufArr = buf
            } catch (_: Exception) {
                fis?.close()
                fis = null
            }
        }
        fis?.close()
        return bufArr
    }

    //    Из массива байтов в массив Map<String, String>
    fun <T> getMasFromJson(bytes: ByteArray): Array<T>? {
        // String(bytes) decodes with the default charset, which is UTF-8 on Android. The target
        // type comes from MasFromJsonTypeToken, and T is not checked against it. Any parse error
        // returns null.
        val typeMas = MasFromJsonTypeToken().type
        var mas: Array<T>? = null
        try {
            mas = gson.fromJson(String(bytes), typeMas)
        } catch (_: Exception) {
        }
        return mas
    }

    //    Запрашиваем файл с сервера по Url
    fun checkUpdate(url_page: String): ByteArray? {
        // A blocking GET that returns the whole body, read in 8 KB chunks, only for HTTP 200. An
        // empty url, a failed connect, another status or any exception gives null. It runs on the
        // caller's thread and is called here only from doInBackground.
        var bufArr: ByteArray? = null
        if (url_page.isNotEmpty()) {
            try {
                val connResult: HttpURLConnection = URL(url_page).openConnection() as HttpURLConnection
                // Устанавливаем настройки подключения
                connResult.apply {
                    // Waits at most 10 s for data and 15 s to connect. A timeout surfaces as an
                    // exception and ends in null.
                    connResult.readTimeout = 10000       //milliseconds
                    connResult.connectTimeout = 15000    //milliseconds
                    connResult.requestMethod = "GET"
                    connResult.setRequestProperty("Connection", "Keep-Alive")
                    connResult.doInput = true     // Для чтения ответа
                }
                // True when connect succeeds; it only decides whether the response is read.
                var errCon = true
                try {
                    connResult.connect()
                } catch (e: Exception) {
                    errCon = false
                }     //Если соединение установлено, читаем ответ
                if (errCon) {
                    try {
                        if (connResult.responseCode == HttpURLConnection.HTTP_OK) {
                            val baos = ByteArrayOutputStream()  //Читаем ответ по частям
                            val inputStream = connResult.inputStream
                            val buffer = ByteArray(1024 * 8)
                            var bufferLength = 0
                            while (inputStream.read(buffer).also { bufferLength = it } != -1) {
                                baos.write(buffer, 0, bufferLength)
                            }
                            bufArr = baos.toByteArray()
                        }
                    } finally {
                        // disconnect runs even when reading throws, and that exception is then
                        // swallowed by the outer catch.
                        connResult.disconnect()
                    }
                }
            } catch (_: Exception) {
            }
        }
        return bufArr
    }

    // Асинхронная задача для запроса времени работы с сайта
    class getTimeWork : AsyncTask<String, Void, String>() {
        /**
         * Null whenever the task must not touch an activity: before link, after unLink, and at the
         * end of every callback.
         */
        private var activity: MainActivity? = null
        /**
         * Captured at construction and compared with activity.hashCode_AsTask_TW to tell the
         * current task from abandoned ones.
         */
        private val hshCode = this.hashCode()

        fun link(act: MainActivity) {
            activity = act
        }

        fun unLink() {
            activity = null
        }

        /**
         * Runs on the UI thread inside execute. It shows the busy icon and disables the button, so
         * no second task can start until the button is reset.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            try {
                activity!!.findViewById<ImageButton>(R.id.ib_timeWork)
                    .setImageResource(R.drawable.ic_time_work_yellow)
                activity!!.findViewById<ImageButton>(R.id.ib_timeWork).isEnabled = false
            } catch (_: Exception) {
            }
        }

        /**
         * Returns the response text, or an empty string when the task is unlinked, the activity is
         * finishing, the task is stale, or the request fails. onPostExecute treats the empty
         * string as an error.
         */
        override fun doInBackground(vararg url_page: String): String {
            var time_work = ""
            if (activity != null)
                if (!activity!!.isFinishing) {
                    if (hshCode == activity!!.hashCode_AsTask_TW) {
                        try {
                            val bufArr = activity!!.checkUpdate(url_page[0])
                            if (bufArr != null) time_work = String(bufArr)
                        } catch (_: Exception) {
                        }
                    }
                }
            return time_work
        }

        /**
         * For the current task on a live activity: an empty result or no connection resets the
         * button, clears both task fields and shows the no-connection warning. Otherwise the same
         * reset is done and the result is shown in the working-hours dialog. Either way the task
         * then drops its activity.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (activity != null) {                        //Если MainActivity завершен (убит системой), то страничку выдавать не нужно
                if (!activity!!.isFinishing) {                //Если метод OnPostExecute вызвался по окончанию новой асинхронной задачи (а не старой, вызывающей ошибку), то выдаем полученный результат
                    if (hshCode == activity!!.hashCode_AsTask_TW) {
                        try {
                            // The reset comes before the dialog, so the button is usable again
                            // even if showMessage throws.
                            fun errorTask() {      // Сброс и сообщение
                                try {
                                    activity!!.findViewById<ImageButton>(R.id.ib_timeWork)
                                        .setImageResource(R.drawable.ic_time_work)
                                    activity!!.findViewById<ImageButton>(R.id.ib_timeWork).isEnabled =
                                        true
                                    activity!!.AsTask_TW = null
                                    activity!!.hashCode_AsTask_TW = 0
                                } catch (_: Exception) {
                                }
                                try {
                                    activity!!.showMessage(
                                        activity!!.ALERT_WARNING,
                                        activity!!.ICON_WARNING,
                                        "",
                                        "Отсутствует соединение с интернет!"
                                    )
                                } catch (_: Exception) {
                                }
                                activity = null
                            }

                            //Еще раз проверяем наличие Интернета и ответ сайта
                            if (!activity!!.isInternetConnected() || result == "") {
                                errorTask()
                                return
                            }

                            if (activity != null) {                    //Проверяем, что задача не была заменена или отменена
                                if (hshCode == activity!!.hashCode_AsTask_TW) {
                                    try {
                                        activity!!.findViewById<ImageButton>(R.id.ib_timeWork)
                                            .setImageResource(R.drawable.ic_time_work)
                                        activity!!.findViewById<ImageButton>(R.id.ib_timeWork).isEnabled =
                                            true
                                        activity!!.AsTask_TW = null
                                        // Clearing AsTask_TW and the hash first lets the next tap
                                        // start a fresh task without cancelling this finished one.
                                        activity!!.hashCode_AsTask_TW = 0
                                        activity!!.showMessage(
                                            activity!!.ALERT_TIME_WORK,
                                            activity!!.ICON_INFO,
                                            "Время работы",
                                            result
                                        )
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }
                        activity = null
                        return
                    }
                }
            }
// Активность недоступна или задача устарела (например, пользователь нажал кнопку повторно)
            activity = null
            try {
                if (hshCode == activity!!.hashCode_AsTask_TW) {
                    activity!!.findViewById<ImageButton>(R.id.ib_timeWork)
                        .setImageResource(R.drawable.ic_time_work)
                    activity!!.findViewById<ImageButton>(R.id.ib_timeWork).isEnabled = true
                    activity!!.AsTask_TW = null
                    activity!!.hashCode_AsTask_TW = 0
                }
            } catch (_: Exception) {
            }

        }

        /**
         * Runs instead of onPostExecute after cancel. The button is restored only for the current
         * task on a live activity. onClickTimeWork and onDestroy unlink before cancelling, so on
         * those paths nothing is touched.
         */
        override fun onCancelled() {
            super.onCancelled()
            try {
                if (activity != null)
                    if (!activity!!.isFinishing) {                //Если отменена текущая задача, восстанавливаем кнопку
                        if (hshCode == activity!!.hashCode_AsTask_TW) {
                            activity!!.findViewById<ImageButton>(R.id.ib_timeWork)
                                .setImageResource(R.drawable.ic_time_work)
                            activity!!.findViewById<ImageButton>(R.id.ib_timeWork).isEnabled = true
                            activity!!.AsTask_TW = null
                            activity!!.hashCode_AsTask_TW = 0
                        }
                    }
            } catch (_: Exception) {
            }
            activity = null
        }
    }

// Асинхронная задача для получения сведений о новой версии с сайта
    class getAppVersion : AsyncTask<String, Void, Void>() {
        /**
         * Set by link before execute and cleared by unLink, onPostExecute and onCancelled.
         */
        private var activity: MainActivity? = null
        private var url = ""
        /**
         * Map parsed from the response with AppVersionTypeToken; versionCode and versionName are
         * read from it.
         */
        private var mas: Map<String, String>? = null

        /**
         * Writes app_newVerCode and app_newVerName straight into the activity from the background
         * thread; onPostExecute reads them later on the UI thread. Gson gives null for an empty
         * response, which leaves both fields unchanged. A missing key or a non-numeric code resets
         * them to 0 and an empty name.
         */
        override fun doInBackground(vararg url_page: String): Void? {
            if (activity != null) {
                if (!activity!!.isFinishing) {
                    url = url_page[0]
                    var jsonMas = ""
                    try {
                        val bufArr = activity!!.checkUpdate(url)
                        if (bufArr != null) jsonMas = String(bufArr)
                    } catch (_: Exception) {
                    }
                    val typeMas =
                        AppVersionTypeToken().type
                    try {
                        mas = activity!!.gson.fromJson(jsonMas, typeMas)
                    } catch (_: Exception) {
                        mas = null
                    }
                    if (mas != null)
                        if (!mas!!.isEmpty())       //Если не пуст, пытаемся получить версию сайта
                            try {
                                // Example: a response mapping versionCode to 3 gives
                                // app_newVerCode 3. That exceeds app_versionCode 2, so
                                // onPostExecute makes an offer.
                                activity!!.app_newVerCode = Integer.parseInt(mas!!["versionCode"]!!)
                                activity!!.app_newVerName =
                                    mas!!["versionName"]!!      //Имя версии ПО на сервере
                            } catch (_: Exception) {
                                activity?.app_newVerCode = 0
                                activity?.app_newVerName = ""
                            }
                }
            }
            return null
        }

        /**
         * Offers the update when the server code is higher, pushing app_time_update one day ahead
         * and persisting it. Passing false keeps this dialog out of dialogUpdate. AsTask_AppV is
         * then cleared, so the next due broadcast can start another check.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            if (activity != null) {
                if (!activity!!.isFinishing) {
                    //        Если версия программы на сервере больше текущей версии, то предлагаем обновить
                    try {
                        if (activity!!.app_newVerCode > activity!!.app_versionCode) {
                            var calend = GregorianCalendar()
                            calend.set(Calendar.DAY_OF_MONTH, calend.get(Calendar.DAY_OF_MONTH) + 1)
                            activity!!.app_time_update =
                                calend.timeInMillis  //Следующее предложение обновления через 1 день
                            activity!!.writeOptions()
                            var mess = "Доступна новая версия ${activity!!.app_newVerName}.\n"
                            mess += "Оновите сейчас или загрузите новый файл " + "\"evriro.apk\" с нашего сайта позже."
                            activity!!.showMessage(
                                activity!!.ALERT_APP_UPDATE,
                                activity!!.ICON_INFO,
                                "Обновите приложение",
                                mess,
                                false
                            )
                        }
                    } catch (_: Exception) {
                    }
                    try {
                        activity!!.AsTask_AppV = null
                    } catch (_: Exception) {
                    }
                    activity = null
                    return
                }
            }
            activity = null
        }

        /**
         * Must be called before execute; without an activity, doInBackground returns at once and
         * fetches nothing.
         */
        fun link(act: MainActivity) {
            activity = act
        }

        /**
         * After this call no callback of the task touches the activity or its views.
         */
        fun unLink() {
            activity = null
        }

        /**
         * Takes effect only while the task is still linked. Activity paths that unlink before
         * cancelling have already cleared AsTask_AppV themselves, and the catch absorbs the null
         * activity.
         */
        override fun onCancelled() {
            super.onCancelled()
            try {
                activity!!.AsTask_AppV = null
            } catch (_: Exception) {
            }
            activity = null
        }
    }
}
