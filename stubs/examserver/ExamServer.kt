// Replacement for the exam server, which can't be had here: an HTTP server on this machine that loads
// a question bank (bank.json beside it) and answers from the bank and the answers it has received.
package examserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlin.random.Random

class ExamServer(bankJson: String) {
    class Answer(val id: Int, val text: String)
    class Question(val id: Int, val text: String, val answers: List<Answer>, val right: Set<Int>) {
        fun isRight(given: List<Int>) = given.toSet() == right
    }
    class Course(val id: Int, val name: String, val questions: List<Question>, val paidSets: List<String>)
    class Test(val id: Int, val questions: List<Int>, val paid: Boolean)
    class Bank(val activeCourse: Int?, val courses: List<Course>, val tests: List<Test>)
    private class UserTest(val id: Int, val course: Course, val kind: String, val questions: List<Question>, val paid: Boolean) {
        val answers = linkedMapOf<Int, List<Int>>()
    }

    private val gson = Gson()
    private val bank = gson.fromJson(bankJson, Bank::class.java)
    private val userTests = mutableListOf<UserTest>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path.split('/').drop(1)
            val (status, body) = synchronized(this) { answer(path, exchange.requestBody.reader().readText()) }
            val bytes = gson.toJson(body).toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(path: List<String>, body: String): Pair<Int, Any> {
        val (kind, id, part, item) = path + null + null + null
        val course = bank.courses.find { kind == "courses" && "${it.id}" == id }
        val userTest = userTests.find { kind == "user-tests" && "${it.id}" == id }
        val question = userTest?.questions?.find { "${it.id}" == item }
        val questions = course?.questions.orEmpty()
        val sets = mapOf(
            "ten" to { questions.shuffled().take(10) },
            "timed" to { questions },
            "missed" to {
                val last = userTests.filter { it.course == course }.flatMap { it.answers.entries }.associate { it.key to it.value }
                questions.filter { it.id in last && !it.isRight(last[it.id]!!) }
            },
            "random" to { questions.shuffled() },
            "today" to { questions.shuffled(Random(LocalDate.now().toEpochDay())).take(5) }
        )
        val test = bank.tests.find { "${it.id}" == item }
        return when {
            path == listOf("courses") ->
                200 to bank.courses.map { mapOf("id" to it.id, "name" to it.name, "isActive" to (it.id == bank.activeCourse)) }
            course != null && part == "questions" && item == null -> 200 to questions(
                userTests.lastOrNull { it.course == course && it.kind == "course" && it.answers.size < it.questions.size }
                    ?: newTest(course, "course", questions)
            )
            course != null && part == "questions" && item in sets -> 200 to questions(newTest(course, item!!, sets.getValue(item)()))
            course != null && part == "tests" && test != null ->
                200 to questions(newTest(course, "test", questions.filter { it.id in test.questions }, test.paid))
            question != null && path.getOrNull(4) == "answer" -> {
                userTest.answers[question.id] = gson.fromJson(body, Array<Int>::class.java).toList()
                200 to mapOf("isTestFinished" to (userTest.answers.size == userTest.questions.size))
            }
            userTest != null && part == "stats" -> 200 to mapOf("stats" to mapOf("questions" to userTest.questions.map {
                val given = userTest.answers[it.id].orEmpty()
                mapOf("id" to it.id, "text" to it.text, "answers" to given, "correct" to it.isRight(given))
            }))
            else -> 404 to "not found: ${path.joinToString("/")}"
        }
    }

    private fun newTest(course: Course, kind: String, questions: List<Question>, paid: Boolean = kind in course.paidSets) =
        UserTest(userTests.size + 1, course, kind, questions, paid).also { userTests += it }

    private fun questions(test: UserTest) = mapOf(
        "userTestId" to test.id,
        "paid" to test.paid,
        "questions" to test.questions.map {
            mapOf("id" to it.id, "text" to it.text, "answers" to it.answers, "answered" to (it.id in test.answers))
        }
    )
}
