/*
 * Checks PreferencesManager under Robolectric: flags and user values as stored in
 * SharedPreferences, registration progress through ProfileMetaModel steps, a profile's Parcel
 * round trip and the user-token checks. The tests run in name order against the one shared
 * PreferencesManager object.
 */
package com.ixbedor.exam.comptia

import android.content.Context
import android.os.Parcel
import com.ixbedor.exam.comptia.core.manager.PreferencesManager
import com.ixbedor.exam.comptia.core.manager.PreferencesManager.ProfileMetaModel
import com.ixbedor.exam.comptia.core.manager.PreferencesManager.ProfileMetaModel.STEP.*
import org.junit.Assert.*
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner

/** PreferencesManager keeps the SharedPreferences of the first App it sees, so the first-start test sorts first. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PreferencesManagerTest {
    private val prefs = PreferencesManager

    @Test
    fun keepsFlagsAndUserValues() {
        assertTrue(prefs.isFirstStartApp)
        prefs.isFirstStartApp = false
        prefs.userExperience = 3
        prefs.analyticalUserId = "analytics-7"
        val stored = App.instance.getSharedPreferences("com.ixbedor.exam.comptia_prefs", Context.MODE_PRIVATE)
        // The whole map must match, so any other stored key fails the test. removePrefix strips
        // the prefix only where it is present, so a key ending in _first_start becomes
        // first_start.
        assertEquals(mapOf("first_start" to false, "user_experience" to 3, "analytical_user_id" to "analytics-7"),
            stored.all.mapKeys { it.key.removePrefix("com.ixbedor.exam.comptia_prefs_") })
    }

    @Test
    fun registrationProgressFollowsTheStepsAndSkipsAPassedExamDate() {
        // As asserted below, this gives the first step still unset, or null once every step is
        // set.
        fun missing() = prefs.registrationStates!!.getMissingStep()
        prefs.setRegistrationState(SELECT_COURSE, 1)
        assertEquals(EXAM_DATE, missing())
        prefs.isExamDateScreenPassed = true
        assertEquals(GOAL, missing())
        listOf(GOAL to "pass", SUB_THEME to "ports", EXAM_MODE to 2, TIME to "20:00", TEST_COUNT to "10")
            .forEach { (step, value) -> prefs.setRegistrationState(step, value) }
        assertEquals(STUDY, missing())
        prefs.setRegistrationState(STUDY, 4)
        assertNull(missing())
        prefs.registrationStates!!.reset(GOAL, TIME)
        // Equality with a model built only from the values left shows that reset cleared goal and
        // time and that each step filled its own field.
        assertEquals(ProfileMetaModel(course = 1, subTheme = "ports", mode = 2, tests = "10", study = 4), prefs.registrationStates)
    }

    @Test
    fun profileCrossesAParcelWithItsNulls() {
        val profile = ProfileMetaModel(age = "30", course = 3, mode = 0, exam = "2027-01-10", state = "TX")
        val parcel = Parcel.obtain()
        profile.writeToParcel(parcel, 0)
        // Rewinds so createFromParcel reads from where writeToParcel began.
        parcel.setDataPosition(0)
        assertEquals(profile, ProfileMetaModel.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun tokenChecks() {
        // Traced: an empty token passes neither check; token user-2 against id user-1 differs; a
        // blank id or an equal id counts as no difference.
        prefs.userToken = ""
        prefs.analyticalUserId = "user-1"
        assertFalse(prefs.getHasUserToken() || prefs.isDiffUserTokens())
        prefs.userToken = "user-2"
        assertTrue(prefs.getHasUserToken() && prefs.isDiffUserTokens())
        prefs.analyticalUserId = " "
        assertFalse(prefs.isDiffUserTokens())
        prefs.analyticalUserId = "user-2"
        assertFalse(prefs.isDiffUserTokens())
    }
}
