/*
 * Заглушка сайта библиотеки (MainActivity.SITE_DOMAIN, http://www.booksite.example): настоящий сайт
 * недоступен, поэтому для запуска и тестов его заменяет этот небольшой HTTP-сервер JDK на 127.0.0.1.
 * Приложение ходит к нему через стандартные настройки прокси JVM (http.proxyHost, http.proxyPort),
 * адреса в коде остаются прежними. Содержимое сайта лежит в файлах (stubs/site), а страницы-скрипты
 * (списки, форма продления) работают по тому, что прислано.
 */
package ru.evriro.stub

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.concurrent.Executors

class SiteStub(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool()
    }

    /** Запускает сервер и направляет на него HTTP-запросы JVM. */
    fun start(): SiteStub {
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = form(exchange.requestURI.rawQuery ?: "")
        val answer: Pair<String, ByteArray>? = when {
            path == "/service/renewal.php" && exchange.requestMethod == "POST" ->
                renewal(form(String(exchange.requestBody.readBytes(), Charsets.UTF_8)))
            path == "/contact/" -> file("contact.html")
            path == "/events/" -> file("events.html")
            path == "/confid.php" -> file("confid.html")
            path == "/events/news.php" && query["mobil"] == "news" -> file("news.json")
            path == "/app/" && "app_ver" in query -> file("app/version.json")
            path.endsWith(".php") && query["json"]?.matches(Regex("[a-z]+")) == true ->
                list(path.removeSuffix(".php") + "/" + query["json"] + ".json", query["ver"] == "1")
            else -> file(path)
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", answer.first)
        exchange.sendResponseHeaders(200, answer.second.size.toLong())
        exchange.responseBody.write(answer.second)
    }

    private fun form(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        val pair = it.split("=", limit = 2)
        URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
    }

    private fun file(name: String): Pair<String, ByteArray>? {
        val file = File(root, name)
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath + File.separator)) return null
        val type = when (file.extension) {
            "html" -> "text/html; charset=utf-8"
            "json" -> "application/json; charset=utf-8"
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return type to file.readBytes()
    }

    /** Список раздела: массив JSON, первый элемент {"text": версия}; с ver=1 — только номер версии. */
    private fun list(name: String, versionOnly: Boolean): Pair<String, ByteArray>? {
        val answer = file(name) ?: return null
        if (!versionOnly) return answer
        val version = JsonParser.parseString(String(answer.second, Charsets.UTF_8)).asJsonArray[0].asJsonObject["text"].asString
        return "text/plain; charset=utf-8" to version.toByteArray()
    }

    /** Форма продления: проверяет присланные поля и отвечает в Windows-1251, как сайт. */
    private fun renewal(fields: Map<String, String>): Pair<String, ByteArray> {
        val needed = mutableListOf("name", "vozrast", "date", "email", "confid")
        if (fields["vozrast"] == "1") needed += listOf("school", "clas")
        val missing = needed.filter { fields[it].isNullOrBlank() }
        val text = if (missing.isNotEmpty()) "Заявка не принята: не заполнены поля ${missing.joinToString(", ")}."
        else "Заявка на продление принята.\n${fields["name"]}, срок возврата ${fields["date"]} будет продлён, " +
                "подтверждение придёт на ${fields["email"]}."
        val cp1251 = Charset.forName("windows-1251")
        return "text/plain; charset=windows-1251" to text.toByteArray(cp1251)
    }
}
