/*
 * Custom event values a question screen reacts to through UIEvent.Custom.
 */
package com.korrekted.examiner.module.exam

enum class ExamEvent { ShowQuestions, ExamNotPaid, NextQuestion, ExamFinished }
