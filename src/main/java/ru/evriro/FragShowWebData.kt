/*
 * Shows HTML fetched from a URL in a WebView, wrapped in a page whose CSS depends on the tag;
 * "prodlenie" and "kruzhki" each get their own styles. The first onStart of each view sets zoom
 * and cache options and calls start_loadData, which starts a loadData task and stores its hash.
 * The task updates views only while that hash still matches, so a reload from the menu supersedes
 * any earlier load. With the tag "prodlenie", the drawer is disabled and the renewal fragment is
 * passed to setDrawerListener. WebView state goes through the instance bundle.
 */
package ru.evriro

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

/**
 * Argument keys for the page URL and the styling tag.
 */
private const val ARG_PARAM_URL = "URL"
private const val ARG_PARAM_TAG = "TAG"

/**
 * A simple [Fragment] subclass.
 * Use the [FragShowWebData.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragShowWebData : Fragment() {

    /**
     * Cleared after the first onStart and set again in onDestroyView, so settings and the load run
     * once per view; retainInstance keeps the instance across configuration changes.
     */
    private var fl_start=true
    /**
     * Set in onStart and cleared in onStop; start_loadData links each new task to it.
     */
    private var ma: MainActivity?=null

    /**
     * Each instance keeps its own page, tag and load. Only one load is tracked at a time, and
     * the newest start replaces the previous one.
     */
    private var hashCode=0
    /**
     * An empty or null URL means nothing is ever loaded.
     */
    private var url_data:String?=null
    private var ftag:String?=null
    /**
     * The task in progress, or null.
     */
    private var LoadData:loadData?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The menu appears only when arguments were supplied.
        arguments?.let {
            url_data = it.getString(ARG_PARAM_URL)
            ftag = it.getString(ARG_PARAM_TAG)
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu,inflater)
        inflater.inflate(R.menu.main,menu)
    }

    /**
     * Only action_reload is handled here; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.action_reload -> {
                // Offline, the reload shows a warning and is still reported as handled.
                if (!ma!!.isInternetConnected()){
                    try {
                        ma!!.showMessage(ma!!.ALERT_WARNING,
                            ma!!.ICON_WARNING,"","Отсутствует соединение с интернет!")
                    } catch (e: Exception) {
                    }
                    return true
                }
                // The page is blanked and the cache cleared before the fresh load; the WebView
                // stays hidden until the task shows it again.
                requireView().apply {
                    findViewById<WebView>(R.id.web_view_swd).visibility=View.INVISIBLE
                    findViewById<WebView>(R.id.web_view_swd).setBackgroundColor(Color.WHITE)
                    findViewById<WebView>(R.id.web_view_swd).clearCache(true)
                    findViewById<WebView>(R.id.web_view_swd).loadUrl("about:blank")
                    findViewById<WebView>(R.id.web_view_swd).reload()
                }

                start_loadData()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // There is nothing to save once the view is gone.
        val wv: WebView = view?.findViewById(R.id.web_view_swd) ?: return
        wv.saveState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        retainInstance=true
        val view = inflater.inflate(R.layout.frag_show_web_data, container, false)
        // State is restored only from a non-empty bundle.
        if(savedInstanceState!=null && !savedInstanceState.isEmpty) {
            val wv: WebView = view.findViewById(R.id.web_view_swd)
            wv.restoreState(savedInstanceState)
        }
        return view
    }

    override fun onStop() {
        super.onStop()

        ma=null
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Blanks the page and resets fl_start so the next view loads again.
        requireView().findViewById<WebView>(R.id.web_view_swd).visibility=View.INVISIBLE
        requireView().findViewById<WebView>(R.id.web_view_swd).clearCache(true)
        requireView().findViewById<WebView>(R.id.web_view_swd).loadUrl("about:blank")
        requireView().findViewById<WebView>(R.id.web_view_swd).reload()
        fl_start=true
    }

    override fun onDestroy() {
        super.onDestroy()

        // cancel(false) lets a fetch finish, but onCancelled then runs instead of onPostExecute.
        if(LoadData!=null){
            try {
                LoadData!!.unLink()
                LoadData!!.cancel(false)
            } catch (e: Exception) {
            }
        }
        LoadData=null
    }

    /**
     * The drawer hand-off repeats on every start; the settings and the load run only once per
     * view.
     */
    override fun onStart() {
        super.onStart()

        ma=activity as MainActivity
        if(ma!=null && ftag=="prodlenie"){
            ma!!.setDrawerEnabled(false)
            // Requires a fragment registered under the tag "prodlenie"; !! throws otherwise.
            ma!!.setDrawerListener(ma!!.supportFragmentManager.findFragmentByTag("prodlenie")!!,"politika")
        }
        if(fl_start){
            // Pinch zoom works, without the on-screen zoom buttons.
            requireView().findViewById<WebView>(R.id.web_view_swd).settings.builtInZoomControls=true
            requireView().findViewById<WebView>(R.id.web_view_swd).settings.displayZoomControls=false
            requireView().findViewById<WebView>(R.id.web_view_swd).settings.setAppCacheEnabled(false)
            requireView().findViewById<WebView>(R.id.web_view_swd).clearCache(true)
            start_loadData()
            fl_start=false
        }
    }

    /**
     * Fetches url_data off the main thread and shows it wrapped in an HTML page. A task touches
     * views only while it is linked and its own hash equals its fragment's hashCode, so a
     * superseded task has no visible effect.
     */
    inner class loadData() : AsyncTask<Void, Void, String>() {
        /**
         * The task's own hash, taken at construction; start_loadData stores the same value in the
         * fragment's hashCode.
         */
        private val hshCode=this.hashCode()
        private var activity: MainActivity?=null
        private var page_header=""
        private val page_footer="</BODY>\n</HTML>"
        fun link(act: MainActivity?){
            this.activity=act
        }
        fun unLink(){
            this.activity=null
        }
        /**
         * Builds the page header on the UI thread before the fetch starts.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            page_header="<!DOCTYPE html>\n" +
                    "<HTML lang='ru'>\n" +
                    "<HEAD>\n" +
                    "<meta charset='utf-8'>\n" +
                    "<style>\n"
            // Any other tag gets an empty style block.
            if(ftag=="prodlenie"){
                page_header+="BODY {background-color:transparent;}\n" +
                        "H1 {margin-top:2px;}\n" +
                        "DIV.div_content {margin:15px 8px; padding:10px; background-color:#FFFFFF;" +
                        " border-radius:10px;border:2px solid #62B7D7; box-shadow: 2px 2px 5px 0px #222222;}\n"
            }
            else if(ftag=="kruzhki") {
                page_header+="BODY {background-color:transparent;}\n" +
                        "SUP {font-size:14px; text-decoration:underline;}\n" +
                        ".i_day {margin-left:10px; color:#FFF1E1; font-weight:bold; text-transform:uppercase;}\n" +
                        "H2 {color:#555; FONT-FAMILY: sans-serif; font-size:1.5em; font-weight:normal;}\n" +
                        "DIV.ad {border:2px solid #62B7D7; box-shadow: 2px 2px 5px 0px #222222;border-radius:10px;" +
                        " PADDING: 10px; margin: 10px 8px; background-color:#FFFFFF;}\n" +
                        "DIV.ad .i_day {color:#1995C3;}\n" +
                        "DIV.div_content {padding:10px 0px 0px 0px;}\n"
            }
            page_header+="</style>\n"+
                    "</HEAD>\n"+
                    "<BODY>\n"
            // An unlinked or superseded task builds the header but leaves the views alone.
            if(this.activity==null) return
            if(this.activity!!.isFinishing || hshCode!=hashCode) return
            try {
                this.activity!!.findViewById<WebView>(R.id.web_view_swd).visibility=View.INVISIBLE
                this.activity!!.findViewById<WebView>(R.id.web_view_swd).setBackgroundColor(Color.WHITE)
                this.activity!!.findViewById<ProgressBar>(R.id.pb_loader_swd).visibility=View.VISIBLE
            } catch (e: Exception) {
            }
        }

        override fun doInBackground(vararg param: Void?): String {
            if(this.activity==null) return ""
            // Returns an empty string when the task is unlinked, the activity is finishing, the
            // task is superseded or there is no URL. Also returns one when the fetch throws or
            // yields null; otherwise it returns the trimmed UTF-8 text.
            if(this.activity!!.isFinishing || url_data.isNullOrEmpty() || hshCode!=hashCode) return ""
            val resp:String?
            try {
                val bt=this.activity!!.checkUpdate(url_data!!)
                resp=bt?.toString(Charsets.UTF_8)?.trim()
            } catch (e: Exception) {
                return ""
            }
            return resp ?: ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if(this.activity!=null && !this.activity!!.isFinishing && hshCode==hashCode) {
                try {
                    this.activity!!.findViewById<WebView>(R.id.web_view_swd).settings.domStorageEnabled=true
                    // The result goes between the header and the footer and is loaded with no base
                    // URL, after DOM storage is enabled.
                    this.activity!!.findViewById<WebView>(R.id.web_view_swd).loadDataWithBaseURL(null,
                            this.page_header+result+this.page_footer,
                            "text/html", "UTF-8", null)
                    this.activity!!.findViewById<WebView>(R.id.web_view_swd).setBackgroundColor(Color.TRANSPARENT)
                    this.activity!!.findViewById<WebView>(R.id.web_view_swd).visibility=View.VISIBLE
                } catch (e: Exception) {
                }
                try {
                    this.activity!!.findViewById<ProgressBar>(R.id.pb_loader_swd).visibility=View.INVISIBLE
                } catch (e: Exception) {
                }
                // An empty result still shows the blank page, plus a toast.
                if(result==""){
                    try {
                        this.activity!!.toastShow("Данные отсутствуют")
                    } catch (e: Exception) {
                    }
                }
            }
            this.activity=null
            // Only the current task clears the fragment's reference, so a superseded task cannot
            // drop its successor.
            if(hshCode==hashCode) LoadData=null
        }
        override fun onCancelled() {
            super.onCancelled()
            // Only the current, linked task hides the loader when cancelled.
            if(this.activity!=null && !this.activity!!.isFinishing && hshCode==hashCode) {
                try {
                    this.activity!!.findViewById<ProgressBar>(R.id.pb_loader_swd).visibility=View.INVISIBLE
                } catch (e: Exception) {
                }
            }
            this.activity=null
            if(hshCode==hashCode) LoadData=null
        }
    }

    /**
     * Detaches and cancels any earlier task, then starts a new one, records its hash and links it
     * to ma before execute. If ma is null, the new task runs unlinked and does nothing visible.
     */
    private fun start_loadData(){
        if (url_data.isNullOrEmpty()) return
        if(LoadData!=null){
            try {
                LoadData!!.unLink()
                LoadData!!.cancel(false)
            } catch (e: Exception) {
            }
            hashCode=0
            LoadData=null
        }
        try {
            LoadData= loadData()
            if(LoadData!=null) {
                hashCode = LoadData.hashCode()
                LoadData!!.link(ma)
                LoadData!!.execute()
            }
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param url The URL to fetch.
         * @param ftag The tag that chooses styling and drawer behaviour.
         * @return A new instance of fragment FragShowWebData.
         */
        @JvmStatic
        fun newInstance(url: String, ftag: String) =
            FragShowWebData().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM_URL, url)
                    putString(ARG_PARAM_TAG, ftag)
                }
            }
    }
}
