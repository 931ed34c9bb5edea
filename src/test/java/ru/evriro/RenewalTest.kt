/*
 * Covers the book renewal form: keeping its contents, dropping focus on an outside touch, every
 * validation message, reset, the privacy policy screen, posting to the site stub, and sending by
 * mail through GreenMail with the computed new return date. mailOptions and openSiteForm choose
 * the send method through the options screen, as a reader would. form fills every field with valid
 * defaults that a test overrides one at a time. submit presses the button and waits for the loader
 * before reading the dialog. Dates come from today's calendar through day() and expected(), so the
 * checks hold on any run date.
 */
package ru.evriro

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class RenewalTest : AppTest() {
    /**
     * Today shifted by shift days in dd.MM.yyyy with the default locale; day(-3) is three days ago
     * and day(20) twenty days ahead.
     */
    private fun day(shift: Int): String {
        val calendar = GregorianCalendar()
        calendar.add(Calendar.DAY_OF_MONTH, shift)
        return SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)
    }

    /** Настройки почты через экран настроек, как их вводит читатель. */
    private fun mailOptions(server: String, port: String) {
        // Chooses e-mail and spinner position 0, whose hint is 25, then fills server and port, so
        // the form below sends by mail.
        menu(R.id.nav_options)
        click(R.id.rb_Email)
        activity.findViewById<Spinner>(R.id.spn_Connect).setSelection(0)
        idle()
        mailFields(port, server)
    }

    /** Форма продления со способом отправки «на сайт». */
    private fun openSiteForm() {
        // The site stub runs before the activity starts, so any request the activity makes finds
        // it listening.
        startSite()
        start()
        menu(R.id.nav_options)
        click(R.id.rb_Site)
        menu(R.id.nav_prodlenie)
    }

    /**
     * The defaults make a valid request from a school pupil dated today, and each parameter lets a
     * test break exactly one field.
     */
    private fun form(fio: String = "Иванов Иван Иванович", category: Int = R.id.rbShkol, school: String = "12",
                     klass: String = "4в", date: String = day(0), email: String = "ivan@mail.ru", consent: Boolean = true) {
        text(R.id.et_Fio, fio)
        click(category)
        text(R.id.et_School, school)
        text(R.id.et_Class, klass)
        text(R.id.et_Date, date)
        // et_Email is typed only while enabled, so the call does not depend on the state the form
        // left that field in.
        if (activity.findViewById<EditText>(R.id.et_Email).isEnabled) text(R.id.et_Email, email)
        // Consent is set directly rather than clicked, so the result never depends on its previous
        // state.
        activity.findViewById<CheckBox>(R.id.ch_Obrabotka).isChecked = consent
    }

    private fun submit(): String {
        click(R.id.btn_Submit)
        // The answer is read only after pb_loader stops being visible, since the request runs in
        // the background.
        waitUntil("ответ формы") { activity.findViewById<android.view.View>(R.id.pb_loader).visibility != android.view.View.VISIBLE }
        return dialogMessage()
    }

    @Test
    fun formIsRememberedAndATouchOutsideTakesTheFocusAway() {
        // Touch mode is switched on before the activity is built, matching a device operated by
        // touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        start()
        menu(R.id.nav_options)
        click(R.id.rb_Site)
        menu(R.id.nav_prodlenie)
        // The adult category disables the school field, which the assertions after reopening check
        // along with the values.
        form(fio = "Петров Пётр Петрович", category = R.id.rbVzrosl, email = "petr@mail.ru")
        menu(R.id.nav_home)
        menu(R.id.nav_prodlenie)
        assertEquals("Петров Пётр Петрович", activity.findViewById<EditText>(R.id.et_Fio).text.toString())
        assertEquals(R.id.rbVzrosl, activity.findViewById<RadioGroup>(R.id.rg_Vozrast).checkedRadioButtonId)
        assertFalse(activity.findViewById<EditText>(R.id.et_School).isEnabled)
        assertEquals("petr@mail.ru", activity.findViewById<EditText>(R.id.et_Email).text.toString())
        val fio = activity.findViewById<EditText>(R.id.et_Fio)
        assertTrue(fio.requestFocus())
        shadowOf(activity).setCurrentFocus(fio) // Robolectric сам не сообщает активности, какое поле в фокусе
        // A down event at (5, 5) dispatched to the activity, away from the field, must take the
        // focus off et_Fio.
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertFalse(fio.hasFocus())
    }

    @Test
    fun everyFormCheckGivesItsMessage() {
        openSiteForm()
        val name = "Требуется: Фамилия Имя Отчество\n"
        val school = "Номер школы должен быть числом\n"
        val klass = "Номер класса должен быть в виде 'НомерБуква' (например: 4в)\n"
        val wrongDate = "Неправильная дата\n"
        val email = "Неправильный формат адреса эл. почты\n"
        // Each entry changes one field from the valid defaults and expects exactly its message.
        // form() refills every field each time, so an error never carries over to the next entry.
        // Traced cases: "012" and "04в" fail on a leading zero, and a one-digit day gives the
        // format message. An April 31st, a February 29th in a non-leap year, month 13 and a
        // long-past year all give Неправильная дата, while twenty days ahead is refused as too
        // early.
        for ((change, message) in listOf<Pair<() -> Unit, String>>(
            { form(fio = "Иванов Иван") } to name,
            { form(fio = "Ivanov Ivan Ivanovich") } to name,
            { form(school = "012") } to school,
            { form(school = "12а") } to school,
            { form(klass = "4") } to klass,
            { form(klass = "04в") } to klass,
            { form(date = "1.12.2026") } to "Неправильный формат даты \"ДД.ММ.ГГГГ\"\n",
            { form(date = "31.04.2026") } to wrongDate,
            { form(date = "29.02.2026") } to wrongDate,
            { form(date = "10.13.2026") } to wrongDate,
            { form(date = "10.10.1999") } to wrongDate,
            { form(date = day(20)) } to "Вам не требуется продлевать пользование книгами, т.к. срок возврата еще очень большой.\n",
            { form(email = "ivan@mail") } to email,
            { form(email = "ivan..petrov@mail.ru") } to email,
            { form(consent = false) } to "Разрешите обработку и хранение персональных данных\n",
        )) {
            change()
            click(R.id.btn_Submit)
            assertEquals(message, dialogMessage())
        }
        // The adult category allows empty school and class, and a February 29th in a leap year is
        // valid, so the message holds only the consent line.
        form(category = R.id.rbVzrosl, school = "", klass = "", date = "29.02.2024", consent = false)
        click(R.id.btn_Submit)
        assertEquals("Разрешите обработку и хранение персональных данных\n", dialogMessage())
        // With every field valid, only the offline check stops the submit.
        setOnline(false)
        form()
        click(R.id.btn_Submit)
        assertEquals("Отсутствует соединение с интернет!", dialogMessage())
    }

    @Test
    fun resetAsksThenEmptiesTheForm() {
        start()
        menu(R.id.nav_prodlenie)
        form(category = R.id.rbDoshkol)
        click(R.id.btn_Reset)
        assertEquals("Вы хотите очистить форму?", dialogMessage())
        press(DialogInterface.BUTTON_POSITIVE)
        for (id in listOf(R.id.et_Fio, R.id.et_School, R.id.et_Class, R.id.et_Date, R.id.et_Email))
            assertEquals("", activity.findViewById<EditText>(id).text.toString())
        // Reset also restores the default category rbShkol and clears consent.
        assertTrue(activity.findViewById<RadioButton>(R.id.rbShkol).isChecked)
        assertFalse(activity.findViewById<CheckBox>(R.id.ch_Obrabotka).isChecked)
    }

    @Test
    fun privacyPolicyReplacesTheFormUntilBackOrTheToolbarArrow() {
        startSite()
        start()
        menu(R.id.nav_prodlenie)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Runs the same check twice, closing the policy once with back and once with the toolbar
        // navigation arrow, which is the toolbar child that is an ImageButton.
        for (back in listOf({ activity.onBackPressed() },
            { (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick() })) {
            click(R.id.tv_politika)
            // The form is only hidden, not removed, which is how it comes back unchanged
            // afterwards.
            assertTrue(fragment("prodlenie")!!.isHidden)
            waitUntil("политика") {
                shadowOf(activity.findViewById<WebView>(R.id.web_view_swd)).lastLoadDataWithBaseURL?.data
                    ?.contains("Политика конфиденциальности") == true
            }
            back()
            idle()
            // Closing removes the politika fragment entirely and brings back the form and its
            // title.
            assertNull(fragment("politika"))
            assertTrue(fragment("prodlenie")!!.isVisible)
            assertEquals("Продление книг", activity.title)
        }
    }

    @Test
    fun formIsPostedToTheSiteAndItsAnswerShown() {
        openSiteForm()
        // A return date three days ago passes validation, and the dialog must show the site's
        // answer with the name, date and e-mail from the form.
        form(date = day(-3))
        assertEquals("Заявка на продление принята.\nИванов Иван Иванович, срок возврата ${day(-3)} будет продлён, " +
                "подтверждение придёт на ivan@mail.ru.", submit())
    }

    @Test
    fun renewalGoesByMailToTheLibraryAndTheReader() {
        startSite()
        start()
        mailOptions("127.0.0.1", startMail().toString())
        menu(R.id.nav_prodlenie)
        form(klass = "9а")
        val answer = submit()
        // The new date is taken from the reader's dialog and must then appear in both mails, so it
        // is not recomputed here.
        val date = Regex("Новый срок возврата книг: (\\d\\d\\.\\d\\d\\.\\d{4})").find(answer)!!.groupValues[1]
        // Two mails are expected, one to the library and one to the reader. They are told apart by
        // their first recipient.
        assertTrue(mail!!.waitForIncomingEmail(5000, 2))
        val (library, reader) = mail!!.receivedMessages.partition { it.allRecipients[0].toString() == "renewal@library.example" }
        // The library copy has the date after Продлено до: with this exact spacing.
        assertTrue((library.single().content as String).contains("Продлено до:     $date"))
        assertEquals("Re: Продление книг", reader.single().subject)
        assertEquals("reader@mail.example", reader.single().allRecipients[0].toString())
        assertTrue((reader.single().content as String).contains("Новый срок возврата книг: $date"))
    }

    /** Срок по правилу getNewDate: первый день с сегодня+days, не праздник, не воскресенье, летом и не суббота. */
    private fun expected(days: Int): String {
        // Holidays are day.month strings, so a match moves one day and the loop checks again.
        val holidays = setOf("01.01", "02.01", "03.01", "04.01", "05.01", "06.01", "07.01", "23.02", "08.03", "01.05",
            "09.05", "12.06", "04.11")
        val calendar = GregorianCalendar()
        calendar.add(Calendar.DAY_OF_MONTH, days)
        // Traced: if today plus 10 falls on a Sunday, it moves to Monday. In June to August, which
        // Calendar.MONTH gives as 5..7 because it counts from zero, a Saturday moves on through
        // Sunday to Monday.
        while (SimpleDateFormat("dd.MM", Locale.getDefault()).format(calendar.time) in holidays ||
            calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
            (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && calendar.get(Calendar.MONTH) in 5..7))
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        return SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.time)
    }

    @Test
    fun newDateFollowsCategoryClassHolidaysAndRefusesLongDelays() {
        startSite()
        start()
        mailOptions("127.0.0.1", startMail().toString())
        menu(R.id.nav_prodlenie)
        // The expected counts: a pupil in class 8 gets 10 days and one in class 10 gets 15, an
        // adult gets 15 and rbDoshkol gets 10.
        for ((category, klass, days) in listOf(Triple(R.id.rbShkol, "8б", 10), Triple(R.id.rbShkol, "10а", 15),
            Triple(R.id.rbVzrosl, "", 15), Triple(R.id.rbDoshkol, "", 10))) {
            form(category = category, klass = klass)
            // Mail answers end lines with \r\n, unlike the \n of the validation messages.
            assertTrue(submit().contains("Новый срок возврата книг: ${expected(days)}\r\n"))
        }
        // A return date 31 days past gets the refusal instead of a new date.
        form(date = day(-31))
        assertEquals("Вам отказано в ОнЛайн-продлении, вследствие длительной задержки книг.\r\nПожалуйста, придите в библиотеку лично.",
            submit())
    }

    @Test
    fun incompleteMailSetupOrUnreachableServerGiveTheirMessages() {
        startSite()
        start()
        // An empty server with the e-mail method is reported before any connection is tried.
        mailOptions("", "25")
        menu(R.id.nav_prodlenie)
        form()
        assertEquals("Заполните все поля настройки почтового сервера", submit())
        // use{} closes the socket at once, leaving a free port nothing listens on, so sending must
        // fail with a connection error.
        val closed = ServerSocket(0).use { it.localPort }
        mailOptions("127.0.0.1", closed.toString())
        menu(R.id.nav_prodlenie)
        form()
        assertTrue(submit().startsWith("Ошибка соединения.\r\nСообщение НЕ отправлено.\r\n\r\n(SEND FAILED: "))
    }
}
