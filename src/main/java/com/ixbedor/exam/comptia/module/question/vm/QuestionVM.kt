/*
 * Drives an exam session by loading question sets from TestsRepository, storing them in the
 * inherited question state, posting answers one at a time, and turning repository results into
 * ExamEvent custom events sent through sendEvent. setupQuestionData must run before
 * execQuestAnswer, because answering reads the currentQuestion and userTestId that it sets.
 * Non-Result events from the repository are forwarded unchanged.
 */
package com.ixbedor.exam.comptia.module.question.vm

import androidx.lifecycle.viewModelScope
import com.korrekted.examiner.core.questions.QuestViewModel
import com.korrekted.examiner.core.ui.UIEvent
import com.korrekted.examiner.module.exam.ExamEvent
import com.otterscale.analytics.OtterAnalyticsClient
import com.ixbedor.exam.comptia.core.map2ExaminerQuestions
import com.ixbedor.exam.comptia.network.model.tests.TestsRequest
import com.ixbedor.exam.comptia.repository.CoursesRepository
import com.ixbedor.exam.comptia.repository.TestsRepository
import kotlinx.coroutines.launch

open class QuestionVM : QuestViewModel() {

    init {
        // The course name is filled in asynchronously, so it may still be null right after
        // construction.
        viewModelScope.launch {
            val activeCourse = CoursesRepository.getActiveCourse()
            courseName = activeCourse?.name
        }
    }

    suspend fun execGettingQuestions() {
        var event: UIEvent = TestsRepository.getQuestions(courseId)
        if (event is UIEvent.Result) {
            setupQuestionData(event.result as TestsRequest.QuestionsResponse)
            event = UIEvent.Custom(ExamEvent.ShowQuestions)
        }
        sendEvent(event)
    }

    suspend fun execTypedQuestions(type: Int) {
        // Any type code not listed here, such as 2 or 0, falls back to the timed question set.
        var event: UIEvent = when (type) {
            3 -> TestsRepository.getMissedQuestion(courseId)
            4 -> TestsRepository.getRandomQuestions(courseId)
            5 -> TestsRepository.getTodayQuestion(courseId)
            6 -> TestsRepository.getQuestions(courseId, freeTestId)
            1 -> TestsRepository.getTenQuestions(courseId)
            else -> TestsRepository.getTimedQuestions(courseId)
        }

        if (event is UIEvent.Result) {
            val response = event.result as TestsRequest.QuestionsResponse
            // A paid question set is withheld, and the question state is left untouched, when paid
            // access isn't available, while an unpaid set always loads.
            val examEvent = if (response.paid && !OtterAnalyticsClient.instance.isPaidAccessAvailable()) {
                ExamEvent.ExamNotPaid
            } else {
                setupQuestionData(response)
                ExamEvent.ShowQuestions
            }
            event = UIEvent.Custom(examEvent)
        }
        sendEvent(event)
    }

    fun setupQuestionData(data: TestsRequest.QuestionsResponse) {
        // Resetting the position keeps the index from pointing past the end of a shorter new set.
        currentQuestionPosition = 0
        // Unanswered questions come first
        questions = data.questions.map2ExaminerQuestions().sortedBy { it.answered }
        userTestId = data.userTestId
    }

    suspend fun execQuestAnswer() {
        val answers = currentQuestion.selectedAnswers.map { it.id }
        var event: UIEvent = TestsRepository.questAnswer(userTestId, currentQuestion.id, answers)
        if (event is UIEvent.Result) {
            val response = event.result as TestsRequest.QuestAnswerResponse
            // A finished test ends the session, and otherwise the UI moves on to the next
            // question.
            val examEvent = if (!response.isTestFinished) {
                ExamEvent.NextQuestion
            } else {
                ExamEvent.ExamFinished
            }
            event = UIEvent.Custom(examEvent)
        }
        sendEvent(event)
    }

}
