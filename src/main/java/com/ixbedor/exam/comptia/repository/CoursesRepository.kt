package com.ixbedor.exam.comptia.repository

import com.ixbedor.exam.comptia.network.request
import com.korrekted.examiner.core.ui.UIEvent

object CoursesRepository {

    data class Course(val id: Int, val name: String, val isActive: Boolean)

    /** The course the server marks active; null when it marks none or the call fails. */
    suspend fun getActiveCourse(): Course? =
        ((request("courses", Array<Course>::class.java) as? UIEvent.Result)?.result as Array<*>?)
            ?.filterIsInstance<Course>()?.firstOrNull { it.isActive }
}
