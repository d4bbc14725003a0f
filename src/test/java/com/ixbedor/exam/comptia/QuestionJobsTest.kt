/*
 * Runs the question ViewModels and the screen against a local ExamServer loaded from
 * stubs/examserver/bank.json, with ExamApi.baseUrl pointed at it, so the asserted ids and texts
 * come from that bank. The helpers load a set and expect ShowQuestions, or tick answers by index
 * and send them, each reading the ViewModel's next event.
 */
package com.ixbedor.exam.comptia

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.ixbedor.exam.comptia.module.question.QuestionActivity
import com.ixbedor.exam.comptia.module.question.vm.QuestionStatsVM
import com.ixbedor.exam.comptia.module.question.vm.QuestionVM
import com.ixbedor.exam.comptia.network.ExamApi
import com.ixbedor.exam.comptia.network.model.tests.TestsRequest
import com.ixbedor.exam.comptia.repository.CoursesRepository
import com.korrekted.examiner.core.ui.AbsViewModel
import com.korrekted.examiner.core.ui.UIEvent
import com.korrekted.examiner.module.exam.ExamEvent.*
import com.otterscale.analytics.OtterAnalyticsClient
import examserver.ExamServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QuestionJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server on its own port
     * with no user tests yet.
     */
    private var server = startServer()
    private val provider = ViewModelProvider.create(ViewModelStore())
    /**
     * courseNameIsTheActiveCourses waits for courseName without calling the VM, so that name comes
     * from work the VM starts on its own.
     */
    private val vm = provider[QuestionVM::class].apply { courseId = 1; freeTestId = 1 }

    private fun startServer(bank: String = File("stubs/examserver/bank.json").readText()) =
        ExamServer(bank).start().also { ExamApi.baseUrl = it.url }

    /**
     * Runs up to 500 rounds of main-looper work, sleeping 10 ms after each, so it fails after
     * roughly five seconds; null means not yet.
     */
    private fun <T> awaitMain(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came on the main looper")
    }

    @After
    fun stop() {
        server.stop()
        OtterAnalyticsClient.instance.paidAccess = false
    }

    /**
     * first() takes one event and stops collecting; receiveAsFlow leaves later events in the
     * channel for the next call.
     */
    private suspend fun AbsViewModel.next() = events.first()

    /**
     * Picks are answer indexes: answer(1, 0, 1) ticks the first two answers of the second
     * question.
     */
    private suspend fun answer(position: Int, vararg picks: Int): UIEvent {
        vm.currentQuestionPosition = position
        vm.currentQuestion.selectedAnswers += picks.map { vm.currentQuestion.answers[it] }
        vm.execQuestAnswer()
        return vm.next()
    }

    private suspend fun load(type: Int?): List<Int> {
        if (type == null) vm.execGettingQuestions() else vm.execTypedQuestions(type)
        assertEquals(UIEvent.Custom(ShowQuestions), vm.next())
        return vm.questions.map { it.id }
    }

    @Test
    fun courseNameIsTheActiveCourses() {
        assertEquals("Networking", awaitMain { vm.courseName })
        server.stop()
        server = startServer(File("stubs/examserver/bank.json").readText().replace("\"activeCourse\":1", "\"activeCourse\":null"))
        assertNull(runBlocking { CoursesRepository.getActiveCourse() })
    }

    @Test
    fun courseQuestionsResumeTheUnfinishedTestUnansweredFirst() = runBlocking {
        assertEquals((101..111).toList(), load(null))
        val userTestId = vm.userTestId
        answer(0, 0)
        vm.currentQuestionPosition = 4
        // Only 101 was answered, so the unfinished test resumes with the same userTestId and 101
        // last, and the position is back at 0 although it was set to 4.
        assertEquals((102..111).toList() + 101, load(null))
        assertEquals(listOf(userTestId, 0), listOf(vm.userTestId, vm.currentQuestionPosition))
    }

    @Test
    fun typedSetsComeFromTheServerAndPaidOnesNeedPaidAccess() = runBlocking {
        // Trace: set 1 gives ten distinct ids and set 3 gives none. After the two answers on set
        // 6, set 3 holds only 101, and set 5 gives the same ids twice. Set 2 first gives
        // ExamNotPaid and keeps the old questions, then gives all eleven once paid access is on.
        assertEquals(10, load(1).toSet().size)
        assertEquals(emptyList<Int>(), load(3))
        assertEquals(listOf(101, 102, 103), load(6))
        answer(0, 1)
        answer(1, 1)
        assertEquals(listOf(101), load(3))
        val today = load(5)
        assertEquals(today, load(5))
        vm.execTypedQuestions(2)
        assertEquals(UIEvent.Custom(ExamNotPaid), vm.next())
        assertEquals(today, vm.questions.map { it.id })
        OtterAnalyticsClient.instance.paidAccess = true
        assertEquals((101..111).toList(), load(2))
        assertEquals((101..111).toList(), load(4).sorted())
    }

    /**
     * Set 6 has three questions, and the test finishes only when all three are answered, here in
     * the order 0, 2, 1.
     */
    @Test
    fun answersGoOnUntilTheServerFinishesTheTest() = runBlocking {
        load(6)
        assertEquals(UIEvent.Custom(NextQuestion), answer(0, 0))
        assertEquals(UIEvent.Custom(NextQuestion), answer(2, 0))
        assertEquals(UIEvent.Custom(ExamFinished), answer(1, 0))
    }

    @Test
    fun statsShowTheServersResultForEachAnswerGiven() = runBlocking {
        load(6)
        answer(0, 0)
        // The third question is left unanswered, so it comes back with no answers and counts as
        // wrong.
        answer(1, 0, 1)
        val statsVM = provider[QuestionStatsVM::class]
        statsVM.execTestStats(vm.userTestId)
        assertEquals(UIEvent.Result(TestsRequest.Stats(statsVM.questions)), statsVM.next())
        assertEquals(listOf(listOf(1), listOf(3, 4), emptyList()), statsVM.questions.map { it.answers })
        assertEquals(listOf(true, false, false), statsVM.questions.map { it.correct })
    }

    @Test
    fun failedCallsHandTheirErrorOn() = runBlocking {
        val statsVM = provider[QuestionStatsVM::class]
        // No user test has id 99, so the server answers 404 and request turns that into Error.
        // With the server stopped, the connection fails with an IOException, which also becomes
        // Error.
        statsVM.execTestStats(99)
        assertTrue(statsVM.next() is UIEvent.Error)
        server.stop()
        vm.execGettingQuestions()
        assertTrue(vm.next() is UIEvent.Error)
        assertEquals(emptyList<Any>(), vm.questions)
    }

    /**
     * Collects the texts of the view tree depth-first; every leaf must be a TextView, as Button
     * and CheckBox are, or the cast throws.
     */
    private fun texts(view: View): List<CharSequence> =
        if (view is ViewGroup) List(view.childCount) { texts(view.getChildAt(it)) }.flatten() else listOf((view as TextView).text)

    /** The app's start: a user takes the free test on screen and ends on its statistics; SCREEN lines show it. */
    @Test
    fun userTakesATestOnScreenAndSeesItsStatistics() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra(QuestionActivity.EXTRA_COURSE_ID, 1)
            .putExtra(QuestionActivity.EXTRA_TYPE, 6).putExtra(QuestionActivity.EXTRA_FREE_TEST_ID, 1)
        val activity = Robolectric.buildActivity(QuestionActivity::class.java, intent).setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val (title, question, answers, send, message) = List(5) { screen.getChildAt(it) }
        fun text(view: View) = (view as TextView).text.toString()
        fun show() = println("SCREEN " + texts(screen).joinToString(" | "))

        awaitMain { text(question).takeIf { it.endsWith("?") } }
        // Each round ticks the first answer and sends, then waits for the text to change, either
        // to the next question or to Results after ExamFinished.
        while (text(question) != "Results") {
            show()
            val asked = text(question)
            (answers as ViewGroup).getChildAt(0).performClick()
            send.performClick()
            awaitMain { text(question).takeIf { it != asked } }
        }
        awaitMain { text(message).takeIf { it.isNotEmpty() } }
        show()
        assertEquals("Networking", text(title))
        assertEquals("HTTPS port?: right\nSSH port?: wrong\nDNS port?: right", text(message))
    }
}
