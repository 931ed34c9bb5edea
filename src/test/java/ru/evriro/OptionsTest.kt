/*
 * Exercises the options screen. It checks that fields, checkboxes, the spinner position and the
 * send method come back after leaving and reopening the screen, and that the method lands in the
 * Options preferences. It also checks that the mail block, port hint, password eye and help follow
 * user input, and that the save checkboxes depend on one another. Clearing those checkboxes
 * deletes stored files under filesDir/books, and the test-mail button validates its fields before
 * sending through a local GreenMail server.
 */
package ru.evriro

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

class OptionsTest : AppTest() {
    private fun view(id: Int): View = activity.findViewById(id)
    private fun checked(id: Int) = activity.findViewById<CheckBox>(id).isChecked

    @Test
    fun everyOptionIsSavedAndReadBack() {
        start()
        menu(R.id.nav_options)
        // Idling after setSelection lets the spinner listener run before the port is typed, since
        // the selected position sets the port hint.
        activity.findViewById<Spinner>(R.id.spn_Connect).setSelection(2)
        idle()
        mailFields("2525", "smtp.mail.example")
        // cb_show_img starts checked, so one click turns it off. cb_save_img is never clicked,
        // which gives the expected true, false, false, true below.
        click(R.id.cb_save_content)
        click(R.id.cb_show_img)
        click(R.id.cb_show_mess_update)
        click(R.id.rb_Site)
        menu(R.id.nav_home)
        menu(R.id.nav_options)
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_Site).isChecked)
        for ((id, value) in listOf(R.id.et_EmailFrom to "reader@mail.example", R.id.et_Serv to "smtp.mail.example",
            R.id.et_Port to "2525", R.id.et_Login to "reader", R.id.et_Pass to "secret"))
            assertEquals(value, activity.findViewById<EditText>(id).text.toString())
        assertEquals(2, activity.findViewById<Spinner>(R.id.spn_Connect).selectedItemPosition)
        assertEquals(listOf(true, false, false, true),
            listOf(R.id.cb_save_content, R.id.cb_save_img, R.id.cb_show_img, R.id.cb_show_mess_update).map { checked(it) })
        val options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE)
        // The send method is stored under the key method as the checked RadioButton's resource id.
        assertEquals(R.id.rb_Site, options.getInt("method", 0))
    }

    @Test
    fun mailFieldsPortHintEyeAndHelpFollowTheUser() {
        start()
        menu(R.id.nav_options)
        click(R.id.rb_Site)
        assertEquals(View.GONE, view(R.id.ll_mail).visibility)
        click(R.id.rb_Email)
        assertEquals(View.VISIBLE, view(R.id.ll_mail).visibility)
        // Positions 1, 2 and 0 give hints 587, 465 and 25, the usual SMTP ports. Position 0 comes
        // last so the spinner ends on its first entry.
        for ((position, hint) in listOf(1 to "587", 2 to "465", 0 to "25")) {
            activity.findViewById<Spinner>(R.id.spn_Connect).setSelection(position)
            idle()
            assertEquals(hint, activity.findViewById<EditText>(R.id.et_Port).hint)
        }
        val pass = activity.findViewById<EditText>(R.id.et_Pass)
        val eye = activity.findViewById<ImageView>(R.id.iv_glaz)
        // The eye toggles: the first click shows plain text with ic_glaz, and the second restores
        // the password variation with ic_glaz_off.
        click(R.id.iv_glaz)
        assertEquals(InputType.TYPE_CLASS_TEXT, pass.inputType)
        assertEquals(R.drawable.ic_glaz, shadowOf(eye.drawable).createdFromResId)
        click(R.id.iv_glaz)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.inputType)
        assertEquals(R.drawable.ic_glaz_off, shadowOf(eye.drawable).createdFromResId)
        click(R.id.btn_vopros)
        assertTrue(dialogMessage().startsWith("Здесь требуется указать настройки для соединения приложения с cервером исходящей почты"))
    }

    @Test
    fun saveCheckboxesFollowTheirRules() {
        start()
        menu(R.id.nav_options)
        // Traced rules: checking save_img also checks save_content, and unchecking save_content
        // clears both save_img and show_mess_update. With save_content off, show_mess_update
        // refuses the check and a dialog explains why.
        click(R.id.cb_save_img)
        assertTrue(checked(R.id.cb_save_content))
        click(R.id.cb_show_mess_update)
        assertTrue(checked(R.id.cb_show_mess_update))
        click(R.id.cb_save_content)
        assertFalse(checked(R.id.cb_save_img))
        assertFalse(checked(R.id.cb_show_mess_update))
        click(R.id.cb_show_mess_update)
        assertFalse(checked(R.id.cb_show_mess_update))
        assertEquals("Опция \"Сохранять контент\" выключена.\nЗагружаемая информация будет всегда актуальна.", dialogMessage())
    }

    @Test
    fun turningSavingOffDeletesSavedListsAndImages() {
        // Seeded before start(), so the screen opens with both save boxes checked and real files
        // to delete.
        val books = File(RuntimeEnvironment.getApplication().filesDir, "books")
        File(books, "img_mama").mkdirs()
        File(books, "teatr.json").writeText("[]")
        File(books, "img_mama/teatr1.jpg").writeText("jpg")
        RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
            .putBoolean("save_content", true).putBoolean("save_img", true).commit()
        start()
        menu(R.id.nav_options)
        click(R.id.cb_save_img)
        menu(R.id.nav_home)
        // Deletion runs in the background after the screen is left, hence waitUntil. Unchecking
        // save_img removes only img_mama and keeps the list file.
        waitUntil("удаление картинок") { !File(books, "img_mama").exists() }
        assertTrue(File(books, "teatr.json").exists())
        menu(R.id.nav_options)
        click(R.id.cb_save_content)
        menu(R.id.nav_home)
        // Unchecking save_content then removes the whole books folder.
        waitUntil("удаление списков") { !books.exists() }
    }

    @Test
    fun testMailChecksItsFieldsAndGoesThroughTheServer() {
        val port = startMail().toString()
        start()
        menu(R.id.nav_options)
        mailFields(port)
        // A blank login, and below it a port with a letter, are both rejected before any
        // connection with the same message. mailFields refills every field, so each case breaks
        // just one.
        text(R.id.et_Login, "")
        click(R.id.btn_Test)
        assertEquals("Для соединения с почтовым сервером требуется правильно заполнить все поля.", dialogMessage())
        mailFields("25a")
        click(R.id.btn_Test)
        assertEquals("Для соединения с почтовым сервером требуется правильно заполнить все поля.", dialogMessage())
        mailFields(port)
        click(R.id.btn_Test)
        // Sending runs in the background, so the result is read only once btn_Test is enabled
        // again.
        waitUntil("тестовое письмо") { view(R.id.btn_Test).isEnabled }
        assertEquals("Соединение с почтовым сервером прошло успешно.\r\nНа ваш адрес 'reader@mail.example', отправлено тестовое сообщение.",
            dialogMessage())
        assertEquals("Тестовое сообщение", mail!!.receivedMessages.single().subject)
        // ServerSocket(0) takes a free port and use{} closes it at once, leaving a port nothing
        // listens on, so the send must fail with SEND FAILED.
        mailFields(ServerSocket(0).use { it.localPort }.toString())
        click(R.id.btn_Test)
        waitUntil("ошибка соединения") { view(R.id.btn_Test).isEnabled }
        assertTrue(dialogMessage().startsWith("Ошибка соединения.\r\n\r\n(SEND FAILED: "))
    }
}
