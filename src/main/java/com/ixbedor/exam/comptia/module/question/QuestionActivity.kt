/*
 * Builds a one-column screen in code and drives it from two ViewModels: QuestionVM loads questions
 * and takes answers, and QuestionStatsVM fetches results. Events from both are collected on their
 * scopes and handled by onEvent, which redraws, advances, requests stats or shows results and
 * errors. Ticked boxes edit the current Question's selectedAnswers, which Send submits. The ids
 * are set on QuestionVM before its load is launched.
 */
package com.ixbedor.exam.comptia.module.question

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.ixbedor.exam.comptia.module.question.vm.QuestionStatsVM
import com.ixbedor.exam.comptia.module.question.vm.QuestionVM
import com.korrekted.examiner.core.ui.UIEvent
import com.korrekted.examiner.module.exam.ExamEvent.*
import kotlinx.coroutines.launch

/** The launcher: a course's questions or a typed set, the answers ticked, then the test's statistics. */
class QuestionActivity : Activity() {

    /**
     * A store owned by this Activity instance, so its ViewModels are not kept across recreation;
     * onDestroy clears them, which cancels their scopes.
     */
    private val store = ViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = ViewModelProvider.create(store)
        val questionVM = provider[QuestionVM::class]
        val statsVM = provider[QuestionStatsVM::class]
        val (title, question, message) = List(3) { TextView(this) }
        val answers = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val send = Button(this).apply { text = "Send" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // QuestionJobsTest reads these children by index, so their order matters.
            listOf(title, question, answers, send, message).forEach(::addView)
        })

        // Shows "No questions" when the position is outside the list, and otherwise adds one
        // CheckBox per answer, each starting unticked.
        fun showQuestion() {
            title.text = questionVM.courseName
            answers.removeAllViews()
            val current = questionVM.questions.getOrNull(questionVM.currentQuestionPosition)
            question.text = current?.text ?: "No questions"
            current?.answers?.forEach { answer ->
                answers.addView(CheckBox(this).apply {
                    text = answer.text
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) current.selectedAnswers += answer else current.selectedAnswers -= answer
                    }
                })
            }
        }

        // Any Result event, from either ViewModel, is taken as the statistics and lists
        // statsVM.questions one per line, such as "SSH port?: wrong".
        fun onEvent(event: UIEvent) {
            when (event) {
                is UIEvent.Custom -> when (event.event) {
                    ShowQuestions -> showQuestion()
                    NextQuestion -> {
                        questionVM.currentQuestionPosition++
                        showQuestion()
                    }
                    // Stats are requested for questionVM's userTestId and come back through
                    // statsVM's collector.
                    ExamFinished -> statsVM.viewModelScope.launch { statsVM.execTestStats(questionVM.userTestId) }
                    ExamNotPaid -> message.text = "This set is paid"
                }
                is UIEvent.Result -> {
                    answers.removeAllViews()
                    question.text = "Results"
                    message.text = statsVM.questions.joinToString("\n") { "${it.text}: ${if (it.correct) "right" else "wrong"}" }
                }
                is UIEvent.Error -> message.text = event.message
            }
        }

        // Collecting a channel flow never ends by itself, so these collectors run until the store
        // is cleared.
        listOf(questionVM, statsVM).forEach { vm -> vm.viewModelScope.launch { vm.events.collect(::onEvent) } }
        questionVM.courseId = intent.getIntExtra(EXTRA_COURSE_ID, 0)
        questionVM.freeTestId = intent.getIntExtra(EXTRA_FREE_TEST_ID, 0)
        questionVM.viewModelScope.launch {
            // Missing id extras read as 0; without EXTRA_TYPE the course's regular questions load.
            if (intent.hasExtra(EXTRA_TYPE)) questionVM.execTypedQuestions(intent.getIntExtra(EXTRA_TYPE, 0))
            else questionVM.execGettingQuestions()
        }
        send.setOnClickListener { questionVM.viewModelScope.launch { questionVM.execQuestAnswer() } }
    }

    override fun onDestroy() {
        store.clear()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_COURSE_ID = "course_id"
        const val EXTRA_TYPE = "type"
        const val EXTRA_FREE_TEST_ID = "free_test_id"
    }
}
