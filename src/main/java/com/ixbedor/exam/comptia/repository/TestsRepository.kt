/*
 * Turns each question source and test action into an exam-server path and calls request, which
 * returns UIEvent.Result with the parsed object or UIEvent.Error. The question getters differ only
 * in the path under courses/{courseId}/, and all of them parse QuestionsResponse.
 */
package com.ixbedor.exam.comptia.repository

import com.ixbedor.exam.comptia.network.model.tests.TestsRequest
import com.ixbedor.exam.comptia.network.request

object TestsRepository {

    suspend fun getQuestions(courseId: Int) = questions(courseId, "questions")

    suspend fun getQuestions(courseId: Int, testId: Int) = questions(courseId, "tests/$testId")

    suspend fun getTenQuestions(courseId: Int) = questions(courseId, "questions/ten")

    suspend fun getTimedQuestions(courseId: Int) = questions(courseId, "questions/timed")

    suspend fun getMissedQuestion(courseId: Int) = questions(courseId, "questions/missed")

    suspend fun getRandomQuestions(courseId: Int) = questions(courseId, "questions/random")

    suspend fun getTodayQuestion(courseId: Int) = questions(courseId, "questions/today")

    /**
     * The answer ids go as the JSON body, such as [3, 4], so the connection sends a POST.
     */
    suspend fun questAnswer(userTestId: Int, questionId: Int, answers: List<Int>) =
        request("user-tests/$userTestId/questions/$questionId/answer", TestsRequest.QuestAnswerResponse::class.java, answers)

    suspend fun getStatistics(testId: Int) = request("user-tests/$testId/stats", TestsRequest.StatsResponse::class.java)

    private suspend fun questions(courseId: Int, path: String) =
        request("courses/$courseId/$path", TestsRequest.QuestionsResponse::class.java)
}
