/*
 * Runs the home screen: four tiles that act like picking drawer entries, and a row of sun buttons,
 * one per unexpired news item. The first onStart runs getNews when online and news_update has
 * passed, and otherwise reads the copy saved in news.json. The download keeps read marks from the
 * saved copy, saves the merged list and sets the next check a day ahead. Unread buttons blink
 * through two fade animations that restart each other. A click marks the item read and shows it as
 * HTML. Shared state lives in the companion, so onStart sets ma before any helper runs.
 */
package ru.evriro

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [FragHome.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragHome : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set by onStop so the next onStart restarts the blink on the unread buttons that onStop
     * froze.
     */
    var fl_stop = false
    /**
     * True until an onStart has loaded or fetched the news. onConfigurationChanged sets it again
     * when the fragment is stopped, so the next onStart repeats the load.
     */
    var fl_start = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            this.param1 = arguments!!.getString("param1")
            this.param2 = arguments!!.getString("param2")
        }
        // Both animations are companion statics shared by every button. Each listener starts the
        // other animation when one ends, so an unread button fades out, in and out again without
        // end.
        PlusAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        MinusAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
        PlusAnimation!!.setAnimationListener(plusAnimationListener)
        MinusAnimation!!.setAnimationListener(minusAnimationListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.frag_home, container, false)
        view.findViewById<View>(R.id.ll_Prod).setOnClickListener { onClickHome(it) }
        view.findViewById<View>(R.id.ll_Kruzh).setOnClickListener { onClickHome(it) }
        view.findViewById<View>(R.id.ll_Bib).setOnClickListener { onClickHome(it) }
        view.findViewById<View>(R.id.ll_About).setOnClickListener { onClickHome(it) }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Sets the shared activity reference before anything below runs, because the companion
        // helpers dereference ma with !!.
        ma = activity as MainActivity
        if (this.fl_stop) {
            this.fl_stop = false
            if (mas_news?.isNotEmpty() == true) {
                // Button ids are the list index plus one, as Create_Sun_News assigns them. An
                // expired item has no button, so the lookup yields null, the call throws and the
                // catch skips that item.
                for (i in mas_news!!.indices) {
                    if (mas_news!![i]["fl_new"] == "1") {
                        try {
                            ma!!.findViewById<ImageButton>(i + 1).startAnimation(MinusAnimation)
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
        }
        if (this.fl_start) {
            this.fl_start = false
            var flagStart: Boolean
            // Offline: any download still running is detached and cancelled, and the saved file is
            // used instead.
            if (!ma!!.isInternetConnected()) {
                flagStart = false
                if (FragHome.getNews != null) {
                    try {
                        FragHome.getNews!!.unLink()
                        FragHome.getNews!!.cancel(false)
                        FragHome.getNews = null
                    } catch (e: Exception) {
                    }
                }
            } else {
                flagStart = true
            }
            // Download news only when online and the stored copy is outdated, otherwise use the saved file
            if (!(!flagStart || ma!!.news_update >= Date().time)) {
                // At most one download runs. If one is already in flight it is left alone, and it
                // builds the buttons itself when it finishes.
                if (FragHome.getNews == null) {
                    try {
                        FragHome.getNews = getNews()
                        // Linking before execute is required, because doInBackground does nothing
                        // while its activity is null.
                        FragHome.getNews!!.link(context as MainActivity)
                        FragHome.getNews!!.execute(ma!!.SITE_DOMAIN + "/events/news.php?mobil=news")
                    } catch (e: Exception) {
                    }
                }
            } else {
                // Reached when offline or while news_update is still in the future. A missing or
                // unreadable file gives null, and then no buttons are built.
                FragHome.mas_news = read_news_json()
                if (FragHome.mas_news?.isNotEmpty() == true) {
                    Create_Sun_News()
                }
            }
        }
    }

    /**
     * Stops the blink and restores full opacity so unread buttons stay still while the fragment is
     * hidden. onStart restarts them because fl_stop is now set.
     */
    override fun onStop() {
        super.onStop()
        this.fl_stop = true
        if (FragHome.mas_news?.isNotEmpty() == true) {
            for (i in FragHome.mas_news!!.indices) {
                if (FragHome.mas_news!![i]["fl_new"] == "1") {
                    try {
                        val img: ImageButton = ma!!.findViewById(i + 1)
                        img.clearAnimation()
                        img.alpha = 1f
                    } catch (ex: Exception) {
                    }
                }
            }
        }
        // After this the companion helpers throw on ma!!. onClickHome and onConfigurationChanged
        // test ma for null, and the task's catch swallows a failed rebuild.
        FragHome.ma = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The download is detached and cancelled so it cannot touch views after the fragment is
        // gone; then news_update and version_news are persisted.
        if (FragHome.getNews != null) {
            try {
                FragHome.getNews!!.unLink()
                FragHome.getNews!!.cancel(false)
            } catch (e: Exception) {
            }
            FragHome.getNews = null
        }
        FragHome.writeOptions(activity as MainActivity)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // While stopped there is nothing to resize. Setting fl_start makes the next onStart reload
        // the news and rebuild the row for the new orientation.
        if (FragHome.ma == null) {
            this.fl_start = true
            return
        }
        // Tile size before scaling, chosen by orientation. Any other orientation value gives 0 and
        // leaves the tiles unchanged.
        var sizeImage = when {
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                88
            }
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                110
            }
            else -> {
                0
            }
        }
        if (sizeImage > 0) {
            val m = context!!.resources.displayMetrics
            // Scaled by the screen's horizontal dots per inch over 160. For example, 110 in
            // portrait on a 320 dpi screen becomes 220 pixels, and 88 in landscape on a 240 dpi
            // screen becomes 132.
            sizeImage = Math.round(sizeImage * (m.xdpi / DisplayMetrics.DENSITY_DEFAULT))
            // Each tile's params are fetched, changed and assigned back, since assigning
            // layoutParams is what requests a new layout.
            var lp = ma!!.findViewById<TextView>(R.id.ib_Prod).layoutParams
            lp.width = sizeImage
            lp.height = sizeImage
            ma!!.findViewById<TextView>(R.id.ib_Prod).layoutParams = lp
            lp = ma!!.findViewById<TextView>(R.id.ib_Kruzh).layoutParams
            lp.width = sizeImage
            lp.height = sizeImage
            ma!!.findViewById<TextView>(R.id.ib_Kruzh).layoutParams = lp
            lp = ma!!.findViewById<TextView>(R.id.ib_Bib).layoutParams
            lp.width = sizeImage
            lp.height = sizeImage
            ma!!.findViewById<TextView>(R.id.ib_Bib).layoutParams = lp
            lp = ma!!.findViewById<TextView>(R.id.ib_About).layoutParams
            lp.width = sizeImage
            lp.height = sizeImage
            ma!!.findViewById<TextView>(R.id.ib_About).layoutParams = lp
            // The sun row switches between vertical and horizontal with the screen shape, so it is
            // rebuilt after the resize.
            if (FragHome.mas_news?.isNotEmpty() == true) {
                Create_Sun_News()
            }
        }
    }

    private fun onClickHome(view: View) {
        // Clicks are ignored while the fragment is stopped or the activity is finishing.
        if (FragHome.ma == null) {
            return
        }
        if (ma!!.isFinishing) {
            return
        }
        // Reset on every click so only the library tile leaves the flag set.
        ma!!.fl_open_library = false
        var flag = true
        when (view.id) {
            // Each tile checks its drawer item. The library tile also opens the drawer.
            R.id.ll_About -> ma!!.findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_about)
            R.id.ll_Bib -> {
                ma!!.findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_library)
                ma!!.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                ma!!.fl_open_library = true
            }
            R.id.ll_Kruzh -> ma!!.findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_kruzhki)
            R.id.ll_Prod -> ma!!.findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_prodlenie)
            else -> flag = false
        }
        // Passing the checked item to onNavigationItemSelected makes a tile click act like
        // choosing that drawer entry. A null checked item throws at !! and the click is ignored.
        if (flag) {
            try {
                val navigation = ma!!.findViewById<NavigationView>(R.id.nav_view)
                ma!!.onNavigationItemSelected(navigation.checkedItem!!)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Downloads the news list on a background thread. Back on the UI thread it merges the list
     * with the saved copy, saves it and rebuilds the sun row. It does anything only while linked
     * to a MainActivity. onPostExecute clears the companion reference so a later onStart can start
     * a new task.
     */
    class getNews : AsyncTask<String, Void, Void>() {
        private var url = ""
        /**
         * Raw response bytes, reset to null on any failure.
         */
        private var bytes: ByteArray? = null
        /**
         * Parsed response: element 0 carries the version and the rest are news items.
         */
        private var mas: Array<MutableMap<String, String>>? = null
        private var activity: MainActivity? = null
        fun link(act: MainActivity) {
            activity = act
        }
        fun unLink() {
            activity = null
        }
        /**
         * Set when fetching or parsing throws; onPostExecute then changes nothing.
         */
        private var fl_error = false

        override fun doInBackground(vararg params: String): Void? {
            var data = ""
            if (activity != null && !activity!!.isFinishing) {
                url = params[0]
                try {
                    // If checkUpdate returns null or throws, data stays empty. Gson returns null
                    // for empty input, so mas ends up null and onPostExecute changes nothing.
                    bytes = activity!!.checkUpdate(url)
                    if (bytes != null) {
                        data = bytes!!.toString(Charsets.UTF_8)
                    }
                } catch (e: Exception) {
                    bytes = null
                    fl_error = true
                }
                // The anonymous TypeToken subclass keeps the generic array type at run time, so
                // Gson can build an array of mutable string maps.
                val itemsListType = object : TypeToken<Array<MutableMap<String, String>>>() {}.type
                try {
                    mas = activity!!.gson.fromJson(data, itemsListType)
                } catch (e: Exception) {
                    mas = null
                    bytes = null
                    fl_error = true
                }
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if (activity != null && !activity!!.isFinishing) {
                if (!fl_error) {
                    if (mas?.isNotEmpty() == true) {
                        try {
                            // The first element carries the news version, the rest are the news items
                            val ver = mas!![0]["version"]!!.toInt()
                            // A matching version means nothing new. The saved file is read back
                            // instead, so the read marks stored there survive.
                            if (ver != activity!!.version_news) {
                                // Drops the version element so that each index of mas_news is its
                                // button id minus one.
                                FragHome.mas_news = mas!!.copyOfRange(1, mas!!.size)
                                // The saved copy is read into mas so its read marks can be carried
                                // over by id.
                                mas = read_news_json()
                                if (mas?.isNotEmpty() == true && FragHome.mas_news?.isNotEmpty() == true) {
                                    // Items that are unknown or still unread in the saved copy stay marked as new
                                    for (news in FragHome.mas_news!!) {
                                        // Worked example: the saved copy has id 5 read and id 6
                                        // unread, and the server sends 5, 6 and 7. Item 5 keeps
                                        // the fl_new value the server sent. Item 6 (still unread)
                                        // and item 7 (not in the saved copy) get "1". A saved item
                                        // without fl_new throws at !!, and the outer catch
                                        // abandons the whole update.
                                        var find = false
                                        var fl = "0"
                                        for (storedNews in mas!!) {
                                            if (storedNews["id"] == news["id"]) {
                                                find = true
                                                fl = storedNews["fl_new"]!!
                                                break
                                            }
                                        }
                                        if (!find || fl == "1") {
                                            news["fl_new"] = "1"
                                        }
                                    }
                                } else {
                                    // With no saved copy, every downloaded item starts as unread.
                                    if (FragHome.mas_news?.isNotEmpty() == true) {
                                        for (news in FragHome.mas_news!!) {
                                            news["fl_new"] = "1"
                                        }
                                    }
                                }
                                // save_news_json returns true on failure. Only a successful save
                                // records the new version and the next check time, so after a
                                // failed save the next start downloads again.
                                fl_error = save_news_json()
                                if (!fl_error) {
                                    activity!!.version_news = ver
                                    val cal = GregorianCalendar()
                                    // The next check is one calendar day ahead at the same time of
                                    // day. The lenient calendar rolls a day past the end of a
                                    // month into the next month.
                                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1)
                                    activity!!.news_update = cal.timeInMillis
                                    FragHome.writeOptions(activity!!)
                                }
                            } else {
                                FragHome.mas_news = read_news_json()
                            }
                            // Builds the row in both branches. If the fragment has stopped, ma is
                            // null, the call throws and the catch drops it.
                            Create_Sun_News()
                        } catch (e: Exception) {
                        }
                    }
                }
                // Clears the companion reference in every case so the next onStart can start a
                // fresh download.
                getNews = null
                activity = null
            } else {
                getNews = null
                activity = null
            }
        }

        override fun onCancelled() {
            super.onCancelled()
            // A cancelled task also frees the companion slot.
            FragHome.getNews = null
            activity = null
        }
    }

    /**
     * Forms the blink loop together with minusAnimationListener. When the fade-in ends, the
     * fade-out starts on every unread button, and the end of the fade-out starts the fade-in
     * again. Buttons are found by index plus one; missing ones throw and are skipped.
     */
    private var plusAnimationListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }
        override fun onAnimationEnd(animation: Animation) {
            for (i in FragHome.mas_news!!.indices) {
                if (FragHome.mas_news!![i]["fl_new"] == "1") {
                    try {
                        ma!!.findViewById<ImageButton>(i + 1).startAnimation(MinusAnimation)
                    } catch (ex: Exception) {
                    }
                }
            }
        }
        override fun onAnimationRepeat(animation: Animation) {
        }
    }
    private var minusAnimationListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }
        override fun onAnimationEnd(animation: Animation) {
            for (i in FragHome.mas_news!!.indices) {
                if (FragHome.mas_news!![i]["fl_new"] == "1") {
                    try {
                        ma!!.findViewById<ImageButton>(i + 1).startAnimation(PlusAnimation)
                    } catch (ex: Exception) {
                    }
                }
            }
        }
        override fun onAnimationRepeat(animation: Animation) {
        }
    }

    companion object {
        /**
         * The hosting activity while started, null otherwise. Create_Sun_News, save_news_json and
         * read_news_json all need it.
         */
        private var ma: MainActivity? = null
        /**
         * The current news items as string maps with the keys id, fl_new, expire, text_top,
         * text_middle, text_bottom and url. fl_new "1" marks an unread item, and an array index
         * plus one is that item's button id.
         */
        private var mas_news: Array<MutableMap<String, String>>? = null
        /**
         * The running download, or null; only one is allowed at a time.
         */
        private var getNews: getNews? = null
        private var PlusAnimation: Animation? = null
        private var MinusAnimation: Animation? = null

        /**
         * Saves the next check time and the news version in the "Options" preferences. apply
         * writes in the background, and failures are ignored.
         */
        private fun writeOptions(ma: MainActivity) {
            try {
                val editor: SharedPreferences.Editor = ma.getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
                editor.putLong("news_update", ma.news_update)
                editor.putInt("version_news", ma.version_news)
                editor.apply()
            } catch (ex: Exception) {
            }
        }

        /**
         * Returns true while the item should show. dat is day.month.year, and the item stays up
         * through its expire day. This calendar and time_cur both keep the time of day when they
         * were made and set only the date, so an expire date of today is not earlier than
         * time_cur. Any missing or non-numeric part returns false and hides the item; "7.3", for
         * example, has no year. Calendar months are zero-based, hence the minus one.
         */
        private fun Show_News_Expire(dat: String, time_cur: Long): Boolean {
            var dd = 0
            var mm = 0
            var yy = 0
            var er = false
            val date = dat.split(Regex("\\."))
            try {
                dd = date[0].toInt()
            } catch (e: Exception) {
                er = true
            }
            try {
                mm = date[1].toInt() - 1
            } catch (e: Exception) {
                er = true
            }
            try {
                yy = date[2].toInt()
            } catch (e: Exception) {
                er = true
            }
            if (er) {
                return false
            } else {
                val calendarDate = GregorianCalendar()
                calendarDate.set(yy, mm, dd)
                val tm: Long = calendarDate.time.time / 1000
                return tm >= time_cur
            }
        }

        /**
         * Rebuilds the sun row from scratch. It removes every child of ll_Top, then adds one
         * weighted container holding one button per unexpired item. A screen wider than it is tall
         * stacks the buttons vertically; otherwise they run in a horizontal row.
         */
        private fun Create_Sun_News() {
            if (mas_news?.isNotEmpty() == true) {
                var btn: ImageButton
                var ll_sun: LinearLayout
                ll_sun = ma!!.findViewById(R.id.ll_Top)
                ll_sun.removeAllViews()
                val calendar = GregorianCalendar()
                val dd = calendar.get(Calendar.DAY_OF_MONTH)
                val mm = calendar.get(Calendar.MONTH)
                val yy = calendar.get(Calendar.YEAR)
                calendar.set(yy, mm, dd)
                // Today's date at the current time of day, in seconds, to compare against each
                // expire date.
                val time_cur: Long = calendar.time.time / 1000
                val display: Display = ma!!.windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                val width = size.x
                val height = size.y
                val flHorizontal = width > height
                if (flHorizontal) {
                    ll_sun.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                    ll_sun.layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
                    ll_sun.orientation = LinearLayout.VERTICAL
                } else {
                    ll_sun.layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                    ll_sun.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    ll_sun.orientation = LinearLayout.HORIZONTAL
                }
                // The indices run over the whole list, hidden items included, so a button's id
                // still maps back to its array index.
                for (key in FragHome.mas_news!!.indices) {
                    // An item without expire throws here and ends the rebuild, keeping the buttons
                    // added so far.
                    if (Show_News_Expire(FragHome.mas_news!![key]["expire"]!!, time_cur)) {
                        val ll_img = LinearLayout(ma!!)
                        ll_img.id = 21 + key
                        // Weight 1 along the row's axis shares the space equally among the visible
                        // items.
                        var lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                        if (flHorizontal) {
                            lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f)
                        }
                        ll_img.layoutParams = lp
                        ll_img.gravity = Gravity.CENTER
                        ll_img.visibility = View.VISIBLE
                        btn = ImageButton(ma!!)
                        val lpi = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        if (flHorizontal) {
                            // marginStart and marginEnd exist only from API 17; older systems get
                            // left and right margins.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                lpi.marginStart = 24
                                lpi.marginEnd = 24
                            } else {
                                lpi.leftMargin = 24
                                lpi.rightMargin = 24
                            }
                        } else {
                            lpi.topMargin = 24
                            lpi.bottomMargin = 24
                        }
                        btn.layoutParams = lpi
                        // Button id is the news index plus one
                        btn.id = 1 + key
                        btn.setImageResource(R.drawable.ic_sun_yellow)
                        val drawable: Drawable = btn.background
                        // Only the sun icon shows, because the button's own background is made
                        // fully transparent.
                        drawable.alpha = 0
                        btn.alpha = 1f
                        // A click marks the item read, saves the list and stops the blink. It then
                        // shows the item's top, middle and bottom text and its link as styled HTML
                        // through showMessage.
                        btn.setOnClickListener { view ->
                            FragHome.mas_news!![view.id - 1]["fl_new"] = "0"
                            FragHome.save_news_json()
                            try {
                                // key + 1 is the same id as view.id, captured when the button was
                                // made.
                                val img: ImageButton = ma!!.findViewById(key + 1)
                                img.clearAnimation()
                                img.alpha = 1f
                            } catch (ex: Exception) {
                            }
                            var text = ""
                            try {
                                text = "<style>" +
                                        ".div_button { font-family: Arial, serif; " +
                                        "border-right: 5px solid transparent; " +
                                        "border-left: 5px solid transparent; " +
                                        "text-shadow: 0em 0.2em 0.2em #666; " +
                                        "text-decoration:none; " +
                                        "text-align:center; " +
                                        "margin:30px 20px 0px 20px" +
                                        "}" +
                                        ".div_button DIV.event_date { color:#2E3192; font-size:1.1em; margin-bottom:15px;}" +
                                        ".div_button DIV.event_date SUP { text-decoration:underline;}" +
                                        ".div_button DIV.text { font-size:1.4em; color:#FF0000;}" +
                                        ".div_button DIV.event { font-size:1.1em; margin:15px 0px; color:#737373;}" +
                                        ".div_button DIV.div_a{ text-align: left; margin-top:25px;}" +
                                        ".div_button DIV.div_a A { font-size:0.9em; margin-left:10px;}" +
                                        "</style>" +
                                        "<DIV class='div_button'>" +
                                        "<div class='event_date'>" + FragHome.mas_news!![view.id - 1]["text_top"] + "</div>" +
                                        "<div class='text'>" + FragHome.mas_news!![view.id - 1]["text_middle"] + "</div>" +
                                        "<div class='event'>" + FragHome.mas_news!![view.id - 1]["text_bottom"] + "</div>" + "" +
                                        "<div class='div_a'><A href='" + FragHome.mas_news!![view.id - 1]["url"] + "'>Подробнее</A></div>" +
                                        "</DIV>"
                            } catch (ex: Exception) {
                            }
                            if (text != "") {
                                ma!!.showMessage(ma!!.ALERT_TIME_WORK, ma!!.ICON_INFO, "", text)
                            }
                        }
                        ll_img.addView(btn)
                        ll_sun.addView(ll_img)
                        // Unread buttons start with the fade-out, and the listeners keep the blink
                        // loop going from there.
                        if (FragHome.mas_news!![key]["fl_new"] == "1") {
                            btn.startAnimation(MinusAnimation)
                        }
                    }
                }
                return
            }
        }

        /**
         * Writes the whole list as JSON to news.json in the app's files folder, replacing the old
         * file. It returns true when writing failed and false on success, so callers must read the
         * result as an error flag.
         */
        fun save_news_json(): Boolean {
            var outputStream: FileOutputStream? = null
            var error = false
            val fl = File("${ma!!.filesDir.absolutePath}/news.json")
            try {
                outputStream = FileOutputStream(fl)
                val json: String = ma!!.gson.toJson(FragHome.mas_news)
                outputStream.write(json.toByteArray(Charsets.UTF_8))
            } catch (ex: Exception) {
                error = true
            } finally {
                outputStream?.close()
            }
            return error
        }

        /**
         * Returns the saved list, or null when the file is missing or unreadable or its JSON
         * cannot be parsed. The MainActivity helpers do the reading and parsing.
         */
        private fun read_news_json(): Array<MutableMap<String, String>>? {
            var items: Array<MutableMap<String, String>>?
            var bytes: ByteArray?
            try {
                bytes = ma!!.FileJsonRead("${ma!!.filesDir.absolutePath}/news.json")
            } catch (ex: Exception) {
                bytes = null
            }
            if (bytes != null) {
                try {
                    items = ma!!.getMasFromJson(bytes)
                } catch (ex: Exception) {
                    items = null
                }
            } else {
                items = null
            }
            return items
        }

        @JvmStatic
        fun newInstance(param1: String, param2: String): FragHome {
            val fragment = FragHome()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
