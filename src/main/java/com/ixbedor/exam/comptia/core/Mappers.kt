/*
 * Converts server question records into the examiner's Question objects, copying the id, text,
 * answered flag and each answer's id and text.
 */
package com.ixbedor.exam.comptia.core

import com.ixbedor.exam.comptia.network.model.tests.TestsRequest
import com.korrekted.examiner.core.questions.Answer
import com.korrekted.examiner.core.questions.Question

fun List<TestsRequest.Question>.map2ExaminerQuestions(): List<Question> =
    map { question -> Question(question.id, question.text, question.answers.map { Answer(it.id, it.text) }, question.answered) }
