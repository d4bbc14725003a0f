package com.ixbedor.exam.comptia.network.model.tests

object TestsRequest {
    data class Answer(val id: Int, val text: String)
    data class Question(val id: Int, val text: String, val answers: List<Answer>, val answered: Boolean)
    data class QuestionsResponse(val questions: List<Question>, val userTestId: Int, val paid: Boolean)
    data class QuestAnswerResponse(val isTestFinished: Boolean)
    /** One question of a user test: the ids of the answers given and whether they were right. */
    data class StatsQuestion(val id: Int, val text: String, val answers: List<Int>, val correct: Boolean)
    data class Stats(val questions: List<StatsQuestion>)
    data class StatsResponse(val stats: Stats)
}
