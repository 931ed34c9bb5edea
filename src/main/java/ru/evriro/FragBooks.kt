/*
 * Shows a list of items from a server JSON list as HTML cards in a WebView, and can cache the list
 * and its images under the app's files directory. onCreate copies the URL parts from the arguments
 * into companion-object state. onStart reads the preferences and starts a GetBooks AsyncTask. That
 * task's background pass reads the cached JSON or downloads it and builds the HTML, and its
 * onPostExecute saves the list, shows the page and may start a checkUpdate task that compares the
 * server's version number. Tasks and flags are companion statics shared by every instance; each
 * task keeps its own identity hash and touches views and statics only while that still equals the
 * companion's hashCode, hashCodeUpd or hashCodeImg. The version numbers and the last-check time
 * are stored per topic in the "Options" preferences, keyed by tema_books.
 */
package ru.evriro

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Arrays
import java.util.Locale

/**
 * Fragment holding the WebView page; most of its state lives in the companion object, so it is
 * shared with the nested tasks and outlives any one instance.
 */
class FragBooks : Fragment() {
    /**
     * Host activity, set in onStart and cleared in onStop; while it is null, start_GetBooks
     * returns before starting a task.
     */
    private var ma: MainActivity? = null
    private lateinit var fileOptions: SharedPreferences

    /**
     * When false, the next start_GetBooks blanks and clears the WebView before loading and sets
     * this back to true; only the reload menu action sets it to false.
     */
    private var fl_clearCache = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Each key must be present, as set by newInstance; a missing key makes the !! throw.
            domain_site = it.getString(ARG_DOMAIN_SITE)!!
            books_page_site = it.getString(ARG_BOOKS_PAGE_SITE)!!
            books_img_site = it.getString(ARG_BOOKS_IMG_SITE)!!
            books_img_folder = it.getString(ARG_BOOKS_IMG_FOLDER)!!
            books_json_file = it.getString(ARG_BOOKS_JSON_FILE)!!
        }

        setHasOptionsMenu(true)

        // The page and image paths from the arguments are relative to the domain; for example
        // domain "D" and page "/list?t=7" give "D/list?t=7".
        books_page_site = domain_site + books_page_site
        books_img_site = domain_site + books_img_site

        // Reset per new instance so that its first onStart starts a load.
        fl_internet_err = false
        fl_start = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (getMenuItemClick(item.itemId)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Returns true when the id is handled. Reload with a connection sets fl_update_user, which
     * makes GetBooks skip the cached JSON and download every image again, and clears fl_clearCache
     * so the old page is blanked first; without a connection it only shows a warning, and still
     * consumes the click.
     */
    fun getMenuItemClick(id: Int): Boolean {
        return when (id) {
            R.id.action_reload -> {
                if (ma!!.isInternetConnected()) {
                    fl_update_user = true
                    fl_clearCache = false
                    start_GetBooks()
                } else {
                    try {
                        ma!!.showMessage(
                            ma!!.ALERT_WARNING, ma!!.ICON_WARNING, "",
                            "Отсутствует соединение с интернет!"
                        )
                    } catch (ignored: Exception) {
                    }
                }
                true
            }
            else -> false
        }
    }

    /**
     * The WebView history goes into the same bundle, and onCreateView restores it when the bundle
     * is non-empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<WebView>(R.id.web_view).saveState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A retained instance survives configuration changes without a new onCreate, so fl_start
        // and the companion state are not reset then, while onCreateView still runs for each new
        // view.
        retainInstance = true
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.frag_books, container, false)

        // Applied only while fl_start is true, that is before onStart has started the first load
        // for this instance.
        if (fl_start) {
            view.findViewById<WebView>(R.id.web_view).settings.setBuiltInZoomControls(true)
            view.findViewById<WebView>(R.id.web_view).settings.setDisplayZoomControls(false)

            view.findViewById<WebView>(R.id.web_view).settings.setAppCacheEnabled(true)
            // Passing true also drops the WebView's disk cache, so the first page is built without
            // stale resources.
            view.findViewById<WebView>(R.id.web_view).clearCache(true)
            view.findViewById<WebView>(R.id.web_view).setBackgroundColor(Color.WHITE)
        }

        if (savedInstanceState != null && !savedInstanceState.isEmpty) view.findViewById<WebView>(
            R.id.web_view
        ).restoreState(savedInstanceState)

        // The topic is the text after the last '=' in the page URL, for example "D/list?t=7" gives
        // "7"; without an '=' after index 0 the previous topic is kept. This must run before
        // onStart calls readOptions, which reads the keys named after it.
        var i_idx = books_page_site!!.lastIndexOf('=')
        if (i_idx > 0) {
            tema_books = books_page_site!!.substring(i_idx + 1, books_page_site!!.length)
        }
        return view
    }

    /**
     * Dropping the activity first means later calls to start_GetBooks return early; the topic's
     * versions and time are then saved.
     */
    override fun onStop() {
        super.onStop()
        ma = null
        writeOptions()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Blanks the page and hides the view so that no old content shows if the view is reused.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        requireView().findViewById<WebView>(R.id.web_view).clearCache(true)
        requireView().findViewById<WebView>(R.id.web_view).loadUrl("about:blank")
        requireView().findViewById<WebView>(R.id.web_view).reload()
        requireView().findViewById<WebView>(R.id.web_view).visibility = View.INVISIBLE
        requireView().findViewById<WebView>(R.id.web_view).setBackgroundColor(Color.WHITE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Следующий раздел создаётся и стартует раньше, чем уничтожается этот: общие задачи и версии уже его
        if (parentFragmentManager.findFragmentByTag("books") !== this) return

        // The shared versions are zeroed so that the next section does not inherit this topic's
        // numbers.
        version_books = 0
        version_new = version_books
        // Each task is unlinked before cancel(false) so its callbacks find no activity and touch
        // no views; cancel(false) does not interrupt a background pass that is already running.
        if (GetBooks != null) {
            try {
                GetBooks!!.unLink()
                GetBooks!!.cancel(false)
            } catch (ignored: java.lang.Exception) {
            }
            GetBooks = null
        }
        if (ChkUpdate != null) {
            try {
                ChkUpdate!!.unLink()
                ChkUpdate!!.cancel(false)
            } catch (ignored: java.lang.Exception) {
            }
            ChkUpdate = null
        }
        if (imgLoad != null) {
            try {
                imgLoad!!.unLink()
                imgLoad!!.cancel(false)
            } catch (ignored: java.lang.Exception) {
            }
            imgLoad = null
        }
    }

    /**
     * Runs on every start, but a load is started only once per instance, guarded by fl_start.
     */
    override fun onStart() {
        super.onStart()

        // Requires the host to be MainActivity, since the cast throws otherwise.
        ma = activity as MainActivity

        if (ma != null) {
            fileOptions = ma!!.getSharedPreferences("Options", Context.MODE_PRIVATE)
            readOptions()
        }

        // Seconds since the epoch, in the same unit as time_update, for the update interval check.
        time_cur = System.currentTimeMillis() / 1000

        // Images are stored inside the books folder, which is only created when content saving is
        // on, so image saving is turned off along with it.
        if (!fl_save_content) fl_save_img = false

        if (fl_start) {
            start_GetBooks()
            fl_start = false
        }
    }

    /**
     * For topic "7" the keys are "7" (last check time), "7_ver" and "7_ver_new"; apply() writes
     * them asynchronously.
     */
    private fun writeOptions() {
        val editor = fileOptions.edit()

        editor.putLong(tema_books, time_update)
        editor.putInt(tema_books + "_ver", version_books)
        editor.putInt(tema_books + "_ver_new", version_new)
        editor.apply()
    }

    /**
     * Defaults apply on first run: no content or image saving, images shown, no update messages,
     * and time and versions at 0.
     */
    fun readOptions() {
        fl_save_content = fileOptions.getBoolean("save_content", false)
        fl_save_img = fileOptions.getBoolean("save_img", false)
        fl_show_img = fileOptions.getBoolean("show_img", true)
        fl_show_mess_update = fileOptions.getBoolean("show_mess_update", false)
        time_update = fileOptions.getLong(tema_books, 0)
        version_books = fileOptions.getInt(tema_books + "_ver", 0)
        version_new = fileOptions.getInt(tema_books + "_ver_new", 0)
    }

    /**
     * Blanks the page if asked to, prepares the storage folders and replaces any running GetBooks
     * task with a new one.
     */
    private fun start_GetBooks() {
        if (!fl_clearCache) {
            fl_clearCache = true
            requireView().findViewById<WebView>(R.id.web_view).visibility = View.INVISIBLE
            requireView().findViewById<WebView>(R.id.web_view).setBackgroundColor(Color.WHITE)

            requireView().findViewById<WebView>(R.id.web_view).clearCache(true)
            requireView().findViewById<WebView>(R.id.web_view).loadUrl("about:blank")
            requireView().findViewById<WebView>(R.id.web_view).reload()
        }
        // The page blanking above still happens when detached; only the load itself is skipped.
        if (ma == null || context == null) return

        // books_folder has no trailing separator, so books_json_file and each item "url" joined to
        // it are expected to start with '/'.
        val dir = File(ma!!.filesDir, "/books")
        books_folder = dir.absolutePath

        // A failed folder creation turns off image saving only for this run, since onStart reloads
        // fl_save_img from the preferences.
        if (fl_save_content) {
            try {
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        fl_save_img = false
                        ma!!.toastShow("Ошибка создания папки для хранения данных 1")
                    }
                }
            } catch (e: Exception) {
                fl_save_img = false
                ma!!.toastShow("Ошибка создания папки для хранения данных 2")
            }
        }

        // The image subfolder sits inside the books folder and is created only when image saving
        // survived the step above.
        if (fl_save_img) {
            val dir_img = File(books_folder, books_img_folder)
            try {
                if (!dir_img.exists()) {
                    if (!dir_img.mkdir()) {
                        fl_save_img = false
                        ma!!.toastShow("Ошибка создания папки для хранения данных 3")
                    }
                }
            } catch (e: Exception) {
                fl_save_img = false
                ma!!.toastShow("Ошибка создания папки для хранения данных 4")
            }
        }

        // A snapshot read by the task to decide whether it may go to the network at all.
        fl_internet_err = !ma!!.isInternetConnected()

        // Zeroing hashCode makes the old task's identity hash stop matching, so its remaining
        // callbacks do nothing visible.
        try {
            if (GetBooks != null) {
                GetBooks!!.unLink()
                GetBooks!!.cancel(false)
                hashCode = 0
                GetBooks = null
            }
        } catch (ignored: Exception) {
        }
        // The hash and the activity link must be set before execute(), because execute() calls
        // onPreExecute at once on this thread and that method checks both.
        try {
            GetBooks = GetBooks()
            hashCode = GetBooks!!.hashCode()
            GetBooks!!.link(ma)
            GetBooks!!.execute()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Loads the item list from the cached JSON or the server, builds the cards' HTML in the
     * background, then shows it, saves it and may start the update check.
     */
    @SuppressLint("StaticFieldLeak")
    class GetBooks() :
        AsyncTask<Void?, Void?, String>() {
        private var activity: MainActivity? = null
        /**
         * Item maps: "url" is the image path relative to the image site or books folder, and
         * "text" is an HTML fragment. A downloaded list also starts with a version element that is
         * removed.
         */
        private var mas: Array<MutableMap<String, String>?>? = null
        /**
         * Set to false only when there was no cached list and no connection, which makes
         * onPostExecute show the connection warning and stop.
         */
        private var fl_internet: Boolean = true
        /**
         * Whether onPostExecute writes the list back to the JSON file; it starts from the
         * content-saving setting at construction.
         */
        private var fl_save_mas: Boolean = fl_save_content
        private var fl_mas_ok: Boolean = true
        private var str_toast = ""
        /**
         * Turned off when the background pass itself notices cancellation, which suppresses the
         * "cancelled" toast in onCancelled.
         */
        private var fl_show_toast = true
        // Compared with the companion's hashCode to tell whether this task is still the current one
        private var hshCode: Int
        /**
         * Fixed HTML head and card style; onPostExecute wraps page_body between this header and
         * the footer.
         */
        private val page_header: String
        private val page_footer: String
        private var page_body: String

        init {
            // The object's identity hash, which start_GetBooks copies into the companion hashCode
            // right after construction.
            hshCode = hashCode()
            page_header = "<!DOCTYPE html>\n<HTML lang='ru'>\n<HEAD>\n<meta charset='utf-8'>\n<style>\nBODY {background-color:transparent;}\nDIV.ad {min-height:150px; height:auto !important; height:150px; border:2px solid #62B7D7; box-shadow: 2px 2px 5px 0px #222222;PADDING: 10px; border-radius:10px; margin: 10px 8px; background-color:#FFFFFF;}\nDIV.ad IMG {margin:0px 8px 3px 0px; border:none;}\n</style>\n</HEAD>\n<BODY>"
            page_footer = "</BODY></HTML>"
            page_body = ""
        }

        fun link(act: MainActivity?) {
            activity = act
        }

        fun unLink() {
            activity = null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Hides the old page and shows the progress bar, but only for the current, linked
            // task.
            if (activity != null && !activity!!.isFinishing && hshCode == hashCode) {
                try {
                    activity!!.findViewById<WebView>(R.id.web_view).visibility = View.INVISIBLE
                    activity!!.findViewById<ProgressBar>(R.id.pb_loader).visibility = View.VISIBLE
                } catch (ignored: Exception) {
                }
            }
        }

        /**
         * Runs off the main thread; the return value is unused and the results are left in fields
         * for onPostExecute.
         */
        override fun doInBackground(vararg voids: Void?): String {
            var bytes: ByteArray? = null

            // Unless the user asked for a reload, the cached JSON is tried first, and only when
            // content saving is on.
            if (!fl_update_user) {
                if (fl_save_content) {
                    try {
                        // bytes stays null if the read throws, and then the network path below is
                        // used.
                        bytes = activity!!.FileJsonRead(books_folder + books_json_file)
                    } catch (ignored: Exception) {
                    }
                    if (bytes != null) {
                        try {
                            mas = activity!!.getMasFromJson(bytes)
                        } catch (ignored: Exception) {
                            mas_clear()
                        }
                        fl_save_mas = mas.isNullOrEmpty() // повреждённый или пустой список перезаписываем
                    }
                }
                fl_update_user = false
            }

            // fl_mas_ok is true only for a non-empty cached list, which skips the download
            // entirely.
            fl_mas_ok = if (mas != null) {
                mas!!.isNotEmpty()
            } else false

            // A task that was replaced stops here; its onPostExecute then finds the mismatch and
            // does nothing visible.
            if (hshCode != hashCode) return ""

            if (!fl_mas_ok) {
                if (this.isCancelled) {
                    fl_show_toast = false
                    fl_mas_ok = false
                    hshCode = 0
                    mas_clear()
                    return ""
                }

                // Uses the snapshot taken in start_GetBooks, with no network attempt when it was
                // offline.
                if (fl_internet_err) {
                    fl_internet = false
                    return ""
                }

                // getJsonData returns "" on any failure and leaves a reason in str_toast.
                val json_data = getJsonData(books_page_site)
                if (json_data != ""
                    && (activity != null && !activity!!.isFinishing)
                ) {
                    // The TypeToken keeps the generic element type so Gson can build an array of
                    // string maps.
                    val typemas = object :
                        TypeToken<Array<MutableMap<String, String>?>?>() {}.type
                    try {
                        mas = activity!!.gson.fromJson(
                            json_data,
                            typemas
                        )
                        if (mas != null && mas!!.isNotEmpty()) {
                            // The first element carries the list version in its "text" field
                            try {
                                // For example, a first element whose "text" is "12" sets both
                                // versions to 12 and the last check time to now; a non-numeric
                                // value leaves all three unchanged.
                                version_new = mas!![0]!!["text"]!!.toInt()
                                version_books = version_new
                                time_update = time_cur
                            } catch (ignored: Exception) {
                            }
                            // The version element is dropped even when parsing it failed, so 5
                            // elements give 4 items, and a 1-element response gives an empty list
                            // and fl_mas_ok false.
                            mas = Arrays.copyOfRange(mas, 1, mas!!.size)
                        }

                        fl_mas_ok = if (mas != null) {
                            mas!!.isNotEmpty()
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        str_toast = "Exception: Данные отсутствуют"
                        mas_clear()
                    }
                } else {
                    // A more specific message already set by getJsonData is kept.
                    if (str_toast == "") str_toast = "Данные отсутствуют"
                }
            }

            if (fl_mas_ok) {
                for (i in mas!!.indices) {
                    // Checked once per item, so a cancel stops the build between cards and drops
                    // the partial page and list.
                    if (this.isCancelled) {
                        fl_show_toast = false
                        fl_mas_ok = false
                        hshCode = 0
                        page_body = ""
                        mas_clear()
                        return ""
                    }

                    page_body += "<DIV class='ad'>\n"

                    var fl_imgLoad = false

                    // On a normal load only missing image files are downloaded, while on a user
                    // reload every image is downloaded again. fl_imgLoad ends true when the local
                    // file could not be obtained.
                    if (fl_save_img) {
                        if (!fl_update_user) {
                            if (!File(books_folder + mas!![i]!!["url"]).exists()) {
                                if (!fl_internet_err) {
                                    fl_imgLoad =
                                        !Image_Load_and_Save(mas!![i]!!["url"]!!)
                                } else {
                                    fl_imgLoad = true
                                    if (fl_show_img) str_toast =
                                        "Ошибка подгрузки недостающей картнки.\n" +
                                                "Проверьте подключение к интернет."
                                }
                            }
                        } else {
                            if (!fl_internet_err) {
                                fl_imgLoad = !Image_Load_and_Save(mas!![i]!!["url"]!!)
                            } else {
                                fl_imgLoad = true
                                if (fl_show_img) str_toast =
                                    "Ошибка загрузки картинок.\n" +
                                            "Проверьте подключение к интернет."
                            }
                        }
                    }

                    // A fixed width of 100 is added when the image is likely missing (remote while
                    // offline, or local but not obtained), so the card keeps room for it;
                    // otherwise only the height of 150 is set.
                    if (fl_show_img) {
                        var dop = " width='100'"
                        val url: String
                        if (!fl_save_img) {
                            // Remote source, for example image site "D/img" and url "/a.jpg" give
                            // "D/img/a.jpg".
                            url = books_img_site + mas!![i]!!["url"]
                            if (fl_internet_err) {
                                if (str_toast == "") str_toast =
                                    "Ошибка загрузки картинок.\n" +
                                            "Проверьте подключение к интернет."
                            } else {
                                dop = ""
                            }
                        } else {
                            // Local source under the books folder, the same path that
                            // Image_Load_and_Save writes.
                            url = "file://" + books_folder + mas!![i]!!["url"]
                            if (!fl_imgLoad) {
                                dop = ""
                            }
                        }
                        page_body += "<img src='$url' align='left' height='150'$dop>\n"
                    }

                    // The item text goes into the page as raw HTML, not escaped.
                    page_body += mas!![i]!!["text"]
                    page_body += "</DIV>\n"
                }
            }
            return ""
        }

        /**
         * Runs on the main thread after the background pass; every branch clears the activity
         * reference before returning.
         */
        override fun onPostExecute(result: String) {
            // A replaced or detached task shows nothing; it releases the companion slots only if
            // it is still the current one.
            if (hshCode != hashCode || activity == null || activity!!.isFinishing) {
                activity = null
                if (hshCode == hashCode) {
                    GetBooks = null
                    hashCode = 0
                    fl_update_user = false
                }
                return
            }

            // No cached list and no connection: hides the loader and the page, warns, and ends
            // without saving or showing anything.
            if (!fl_internet) {
                try {
                    activity!!.findViewById<ProgressBar>(R.id.pb_loader).visibility = View.INVISIBLE
                    activity!!.findViewById<WebView>(R.id.web_view).visibility = View.INVISIBLE
                } catch (ignored: Exception) {
                }
                try {
                    activity!!.showMessage(
                        activity!!.ALERT_WARNING, activity!!.ICON_WARNING, "",
                        "Отсутствует соединение с интернет!"
                    )
                } catch (ignored: Exception) {
                }

                if (hshCode == hashCode) {
                    GetBooks = null
                    hashCode = 0
                    fl_update_user = false
                }
                activity = null
                return
            }

            if (str_toast != ""
                && (activity != null && !activity!!.isFinishing
                        && hshCode == hashCode)
            ) activity!!.toastShow(str_toast)

            // Writes the list (without its version element) back to the cache only when saving is
            // on, the list is non-empty and it did not come unchanged from that same file.
            if (fl_save_content && fl_mas_ok && fl_save_mas
                && hshCode == hashCode && (activity != null && !activity!!.isFinishing)
            ) {
                var fileOutputStream: FileOutputStream? = null
                val file = File(books_folder + books_json_file)
                // err stays 1 unless the whole JSON was written, and a toast then reports the
                // failure.
                var err = 1
                try {
                    fileOutputStream = FileOutputStream(file)
                    fileOutputStream.write(activity!!.gson.toJson(mas).toByteArray())
                    err = 0
                } catch (ignored: Exception) {
                }
                fileOutputStream?.close()
                if (err != 0 && (activity != null && !activity!!.isFinishing)) activity!!.toastShow(
                    "Ошибка сохранения данных"
                )
            }

            try {
                if (activity != null && !activity!!.isFinishing && page_body != "" && hshCode == hashCode) {
                    // Relative URLs in the page resolve against the domain when images are remote,
                    // or against the books folder when they are stored locally.
                    val baseUrl = if (!fl_save_img) domain_site else "file://$books_folder"
                    activity!!.findViewById<WebView>(R.id.web_view).loadDataWithBaseURL(
                        baseUrl,
                        page_header + page_body + page_footer,
                        "text/html",
                        "UTF-8",
                        null
                    )
                    // Transparent once content is loaded, so the layout behind shows around the
                    // white cards.
                    activity!!.findViewById<WebView>(R.id.web_view).setBackgroundColor(
                        Color.TRANSPARENT
                    )
                    activity!!.findViewById<WebView>(R.id.web_view).visibility =
                        View.VISIBLE
                }
            } catch (ignored: Exception) {
            }

            // After a user reload the shown version catches up with the newest known one.
            if (fl_update_user) {
                if (version_books < version_new && hshCode == hashCode) {
                    version_books = version_new
                }
            }
            // The task releases the companion slots and hides the loader only if it is still
            // current and attached.
            if (activity != null && !activity!!.isFinishing && hshCode == hashCode) {
                GetBooks = null
                hashCode = 0
                fl_update_user = false

                try {
                    activity!!.findViewById<ProgressBar>(R.id.pb_loader).visibility =
                        View.INVISIBLE
                } catch (ignored: Exception) {
                }

                if (fl_show_mess_update) {
                    // Check the server for a newer list at most once every 10 days
                    if (time_update + 240 * 60 * 60 < time_cur) {
                        // Example: with time_update 1,000,000 the check runs once time_cur passes
                        // 1,864,000; connectivity is read again first, since the start snapshot
                        // may be old.
                        fl_internet_err = !activity!!.isInternetConnected()
                        if (!fl_internet_err) {
                            if (ChkUpdate != null) {
                                ChkUpdate!!.unLink()
                                hashCodeUpd = 0
                                ChkUpdate!!.cancel(false)
                            }
                            ChkUpdate = checkUpdate()
                            if (ChkUpdate != null) {
                                ChkUpdate!!.link(activity)
                                hashCodeUpd = ChkUpdate!!.hashCode()
                                // "&ver=1" is appended to the page URL, so that URL is expected to
                                // already carry a query string.
                                ChkUpdate!!.execute("$books_page_site&ver=1")
                            }
                        }
                    } else {
                        // Between checks, a newer version found earlier but not yet loaded is
                        // announced again on each load.
                        if (version_new > version_books && hshCode == hashCode) {
                            if (activity != null && !activity!!.isFinishing) {
                                try {
                                    activity!!.showMessage(
                                        activity!!.ALERT_UPDATE_BOOKS, activity!!.ICON_INFO,
                                        "Список \"" + activity!!.title + '"',
                                        "Доступно обновление списка.\n\n" +
                                                "Вы можете обновить сейчас или позже, " +
                                                "нажав на кнопку \"Обновить страницу\""
                                    )
                                } catch (ignored: Exception) {
                                }
                            }
                        }
                    }
                }
            }
            activity = null
        }

        /**
         * Called instead of onPostExecute after cancel(); it acts only for the current task and
         * releases the companion slots whether or not an activity is still linked.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (hshCode == hashCode) {
                if (activity == null || activity!!.isFinishing) {
                    activity = null
                    if (hshCode == hashCode) {
                        GetBooks = null
                        hashCode = 0
                        fl_update_user = false
                    }
                    return
                }
                GetBooks = null
                hashCode = 0
                fl_update_user = false
                try {
                    activity!!.findViewById<ProgressBar>(R.id.pb_loader).visibility = View.INVISIBLE
                } catch (ignored: Exception) {
                }
                if (fl_show_toast) {
                    try {
                        activity!!.toastShow("Загрузка отменена")
                    } catch (ignored: Exception) {
                    }
                }
                activity = null
            } else {
                activity = null
                if (hshCode == hashCode) {
                    GetBooks = null
                    hashCode = 0
                    fl_update_user = false
                }
            }
        }

        /**
         * Downloads the page body as UTF-8 text with a 15 s connect and 10 s read timeout and
         * returns "" on any failure, leaving a message in str_toast.
         */
        private fun getJsonData(url_page: String): String {
            var fl_err = true
            var read: Int
            var json_result = ""

            try {
                val url = URL(url_page)
                val urlConnection =
                    url.openConnection() as HttpURLConnection
                urlConnection.readTimeout = 10000 // milliseconds
                urlConnection.connectTimeout = 15000 // milliseconds
                urlConnection.requestMethod = "GET"
                urlConnection.setRequestProperty("Connection", "Keep-Alive")
                urlConnection.doInput = true
                urlConnection.connect()

                try {
                    val responseCode = urlConnection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val bao = ByteArrayOutputStream()
                        val inpStr = urlConnection.inputStream
                        val data = ByteArray(1024 * 8)
                        read = 0
                        // also() stores the count in read before the comparison with -1, so each
                        // chunk of up to 8 KiB is copied until end of stream.
                        while (inpStr.read(data).also { read = it } != -1) bao.write(data, 0, read)
                        json_result = bao.toByteArray().toString(
                            charset("UTF-8")
                        )
                    } else {
                        // A non-200 reply is not an exception, so fl_err is still cleared and this
                        // message survives.
                        str_toast = "Сервер вернул ошибку: $responseCode"
                    }
                } finally {
                    // Disconnects in finally, so the connection is released even when reading
                    // throws.
                    urlConnection.disconnect()
                }
                fl_err = false
            } catch (e: Exception) {
            }

            // Any exception replaces an earlier message with this generic one.
            if (fl_err) str_toast = "Ошибка при получении данных с сервера"

            return json_result
        }

        /**
         * Empties each map before dropping the array; null entries throw on the !! and are skipped
         * by the inner catch.
         */
        fun mas_clear() {
            if (mas != null) {
                try {
                    for (map in mas!!) {
                        try {
                            map!!.clear()
                        } catch (ignored: Exception) {
                        }
                    }
                } catch (ignored: Exception) {
                }
                mas = null
            }
        }
    }

    /**
     * Asks MainActivity for the server's list version and, when it is newer, records it and may
     * notify the user.
     */
    @SuppressLint("StaticFieldLeak")
    class checkUpdate() :
        AsyncTask<String, Void, String>() {
        private var activity: MainActivity? = null
        /**
         * Compared with hashCodeUpd, which GetBooks sets right after constructing this task and
         * before execute().
         */
        private val hshCode: Int = hashCode()

        fun link(act: MainActivity?) {
            activity = act
        }

        fun unLink() {
            activity = null
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg param: String): String {
            val url = param[0]
            var result = ""
            // Skips the request when unlinked, finishing or replaced, returning "".
            if (activity != null && !activity!!.isFinishing
                && hshCode == hashCodeUpd
            ) {
                try {
                    // The bytes returned are decoded as UTF-8 and a null result leaves "".
                    activity!!.checkUpdate(url)?.let { result = it.toString(charset("UTF-8")) }
                } catch (ignored: Exception) {
                }
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // The check time from before this update; 0 means no time had been recorded yet for
            // the topic.
            val time = time_update

            if (activity != null && !activity!!.isFinishing && hshCode == hashCodeUpd) {
                ChkUpdate = null
                hashCodeUpd = 0

                // Only an all-digit reply is used, so "15" is accepted while "" or "1a" are
                // ignored and leave time_update unchanged, so the check is attempted again on the
                // next load.
                if (result != "" && result.matches("^\\d+$".toRegex())) {
                    var i_res = -1

                    try {
                        // A digit string beyond Int range throws and leaves -1.
                        i_res = result.toInt()
                    } catch (ignored: Exception) {
                    }

                    // A valid number records now as the check time; otherwise time_update moves
                    // forward 43,200 seconds, pushing the next check back by 12 hours.
                    if (i_res > -1) {
                        time_update = time_cur
                    } else {
                        time_update = time_update + 60 * 60 * 12
                    }
                    // With an earlier time recorded the user is told a newer list exists; on the
                    // first check ever the number is simply taken as the shown version, without a
                    // message.
                    if (i_res > version_books) {
                        version_new = i_res
                        if (time > 0) {
                            try {
                                activity!!.showMessage(
                                    activity!!.ALERT_UPDATE_BOOKS,
                                    activity!!.ICON_INFO,
                                    "Список \"" + activity!!.title + '"',
                                    "Доступно обновление списка.\n\n" +
                                            "Вы можете обновить сейчас или позже, " +
                                            "нажав на кнопку \"Обновить страницу\""
                                )
                            } catch (ignored: Exception) {
                            }
                        } else {
                            version_books = i_res
                        }
                    }
                }
            }
            // Also releases the slots when the activity was gone and the branch above was skipped.
            if (hshCode == hashCodeUpd) {
                ChkUpdate = null
                hashCodeUpd = 0
            }
            activity = null
        }

        /**
         * Clears the companion slot only while this task is still the current update check.
         */
        override fun onCancelled() {
            super.onCancelled()

            if (hshCode == hashCodeUpd) {
                if (activity == null || activity!!.isFinishing) {
                    activity = null
                    if (hshCode == hashCodeUpd) {
                        ChkUpdate = null
                        hashCodeUpd = 0
                    }
                    return
                }

                ChkUpdate = null
                hashCodeUpd = 0
            }
            activity = null
            if (hshCode == hashCodeUpd) {
                ChkUpdate = null
                hashCodeUpd = 0
            }
        }
    }


    /**
     * Reads the cached JSON and downloads every listed image again into the books folder, toasting
     * if any download failed.
     */
    @SuppressLint("StaticFieldLeak")
    class ImgLoad() :
        AsyncTask<Void?, Void?, Void?>() {
        private var activity: MainActivity? = null
        private var str_toast = ""
        private var hshCode: Int

        init {
            hshCode = hashCode()
        }

        fun link(act: MainActivity?) {
            activity = act
        }

        fun unLink() {
            activity = null
        }

        override fun doInBackground(vararg voids: Void?): Void? {
            // Does nothing when unlinked, finishing or no longer the current image task.
            if (activity == null || activity!!.isFinishing || hshCode != hashCodeImg) return null

            var mas_tmp: Array<MutableMap<String, String>?>? = null
            var bytes: ByteArray? = null
            try {
                bytes = activity!!.FileJsonRead(books_folder + books_json_file)
            } catch (ignored: Exception) {
            }
            if (bytes != null) {
                try {
                    mas_tmp = activity!!.getMasFromJson(bytes)
                } catch (ignored: Exception) {
                }
            }

            if (mas_tmp != null) {
                for (i in mas_tmp.indices) {
                    if (this.isCancelled) {
                        hshCode = 0
                        return null
                    }

                    // Every image is downloaded and overwritten, whether or not its file already
                    // exists.
                    if (!Image_Load_and_Save(mas_tmp[i]!!["url"]!!)) {
                        if (fl_show_img) str_toast =
                            "Ошибка загрузки картинок.\n" +
                                    "Проверьте подключение к интернет."
                    }
                }
            }
            return null
        }

        /**
         * The return inside run() leaves onPostExecute itself, since run is inline.
         */
        override fun onPostExecute(v: Void?) {
            super.onPostExecute(null)
            run {
                if (activity == null || activity!!.isFinishing || hshCode != hashCodeImg) {
                    if (hshCode == hashCodeImg) {
                        imgLoad = null
                        hashCodeImg = 0
                    }
                    activity = null
                    return
                }
                if (str_toast != "" && (activity != null && !activity!!.isFinishing)) activity!!.toastShow(
                    str_toast
                )

                imgLoad = null
                hashCodeImg = 0
                activity = null
            }
        }

        /**
         * Releases the companion slot only while this task is still the current image task.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (hshCode == hashCodeImg) {
                if (activity == null || activity!!.isFinishing) {
                    activity = null
                    if (hshCode == hashCodeImg) {
                        imgLoad = null
                        hashCodeImg = 0
                    }
                    return
                }

                imgLoad = null
                hashCodeImg = 0
            }
            activity = null
            if (hshCode == hashCodeImg) {
                imgLoad = null
                hashCodeImg = 0
            }
        }
    }

    /**
     * State shared by every fragment instance and the nested tasks for the life of the process.
     */
    companion object {
        private const val ARG_DOMAIN_SITE = "domain_site"
        private const val ARG_BOOKS_PAGE_SITE = "books_page_site"
        private const val ARG_BOOKS_IMG_SITE = "books_img_site"
        private const val ARG_BOOKS_IMG_FOLDER = "books_img_folder"
        private const val ARG_BOOKS_JSON_FILE = "books_json_file"

        /**
         * Current task slots; each hashCode field holds the identity hash of the current task of
         * that kind, or 0 when there is none.
         */
        private var GetBooks: GetBooks? = null
        private var ChkUpdate: checkUpdate? = null
        private var hashCode = 0
        private var hashCodeUpd = 0

        private var imgLoad: ImgLoad? = null
        private var hashCodeImg = 0

        private var fl_save_content: Boolean = false
        private var fl_save_img: Boolean = false
        private var books_folder = ""
        private var domain_site = ""
        private var books_page_site = ""
        private var books_img_site = ""
        private var books_img_folder = ""
        private var books_json_file = ""
        private var tema_books = ""

        /**
         * Connectivity snapshot from start_GetBooks or the update step; it is true when offline.
         */
        private var fl_internet_err = false
        private var fl_start = true
        private var fl_show_img = true
        private var fl_show_mess_update = false

        /**
         * time_update is in epoch seconds; version_books is the version shown and version_new the
         * newest one known from the server.
         */
        private var time_update: Long = 0
        private var time_cur = 0L
        private var version_books = 0
        private var version_new = 0
        /**
         * Set by the reload action; it makes GetBooks skip the cache and download images again,
         * and it is cleared when the current task ends.
         */
        private var fl_update_user = false

        /**
         * Packs the five strings into the arguments that onCreate reads back with the same keys.
         */
        @JvmStatic
        fun newInstance(
            domainSite: String,
            booksPageSite: String,
            booksImgSite: String,
            booksImgFolder: String,
            booksJsonFile: String
        ) =
            FragBooks().apply {
                arguments = Bundle().apply {
                    putString(ARG_DOMAIN_SITE, domainSite)
                    putString(ARG_BOOKS_PAGE_SITE, booksPageSite)
                    putString(ARG_BOOKS_IMG_SITE, booksImgSite)
                    putString(ARG_BOOKS_IMG_FOLDER, booksImgFolder)
                    putString(ARG_BOOKS_JSON_FILE, booksJsonFile)
                }
            }

        /**
         * With fl_img_name true it returns the text after the last '/', otherwise the text after
         * the last '.'. For example "/img/a.JPG" gives "a.JPG" or "JPG", and "" when the character
         * is absent or only at index 0.
         */
        private fun getNameFromUrl(url: String, fl_img_name: Boolean = true): String {
            var i_idx: Int
            if (fl_img_name) {
                i_idx = url.lastIndexOf('/')
                if (i_idx > 0) return url.substring(i_idx + 1, url.length)
            } else {
                i_idx = url.lastIndexOf(".")
                if (i_idx > 0) return url.substring(i_idx + 1, url.length)
            }
            return ""
        }

        /**
         * Canonical paths resolve ".." and links, so "/f/books/../x" fails against "/f/books"; the
         * appended separator also makes "/f/books2/a" fail. An IOException counts as outside.
         */
        private fun isInsideFolder(file: File, folder: String): Boolean {
            return try {
                val base = File(folder).canonicalPath
                val path = file.canonicalPath
                path == base || path.startsWith(base + File.separator)
            } catch (ignored: IOException) {
                false
            }
        }

        /**
         * Downloads one image from books_img_site + url and writes it to books_folder + url; it
         * returns true only when the bitmap was written in a supported format.
         */
        private fun Image_Load_and_Save(url: String): Boolean {
            var img: String
            var bitmap: Bitmap? = null
            var fl_err = false
            var file: File
            var fileOutputStream: FileOutputStream? = null

            img = books_img_site + url
            try {
                // decodeStream may return null for data it cannot decode; the bitmap!! below then
                // throws and is caught as an error.
                bitmap =
                    URL(img).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (ignored: IOException) {
                fl_err = true
            }

            if (fl_err) return false

            // Only the extension is needed here, to pick the output format.
            img = getNameFromUrl(url, false)

            if (img == "") return false

            file = File(books_folder + url)
            // A url whose path leaves the books folder is refused before anything is written.
            if (!isInsideFolder(file, books_folder)) return false
            val file_dir = file.parentFile
            if (file_dir != null) {
                if (!file_dir.exists()) {
                    // mkdirs creates every missing level of the url's subfolders.
                    file_dir.mkdirs()
                }
            }
            try {
                fileOutputStream = FileOutputStream(file)
                // Locale.US lowercasing makes "JPG" match; any extension other than jpg, jpeg or
                // png counts as a failure.
                when (img.lowercase(Locale.US)) {
                    "jpg", "jpeg" -> bitmap!!.compress(
                        CompressFormat.JPEG,
                        100,
                        fileOutputStream
                    )
                    "png" -> bitmap!!.compress(CompressFormat.PNG, 100, fileOutputStream)
                    else -> fl_err = true
                }
            } catch (e: Exception) {
                fl_err = true
            }

            // The stream is closed on both the success and the failure path.
            fileOutputStream?.close()

            return !fl_err
        }
    }
}
