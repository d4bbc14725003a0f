/*
 * Loads one test's statistics from TestsRepository, keeps its question list in questions, and
 * sends the outcome through sendEvent.
 */
package com.ixbedor.exam.comptia.module.question.vm

import com.korrekted.examiner.core.ui.AbsViewModel
import com.korrekted.examiner.core.ui.UIEvent
import com.ixbedor.exam.comptia.network.model.tests.TestsRequest
import com.ixbedor.exam.comptia.repository.TestsRepository

class QuestionStatsVM : AbsViewModel() {

    private var _questions: List<TestsRequest.StatsQuestion> = arrayListOf()
    val questions: List<TestsRequest.StatsQuestion>
        get() = _questions

    suspend fun execTestStats(testId: Int) {
        var event: UIEvent = TestsRepository.getStatistics(testId)
        if (event is UIEvent.Result) {
            val stats = (event.result as TestsRequest.StatsResponse).stats
            _questions = stats.questions
            // Listeners receive the stats object rather than the whole response, while non-Result
            // events are sent unchanged.
            event = UIEvent.Result(stats)
        }
        sendEvent(event)
    }

}
