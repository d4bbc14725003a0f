/*
 * Persists app flags, tokens and a registration profile in a private SharedPreferences file opened
 * from the application instance. Every property getter reads its key straight from storage, and
 * every setter writes through putData, which commits synchronously. The profile is stored as Gson
 * JSON; its nested model tracks onboarding steps, finds the first unanswered one, and can be
 * parceled. Reads deserialize a fresh copy, so profile changes persist only when the model is
 * assigned back to registrationStates, as setRegistrationState and reset do.
 */
package com.ixbedor.exam.comptia.core.manager

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.ixbedor.exam.comptia.App

object PreferencesManager {
    private const val APP_TAG = "com.ixbedor.exam.comptia_prefs"
    private const val ARGS_USER_TOKEN = "com.ixbedor.exam.comptia_prefs_user_token"
    private const val ARGS_ANALYTICAL_ID = "com.ixbedor.exam.comptia_prefs_analytical_user_id"
    private const val ARGS_FIRST_SHOWING_PAYGATE = "com.ixbedor.exam.comptia_prefs_first_showing_paygate"
    private const val ARGS_FIRST_START = "com.ixbedor.exam.comptia_prefs_first_start"
    private const val ARGS_SEND_REGISTER_PROFILE_DATA = "com.ixbedor.exam.comptia_prefs_register_profile_data"
    private const val ARGS_WELCOME_PASSED = "com.ixbedor.exam.comptia_prefs_welcome_screen_passed"
    private const val ARGS_EXAM_PASSED = "com.ixbedor.exam.comptia_prefs_exam_passed"
    private const val ARGS_PASSED_EXAM_DATE_SCREEN = "com.ixbedor.exam.comptia_prefs_exam_screen_passed"
    private const val ARGS_CLOSE_PAYMENT_SCREEN = "com.ixbedor.exam.comptia_prefs_close_playment_screen"
    private const val ARGS_USER_EXPERIENCE = "com.ixbedor.exam.comptia_prefs_user_experience"
    private const val  ARGS_REGISTRATION_PASSED = "com.ixbedor.exam.comptia_prefs_registration_passed"
    private const val ARGS_DATA_PROFILE = "com.ixbedor.exam.comptia_prefs_data_registration_profile"

    /**
     * Opened on first access, so App.instance must already be set before any property here is
     * touched.
     */
    private val prefs: SharedPreferences by lazy {
        App.instance.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE)
    }

    /**
     * As with every property below, the getter ignores the backing field and returns the stored
     * value, or the listed default when the key is absent.
     */
    var isFirstShowingPaygate: Boolean = false
        get() = prefs.getBoolean(ARGS_FIRST_SHOWING_PAYGATE, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_FIRST_SHOWING_PAYGATE, value) }
        }

    /**
     * Defaults to true, so a fresh install reports a first start until something stores false.
     */
    var isFirstStartApp: Boolean = true
        get() = prefs.getBoolean(ARGS_FIRST_START, true)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_FIRST_START, value) }
        }

    var isFeatureScreenPassed: Boolean = false
        get() = prefs.getBoolean(ARGS_WELCOME_PASSED, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_WELCOME_PASSED, value) }
        }

    var isExamFinished: Boolean = false
        get() = prefs.getBoolean(ARGS_EXAM_PASSED, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_EXAM_PASSED, value) }
        }

    var isExamDateScreenPassed: Boolean = false
        get() = prefs.getBoolean(ARGS_PASSED_EXAM_DATE_SCREEN, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_PASSED_EXAM_DATE_SCREEN, value) }
        }

    var isSendRegProfileData: Boolean = false
        get() = prefs.getBoolean(ARGS_SEND_REGISTER_PROFILE_DATA, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_SEND_REGISTER_PROFILE_DATA, value) }
        }

    var isPaymentScreenClosed: Boolean = false
        get() = prefs.getBoolean(ARGS_CLOSE_PAYMENT_SCREEN, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_CLOSE_PAYMENT_SCREEN, value) }
        }

    var userExperience: Int = 0
        get() = prefs.getInt(ARGS_USER_EXPERIENCE, 0)
        set(value) {
            field = value
            putData { it.putInt(ARGS_USER_EXPERIENCE, value) }
        }
    var registrationPassed: Boolean = false
        get() = prefs.getBoolean(ARGS_REGISTRATION_PASSED, false)
        set(value) {
            field = value
            putData { it.putBoolean(ARGS_REGISTRATION_PASSED, value) }
        }

    /**
     * Storing null through putString removes the key, so the getter falls back to null.
     */
    var userToken: String? = null
        get() = prefs.getString(ARGS_USER_TOKEN, null)
        set(value) {
            field = value
            putData { it.putString(ARGS_USER_TOKEN, value) }
        }

    var analyticalUserId: String? = null
        get() = prefs.getString(ARGS_ANALYTICAL_ID, null)
        set(value) {
            field = value
            putData { it.putString(ARGS_ANALYTICAL_ID, value) }
        }

    /**
     * Each read parses the stored JSON into a new instance, and an absent key gives null; mutating
     * the returned object without assigning it back is not saved.
     */
    var registrationStates: ProfileMetaModel? = null
        get() = Gson().fromJson(prefs.getString(ARGS_DATA_PROFILE, null), ProfileMetaModel::class.java)
        set(value) {
            field = value
            // Serializes field, which was just set to the incoming value.
            putData { it.putString(ARGS_DATA_PROFILE, Gson().toJson(field))}
        }

    /**
     * Creates and stores an empty model first if none exists. It then reads a fresh copy, applies
     * the step and writes it back.
     */
    fun setRegistrationState(key: ProfileMetaModel.STEP, value: Any?) {
        if (registrationStates == null) registrationStates = ProfileMetaModel()
        registrationStates = registrationStates?.apply { set(key, value) }
    }

    data class ProfileMetaModel(
        var age: String? = null,
        var course: Int? = null,
        var goals: String? = null,
        var study: Int? = null,
        var mode: Int? = null,
        var time: String? = null,
        var subTheme: String? = null,
        var tests: String? = null,
        var exam: String? = null,
        var country: String? = null,
        var lang: String? = null,
        var state: String? = null
    ) : Parcelable {
        /**
         * Rebuilt from the fields on every call. mutableMapOf keeps insertion order, and that
         * order (course, exam date, goal, sub theme, mode, time, tests, study) is the step order
         * getMissingStep scans. age, country, lang and state are not steps.
         */
        private fun getData(): MutableMap<STEP, Any?> =
            mutableMapOf(
                STEP.SELECT_COURSE to course,
                STEP.EXAM_DATE to exam,
                STEP.GOAL to goals,
                STEP.SUB_THEME to subTheme,
                STEP.EXAM_MODE to mode,
                STEP.TIME to time,
                STEP.TEST_COUNT to tests,
                STEP.STUDY to study
            )

        /**
         * Clears each listed step on this instance and then stores this instance as the saved
         * profile. For example, reset(GOAL, TIME) nulls goals and time and persists the rest
         * unchanged.
         */
        fun reset(vararg step: STEP) {
            step.forEach { set(it, null) }
            registrationStates = this
        }

        fun set(key: STEP, value: Any?) {
            when(key) {
                // The value's type must match the step: String for exam date, goal, sub theme,
                // test count and time; Int for mode, course and study. Any other type throws
                // ClassCastException.
                STEP.EXAM_DATE -> exam = value as String?
                STEP.EXAM_MODE -> mode = value as Int?
                STEP.GOAL -> goals = value as String?
                STEP.SELECT_COURSE -> course = value as Int?
                STEP.SUB_THEME -> subTheme = value as String?
                STEP.STUDY -> study = value as Int?
                STEP.TEST_COUNT -> tests = value as String?
                STEP.TIME -> time = value as String?
            }
            getData()[key] = value
        }

        // The exam date step is skipped once its screen has been passed
        fun getMissingStep(): STEP? {
            // The first entry in step order that is null or false is the candidate.
            val missingStep = getData().entries
                .firstOrNull { (_, value) -> value == null || value == false }
                ?.key
            // For example, with course = 1 and both exam and goals null, this returns GOAL if the
            // exam date screen was passed, otherwise EXAM_DATE. A null result means every step has
            // a value.
            return if(missingStep == STEP.EXAM_DATE)  {
                if(isExamDateScreenPassed) getData().entries
                    .firstOrNull { (key, value) -> (value == null || value == false) && key != STEP.EXAM_DATE }
                    ?.key
                else missingStep
            } else missingStep
        }

        override fun describeContents(): Int {
            // No file descriptors are written, so no flags are reported.
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The write order must match the constructor argument order read in createFromParcel,
            // or fields shift on unparceling.
            dest.writeString(this.age)
            // Nullable Ints are written as a presence flag followed by the value. A null course
            // writes 0, and course = 3 writes 1 then 3.
            if(course == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeInt(course!!) }
            dest.writeString(this.goals)
            if(study == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeInt(study!!) }
            if(mode == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeInt(mode!!) }
            dest.writeString(this.time)
            dest.writeString(this.subTheme)
            dest.writeString(this.tests)
            dest.writeString(this.exam)
            dest.writeString(this.country)
            dest.writeString(this.lang)
            dest.writeString(this.state)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ProfileMetaModel> =
                object : Parcelable.Creator<ProfileMetaModel> {
                    override fun createFromParcel(parcel: Parcel): ProfileMetaModel {
                        return ProfileMetaModel(
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else parcel.readInt(),
                            parcel.readString(),
                            if (parcel.readInt() == 0) null else parcel.readInt(),
                            if (parcel.readInt() == 0) null else parcel.readInt(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString(),
                            parcel.readString()
                        )
                    }

                    override fun newArray(size: Int): Array<ProfileMetaModel?> {
                        return arrayOfNulls(size)
                    }
                }
        }

        /**
         * Declaration order here differs from getData's order; only getData's order decides which
         * step is missing first.
         */
        enum class STEP(val value: String) {
            SELECT_COURSE("course"),
            EXAM_DATE("exam_date"),
            GOAL("goal"),
            SUB_THEME("sub_theme"),
            EXAM_MODE("mode"),
            TIME("time"),
            TEST_COUNT("test"),
            STUDY("study");
        }
    }

    /**
     * False for both null and an empty string.
     */
    fun getHasUserToken(): Boolean = !userToken.isNullOrEmpty()

    /**
     * True only when a token exists, the analytical id is non-blank, and the two differ. For
     * example, a token of "a" with an id of "b" gives true, while an id of "  " gives false.
     */
    fun isDiffUserTokens(): Boolean = getHasUserToken() && !analyticalUserId.isNullOrBlank() && userToken != analyticalUserId

    private fun putData(block: (SharedPreferences.Editor) -> Unit) {
        val editor = prefs.edit()
        block(editor)
        // commit writes on the calling thread, so the value is on disk before the setter returns.
        editor.commit()
    }
}
