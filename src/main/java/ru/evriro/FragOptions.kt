/*
 * Settings screen for how renewal requests are sent and whether downloaded book content and images
 * are kept. onStart fills the views from the "Options" preferences, and onStop writes them back
 * under keys that FragProdlenie also reads: method, emailfrom, server, connect, port, login and
 * pass. The Test button checks the fields and runs SendTestToMail, which mails the entered address
 * to itself through the entered SMTP server. When the view is destroyed with content or image
 * saving off, delete_files empties the books folder in the background. The save flags and the
 * running test live in the companion.
 */
package ru.evriro

import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.content.Context
import android.content.SharedPreferences
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillValue
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.io.File
import java.util.Date
import java.util.Properties

import javax.mail.Message
import javax.mail.SendFailedException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * A simple [Fragment] subclass.
 * Use the [FragOptions.newInstance] factory method to
 * create an instance of this fragment.
 */
class FragOptions : Fragment() {
	private var param1: String? = null
	private var param2: String? = null

	/**
	 * Opened in onStart; readOptions and writeOptions need it.
	 */
	private lateinit var fileOptions: SharedPreferences
	/**
	 * Set in onStart; onDestroyView hands it to delete_files as the folder to clear.
	 */
	private lateinit var dir_books:File
	private var ma: MainActivity? = null

	private var books_img_folder:String =""
	private var books_json_file:String =""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			// When arguments exist, they must hold both keys: getString returns null for a missing
			// key, and !! then throws.
			books_img_folder = it.getString("books_img_folder")!!
			books_json_file = it.getString("books_json_file")!!
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Keeps this instance, and so its fields, across configuration changes; only the view is
		// recreated.
		retainInstance = true
		val rootView = inflater.inflate(R.layout.frag_options, container, false)

		// With no test in progress, the Test button is enabled and the loader hidden.
		if (sendTestMail==null){
			rootView.findViewById<Button>(R.id.btn_Test).isEnabled = true
			rootView.findViewById<ProgressBar>(R.id.pb_loader).visibility = View.INVISIBLE
		}

		rootView.findViewById<RadioButton>(R.id.rb_Email).setOnClickListener { v -> onButtonClick(v) }
		rootView.findViewById<RadioButton>(R.id.rb_Site).setOnClickListener { v -> onButtonClick(v) }

		rootView.findViewById<CheckBox>(R.id.cb_save_content).setOnClickListener { v -> onButtonClick(v) }
		rootView.findViewById<CheckBox>(R.id.cb_save_img).setOnClickListener { v -> onButtonClick(v) }
		rootView.findViewById<CheckBox>(R.id.cb_show_img).setOnClickListener { v -> onButtonClick(v) }
		rootView.findViewById<CheckBox>(R.id.cb_show_mess_update).setOnClickListener { v -> onButtonClick(v) }

		val spinner = (rootView.findViewById<Spinner>(R.id.spn_Connect))
		// Positions 0, 1 and 2 match the connect codes that send_mail reads: plain, STARTTLS and
		// SSL. Each position puts its usual port (25, 587 or 465) in the hint. On API 26 and later
		// the port is also written into the field through autofill.
		spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, itemSelected: View, selectedItemPosition: Int, selectedId: Long) {
				when (selectedItemPosition) {
					0 -> {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) rootView.findViewById<EditText>(R.id.et_Port).autofill(AutofillValue.forText("25"))
						rootView.findViewById<EditText>(R.id.et_Port).hint = "25"
					}
					1 -> {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) rootView.findViewById<EditText>(R.id.et_Port).autofill(AutofillValue.forText("587"))
						rootView.findViewById<EditText>(R.id.et_Port).hint = "587"
					}
					else -> {
						if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) rootView.findViewById<EditText>(R.id.et_Port).autofill(AutofillValue.forText("465"))
						rootView.findViewById<EditText>(R.id.et_Port).hint = "465"
					}
				}
			}
			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
		rootView.findViewById<ImageView>(R.id.iv_glaz).setOnClickListener { v -> onButtonClick(v) }
		rootView.findViewById<Button>(R.id.btn_vopros).setOnClickListener { v -> onButtonClick(v) }
		rootView.findViewById<Button>(R.id.btn_Test).setOnClickListener { v -> onButtonClick(v) }

		return rootView
	}

	override fun onStart() {
		super.onStart()
		ma = activity as MainActivity
		ma?.let {
			fileOptions = it.getSharedPreferences("Options", Context.MODE_PRIVATE)
			readOptions()
			dir_books = File(it.filesDir,"/books")
		}
		// автоматический расчет размеров полей
		with (requireView().findViewById<Spinner>(R.id.spn_Connect).layoutParams){
			// The spinner gets the natural height of the port field so the two rows line up.
			height = getMeasurments(requireView().findViewById<EditText>(R.id.et_Port))
			requireView().findViewById<Spinner>(R.id.spn_Connect).layoutParams = this
		}
		// The help button is made square, with the natural height of the mail-server label as both
		// sides.
		with(getMeasurments(requireView().findViewById<TextView>(R.id.opts_MailServer))) {
			requireView().findViewById<Button>(R.id.btn_vopros).height=this
			requireView().findViewById<Button>(R.id.btn_vopros).width=this
		}
	}

	/**
	 * Measures with UNSPECIFIED specs, so the result is the view's own preferred height whatever
	 * its parent allows.
	 */
	fun getMeasurments(v: View): Int {
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
		return v.measuredHeight
	}

	override fun onStop() {
		super.onStop()
		// Saving here, while the views still exist, keeps the settings for FragProdlenie even when
		// the user leaves without pressing anything.
		writeOptions()
		ma = null
	}
	override fun onDestroyView() {
		super.onDestroyView()
		// The checkbox states are copied to the companion because delete_files reads them on its
		// background thread after the view is gone.
		save_content = requireView().findViewById<CheckBox>(R.id.cb_save_content).isChecked
		save_img = requireView().findViewById<CheckBox>(R.id.cb_save_img).isChecked
		// Deletion runs when either option is off; delete_files checks each flag on its own.
		if (!save_img || !save_content){
			val deleteFiles=delete_files()
			deleteFiles.execute(dir_books)
		}
	}
	override fun onDestroy() {
		super.onDestroy()
		// cancel(false) lets a send already under way finish, but onCancelled then runs instead of
		// onPostExecute.
		try {
			if (sendTestMail!=null) {
				sendTestMail?.unLink()
				sendTestMail?.cancel(false)
			}
		} catch (e:Exception){}
		sendTestMail = null
	}

	private fun onButtonClick(v: View) {
		getButtonClick(v.id)
	}

	private fun readOptions() {
		// 1) читаем данные
		val method_index = fileOptions.getInt("method", R.id.rb_Email)
		requireView().findViewById<RadioGroup>(R.id.rg_method).check(method_index)
		getButtonClick(method_index)

		val opt_EmailFrom = fileOptions.getString("emailfrom", "")
		val opt_Serv = fileOptions.getString("server", "")
		val opt_Connect = fileOptions.getInt("connect", 0)
		// A stored port is kept only if it is all digits. "587" passes, while "58a" or null
		// becomes empty.
		val opt_Port = fileOptions.getString("port", "").let{ if (it==""||it==null) "" else if (it.matches("^\\d+$".toRegex())) it else ""}
		val opt_Login = fileOptions.getString("login", "")
		val opt_Pass = fileOptions.getString("pass", "")

		// 2) заполняем поля из настроек
		(requireView().findViewById<EditText>(R.id.et_EmailFrom)).setText(opt_EmailFrom)
		(requireView().findViewById<EditText>(R.id.et_Serv)).setText(opt_Serv)
		(requireView().findViewById<Spinner>(R.id.spn_Connect)).setSelection(opt_Connect)
		(requireView().findViewById<EditText>(R.id.et_Port)).setText(opt_Port)
		(requireView().findViewById<EditText>(R.id.et_Login)).setText(opt_Login)
		(requireView().findViewById<EditText>(R.id.et_Pass)).setText(opt_Pass)

		// Defaults: content and images are not saved, images are shown, and update notices are
		// off.
		requireView().findViewById<CheckBox>(R.id.cb_save_content).isChecked = fileOptions.getBoolean("save_content", false)
		requireView().findViewById<CheckBox>(R.id.cb_save_img).isChecked = fileOptions.getBoolean("save_img",false)
		requireView().findViewById<CheckBox>(R.id.cb_show_img).isChecked = fileOptions.getBoolean("show_img",true)
		requireView().findViewById<CheckBox>(R.id.cb_show_mess_update).isChecked = fileOptions.getBoolean("show_mess_update",false)
	}

	private fun writeOptions() {
		val editor = fileOptions.edit()
		// Stores the id of the checked radio button, or -1 when none is checked; readOptions
		// passes the stored value to check unchanged.
		editor.putInt("method", requireView().findViewById<RadioGroup>(R.id.rg_method).checkedRadioButtonId)
		// Text fields are trimmed before saving.
		editor.putString("emailfrom", (requireView().findViewById<EditText>(R.id.et_EmailFrom)).text.toString().trim())
		editor.putString("server", (requireView().findViewById<EditText>(R.id.et_Serv)).text.toString().trim())
		editor.putInt("connect", (requireView().findViewById<Spinner>(R.id.spn_Connect)).selectedItemPosition)
		editor.putString("port", (requireView().findViewById<EditText>(R.id.et_Port)).text.toString().trim())
		editor.putString("login", (requireView().findViewById<EditText>(R.id.et_Login)).text.toString().trim())
		editor.putString("pass", (requireView().findViewById<EditText>(R.id.et_Pass)).text.toString().trim())

		editor.putBoolean("save_content",requireView().findViewById<CheckBox>(R.id.cb_save_content).isChecked)
		editor.putBoolean("save_img",requireView().findViewById<CheckBox>(R.id.cb_save_img).isChecked)
		editor.putBoolean("show_img",requireView().findViewById<CheckBox>(R.id.cb_show_img).isChecked)
		editor.putBoolean("show_mess_update",requireView().findViewById<CheckBox>(R.id.cb_show_mess_update).isChecked)


		editor.apply()
	}

	//----------------------------------------------------------- Работа с нажатиями кнопок
	private fun getButtonClick(id: Int) {
		// Handles real clicks as well as the replay from readOptions. It keeps the checkboxes
		// consistent: images need content, and update notices need content.
		when (id) {
			R.id.rb_Email -> {
				requireView().findViewById<LinearLayout>(R.id.ll_mail).visibility = View.VISIBLE
				// Choosing email shows the mail block and drops focus from its fields.
				requireView().findViewById<EditText>(R.id.et_Serv).clearFocus()
				requireView().findViewById<EditText>(R.id.et_Port).clearFocus()
				requireView().findViewById<EditText>(R.id.et_Login).clearFocus()
				requireView().findViewById<EditText>(R.id.et_Pass).clearFocus()
				requireView().findViewById<Spinner>(R.id.spn_Connect).clearFocus()
			}
			R.id.rb_Site -> {
				requireView().findViewById<LinearLayout>(R.id.ll_mail).visibility = View.GONE
			}

			R.id.cb_save_content -> {
				// Turning content off also turns off images and update notices, since both depend
				// on it.
				if (requireView().findViewById<CheckBox>(R.id.cb_save_content).isChecked == false){
					requireView().findViewById<CheckBox>(R.id.cb_save_img).isChecked=false
					requireView().findViewById<CheckBox>(R.id.cb_show_mess_update).isChecked=false
				}
			}
			R.id.cb_save_img -> {
				// Checking images forces content on; unchecking images leaves content as it is.
				if (requireView().findViewById<CheckBox>(R.id.cb_save_img).isChecked) requireView().findViewById<CheckBox>(R.id.cb_save_content).isChecked=requireView().findViewById<CheckBox>(R.id.cb_save_img).isChecked
			}
			R.id.cb_show_mess_update -> {
				// An update notice means nothing without saved content, so the box is unchecked
				// again and a warning explains why.
				if (requireView().findViewById<CheckBox>(R.id.cb_save_content).isChecked == false){
					requireView().findViewById<CheckBox>(R.id.cb_show_mess_update).isChecked=false
					try {
						ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_INFO,
								"Уведомление не имеет смысла",
								"Опция \"Сохранять контент\" выключена.\nЗагружаемая информация будет всегда актуальна.")
					} catch (e:Exception){}
				}

			}

			R.id.iv_glaz -> {
				val typeface = requireView().findViewById<EditText>(R.id.et_Pass).typeface
				// Visibility is toggled by comparing against the exact password input type, and
				// the icon shows the new state. The typeface is read before the change and
				// restored after it, because changing the input type can switch the font.
				if (requireView().findViewById<EditText>(R.id.et_Pass).inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
					requireView().findViewById<EditText>(R.id.et_Pass).inputType = InputType.TYPE_CLASS_TEXT
					requireView().findViewById<ImageView>(R.id.iv_glaz).setImageResource(R.drawable.ic_glaz)
				} else {
					requireView().findViewById<EditText>(R.id.et_Pass).inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT
					requireView().findViewById<ImageView>(R.id.iv_glaz).setImageResource(R.drawable.ic_glaz_off)
				}
				requireView().findViewById<EditText>(R.id.et_Pass).typeface = typeface
			}
			R.id.btn_vopros -> {
				try {
					ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_INFO,
							"Почтовый сервер",
							"Здесь требуется указать настройки для соединения приложения с cервером исходящей почты (SMTP-сервером) того почтового сервиса, на котором находится ваш почтовый ящик.\r\n" +
									"\r\nВсю необходимую информацию можно узнать на сайте данного почтового сервиса, в разделе по настройке почтовых программ.\r\n" +
									"\r\nПример для 'mail.ru':\r\n" +
									"Сервер: smtp.mail.ru\r\n" +
									"Соединение: SSL/TLS\r\n" +
									"Порт: 465\r\n" +
									"\r\nНажмите на кнопку 'Тест', чтобы проверить соединение с почтовым сервером.\r\n" +
									"\r\nВнимание! Если ваш ящик находится на 'gmail.com' - в вашем аккаунте необходимо включить двухфакторную авторизацию, получить специальный пароль приложений и использовать его в поле 'Пароль'.")
				} catch (e: Exception) {}
			}
			R.id.btn_Test -> {
				val efrom = (requireView().findViewById<EditText>(R.id.et_EmailFrom)).text.toString().trim()
				val serv = (requireView().findViewById<EditText>(R.id.et_Serv)).text.toString().trim()
				val port = (requireView().findViewById<EditText>(R.id.et_Port)).text.toString().trim()
				val login = (requireView().findViewById<EditText>(R.id.et_Login)).text.toString().trim()
				val pass = (requireView().findViewById<EditText>(R.id.et_Pass)).text.toString().trim()
				// Every field must be filled, and the port must be digits only, before a test is
				// tried.
				if ((efrom == "") || (serv == "") || (port == "") || !(port.matches("^\\d+$".toRegex())) || (login == "") || (pass == "")) {
					ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING,
							"Неполная информация",
							"Для соединения с почтовым сервером требуется правильно заполнить все поля.")
				} else {
					// The spinner position is passed as text, and send_mail parses it back.
					val connect = (requireView().findViewById<Spinner>(R.id.spn_Connect)).selectedItemPosition.toString()
					var netAvailable:Boolean
					// If the connectivity check throws, the click is dropped without a message.
					try{netAvailable=ma!!.isInternetConnected()}catch (e:Exception){return}
					if (!netAvailable){
						try {
							ma!!.showMessage(ma!!.ALERT_WARNING, ma!!.ICON_WARNING,"","Отсутствует соединение с интернет!")
						} catch (e: Exception) {}
					} else try {
						// The task is kept in the companion so onCreateView of a recreated view
						// can tell that a test is running.
						sendTestMail = SendTestToMail()
						sendTestMail?.link(ma)
						sendTestMail?.execute(efrom, serv, port, login, pass, connect)
					} catch (e: Exception) {}
				}
			}
		}
	}

	// ---------------------------------------- отправка тестового сообщения
	class SendTestToMail : AsyncTask<String, Void, String>() {
		/**
		 * SendTestToMail sends one test message from the entered address to itself and reports the
		 * outcome in a dialog. It reaches the UI only through this linked activity, looking up the
		 * Test button and the loader by id. It clears the companion reference when it finishes or
		 * is cancelled.
		 */
		private var activity: MainActivity? = null
		/**
		 * Empty means success; otherwise it holds the message shown to the user.
		 */
		private var error: String = ""
		private var session: Session? = null
		/**
		 * Colours read on the UI thread in onPreExecute and reused later to restore the Test
		 * button.
		 */
		var colorGray: Int = 0
		var colorBlue: Int = 0

		fun link(act: MainActivity?) {
			activity = act
		}

		fun unLink() {
			activity = null
		}

		override fun onPreExecute() {
			super.onPreExecute()

			// Disables the Test button and shows the loader while the send runs; skipped when
			// unlinked or finishing.
			try {
				if (activity !=null){
					with(activity!!){
						if(!isFinishing) {
							colorBlue = ContextCompat.getColor(this, R.color.colorBlue)
							colorGray = ContextCompat.getColor(this, R.color.colorGray)
							findViewById<Button>(R.id.btn_Test).isEnabled = false
							findViewById<Button>(R.id.btn_Test).setTextColor(colorGray)
							findViewById<ProgressBar>(R.id.pb_loader).visibility = View.VISIBLE
						}
					}
				}
			}catch (e: Exception){}
		}

		/**
		 * opts holds the from address, server, port, login, password and connect code, in that
		 * order. Returns the success text, or an empty string when error holds a message.
		 */
		override fun doInBackground(vararg opts: String): String {
			val mail = opts[0]
			send_mail(*opts)
			return if ((error.trim() != "")) "" else "Соединение с почтовым сервером прошло успешно.\r\nНа ваш адрес '" + mail + "', отправлено тестовое сообщение."
		}

		// ---------------------------------------- отправка тестового сообщения
		private fun send_mail(vararg opts: String): String {
			val from = opts[0]
			var host = opts[1]
			val port: Int
			try {
				// A non-numeric port stops the send and sets error to a message.
				port = Integer.parseInt(opts[2])
			} catch (e: Exception) {
				error = "Порт должен быть целым числом"
				return ""
			}

			val login = opts[3]
			val pass = opts[4]
			// Connect code: 0 is plain, 1 is STARTTLS, and 2 is SSL through the SSL socket
			// factory.
			val cryptType: Int = Integer.parseInt(opts[5])

			val props = Properties()
			props.setProperty("mail.smtp.user", login)
			props.setProperty("mail.smtp.host", host)
			props.put("mail.smtp.port", port)
			props.setProperty("mail.smtp.auth", "true")
			props.put("mail.smtp.socketFactory.port", port)
			props.setProperty("mail.smtp.socketFactory.fallback", "false")

			if (cryptType == 1) props.setProperty("mail.smtp.starttls.enable", "true")
			else if (cryptType == 2) {
				props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
				props.setProperty("mail.smtp.ssl.enable", "true")
			}

			// The read timeout and the connect timeout are both 30 000 ms.
			val TIME_OUT = 30000 // 30 сек
			props.put("mail.smtp.timeout", TIME_OUT.toString())
			props.put("mail.smtp.connectiontimeout", TIME_OUT.toString())

			session = Session.getInstance(props, null)
			try {
				val message: Message = MimeMessage(session)

				message.setFrom(InternetAddress(from))
				// An address with a comma after its first character is parsed as a list of
				// recipients. Otherwise the single from address is the recipient.
				if (from.indexOf(',') > 0) {
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(from))
				} else {
					message.addRecipient(Message.RecipientType.TO, InternetAddress(from))
				}
				message.setSubject("Тестовое сообщение")
				message.setText("\r\nПроверка соединения с почтовым сервером прошла успешно.")
				message.setHeader("Reply-To", from)
				message.setHeader("X-Mailer", "evriro-android")
				message.setHeader("X-Priority", "1")
				message.setHeader("MIME-Version", "1.0")
				message.setHeader("Content-Type", "text/plain; charset=UTF-8")
				message.setHeader("Status", "O")
				message.sentDate = Date()
				message.saveChanges()

				val transport = session!!.getTransport("smtp")
				try {
					// Cancellation is checked before connecting and again before sending; the
					// transport is closed either way.
					if (!isCancelled) transport.connect(host, port, login, pass)
					if (!isCancelled) transport.sendMessage(message, message.allRecipients)
				} finally {
					transport.close()
				}
			} catch (e: Exception) {
				// A SendFailedException yields the generic connection-error text alone. Any other
				// exception appends its message: "Connection refused" appears in brackets as "SEND
				// FAILED: Connection refused" below the generic text.
				error = if (e is SendFailedException) ""
				else "SEND FAILED: " + e.message
				val temp = error
				error = "Ошибка соединения."
				if ((temp != null) && (temp != "")) error += "\r\n\r\n(" + temp + ")"
			}
			return ""
		}

		override fun onPostExecute(result: String) {
			super.onPostExecute(result)
			// The button and loader are restored first, even when the activity is finishing. If
			// the task is unlinked, the lookups throw and are ignored.
			try {
				activity!!.findViewById<Button>(R.id.btn_Test).isEnabled = true
				activity!!.findViewById<Button>(R.id.btn_Test).setTextColor(colorBlue)
				activity!!.findViewById<ProgressBar>(R.id.pb_loader).visibility = View.INVISIBLE
			}catch (e: Exception){}

			if (activity!=null && !activity!!.isFinishing) {
				if (!isCancelled) {
					// An error takes the place of the success text, and the companion slot is
					// freed before returning.
					if ((error != null) && (error.trim() != "")) {
						activity!!.showMessage(activity!!.ALERT_WARNING, activity!!.ICON_WARNING, "Ошибка", error)
						activity = null
						sendTestMail = null
						return
					}
					try{
						if (result!="") activity!!.showMessage(activity!!.ALERT_WARNING, activity!!.ICON_INFO, "Тестирование", result)
					}catch (e: Exception){}
				}
				activity = null
				sendTestMail = null
			} else {
				try{activity = null; sendTestMail = null}catch (e: Exception){}
			}
		}

		override fun onCancelled() {
			super.onCancelled()
			// Cancellation restores the button and loader the same way and frees the companion
			// slot.
			try {
				activity!!.findViewById<Button>(R.id.btn_Test).isEnabled = true
				activity!!.findViewById<Button>(R.id.btn_Test).setTextColor(colorBlue)
				activity!!.findViewById<ProgressBar>(R.id.pb_loader).visibility = View.INVISIBLE
			}catch (e: Exception){}
			activity = null
			sendTestMail = null
		}
	}

	// ---------------------------------------- delete files
	class delete_files:AsyncTask<File, Void, Void>() {
		/* Фоновое удаление сохранённых изображений (каталоги img_*) и контента книг,
		* если соответствующие опции выключены */
		override fun doInBackground(vararg params: File?): Void? {
			// The only parameter is the books folder.
			val books=params[0]!!
			val path=books.absolutePath

			if(!save_img){ // удаляем каталоги изображений, если их не нужно хранить
				books.listFiles()?.forEach {
					// Only subfolders whose names start with img_ are emptied and then removed;
					// every other entry stays.
					if (it.isDirectory && """^img_""".toRegex().containsMatchIn(it.name)) {
						val idDir = File(path, it.name)
						idDir.listFiles()?.forEach {
							try {it.delete()} catch (e: Exception) {}
						}
						idDir.let{try {it.delete()} catch (e: Exception) {}}
					}
				}
			}
			if(!save_content){ // то же самое для контента
				// File.delete removes only files and empty folders, so any non-empty subfolder
				// remains, and with it the books folder.
				books.listFiles()?.forEach {
					try {it.delete()} catch (e: Exception) {}
				}
				books.let{try {it.delete()} catch (e: Exception) {}}
			}
			return(null)
		}
	}

	companion object {
		@JvmStatic
		fun newInstance(param1: String, param2: String) = FragOptions().apply {
			arguments = Bundle().apply {
				putString("param1", param1)
				putString("param2", param2)
			}
		}

		/**
		 * Copied from the checkboxes in onDestroyView and read by delete_files.
		 */
		private var save_content:Boolean = false
		private var save_img=false
		/**
		 * The running test task, or null.
		 */
		private var sendTestMail: SendTestToMail? = null
	}
}
