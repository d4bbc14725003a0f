package com.ixbedor.exam.comptia.network

import com.google.gson.Gson
import com.korrekted.examiner.core.ui.UIEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ExamApi {
    /** The exam server's base URL, the app's one setting. */
    var baseUrl = "http://127.0.0.1:8080/"
}

private val gson = Gson()

/** One call to the exam server: its response parsed as [type] in UIEvent.Result, or UIEvent.Error. */
suspend fun request(path: String, type: Class<*>, body: Any? = null): UIEvent = withContext(Dispatchers.IO) {
    try {
        val connection = URL(ExamApi.baseUrl + path).openConnection() as HttpURLConnection
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        if (connection.responseCode >= 400) UIEvent.Error("HTTP ${connection.responseCode} on $path")
        else UIEvent.Result(connection.inputStream.reader().use { gson.fromJson(it, type) })
    } catch (e: IOException) {
        UIEvent.Error(e.message)
    }
}
