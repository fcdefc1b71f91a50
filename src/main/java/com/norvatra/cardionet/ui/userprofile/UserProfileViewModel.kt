/*
 * Loads the stored user profile into userData and turns the saved language into a spinner position
 * when the view model is created. postValue delivers both values on the main thread, after this
 * init block finishes.
 */
package com.norvatra.cardionet.ui.userprofile

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.utils.AppPreference

class UserProfileViewModel: ViewModel() {
    val userData = MutableLiveData<UserBean>()
    val errorMessage = MutableLiveData<String>()

    val mResponse = MutableLiveData<String>()

    val languageSpinnerPosition = MutableLiveData<Int>()

    init {
        userData.postValue(AppPreference.getUserProfile())
        val selectedLanguage = AppPreference.getPreference(AppPreference.PREFERENCE_SELECTED_LANGUAGE)
        // A missing, empty or "en" value gives position 0 and "zh" gives 1. Any other code posts
        // nothing, so languageSpinnerPosition stays unset.
        if(selectedLanguage.isNullOrEmpty() || selectedLanguage == "en") {
            languageSpinnerPosition.postValue(0)
        } else if (selectedLanguage == "zh") {
            languageSpinnerPosition.postValue(1)
        }
    }

}
