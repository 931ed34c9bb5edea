/*
 * Builds the main activity's alert dialogs, choosing one configuration per integer kind code, and
 * runs two AsyncTasks that download an update APK and hand it to the system installer. The
 * companion object holds the one update dialog and the running download task, and getDialog, both
 * tasks and the Close button all read and clear them. The update dialog must be built by getDialog
 * and shown before a download starts, because getUpdate looks up its progress bar in that shared
 * dialog. A download runs link, then execute with the URL, then onPreExecute checks the network
 * and permission, then doInBackground fetches and saves the file and opens the installer, then
 * onPostExecute reports the result and clears the shared state.
 */
package ru.evriro

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * id_icon takes one of the ICON_* codes, and init maps it to a system drawable. Any other value
 * leaves idIcon at 0, so getDialog sets no icon.
 */
class MyAlertDialog(activ: MainActivity, id_icon: Int, titl: String = "", mess: String = "") {
    /**
     * The ALERT_* codes and IDD_SETTINGS pick a branch in getDialog. These are instance vals, so
     * callers need an instance to read them.
     */
    val ALERT_RESET = 1
    val ALERT_WARNING = 2
    val ALERT_EXIT = 3
    val ALERT_UPDATE_BOOKS = 4
    val ALERT_TIME_WORK = 5
    val ALERT_APP_UPDATE = 6
    val ALERT_APP_INSTALL = 7

    val IDD_SETTINGS = 8

    val ICON_WARNING = 1
    val ICON_INFO = 2
    val ICON_DIALER = 3
    val ICON_MAP = 4

    val title: String
    val message: String
    var idIcon: Int = 0

    val activity: MainActivity

    init {
        title = titl
        message = mess
        activity = activ
        if (id_icon == ICON_WARNING)
            idIcon = android.R.drawable.ic_dialog_alert
        else if (id_icon == ICON_INFO)
            idIcon = android.R.drawable.ic_dialog_info
        else if (id_icon == ICON_DIALER)
            idIcon = android.R.drawable.ic_dialog_dialer
        else if (id_icon == ICON_MAP)
            idIcon = android.R.drawable.ic_dialog_map
    }

    /**
     * Returns a configured dialog that has not been shown yet. It returns null for IDD_SETTINGS
     * and for any unknown code.
     */
    fun getDialog(i: Int): AlertDialog? {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)

        // These two kinds show the message inside a custom view, so a plain message would appear
        // twice.
        if (i != ALERT_TIME_WORK && i != ALERT_APP_UPDATE)
            builder.setMessage(message)

        if (idIcon > 0) {
            builder.setIcon(idIcon)
        }

        //сброс анкеты
        if (i == ALERT_RESET) {
            // The Clear button finds the form views in the activity's current layout, so each cast
            // throws if that layout lacks the view. It resets the radio group to rbShkol rather
            // than clearing it.
            builder.setCancelable(true)
            builder.setPositiveButton(
                "Очистить"
            ) { dialog, which ->
                val et_fio = activity.findViewById(R.id.et_Fio) as EditText
                et_fio.setText("")

                val rg_age = activity.findViewById(R.id.rg_Vozrast) as RadioGroup
                rg_age.check(R.id.rbShkol)

                val et_school = activity.findViewById(R.id.et_School) as EditText
                et_school.setText("")

                val et_class = activity.findViewById(R.id.et_Class) as EditText
                et_class.setText("")

                val et_date = activity.findViewById(R.id.et_Date) as EditText
                et_date.setText("")

                val et_email = activity.findViewById(R.id.et_Email) as EditText
                et_email.setText("")

                val ch_obr = activity.findViewById(R.id.ch_Obrabotka) as CheckBox
                ch_obr.setChecked(false)

                dialog.dismiss()
            }
            builder.setNegativeButton(
                "Закрыть"
            ) { dialog, which -> dialog.dismiss() }

            return builder.create()

            //предупреждение
        } else if (i == ALERT_WARNING) {
            builder.setCancelable(true)
            builder.setNegativeButton(
                "Закрыть"
            ) { dialog, which -> dialog.dismiss() }
            return builder.create()

            //выход из приложения
        } else if (i == ALERT_EXIT) {
            // This replaces the constructor's icon for this kind only.
            builder.setIcon(R.drawable.ic_app_exit)
            builder.setCancelable(true)
            builder.setPositiveButton(
                "Да"
            ) { dialog, which ->
                activity.fl_app_close = 0
                activity.onBackPressed()
                dialog.dismiss()
            }
            builder.setNegativeButton(
                "Нет"
            ) { dialog, which -> dialog.dismiss() }
            // Runs while the dialog is built, not when it is shown or dismissed.
            activity.fl_app_close = 1

            return builder.create()

        } else if (i == ALERT_UPDATE_BOOKS) {
            // Not cancelable, so the user must press one of the two buttons.
            builder.setCancelable(false)

            builder.setPositiveButton(
                "Обновить"
            ) { dialog, which ->
                val fragment = activity.supportFragmentManager.findFragmentByTag("books")
                val fragBooks = fragment as FragBooks
                fragBooks.getMenuItemClick(R.id.action_reload)
                dialog.dismiss()
            }
            builder.setNegativeButton(
                "Закрыть"
            ) { dialog, which -> dialog.dismiss() }

            return builder.create()

        } else if (i == ALERT_TIME_WORK) {
            builder.setCancelable(true)

            // The message is HTML, so it is loaded into a WebView with a null base URL. A
            // transparent background lets the dialog's own background show through.
            val viewInflated = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_textview, null)
            val wv = viewInflated.findViewById(R.id.wv_text) as WebView
            wv.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null)
            wv.setBackgroundColor(Color.TRANSPARENT)
            wv.visibility = View.VISIBLE

            builder.setView(viewInflated)

            builder.setNegativeButton("Закрыть") { dialog, which -> dialog.dismiss() }

            return builder.create()

        } else if (i == ALERT_APP_UPDATE) {
            builder.setCancelable(false)

            val viewInflated = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_app_update, null)

            val tv_update = viewInflated.findViewById(R.id.tv_TextUpdate) as TextView
            tv_update.text = message

            builder.setView(viewInflated)

            // A null listener stops the default handler from closing the dialog. The real handler
            // is attached in the OnShowListener below.
            builder.setPositiveButton("Обновить", null)
            // Close unlinks and cancels any running download. cancel(false) does not interrupt the
            // thread, but checkUpdate's read loop stops once AsTask_UPD is null or the task is
            // cancelled.
            builder.setNegativeButton("Закрыть") { dialog, which ->
                if (AsTask_UPD != null) {
                    try {
                        AsTask_UPD!!.unLink()
                        AsTask_UPD!!.cancel(false)
                        AsTask_UPD = null
                    } catch (et: Exception) {
                    }

                }


                activity.dialogUpdate = null
                dialog.dismiss()
            }

            // Stored in the companion field so both tasks can find the progress bar and dismiss
            // the dialog later.
            dialog = builder.create()

            // кнопка "Обновить" не закрывает диалог, а запускает загрузку
            dialog!!.setOnShowListener {
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    AsTask_UPD = getUpdate()
                    if (AsTask_UPD != null) {
                        AsTask_UPD!!.link(activity)
                        AsTask_UPD!!.execute(
                            activity.SITE_DOMAIN
                                    + "/app/" + activity.FileNameApp
                        )
                    }
                }


            }


            return dialog


        } else if (i == ALERT_APP_INSTALL) {
            builder.setCancelable(true)
            // Install downloads nothing. It only opens the installer on a file already saved by
            // getUpdate.
            builder.setPositiveButton("Установить") { dialog, which ->

                val as_install = appInstall()
                as_install.link(activity)
                as_install.execute()

                dialog.dismiss()

            }

            builder.setNegativeButton("Закрыть") { dialog, which -> dialog.dismiss() }

            return builder.create()


        } else if (i == IDD_SETTINGS) {


        }


        return null
    }

    /**
     * Must be linked to the activity before execute. It clears that reference on every exit path.
     */
    class appInstall : AsyncTask<Void, Void, Void>() {
        private var activity: MainActivity? = null

        fun link(act: MainActivity) {
            activity = act
        }


        override fun doInBackground(vararg param: Void): Void? {

            try {
                var savePath: String


                // Below Android 10 it uses the public external storage directory, otherwise the
                // app's external files directory, each with "/evriro" appended. This must match
                // the folder getUpdate saves to.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    savePath =
                        Environment.getExternalStorageDirectory().absolutePath + "/evriro"
                } else {
                    savePath =
                        activity!!.applicationContext.getExternalFilesDir(null).toString() + "/evriro"
                }




                val file = File(savePath, activity!!.FileNameApp)


                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(
                    apkUri(activity!!, file),
                    "application/vnd.android.package-archive"
                )
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI from
                // apkUri.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION

                // Any failure here, such as a null activity, is swallowed, and the task still ends
                // normally.
                activity!!.startActivity(intent)


            } catch (et: Exception) {
            }


            activity = null

            return null
        }

        /**
         * Dismisses the shared companion dialog, if one is held. A null dialog throws inside the
         * try and is ignored.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            try {
                dialog!!.dismiss()
            } catch (et: Exception) {
            }

            activity = null
        }

        override fun onCancelled() {
            super.onCancelled()

            try {
                dialog!!.dismiss()
            } catch (et: Exception) {
            }

            activity = null

        }


    }


    /**
     * The String result is always "" and carries nothing. The outcome is kept in the flags
     * instead: fl_err is 0 on success, 1 when the download fails and 2 when saving fails.
     */
    class getUpdate : AsyncTask<String, Void, String>() {
        private var activity: MainActivity? = null
        /**
         * Starts true, so if isInternetConnected throws, the task proceeds as if a connection
         * exists.
         */
        private var fl_internet = true
        private var fl_permission = false
        private var fl_err = 0

        fun link(act: MainActivity) {
            activity = act


        }

        fun unLink() {
            activity = null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            try {
                // Runs on the main thread, so link must come first. An unlinked task leaves
                // fl_internet true and fl_permission false.
                fl_internet = activity!!.isInternetConnected()
            } catch (et: Exception) {
            }


            if (fl_internet) {
                // This lookup is outside any try, so the shared dialog must be non-null when
                // execute is called.
                val pb_Loader = dialog!!.findViewById(R.id.pb_loader) as ProgressBar
                pb_Loader.visibility = View.VISIBLE
            }


            try {
                // папка приложения (Android 10 и новее) прав на запись не требует
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    // On Android 10 and later the permission check is skipped. Below that,
                    // WRITE_EXTERNAL_STORAGE must already be granted.
                    fl_permission = true
            } catch (et: Exception) {
            }

        }


        override fun doInBackground(vararg param: String): String? {


            // If any condition fails, nothing is downloaded, and onPostExecute reports the missing
            // network or permission.
            if (fl_internet && fl_permission && activity != null && !activity!!.isFinishing) {

                var resultUpdate: ByteArray? = null
                val savedURL = param[0]
                var savePath: String

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    savePath =
                        Environment.getExternalStorageDirectory().absolutePath + "/evriro"
                } else {
                    savePath = activity!!.applicationContext.getExternalFilesDir(null)
                        .toString() + "/evriro"
                }

                try {
                    // checkUpdate returns null for an empty URL, a non-200 response or any
                    // exception, and null becomes fl_err 1.
                    resultUpdate = checkUpdate(savedURL)
                } catch (et: Exception) {
                    fl_err = 1
                }



                // After a cancel, onCancelled runs instead of onPostExecute, so nothing is saved
                // or installed.
                if (isCancelled)
                    return ""


                //если скачали все данные
                if (resultUpdate != null) {
                    //если скачали обновление, сохраняем на устройстве
                    try {
                        // A false return from SaveFileBin or an exception both give fl_err 2.
                        val fl_saved =
                            activity!!.SaveFileBin(
                                resultUpdate,
                                resultUpdate.size,
                                savePath + "/" + activity!!.FileNameApp
                            )
                        if (!fl_saved) {
                            fl_err = 2
                        }
                    } catch (et: Exception) {
                        fl_err = 2
                    }

                } else {
                    fl_err = 1
                }


                //если сохранили успешно, пробуем установить
                if (fl_err == 0) {
                    // Same folder and file name as the save above, so the installer opens the file
                    // just written.
                    val file = File(savePath, activity!!.FileNameApp)


                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        apkUri(activity!!, file),
                        "application/vnd.android.package-archive"
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION

                    activity!!.startActivity(intent)


                }


            }


            return ""
        }

        /**
         * Runs on the main thread. It hides the progress bar first, then checks for no internet
         * and then for no permission. Those two paths return without dismissing the dialog or
         * clearing dialogUpdate.
         */
        override fun onPostExecute(result: String) {

            super.onPostExecute(result)

            try {
                val pb_Loader = dialog!!.findViewById(R.id.pb_loader) as ProgressBar
                pb_Loader.visibility = View.INVISIBLE
            } catch (et: Exception) {
            }


            if (activity != null && !activity!!.isFinishing) {

                //если нет связи с интернет
                try {
                    if (!fl_internet) {
                        try {
                            activity!!.toastShow("Отсутствует соединение с интернет!")
                        } catch (et: Exception) {
                        }

                        AsTask_UPD = null
                        activity = null

                        return
                    }
                } catch (et: Exception) {
                }


                try {
                    if (!fl_permission) {

                        try {
                            activity!!.toastShow("Приложению требуются права на запись")
                            // Shows a message and then asks the activity to request the storage
                            // permission.
                            activity!!.checkPermission()
                        } catch (et: Exception) {
                        }

                        AsTask_UPD = null
                        activity = null

                        return
                    }
                } catch (et: Exception) {
                }


                //если нет ошибок
                if (fl_err == 0) {


                    // The next update check is today plus 15 days. GregorianCalendar is lenient by
                    // default, so a day past the month's end rolls over. For example, the 20th of
                    // January plus 15 gives day 35, which becomes the 4th of February.
                    val curDate = GregorianCalendar()
                    curDate.set(Calendar.DAY_OF_MONTH, curDate.get(Calendar.DAY_OF_MONTH) + 15)

                    try {
                        activity!!.app_time_update = curDate.timeInMillis
                        // Persists the new time. Failures are ignored, so the next check time may
                        // stay unchanged.
                        activity!!.writeOptions()
                    } catch (et: Exception) {
                    }


                } else if (fl_err == 1) {
                    // fl_err 1 covers both a failed download and a download cut short with nothing
                    // usable.
                    activity!!.toastShow("Ошибка загрузки файла")
                } else if (fl_err == 2) {
                    activity!!.toastShow("Ошибка сохранения файла")
                }

                try {
                    activity!!.dialogUpdate = null
                } catch (et: Exception) {
                }

                try {
                    dialog!!.dismiss()
                } catch (et: Exception) {
                }

                // Clearing these lets a later getDialog and a later tap start fresh.
                AsTask_UPD = null
                dialog = null
                activity = null


            } else {

                // The activity is gone, finishing or unlinked, so this branch only clears the
                // shared state and dismisses the dialog without messages.
                try {
                    activity!!.dialogUpdate = null
                } catch (et: Exception) {
                }

                activity = null
                AsTask_UPD = null


                try {
                    dialog!!.dismiss()
                } catch (et: Exception) {
                }
                dialog = null

            }


        }

        /**
         * When Close cancels the task, it has already unlinked it. The activity!! call then throws
         * here and is ignored.
         */
        override fun onCancelled() {
            super.onCancelled()

            try {
                activity!!.dialogUpdate = null
            } catch (et: Exception) {
            }

            try {
                // Hides the progress bar before dismissing. Each step fails quietly if the dialog
                // is already null.
                val pb_Loader = dialog!!.findViewById(R.id.pb_loader) as ProgressBar
                pb_Loader.visibility = View.INVISIBLE

                dialog!!.dismiss()
            } catch (et: Exception) {
            }

            activity = null
            AsTask_UPD = null
            dialog = null
        }

        //загрузка файла обновления
        private fun checkUpdate(url_page: String): ByteArray? {

            // Timeouts are derived from timeOut = 5: the read timeout is 5 × 2000 = 10000 ms and
            // the connect timeout is 5 × 3000 = 15000 ms.
            var data: ByteArray? = null

            if (url_page.length > 0) {
                val timeOut = 5
                try {
                    val url = URL(url_page)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.setReadTimeout(timeOut * 2000)
                    connection.setConnectTimeout(timeOut * 3000)
                    connection.setRequestMethod("GET")
                    connection.setRequestProperty("Connection", "Keep-Alive")
                    connection.setDoInput(true)

                    try {
                        // Connect errors are ignored here. getResponseCode then tries to connect
                        // itself, and its failure reaches the outer catch, so the method returns
                        // null.
                        connection.connect()
                    } catch (et: Exception) {
                    }


                    try {
                        val responseCode = connection.getResponseCode()


                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            val fstream = ByteArrayOutputStream()

                            val stream = connection.getInputStream()


                            val buffer = ByteArray(8192)

                            var len = stream.read(buffer)
                            // Reads in 8 KB chunks until end of stream, cancellation or AsTask_UPD
                            // being cleared. Leaving early still reaches toByteArray, so data
                            // holds the bytes read so far.
                            while (len != -1 && !isCancelled && AsTask_UPD != null) {

                                fstream.write(buffer, 0, len)

                                len = stream.read(buffer)
                            }



                            data = fstream.toByteArray()
                        }

                    } finally {
                        // The finally runs on both success and error, so the connection is always
                        // released.
                        connection.disconnect()
                    }


                } catch (e: Exception) {
                }
            }
            return data
        }


    }


    companion object {


        /**
         * Companion state is shared by all MyAlertDialog instances, so it holds one download task
         * and one update dialog at a time.
         */
        private var AsTask_UPD: getUpdate? = null


        private var dialog: AlertDialog? =
            null  //диалоговое окно обновления, в нём отображается прогрессбар

        // файл обновления отдаём установщику через FileProvider: с Android 7 путь file:// другому приложению передать нельзя
        private fun apkUri(activ: MainActivity, file: File): Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                FileProvider.getUriForFile(activ, activ.packageName + ".fileprovider", file)
            else Uri.fromFile(file)
    }


}
