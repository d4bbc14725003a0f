/*
 * Holds a question session's shared state for the screen: course and test ids, the loaded
 * questions and the position. currentQuestion indexes questions and throws when the position is
 * out of range.
 */
package com.korrekted.examiner.core.questions

import com.korrekted.examiner.core.ui.AbsViewModel

open class QuestViewModel : AbsViewModel() {
    var courseName: String? = null
    var courseId = 0
    var freeTestId = 0
    var userTestId = 0
    var questions: List<Question> = emptyList()
    var currentQuestionPosition = 0
    val currentQuestion: Question
        get() = questions[currentQuestionPosition]
}

data class Question(val id: Int, val text: String, val answers: List<Answer>, val answered: Boolean) {
    /** The answers the user ticked. */
    val selectedAnswers = mutableListOf<Answer>()
}

data class Answer(val id: Int, val text: String)
