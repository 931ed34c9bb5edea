/*
 * A book renewal form: reader name, category (schoolchild, adult or preschooler), school and
 * class, current due date, email, and consent to data processing. Submit runs six checks in order.
 * It then either emails the request through the SMTP settings stored by FragOptions, with a new
 * due date from getNewDate, or posts it as form data to the site. Form values are saved to
 * "Options" on stop and restored on start. Settings, running tasks and the submit-enabled flag
 * live in the companion, so a recreated view and a running task agree on button state. In January
 * submission is blocked with a notice.
 */
package ru.evriro

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Properties
import javax.mail.Message
import javax.mail.SendFailedException
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Use the [FragProdlenie.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragProdlenie : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // The fragment contributes the main menu through onCreateOptionsMenu.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.main, menu)
        // The first item of the main menu is hidden on this screen.
        val settings = menu.getItem(0)
        settings.isVisible = false
    }

    fun set_fl_show_mess(fl: Boolean) {
        fl_show_mess = fl
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Keeps the instance across configuration changes.
        retainInstance = true
        val v: View = inflater.inflate(R.layout.frag_prodlenie, container, false)

        //вернуться с задания
        if (sendDataMail == null) {
            // No mail task is running, so both buttons are enabled and the loader hidden. Only the
            // mail task is checked here, and onStart applies fl_btnSubmit again in any case.
            fl_btnSubmit = true
            var btn: Button = v.findViewById(R.id.btn_Submit)
            btn.isEnabled = fl_btnSubmit
            btn = v.findViewById(R.id.btn_Reset)
            btn.isEnabled = fl_btnSubmit
            val progress_loader: ProgressBar = v.findViewById(R.id.pb_loader)
            progress_loader.visibility = View.INVISIBLE
        }
        return v
    }

    override fun onStart() {
        super.onStart()
        // Listeners are set on every start; setting them again replaces the old ones.
        requireView().findViewById<Button>(R.id.btn_Submit).setOnClickListener { onButtonClick(it) }
        requireView().findViewById<Button>(R.id.btn_Reset).setOnClickListener { onButtonClick(it) }
        requireView().findViewById<RadioButton>(R.id.rbShkol).setOnClickListener { rbBtnClick(it) }
        requireView().findViewById<RadioButton>(R.id.rbVzrosl).setOnClickListener { rbBtnClick(it) }
        requireView().findViewById<RadioButton>(R.id.rbDoshkol).setOnClickListener { rbBtnClick(it) }
        requireView().findViewById<TextView>(R.id.tv_politika).setOnClickListener { onButtonClick(it) }

        ma = activity as MainActivity
        if (ma != null) {
            // Replaces the companion default with the address under the current site domain;
            // SendDataToSite reads it from there.
            http_site_prodlenie = ma!!.SITE_DOMAIN+"/service/renewal.php"
            fileOptions = ma!!.getSharedPreferences("Options", Context.MODE_PRIVATE)
            // Must come after fileOptions is assigned, because readFieldValues reads from it.
            readFieldValues()
            val mnt: Int = GregorianCalendar().get(Calendar.MONTH)
            // Calendar.JANUARY is 0. During that month every start disables the buttons and shows
            // a notice explaining why.
            if (mnt==Calendar.JANUARY) {
                fl_btnSubmit = false
                ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING, "Услуга временно недоступна",
                    "Уважаемые читатели!\n\nУслуга ОнЛайн продления временно недоступна.\nВам необходимо подойти в библиотеку для перерегистрации (уточнения данных).\n\nСправки по тел. 12-34-56.")
            }
        }

        // Applies the shared flag, which the January check or a running task may have cleared.
        var btn: Button = requireView().findViewById(R.id.btn_Submit)
        btn.isEnabled = fl_btnSubmit
        btn = requireView().findViewById(R.id.btn_Reset)
        btn.isEnabled = fl_btnSubmit
    }

    override fun onStop() {
        super.onStop()
        ma = null
        // ma is cleared first, but writeOptions reads only the views and fileOptions.
        writeOptions()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both tasks are detached and cancelled so neither touches views once the fragment is
        // gone.
        try {
            if (sendDataSite != null) {
                sendDataSite!!.unLink()
                sendDataSite!!.cancel(false)
            }
        } catch (ignore: Exception) {
        }
        sendDataSite = null
        try {
            if (sendDataMail != null) {
                sendDataMail!!.unLink()
                sendDataMail!!.cancel(false)
            }
        } catch (ignore: Exception) {
        }
        sendDataMail = null
    }

    private fun rbBtnClick(v: View) {
        getRadioButton(v.id)
    }

    private fun getRadioButton(gr_id: Int) {
        // School and class are editable only for a schoolchild; any other id disables them.
        when (gr_id) {
            R.id.rbShkol -> {
                requireView().findViewById<EditText>(R.id.et_School).isEnabled = true
                requireView().findViewById<EditText>(R.id.et_Class).isEnabled = true
            }
            else -> {
                requireView().findViewById<EditText>(R.id.et_School).isEnabled = false
                requireView().findViewById<EditText>(R.id.et_Class).isEnabled = false
            }
        }
    }

    /**
     * Handles Reset, the privacy link and Submit. Each needs ma, which is null between onStop and
     * the next onStart.
     */
    private fun onButtonClick(v: View) {
        when (v.id) {
            R.id.btn_Reset -> {
                if (ma != null) {
                    // The reset asks for confirmation through the ALERT_RESET dialog type.
                    ma!!.showMessage(ma!!.ALERT_RESET,ma!!.ICON_WARNING, "Подтвердите", "Вы хотите очистить форму?")
                }
            }

            R.id.tv_politika -> {
                if (ma != null) {
                    // The privacy page needs a connection, so offline only a warning is shown.
                    if (ma!!.isInternetConnected() == false) {
                        try {
                            ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING, "", "Отсутствует соединение с интернет!")
                        } catch (ignore: Exception) {
                        }
                    } else {
                        // Hides this fragment and opens the privacy page in FragShowWebData with
                        // the tag "prodlenie". FragShowWebData then looks this fragment up by that
                        // tag, so this fragment must be registered under it.
                        fl_show_mess = false
                        ma!!.fragmentHideShow(this, false)
                        val fragWebData = FragShowWebData.newInstance(ma!!.SITE_DOMAIN+"/confid.php?mobil", "prodlenie")
                        ma!!.fragmentTransaction(fragWebData, "politika", true, false)
                    }
                }

            }

            R.id.btn_Submit -> {
                if (ma != null && context != null) {
                    if (ma!!.isInternetConnected() == false) {
                        ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING, "", "Отсутствует соединение с интернет!")
                    } else {
                        var err_str: String = ""
                        //проверка
                        for (i in 1..6) {
                            // Checks run from 1 to 6 and stop at the first failure, so only one
                            // message is shown.
                            err_str = check_fields(i)
                            if (err_str != "") {
                                break
                            }
                        }
                        if (err_str != "") {
                            ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING, "", err_str)
                        } else {
                            //0 - отправка письмом, 1 - отправка на сайт
                            if (method == 0) {
                                // The settings are reloaded on every submit, so changes made in
                                // FragOptions take effect at once.
                                readOptions()

                                // Port 0 stands for a missing or non-numeric stored port.
                                if (emailFrom == null || emailFrom == "" ||
                                    server == null || server == "" || port == 0 ||
                                    login == null || login == "" ||
                                    pass == null || pass == "") {
                                    ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING, "Неполная настройка",
                                        "Заполните все поля настройки почтового сервера")
                                } else {

                                    //создание сообщения
                                    var email_mess: String = "Продление книг (приложение Email)\r\n\r\n"

                                    email_mess += "ФИО:     " +
                                            requireView().findViewById<EditText>(R.id.et_Fio).text.toString() + "\r\n"
                                    email_mess += "Категория:     "
                                    var vozrast: Int
                                    // Category codes passed to getNewDate: 1 is a schoolchild, 2
                                    // an adult and 3 a preschooler. No checked button counts as a
                                    // schoolchild. School and class are added only for a
                                    // schoolchild.
                                    when (requireView().findViewById<RadioGroup>(R.id.rg_Vozrast).checkedRadioButtonId) {
                                        R.id.rbVzrosl -> {
                                            email_mess += "Взрослый\r\n"
                                            vozrast = 2
                                        }
                                        R.id.rbDoshkol -> {
                                            email_mess += "Дошкольник\r\n"
                                            vozrast = 3
                                        }
                                        else -> {
                                            email_mess += "Школьник\r\n"
                                            vozrast = 1
                                            email_mess += "Школа №:     "+
                                                    requireView().findViewById<EditText>(R.id.et_School).text.toString() + ",     "
                                            email_mess += "класс:   " +
                                                    requireView().findViewById<EditText>(R.id.et_Class).text.toString() + "\r\n"
                                        }
                                    }
                                    email_mess += "Срок возврата книг:     " +
                                            requireView().findViewById<EditText>(R.id.et_Date).text.toString() + "\r\n"
                                    email_mess += "E-mail:     " +
                                            emailFrom + "\r\n"

                                    // getNewDate returns either a date in dd.MM.yyyy form or an
                                    // error text; the pattern test below tells the two apart.
                                    val data = getNewDate(vozrast)

                                    //проверка даты
                                    if (Regex("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d").matches(data)) {
                                        email_mess += "Продлено до:     " + data + "\r\n"
                                        //отправка письма
                                        try {
                                            // Stored in the companion so onDestroy can cancel it
                                            // and onCreateView can see it running.
                                            sendDataMail = SendDataToMail()
                                            sendDataMail?.let {
                                                it.link(ma)
                                                // The arguments are subject, message body and new
                                                // due date, in the order doInBackground reads them.
                                                it.execute(
                                                    "Продление книг (приложение Email)",
                                                    email_mess,
                                                    data
                                                )
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                    } else {
                                        // Here the text from getNewDate is the error explanation.
                                        ma!!.showMessage(
                                            ma!!.ALERT_WARNING,
                                            ma!!.ICON_WARNING,
                                            "Ошибка",
                                            data
                                        )
                                    }
                                }
                            } else if (method == 1) {
                                //создание строки для отправки
                                var post = "name=" +
                                        requireView().findViewById<EditText>(R.id.et_Fio).text.toString() + "&"
                                // The same category codes as the mail branch; school and class are
                                // sent only for code 1.
                                var vozrast: String
                                when (requireView().findViewById<RadioGroup>(R.id.rg_Vozrast).checkedRadioButtonId) {
                                    R.id.rbVzrosl -> vozrast = "2"
                                    R.id.rbDoshkol -> vozrast = "3"
                                    else -> vozrast = "1"
                                }
                                // Fields are joined as name=value pairs separated by &, with the
                                // values exactly as typed.
                                post += "vozrast=" + vozrast + "&"
                                if (vozrast == "1") {
                                    post += "school=" +
                                            requireView().findViewById<EditText>(R.id.et_School).text.toString() +"&"
                                    post +="clas=" +
                                            requireView().findViewById<EditText>(R.id.et_Class).text.toString() + "&"
                                }
                                post += "date=" +
                                        requireView().findViewById<EditText>(R.id.et_Date).text.toString() + "&"
                                post += "email=" +
                                        requireView().findViewById<EditText>(R.id.et_Email).text.toString() + "&"
                                // The consent pair is sent only when the box is checked, which
                                // check 6 already requires.
                                post += if (requireView().findViewById<CheckBox>(R.id.ch_Obrabotka).isChecked)
                                            "confid=1&" else ""
                                // Every post ends with mobil=1.
                                post += "mobil=1"


                                //отправка строки
                                try {
                                    sendDataSite = SendDataToSite()
                                    sendDataSite?.let {
                                        it.link(ma)
                                        it.execute(post)
                                    }
                                } catch (ignore: Exception) {
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the new due date counting from today, not from the old due date. Schoolchildren up
     * to class 8 and preschoolers get 10 days; older schoolchildren and adults get 15. A result on
     * a listed holiday moves to the next non-holiday day. A Sunday moves to Monday, and a Saturday
     * moves to Monday only in summer. Returns dd.MM.yyyy, or an error text if the class or date
     * can't be read or the books are over 30 days overdue. Example: class 4 on a Thursday gives a
     * Sunday, so the result is the following Monday.
     */
    private fun getNewDate(vozrast: Int): String {
        //дата возврата
        var date_begin: Long
        var days_doljnic: Long = 10
        val period_reg_in_days = 30
        // 86 400 seconds; all the arithmetic here is in whole seconds.
        val oneDayInSeconds: Long = 24*60*60
        val maxDayBegin: Int = 15
        // Days as dd.MM, compared with the formatted candidate date.
        val holidays = arrayOf<String>(
            "01.01",
            "02.01",
            "03.01",
            "04.01",
            "05.01",
            "06.01",
            "07.01", //Рождественские каникулы
            "23.02",    //День защитника отечества
            "08.03",    //Международный женский день
            "01.05",    //Праздник весны и труда
            "09.05",    //день победы
            "12.06",   //день независимости
            "04.11"    //день народного единства
        )


        if (vozrast == 1) {
            var klass: Int
            try {
                // Takes the leading digits of the class field. "10а" gives 10 and so 15 days; "4в"
                // gives 4 and stays at 10 days. A value without leading digits throws at !!, and
                // the error text is returned.
                klass = Regex("^(\\d+)").find(requireView().findViewById<EditText>(R.id.et_Class).text.toString())?.groupValues!!.last().toInt()
            } catch (e: Exception) {
                return "Ошибка определения номера класса"
            }


            if (klass > 8) {
                days_doljnic = maxDayBegin.toLong() //добавить 15 дней
            }
        } else if (vozrast == 2) { //взрослый
            days_doljnic = maxDayBegin.toLong() //добавить 15 дней
        }

        try {
            // check_fields has already confirmed dd.MM.yyyy, so the split gives three parts. They
            // are rearranged as yyyy-MM-dd and parsed to local midnight.
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val str = requireView().findViewById<EditText>(R.id.et_Date).text.toString()
                .split(Regex("\\."))
            date_begin =
                d.parse(str[2].trim() + "-" + str[1].trim() + "-" + str[0].trim())!!.time / 1000
        } catch (e: ParseException) {
            return "Ошибка формирования даты"
        }

        val data_today: Long
        try {
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Formatting today and parsing it back drops the time of day, leaving local midnight
            // of today.
            data_today = d.parse(d.format(Date()))!!.time / 1000
        } catch (e: ParseException) {
            return "Ошибка (2) формирования даты"
        }

        // More than 30 days past the old due date refuses online renewal. Example: a due date 31
        // days ago gives 31 × 86 400 seconds, above the limit, so the refusal text is returned.
        // Exactly 30 days is still allowed, and a future due date gives a negative gap.
        if (data_today - date_begin > period_reg_in_days*oneDayInSeconds) {
            return "Вам отказано в ОнЛайн-продлении, вследствие длительной задержки книг.\r\n"+
                   "Пожалуйста, придите в библиотеку лично."
        }


        val ret_calendar = GregorianCalendar()
        //дата возврата отсчитывается от сегодняшнего дня
        var ret_date = data_today + days_doljnic*oneDayInSeconds

        // Milliseconds, as Date and the formatters expect.
        var date_mills = ret_date*1000

        //проверка дня на каникулы
        ret_calendar.time = Date(date_mills)
        val date_WD = SimpleDateFormat("dd.MM", Locale.getDefault())

        // Walks forward over consecutive holidays, so a candidate of 01.01 ends on 08.01. The
        // calendar follows each step, so the weekday read below belongs to the shifted date.
        while (holidays.contains(date_WD.format(Date(date_mills)))) {
            ret_date += oneDayInSeconds
            date_mills = ret_date*1000
            ret_calendar.time = Date(date_mills)
        }

        val day_week = ret_calendar.get(Calendar.DAY_OF_WEEK)

        //SATURDAY
        if (day_week == Calendar.SATURDAY) {
            // Calendar months are zero-based constants. The two-day Saturday shift applies only in
            // June, July and August; in any other month a Saturday stays.
            val mn = ret_calendar.get(Calendar.MONTH)
            //6,7,8 month
            if (mn == Calendar.JUNE || mn == Calendar.JULY || mn == Calendar.AUGUST) {
                ret_date += 2*oneDayInSeconds
            }
            //SUNDAY
        } else if (day_week == Calendar.SUNDAY) {
            // A Sunday always moves to Monday.
            ret_date += oneDayInSeconds
        }


        date_mills = ret_date*1000

        // A second holiday pass, for dates moved by the weekend shift: a Sunday 22.02 moves to
        // Monday 23.02, which is a holiday, and ends on 24.02.
        while (holidays.contains(date_WD.format(Date(date_mills)))) {
            ret_date += oneDayInSeconds
            date_mills = ret_date*1000
        }

        val d = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // Formatted as dd.MM.yyyy, the form the caller's pattern test expects.
        return d.format(Date(ret_date*1000))
    }
    /**
     * Saves the form fields, not the mail settings, into "Options". The reader's email uses the
     * key "email", separate from the settings' "emailfrom".
     */
    private fun writeOptions() {
        val write = fileOptions.edit()

        write.putString("fio", requireView().findViewById<EditText>(R.id.et_Fio).text.toString())
        write.putInt("vozrast", requireView().findViewById<RadioGroup>(R.id.rg_Vozrast).checkedRadioButtonId)
        write.putString("school", requireView().findViewById<EditText>(R.id.et_School).text.toString())
        write.putString("class",  requireView().findViewById<EditText>(R.id.et_Class).text.toString())
        write.putString("email", requireView().findViewById<EditText>(R.id.et_Email).text.toString())

        write.apply()
    }

    /**
     * Loads the SMTP settings into the companion for SendDataToMail. An unset port defaults to
     * "25"; an empty or non-numeric port becomes 0, which submit rejects. Null strings become
     * empty.
     */
    private fun readOptions() {
        server = fileOptions.getString("server", "")
        connect = fileOptions.getInt("connect", 0)
        val port_str: String? = fileOptions.getString("port", "25")
        if (port_str != "" && port_str!=null) {
            try {
                port = port_str.toInt()
            } catch (e: Exception) {
                port = 0
            }
        } else port=0
        login = fileOptions.getString("login", "")
        pass =  fileOptions.getString("pass", "")

        if (server == null) server = ""
        if (login == null) login = ""
        if (pass == null) pass = ""
    }

    private fun readFieldValues() {
        //в настройках хранится id выбранного переключателя способа отправки
        method = fileOptions.getInt("method", R.id.rb_Email) //read
        // The stored value is a radio button id from FragOptions. The site button maps to 1;
        // anything else, including the default email button, maps to 0.
        method = if (method == R.id.rb_Site) 1 else 0

        emailFrom = fileOptions.getString("emailfrom", "")

        requireView().findViewById<EditText>(R.id.et_Fio).setText(fileOptions.getString("fio", ""))

        var vozrast: Int = fileOptions.getInt("vozrast", R.id.rbShkol) //read

        // An unknown stored id falls back to schoolchild.
        if (vozrast != R.id.rbVzrosl && vozrast != R.id.rbDoshkol) vozrast = R.id.rbShkol

        requireView().findViewById<RadioGroup>(R.id.rg_Vozrast).check(vozrast)
        // Enables or disables school and class to match the restored category.
        getRadioButton(vozrast)

        requireView().findViewById<EditText>(R.id.et_School).setText(fileOptions.getString("school", ""))
        requireView().findViewById<EditText>(R.id.et_Class).setText(fileOptions.getString("class", ""))
        // In site mode the form's own email is restored and stays editable. In mail mode the field
        // shows the sender address from settings and is locked.
        if (method==1) {
            requireView().findViewById<EditText>(R.id.et_Email).setText(fileOptions.getString("email", ""))
            requireView().findViewById<EditText>(R.id.et_Email).isEnabled = true
        } else {
            requireView().findViewById<EditText>(R.id.et_Email).setText(emailFrom)
            requireView().findViewById<EditText>(R.id.et_Email).isEnabled = false
        }
    }

    /**
     * Returns an error line for field number field_num. Returns an empty string when the field
     * passes or does not apply to the chosen category.
     */
    private fun check_fields(field_num: Int): String {
        var err_str: String = ""
        var value: String

        when (field_num) {
            // Name: exactly three Cyrillic words separated by whitespace; a hyphenated word or a
            // Latin word fails.
            1 -> {
                //ФИО
                value = requireView().findViewById<EditText>(R.id.et_Fio).text.toString().trim()

                //три слова на кириллице
                if (!Regex("^[а-яА-ЯёЁ]+\\s+[а-яА-ЯёЁ]+\\s+[а-яА-ЯёЁ]+$").matches(value)) {
                    err_str = "Требуется: Фамилия Имя Отчество\n"
                }
            }
            2 -> {
                //номер школы
                if (requireView().findViewById<RadioGroup>(R.id.rg_Vozrast).checkedRadioButtonId == R.id.rbShkol) {
                    // School number: digits only with no leading zero. "7" passes, while "07", "0"
                    // and "7а" fail.
                    val re_nom = Regex("^\\d+$")
                    val re_first_zero = Regex("^0+")
                    value = requireView().findViewById<EditText>(R.id.et_School).text.toString().trim()
                    if (!re_nom.matches(value) || re_first_zero.containsMatchIn(value)) {
                        err_str = "Номер школы должен быть числом\n"
                    }
                }
            }
            3 -> {
                //класс
                if (requireView().findViewById<RadioGroup>(R.id.rg_Vozrast).checkedRadioButtonId == R.id.rbShkol) {
                    // Class: one or two digits followed by exactly one Latin or Cyrillic letter,
                    // with no leading zero. "4в" and "11А" pass; "04в" and "4" fail.
                    val re_class = Regex("^\\d{1,2}[a-zа-яA-ZА-ЯёЁ]{1}$")
                    val re_first_zero = Regex("^0+")
                    value = requireView().findViewById<EditText>(R.id.et_Class).text.toString().trim()

                    if (!re_class.matches(value) || re_first_zero.containsMatchIn(value)) {
                        err_str = "Номер класса должен быть в виде 'НомерБуква' (например: 4в)\n"
                    }
                }
            }
            4 -> {
                //проверка даты
                return check_date()
            }
            5 -> {
                //проверка email

                //found "-" or "." and next "-" or "."
                //"-" or "." first last "-" or "."
                //"@" first last "@" or "." or "-"

                value = requireView().findViewById<EditText>(R.id.et_Email).text.toString().trim()
                val re_email = Regex("^[a-zA-Z0-9][a-zA-Z0-9\\-.]*@[a-zA-Z0-9\\-.]+\\.[a-zA-Z]{2,}$")
                val re_bad = Regex("(-{2,}|\\.{2,}|-\\.|\\.-|\\.@|-@|@\\.|@-)")
                if (!re_email.matches(value) || re_bad.containsMatchIn(value)) {
                    err_str = "Неправильный формат адреса эл. почты\n"
                }
            }
            6 -> {
                //конфиденциальность
                if (!requireView().findViewById<CheckBox>(R.id.ch_Obrabotka).isChecked) {
                    err_str = "Разрешите обработку и хранение персональных данных\n"
                }
            }
        }
        return err_str
    }

    /**
     * Validates the current due date: dd.MM.yyyy, a year starting with 20, a real day of that
     * month, and no more than 13 days ahead. Past dates pass here; getNewDate deals with overdue
     * ones.
     */
    private fun check_date(): String {
        var err_str: String = ""
        // February has 28 days here and gets one more in leap years below.
        var month_array: IntArray = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

        val value = requireView().findViewById<EditText>(R.id.et_Date).text.toString().trim()

        if (!Regex("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d").matches(value)) {
            err_str = "Неправильный формат даты \"ДД.ММ.ГГГГ\"\n"
        } else {

            val nom = value.split(Regex("\\."))
            val day = nom[0].toInt()
            val month = nom[1].toInt()
            val year = nom[2].toInt()

            // With four digits fixed by the pattern, the year test accepts 2000 to 2099.
            if (day <= 0 || month > 12 || month <= 0 || !Regex("^20").containsMatchIn(year.toString())) {
                err_str = "Неправильная дата\n"
            } else {
                var max_days: Int = month_array[month - 1]
                // GregorianCalendar months are zero-based.
                val mktime = GregorianCalendar(year, month - 1, day)
                if (month - 1 == Calendar.FEBRUARY) { //visokosniy
                    if (mktime.isLeapYear(year)) {
                        max_days++
                    }
                }
                if (day > max_days) {
                    err_str = "Неправильная дата\n"
                } else {
                    //более 13 дней
                    val delta = mktime.timeInMillis-System.currentTimeMillis()
                    val delta_seconds: Long = delta/1000
                    val period_in_seconds: Long = 3600L * 24 * 13 //13 days
                    if (delta_seconds > period_in_seconds) {
                        err_str = "Вам не требуется продлевать пользование книгами, т.к. срок возврата еще очень большой.\n"
                    }
                }
            }
        }
        return err_str
    }

    /**
     * Sends two messages through the stored SMTP settings: the request to the library's address,
     * then a confirmation to the reader's address from settings. While it runs, the shared submit
     * flag is false and both buttons are disabled. The result or the error is shown in a dialog.
     */
    class SendDataToMail() : AsyncTask<String, Void, String>() {
        /**
         * Empty means the request message went out.
         */
        private var error: String? = ""
        private var activity: MainActivity? = null
        private var session: Session? = null

        fun link(act: MainActivity?) {
                activity = act
        }

        fun unLink() {
                activity = null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            // The shared flag is cleared first, so a view recreated during the send keeps its
            // buttons disabled when onStart applies the flag.
            try {
                //заблокировать кнопки
                fl_btnSubmit = false
            } catch (ignore: Exception) {
            }
            try {
                if (activity != null && !activity!!.isFinishing) {
                    var btn: Button = activity!!.findViewById(R.id.btn_Submit)
                    btn.isEnabled = fl_btnSubmit
                    btn = activity!!.findViewById(R.id.btn_Reset)
                    btn.isEnabled = fl_btnSubmit
                    //запустить progressbar
                    val progress_loader: ProgressBar = activity!!.findViewById(R.id.pb_loader)
                    progress_loader.visibility = View.VISIBLE
                }
            } catch (ignore: Exception) {
            }
        }

        /**
         * str holds the subject, body and new due date.
         */
        override fun doInBackground(vararg str: String?): String {

            var nd: String? = str[2]
            var data: String = ""

            //Письмо-уведомление для библиотеки
            val adr: String = "renewal@library.example"
            data = str[0]!!
            val email_txt = str[1]!!
            // The library notification goes first. If it fails, nothing else is sent, and the
            // empty result leaves the error for onPostExecute.
            send_mail(adr, data, email_txt) //отправка сообщения
            if (error != null && error!!.trim() != "") {
                return ""
            }

            //сообщение для показа пользователю
            var user_mess = "Запрос на продление книг отправлен.\r\n"
            // The text for the user repeats the new due date and names the sender address from
            // settings.
            user_mess += "Новый срок возврата книг: "+nd+"\r\n"
            user_mess += "После обработки запроса, на адрес "+emailFrom+", будет отправлено подтверждающее сообщение.\r\n\r\n"
            user_mess += "ВНИМАНИЕ!\r\n"
            user_mess += "Если в течение часа Вы ничего не получите, "
            user_mess += "проверьте папку \"спам\" в Вашем ящике электронной почты."

            //письмо-подтверждение читателю
            var reply_mess = "Адрес "+emailFrom+" был указан в запросе на продление книг.\r\n"
            reply_mess += "Данное сообщение отправлено автоматически.\r\n"

            reply_mess += "----------------------------------------\r\n\r\n"

            reply_mess += "Новый срок возврата книг: "+nd+"\r\n"

            reply_mess += "Если дата возврата выпадает на праздничный день, то срок продлевается до первого дня, следующего за праздником.\r\n\r\n"

            reply_mess += "Администрация.\r\nГородская библиотека.\r\n"
            try {
                // The site address is appended only while the task is still linked.
                if (activity != null) {
                    reply_mess += activity!!.SITE_DOMAIN + "/\r\n"
                }
            } catch (ignore: Exception){}
            reply_mess += "\r\n"

            send_mail(emailFrom!!, "Re: Продление книг", reply_mess)
            // The confirmation's outcome is cleared, so the user sees the success text whatever
            // happened to that second message.
            error = ""

            return user_mess
        }

        /**
         * Builds a session from the companion settings: login, server, port and connect code (0
         * plain, 1 STARTTLS, 2 SSL), with 40 000 ms timeouts. The message goes from emailFrom to
         * adr, which is also set as Reply-To. Failures set error instead of throwing.
         */
        private fun send_mail(adr: String, email_subject: String, email_text: String): String {
            val props: Properties = Properties()

            props.setProperty("mail.smtp.user", login) //username
            props.setProperty("mail.smtp.host", server)

            props.put("mail.smtp.port", port)
            props.setProperty("mail.smtp.auth", "true")
            props.put("mail.smtp.socketFactory.port", port)
            props.setProperty("mail.smtp.socketFactory.fallback", "false")

            if (connect == 1) {
                props.setProperty("mail.smtp.starttls.enable", "true")
            } else if (connect == 2) {
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                props.setProperty("mail.smtp.ssl.enable", "true")
            }

            props.put("mail.smtp.timeout", "40000")
            props.put("mail.smtp.connectiontimeout", "40000")

            session = Session.getInstance(props, null)

            try {
                val msg: MimeMessage = MimeMessage(session!!)
                msg.setFrom(InternetAddress(emailFrom))
                msg.setRecipients(
                    Message.RecipientType.TO,
                    InternetAddress.parse(adr, false)
                )
                msg.setSubject(email_subject)
                msg.setText(email_text)
                msg.setHeader("Reply-To", adr)
                msg.setHeader("X-Mailer", "library-android")
                msg.setHeader("X-Priority", "1")
                msg.setHeader("MIME-Version", "1.0")
                msg.setHeader("Content-Type", "text/plain; charset=UTF-8")
                msg.setHeader("Status", "O")
                msg.setSentDate(Date())
                msg.saveChanges()

                var transport: Transport = session!!.getTransport("smtp")
                try {
                    // Cancellation is checked before connecting and again before sending; close
                    // runs in any case.
                    if(!isCancelled) transport.connect(server, port, login, pass) //login password
                    if(!isCancelled) transport.sendMessage(msg, msg.allRecipients)
                } finally {
                    transport.close()
                }
            } catch (e: Exception) {
                // A SendFailedException gives the generic text alone; any other exception adds its
                // message in brackets.
                if (e is SendFailedException) {
                    error = ""
                } else {
                    error = "SEND FAILED: " + e.message
                }
                val mess: String? = error
                error = "Ошибка соединения.\r\nСообщение НЕ отправлено."
                if (mess != null && mess != "") {
                    error += "\r\n\r\n(" + mess + ")"
                }
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // The flag is set before the view lookups, so even if they fail, the next onStart
            // enables the buttons.
            try {
                //разблокировать кнопки
                fl_btnSubmit = true
            } catch (ignore: Exception) {
            }
            try {
                var btn: Button = activity!!.findViewById(R.id.btn_Submit)
                btn.isEnabled = fl_btnSubmit
                btn = activity!!.findViewById(R.id.btn_Reset)
                btn.isEnabled = fl_btnSubmit
                //остановить progressbar
                val progress_loader: ProgressBar = activity!!.findViewById(R.id.pb_loader)
                progress_loader.visibility = View.INVISIBLE
            } catch (ignore: Exception) {
            }
            if (activity != null && !activity!!.isFinishing) {
                if (!isCancelled) {
                    // An error dialog takes the place of the success text, and the companion slot
                    // is freed before returning.
                    if (error != null && error!!.trim() != "") {
                        activity!!.showMessage(activity!!.ALERT_WARNING, activity!!.ICON_WARNING, "Ошибка", error!!)
                        activity = null
                        sendDataMail = null
                        return
                    }
                    try {
                        if (result != "") {
                            activity!!.showMessage(activity!!.ALERT_WARNING, activity!!.ICON_INFO, "Продление", result)
                        }
                    } catch (ignore: Exception) {
                    }
                }
                activity = null
                sendDataMail = null
            } else {
                // When the activity is gone, only the references are cleared and the flag reset.
                try {
                    activity = null
                    sendDataMail = null
                    //разблокировать кнопки
                    fl_btnSubmit = true
                } catch (ignore: Exception) {
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()

            // On cancel the buttons are re-enabled and the loader hidden, as after a normal
            // finish.
            try {

                //разблокировать кнопки
                fl_btnSubmit = true
            } catch (ignore: Exception) {
            }
            try {
                var btn: Button = activity!!.findViewById(R.id.btn_Submit)
                btn.isEnabled = true
                btn = activity!!.findViewById(R.id.btn_Reset)
                btn.isEnabled = fl_btnSubmit
                //остановить progressbar
                val progress_loader: ProgressBar = activity!!.findViewById(R.id.pb_loader)
                progress_loader.visibility = View.INVISIBLE
            } catch (ignore: Exception) {
            }
            activity = null
            sendDataMail = null
        }
    }

    /**
     * Posts the form to http_site_prodlenie and shows whatever comes back in a dialog: the
     * server's reply or an error text. Button and loader handling match SendDataToMail.
     */
    class SendDataToSite() : AsyncTask<String, Void, String>() {
        private var activity: MainActivity? = null

        fun link(act: MainActivity?) {
            activity = act
        }

        fun unLink() {
            activity = null
        }

        override fun onPreExecute() {
            super.onPreExecute()

            try {

                //заблокировать кнопки
                fl_btnSubmit = false
            } catch (ignore: Exception) {
            }
            try {
                if (activity != null && !activity!!.isFinishing) {
                    var btn: Button = activity!!.findViewById(R.id.btn_Submit)
                    btn.isEnabled = fl_btnSubmit
                    btn = activity!!.findViewById(R.id.btn_Reset)
                    btn.isEnabled = fl_btnSubmit
                    //запустить progressbar
                    val progress_loader: ProgressBar = activity!!.findViewById(R.id.pb_loader)
                    progress_loader.visibility = View.VISIBLE
                }
            } catch (ignore: Exception) {
            }
        }

        override fun doInBackground(vararg str: String?): String {
            // Always returns text to show: the response body, a status message or an error.
            return sendDataToSite(str[0]!!)
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {

                //разблокировать кнопки
                fl_btnSubmit = true
            } catch (ignore: Exception) {
            }
            try {
                var btn: Button = activity!!.findViewById(R.id.btn_Submit)
                btn.isEnabled = fl_btnSubmit
                btn = activity!!.findViewById(R.id.btn_Reset)
                btn.isEnabled = fl_btnSubmit
                //остановить progressbar
                val progress_loader: ProgressBar = activity!!.findViewById(R.id.pb_loader)
                progress_loader.visibility = View.INVISIBLE
            } catch (ignore: Exception) {
            }
            if (activity != null && !activity!!.isFinishing) {
                try {
                    if (!isCancelled) {
                        // The result is shown as it is, with a warning icon, unless the task was
                        // cancelled.
                        activity!!.showMessage(activity!!.ALERT_WARNING, activity!!.ICON_WARNING, "", result)
                    }
                } catch (ignore: Exception) {
                }
                activity = null
                sendDataSite = null
            } else {
                try {
                    activity = null
                    sendDataSite = null
                } catch (ignore: Exception) {
                }
            }
        }

        override fun onCancelled() {
            // Cancellation re-enables the buttons, hides the loader and frees the companion slot.
            super.onCancelled()
            try {
                //разблокировать кнопки
                fl_btnSubmit = true
            } catch (ignore: Exception) {
            }

            try {
                var btn: Button = activity!!.findViewById(R.id.btn_Submit)
                btn.isEnabled = true
                btn = activity!!.findViewById(R.id.btn_Reset)
                btn.isEnabled = fl_btnSubmit

                //остановить progressbar
                val progress_loader: ProgressBar = activity!!.findViewById(R.id.pb_loader)
                progress_loader.visibility = View.INVISIBLE
            } catch (ignore: Exception) {
            }
            activity = null
            sendDataSite = null
        }

        /**
         * Sends the form as a UTF-8 POST body, with a 15 s connect timeout and a 10 s read
         * timeout. A 200 reply is read in 8 KB chunks and decoded as Windows-1251. Any other code
         * gives a message containing that code, and any exception gives its message.
         */
        private fun sendDataToSite(str_data: String): String {
            var in_str: String = ""
            try {
                val data: ByteArray = str_data.toByteArray(charset = Charset.forName("UTF-8"))
                val url = URL(http_site_prodlenie)
                val httpConnection: HttpURLConnection = url.openConnection() as HttpURLConnection
                httpConnection.readTimeout = 10000
                httpConnection.connectTimeout = 15000
                httpConnection.requestMethod = "POST"
                httpConnection.setRequestProperty("Connection", "Keep-Alive")
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // The length is the byte count, not the character count; a Cyrillic letter takes
                // two bytes in UTF-8.
                httpConnection.setRequestProperty("Content-Length", data.size.toString())
                httpConnection.doOutput = true
                httpConnection.doInput = true

                val os: OutputStream = httpConnection.getOutputStream()
                os.write(data)
                os.flush()
                os.close()

                // getOutputStream has already connected, so this call has no further effect.
                httpConnection.connect()

                try {
                    val responseCode = httpConnection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val baos: ByteArrayOutputStream = ByteArrayOutputStream()
                        val `in`: InputStream = httpConnection.inputStream
                        val buf = ByteArray(8192)
                        var count: Int = `in`.read(buf)
                        while (count != -1) {
                            baos.write(buf, 0, count)
                            count = `in`.read(buf)
                        }
                        in_str = String(baos.toByteArray(),
                            charset = Charset.forName("Windows-1251"))
                    } else {
                        in_str = "Сервер вернул ошибку: " + responseCode.toString()
                    }

                    httpConnection.disconnect()
                } catch (e: Exception) {
                    in_str = "Ошибка:\n" + e.message
                    httpConnection.disconnect()
                }
            } catch (e: MalformedURLException) {
                in_str = "Ошибка:\n" + e.message
            } catch (e: IOException) {
                in_str = "Ошибка:\n" + e.message
            } catch (e: Exception) {
                in_str = "Ошибка:\n" + e.message
            }
            return in_str
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        /**
         * Opened in onStart; readFieldValues, readOptions and writeOptions use it.
         */
        private lateinit var fileOptions: SharedPreferences
        /**
         * 0 sends by email; 1 posts to the site.
         */
        private var method: Int = 0
        private var connect: Int = 0 //0 - none  1 - TLS   2 - SSL
        private var server: String? = ""
        /**
         * 0 means there is no usable port.
         */
        private var port: Int = 25
        /**
         * The sender address from settings, which is also the address the confirmation goes to.
         */
        private var emailFrom: String? = ""
        private var login: String? = ""
        private var pass: String? = ""
        /**
         * Set in onStart and cleared in onStop; the button handlers test it for null.
         */
        private var ma: MainActivity? = null
        private var sendDataSite: SendDataToSite? = null
        private var sendDataMail: SendDataToMail? = null
        /**
         * Whether Submit and Reset are enabled, shared by the view code and the running tasks.
         */
        private var fl_btnSubmit: Boolean = true
        /**
         * The default target, replaced in onStart with the address under the current site domain.
         */
        private var http_site_prodlenie: String = "http://www.library.example/service/renewal.php"
        private var fl_show_mess: Boolean = true

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FragProdlenie.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FragProdlenie().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
