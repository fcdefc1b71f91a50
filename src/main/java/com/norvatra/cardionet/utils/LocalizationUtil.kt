/*
 * Switches the UI language at runtime by setting the JVM default locale and updating the resource
 * configuration of both the activity's base context and the application context.
 * applyLocalSelLanguage reads the saved choice from AppPreference and applies it through
 * applyLanguage.
 */
package com.norvatra.cardionet.utils

import android.app.Activity
import android.content.res.Configuration
import android.util.DisplayMetrics

import java.util.Locale

object LocalizationUtil {

  fun applyLanguage(context: Activity, language: String) {
    // The code en gets an empty-language Locale; any other code goes to Locale as given.
    val locale = if (language == "en") Locale("") else Locale(language)
    val config: Configuration = context.baseContext.resources.configuration
    val dm: DisplayMetrics = context.baseContext.resources.displayMetrics

    Locale.setDefault(locale)
    config.locale = locale

    context.baseContext.resources.updateConfiguration(config, dm)

    context.baseContext.applicationContext.resources
      .updateConfiguration(config, dm)


  }

  fun applyLocalSelLanguage(context: Activity) {
    val selectedLanguage = AppPreference.getPreference(AppPreference.PREFERENCE_SELECTED_LANGUAGE)
    // With a null or empty preference, the current locale stays as it is.
    if (!selectedLanguage.isNullOrEmpty()) {
      applyLanguage(context, selectedLanguage)

    }
  }

  fun applyDefault(context: Activity) {
  }

  fun applyDefaultLocale() {
  }

  /**
   * Each list begins with an empty entry at index 0.
   */
  val genderList = arrayListOf("", "Male", "Female", "Transgender")
  val severityList = arrayListOf("", "CRITICAL", "ABNORMAL", "NORMAL")
  val tagsList = arrayListOf("", "STEMI", "None")
}
