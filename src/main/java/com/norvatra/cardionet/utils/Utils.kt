/*
 * Gathers the app's shared helpers: it parses server timestamps of the form
 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z' as UTC and renders them in device time or in the language stored in
 * AppPreference, builds relative-time and countdown strings, normalises gender and severity text,
 * styles snackbars, checks permissions and connectivity, rotates and shrinks images, and posts a
 * push token through NetworkClient. Most methods build a new SimpleDateFormat on each call. The
 * only shared mutable state is the lazy calendar that the Date plus and minus operators write to,
 * and getDates drives those operators through Int.days. Several parsers log a ParseException and
 * fall back to the current time, while formatTime, convertDateFormat and convertUTCtoLocalDate let
 * it reach the caller.
 */
package com.norvatra.cardionet.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import com.google.android.material.snackbar.Snackbar
import com.loopj.android.http.RequestParams
import com.norvatra.cardionet.Cardionet
import com.norvatra.cardionet.R
import com.norvatra.cardionet.activity.Status
import com.norvatra.cardionet.bean.Response
import com.norvatra.cardionet.bean.UserBean
import com.norvatra.cardionet.enums.ToastType
import com.norvatra.cardionet.extensions.formatTodayDate
import com.norvatra.cardionet.network.CallBack
import com.norvatra.cardionet.network.NetworkClient
import com.norvatra.cardionet.ui.filter.Direction

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The lint suppression covers the many SimpleDateFormat instances built without a Locale, which
 * format and parse with the device's default locale.
 */
@SuppressLint("SimpleDateFormat")
object Utils {

    const val DATE_FORMAT = "yyyy-MM-dd"
    /**
     * The trailing 'Z' is a quoted literal, so parsing does not read a zone from the string;
     * callers get UTC only because they set the formatter's timeZone to UTC. UTC_TO_LOCAL_FORMAT
     * holds the same pattern.
     */
    const val LIST_DATE_FORMATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    const val CHAT_OPEN_DATE_FORMATE = "dd-MM-yyyy"
    const val LOCAL_DATE_TIME_FORMAT = "dd MMM yyyy, hh:mm aa"
    const val UTC_TO_LOCAL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    const val TIME_FORMAT_12 = "hh:mm aa"
    const val FILTER_DATE_FORMAT = "MMM dd, yyyy"
    const val NOTIFICATION_ACTION_IGNORE = "IGNORE"
    const val NOTIFICATION_ACTION_TAKE_ACTION = "TAKE_ACTION"
    const val NOTIFICATION_ID = "NOTIFICATION_ID"
    const val NOTIFICATION_TYPE = "NOTIFICATION_TYPE"
    const val TEXT_TO_DISPLAY = "TEXT_TO_DISPLAY"

    /**
     * Each key's value equals its own name, except KEY_LEFT_GROUP, whose value is "LEFT_GROUP",
     * and KEY_OPEN_CASE_DETAILS_PAGE, whose value is "KEY_OPENCASE_DETAILS_PAGE"; code that
     * compares by value must use these exact strings.
     */
    val KEY_NEW_ACTIVITY_RECEIVED = "KEY_NEW_ACTIVITY_RECEIVED"
    val KEY_NEW_LIVELOCATION_RECEIVED = "KEY_NEW_LIVELOCATION_RECEIVED"
    val KEY_NEW_ECG = "KEY_NEW_ECG"
    val KEY_ACTIVITY = "KEY_ACTIVITY"
    val KEY_ECG_NEW_CASE_CREATED = "KEY_ECG_NEW_CASE_CREATED"
    val KEY_OPEN_CASE_ACTIVITY = "KEY_OPEN_CASE_ACTIVITY"
    val KEY_OPEN_ECG_ACTIVITY = "KEY_OPEN_ECG_ACTIVITY"
    val KEY_SHARED_LOCATION_TRACKING = "KEY_SHARED_LOCATION_TRACKING"
    val KEY_LOCATION_TRACKING = "KEY_LOCATION_TRACKING"
    val KEY_STARTED_FROM_ECG = "KEY_STARTED_FROM_ECG"
    val NEW_NOTIFICATION = "NEW_NOTIFICATION"
    val KEY_ECG_ID = "KEY_ECG_ID"
    val KEY_IMAGE_URL = "KEY_IMAGE_URL"
    val KEY_THUMB__IMAGE_URL = "KEY_THUMB__IMAGE_URL"
    val KEY_CREATE_CASE = "KEY_CREATE_CASE"
    val KEY_CASE_ID = "KEY_CASE_ID"
    val KEY_CASE = "KEY_CASE"
    val KEY_CASE_DETAILS = "KEY_CASE_DETAILS"
    val KEY_OPENED_CASE_POSITION = "KEY_OPENED_CASE_POSITION"
    val KEY_CENTERS = "KEY_CENTERS"
    val KEY_USER_ID = "KEY_USER_ID"
    val KEY_CENTER_ID = "KEY_CENTER_ID"
    val KEY_OPEN_CASE_DETAIL_PAGE_WITH_CASE_ID = "KEY_OPEN_CASE_DETAIL_PAGE_WITH_CASE_ID"
    val KEY_CASE_ACCEPTED = "KEY_CASE_ACCEPTED"
    val KEY_CASE_ACTION = "KEY_CASE_ACTION"
    val KEY_CASE_ACTION_SELECTED = "KEY_CASE_ACTION_SELECTED"
    val KEY_OPEN_CASE_DETAILS_PAGE = "KEY_OPENCASE_DETAILS_PAGE"
    val KEY_NEW_CASE = "KEY_NEW_CASE"
    val KEY_EDIT_CASE_DETAILS = "KEY_EDIT_CASE_DETAILS"
    val KEY_NEW_ECG_ARRIVED = "KEY_NEW_ECG_ARRIVED"
    val KEY_LEFT_GROUP = "LEFT_GROUP"
    val KEY_USER_REMOVED_CASE = "KEY_USER_REMOVED_CASE"
    val KEY_USER_REMOVED_CASE_MESSAGE = "KEY_USER_REMOVED_CASE_MESSAGE"

    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11, so these English
     * abbreviations appear whatever language the user has selected.
     */
    private val months = arrayOf(
        "Jan", "Feb", "Mar", "Apr", "May",
        "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )

    /**
     * Shared by the Date plus and minus operators below; each call overwrites its time, so the
     * Date returned is only valid until the next call.
     */
    private val calendar: Calendar by lazy {
        Calendar.getInstance()
    }

    // region : Generic utilities

    @Synchronized
    fun getDateTimeToShow(dateTime: String?, format: String): String {
        // Null or empty input gives the placeholder " --- " instead of a date.
        if (dateTime.isNullOrEmpty()) return " --- "
        val df = SimpleDateFormat(format)
        df.timeZone = TimeZone.getTimeZone("UTC")
        val c: Calendar = Calendar.getInstance()
        try {
            // If parsing fails, c keeps the current time, so the caller gets today's date rather
            // than an error.
            c.time = df.parse(dateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Only the date part is returned, in LONG style for the selected language; any time in the
        // input is dropped.
        return getDateFormatedDate(c.time)
    }

    @Synchronized
    fun getTimeToShow(dateTime: String?): String {

        if (dateTime.isNullOrEmpty()) return " --- "
        // The selected language changes only the locale used to parse the input; the output comes
        // from getTimeFromCalendar and is not localised.
        val selectedLanguage = AppPreference.getPreference(AppPreference.PREFERENCE_SELECTED_LANGUAGE)
        val df: SimpleDateFormat = if (selectedLanguage.isNullOrEmpty() || selectedLanguage == "en")
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        else
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale(selectedLanguage))
        df.timeZone = TimeZone.getTimeZone("UTC")
        val c: Calendar = Calendar.getInstance()
        try {
            // After parsing, the instant is read through a Calendar in the device time zone, so
            // the hours shown are local hours. An unparsable string leaves the current time in
            // place.
            c.time = df.parse(dateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return getTimeFromCalendar(c)
    }

    private fun getTimeFromCalendar(c: Calendar): String {
        val today = Calendar.getInstance()

        // Date
        val dayText = if (c[Calendar.DATE] < 10) {
            "0" + c[Calendar.DATE]
        } else {
            c[Calendar.DATE].toString()
        }
        val addDate = c[Calendar.DATE] == today[Calendar.DATE] &&
                c[Calendar.MONTH] == today[Calendar.MONTH] &&
                c[Calendar.YEAR] == today[Calendar.YEAR]
        if (!addDate) {
            today.add(Calendar.DATE, -1)
        }

        // Hour
        val hours = c[Calendar.HOUR].let { if (it == 0) 12 else it }
        return "${if (hours < 10) "0$hours" else hours.toString()}:${if (c[Calendar.MINUTE] < 10) {
            "0" + c[Calendar.MINUTE]
        } else {
            c[Calendar.MINUTE].toString()
        }}${if (c[Calendar.HOUR_OF_DAY] > 11) " PM" else " AM"}"
    }

    /**
     * Takes a day in dd-MM-yyyy form, read in the device time zone, and returns the localised
     * "today" or "yesterday" string, or "Mon dd, yyyy" for any other day.
     */
    fun getDateToShow(dateStamp: String): String {
        var addDate: Int

        if (dateStamp.isEmpty()) return " --- "

        val df = SimpleDateFormat("dd-MM-yyyy")
        df.timeZone = TimeZone.getDefault()
        val messageCalendar: Calendar = Calendar.getInstance()
        try {
            // An unparsable stamp leaves messageCalendar at the current time, so the result is the
            // "today" string.
            messageCalendar.time = df.parse(dateStamp)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Today
        var dateTextToShow = ""
        val c: Calendar = Calendar.getInstance()

        // Date
        val dayText =
            if (messageCalendar[Calendar.DATE] < 10) {
                "0" + messageCalendar[Calendar.DATE]
            } else {
                messageCalendar[Calendar.DATE].toString()
            }
        // addDate works as a small code: 0 means same day as now, 1 means the day before, and -1
        // means any other day. It is set in two passes because c is moved back a day only after
        // the same-day test fails.
        addDate = if (messageCalendar[Calendar.DATE] == c[Calendar.DATE] &&
            messageCalendar[Calendar.MONTH] == c[Calendar.MONTH] &&
            messageCalendar[Calendar.YEAR] == c[Calendar.YEAR]
        ) {
            0
        } else {
            -1
        }
        if (addDate == -1) {
            // Calendar.add rolls over month and year bounds, so on the first of a month the
            // yesterday check correctly compares against the last day of the previous month.
            c.add(Calendar.DATE, -1)
            addDate = if (messageCalendar[Calendar.DATE] == c[Calendar.DATE] &&
                messageCalendar[Calendar.MONTH] == c[Calendar.MONTH] &&
                messageCalendar[Calendar.YEAR] == c[Calendar.YEAR]
            ) {
                1
            } else {
                -1
            }
        }
        when (addDate) {
            0 -> dateTextToShow = Cardionet.instance.getString(R.string.text_today)
            1 -> dateTextToShow = Cardionet.instance.getString(R.string.text_yesterday)
            -1 -> dateTextToShow =
                "${months[messageCalendar[Calendar.MONTH]]} $dayText, ${messageCalendar[Calendar.YEAR]}"
        }
        return dateTextToShow
    }

    @Synchronized
    fun getTimeStamp(): String {
        // Formats the current instant in UTC with a literal Z, in the same shape the UTC parsers
        // in this object read.
        val tsFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        tsFormat.timeZone = TimeZone.getTimeZone("UTC")
        return tsFormat.format(Calendar.getInstance().time)
    }

    private fun getDateTimeFromCalendar(c: Calendar, isShowYesterday: Boolean): String {
        val today = Calendar.getInstance()

        // Date
        val dayText =
            if (c[Calendar.DATE] < 10) "0" + c[Calendar.DATE] else c[Calendar.DATE].toString()
        // Same today and yesterday test as getDateToShow: 0 for today, 1 for yesterday, -1
        // otherwise. The date prefix is empty for today, so the result then starts with a space.
        var addDate = if (c[Calendar.DATE] == today[Calendar.DATE] &&
            c[Calendar.MONTH] == today[Calendar.MONTH] &&
            c[Calendar.YEAR] == today[Calendar.YEAR]
        ) {
            0
        } else {
            -1
        }
        if (addDate == -1) {
            today.add(Calendar.DATE, -1)
            if (c[Calendar.DATE] == today[Calendar.DATE] &&
                c[Calendar.MONTH] == today[Calendar.MONTH] &&
                c[Calendar.YEAR] == today[Calendar.YEAR]
            ) {
                addDate = 1
            }
        }
        val dateTextToShow: String = when (addDate) {
            0 -> {
                ""
            }
            1 -> {
                (if (isShowYesterday) "Yesterday" else "$dayText ${months[c[Calendar.MONTH]]}")
            }
            else -> {
                "$dayText ${months[c[Calendar.MONTH]]}"
            }
        }

        // Hour
        val hours = c[Calendar.HOUR].let { if (it == 0) 12 else it }

        return "$dateTextToShow ${if (hours < 10) "0$hours" else hours.toString()}:${
            if (c[Calendar.MINUTE] < 10) {
                "0" + c[Calendar.MINUTE]
            } else {
                c[Calendar.MINUTE].toString()
            }
        }${if (c[Calendar.HOUR_OF_DAY] > 11) " PM" else " AM"}"
    }

    /**
     * Expects epoch milliseconds as a decimal string; toLong happens before the try block.
     */
    fun getEllipsedTime(timestamp: String): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp.toLong()
        try {
            val current = Calendar.getInstance().timeInMillis
            val diff = current - cal.timeInMillis
            // The difference is split into whole days plus the hours, minutes and seconds left
            // over. For example, 3,900,000 ms gives days 0, hours 1 and minutes 5, so the result
            // is "1 hr 5 mins ago".
            val seconds = (diff / 1000 % 60).toInt()
            val minutes = (diff / (60 * 1000) % 60).toInt()
            val hours = (diff / (60 * 60 * 1000) % 24).toInt()
            val days = (diff / (24 * 60 * 60 * 1000)).toInt()

            // The branches run from largest unit to smallest, so any difference of at least a day
            // never reaches the hour text; a difference of 24 to 48 hours gives "yesterday".
            return when {
                days == 1 -> {
                    "yesterday"
                }
                days > 1 -> {
                    "$days days ago"
                }
                hours == 1 -> {
                    "$hours hr $minutes mins ago"
                }
                hours > 1 -> {
                    "$hours hrs ago"
                }
                minutes >= 1 -> {
                    "$minutes mins ago"
                }
                // Under a minute, less than 30 seconds gives "seconds ago", while 45 seconds gives
                // "45 secs ago".
                seconds < 30 -> {
                    "seconds ago"
                }
                else -> {
                    "$seconds secs ago"
                }
            }
        } catch (t: ParseException) {
            t.printStackTrace()
        }
        return getDateTimeToShow(timestamp, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isPasswordValid(password: String): Boolean {
        // Only the length is checked: six or more characters of any kind pass.
        return password.length >= 6
    }

    /**
     * Returns the dialog without showing it, so the caller must call show() and later dismiss it.
     * The progress_dialog layout must contain titleTV and messageTV.
     */
    fun getProgressLoader(context: Context, title: String, message: String): Dialog {
        val progressDialog = Dialog(context)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.setContentView(R.layout.progress_dialog)
        progressDialog.findViewById<TextView>(R.id.titleTV).text = title
        progressDialog.findViewById<TextView>(R.id.messageTV).text = message
        return progressDialog
    }

    fun showSuccessToast(activity: Activity, msg: String) {
        // android.R.id.content is the activity's root content view, so the snackbar attaches to
        // the whole screen.
        val view: View = activity.findViewById(android.R.id.content)
        showSnackBar(view, activity, msg, ToastType.SUCCESS)
    }

    fun showWarningToast(activity: Activity, msg: String) {
        val view: View = activity.findViewById(android.R.id.content)
        showSnackBar(view, activity, msg, ToastType.WARNING)
    }

    fun showErrorToast(activity: Activity, msg: String) {
        val view: View = activity.findViewById(android.R.id.content)
        showSnackBar(view, activity, msg, ToastType.ERROR)
    }

    fun showSnackBar(
        parentView: View,
        context: Context,
        message: String,
        toastType: ToastType? = null
    ) {
        val snackBar = Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT)
        val childView = snackBar.view

        // A null toastType, or ERROR, selects colorAbnormal; only SUCCESS and WARNING map to other
        // colours.
        val color = ContextCompat.getColor(
            context, when (toastType) {
                ToastType.SUCCESS -> R.color.colorNormal
                ToastType.WARNING -> R.color.colorWarning
                else -> R.color.colorAbnormal
            }
        )
        snackBar.view.setBackgroundColor(color)

        // Styling the message text
        val textView =
            childView.findViewById<TextView>(com.norvatra.cardionet.R.id.snackbar_text)

        textView.typeface = Typeface.SANS_SERIF
        textView.setPadding(16, 0, 10, 0)
        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.error_message_text))
        textView.maxLines = 3

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        params.setMargins(0, 0, 0, 0)
        textView.layoutParams = params
        textView.setTextColor(ContextCompat.getColor(context, R.color.white))

        // Showing the Snackbar
        snackBar.show()
    }

    /**
     * Returns true below API 23 or when context is null, without checking anything. Otherwise it
     * returns false as soon as one permission is not granted, and returns true for an empty
     * permission list.
     */
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // The view only supplies the window token; any view in the focused window will do.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /*
    ==============================================================
                            REGISTER TOKEN
     ==============================================================
      */
    fun uploadNotificationToken(
        token: String?,
        context: Context,
        userBean: UserBean,
        provider: String?
    ) {
        // The token is sent as notificationId even when it is null. The provider field is added
        // only when a provider is given, which is how the server is told which push service the
        // token belongs to.
        val requestParams = RequestParams()
        requestParams.put("notificationId", token)
        requestParams.put("os", "android")
        provider?.let {
            requestParams.put("provider", it)
        }

        NetworkClient.postMethod(
            context,
            object : CallBack {
                override fun <T> successResponse(responseObject: T, apiId: Int, statusCode: Int) {
                    Log.d("baiduTokenSync", "success")
                    // A null or empty provider marks the FCM token as synced; any other provider
                    // marks BAIDU_ID_SYNCED. Nothing is stored on failure, so the flag stays
                    // unset.
                    if (provider.isNullOrEmpty() == true) {
                        AppPreference.setPreference(AppPreference.FCM_ID_SYNCED, "FCM_ID_SYNCED")
                    } else {
                        AppPreference.setPreference(AppPreference.BAIDU_ID_SYNCED, "BAIDU_ID_SYNCED")
                    }
                }

                override fun failureResponse(jsonResponse: String, apiId: Int, statusCode: Int) {
                    Log.d("baiduTokenSync", "failure $jsonResponse")
                }
            },
            requestParams, NetworkClient.POST_FCM_TOKEN_API,
            NetworkClient.POST_FCM_TOKEN_API_ID, userBean, Response::class.java
        )
    }

    /**
     * Decodes the image, undoes its EXIF rotation, halves it when it is large, and writes it as
     * JPEG at quality 90 over the file at the uri's own path. The uri must therefore carry a
     * file-system path.
     */
    fun compressImageFromBitmap(imageUri: Uri, context: Context): File? {
        var bitmap =
            getBitmapWithOriginalOrientation(context, imageUri)
        bitmap = resizeBitmapFromUri(bitmap)
        Log.d("IMAGECOMPRESSION" , "WXH: " + bitmap.width + "X" + bitmap.height + imageUri.path)

        // A uri with no path returns null, but only after the bitmap has already been decoded from
        // it.
        if (imageUri.path != null) {
            val imageFile = File(imageUri.path!!)
            // createNewFile does nothing if the file already exists; FileOutputStream then
            // truncates it, so the original bytes are replaced.
            imageFile.createNewFile()

            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
            val bitmapdata = bos.toByteArray()

            //write the bytes in file
            val fos = FileOutputStream(imageFile)
            fos.write(bitmapdata)
            fos.flush()
            fos.close()
            return imageFile
        }
        return null
    }

    @Throws(IOException::class)
    private fun getBitmapWithOriginalOrientation(context: Context, imageUri: Uri): Bitmap {
        // The content resolver stream is closed by use once decoding finishes.
        val srcBitmap = context.contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }

        val width = srcBitmap.width
        val height = srcBitmap.height

        // The orientation is read from the uri's path, not from the stream, so this needs the same
        // file-backed uri as the decode above.
        val exif = ExifInterface(File(imageUri.path!!))
        val orientationString:String? = exif.getAttribute(ExifInterface.TAG_ORIENTATION)
        // A missing orientation tag counts as ORIENTATION_NORMAL, and any value other than the
        // three rotations below leaves the angle at 0, so mirrored orientations are not corrected.
        val orientation = if(orientationString!=null) orientationString.toInt() else ExifInterface.ORIENTATION_NORMAL

        var rotationAngle = 0f
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90f
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180f
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270f

        val matrix = Matrix()
        matrix.postRotate(rotationAngle)

        // With a 90 or 270 degree matrix, createBitmap returns a bitmap whose width and height are
        // swapped; filter=true smooths the resampling.
        return Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true)
    }

    private fun resizeBitmapFromUri(srcBitmap: Bitmap): Bitmap {
        var scaledBitmap = srcBitmap
        val width = srcBitmap.width
        val height = srcBitmap.height
        // The image is halved only when both sides exceed 720. For example, 4000x3000 becomes
        // 2000x1500, while 1280x720 stays as it is because its height is not above 720.
        if (width > 720 && height > 720) {
            scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, width / 2, height / 2, true)
        }
        return scaledBitmap
    }

    //bytes to bitmap
    @Synchronized
    fun getPhoto(image: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(image, 0, image.size)
    }

    fun getFullGenderToShow(gender: String?): String {
        return when {
            gender.isNullOrEmpty() -> "-"
            // Single-letter codes are matched case-insensitively after trimming, so "m", " F " and
            // "t" become the localised, upper-cased word, while any other single letter is simply
            // upper-cased.
            gender.trim().length == 1 -> {
                when {
                    gender.trim().startsWith("M", true) -> {
                        Cardionet.instance.getString(R.string.text_male).uppercase()
                    }
                    gender.trim().startsWith("F", true) -> {
                        Cardionet.instance.getString(R.string.text_female).uppercase()
                    }
                    gender.trim().startsWith("T", true) -> {
                        Cardionet.instance.getString(R.string.text_transgender).uppercase()
                    }
                    else -> {
                        gender.uppercase()
                    }
                }
            }
            else -> {
                // Longer values match only these exact spellings; "male" or "TRANSGENDER" fall
                // through and come back upper-cased but not localised.
                when (gender) {
                    "MALE", "Male" -> {
                        Cardionet.instance.getString(R.string.text_male).uppercase()
                    }
                    "FEMALE", "Female" -> {
                        Cardionet.instance.getString(R.string.text_female).uppercase()
                    }
                    else -> {
                        gender.uppercase()
                    }
                }
            }
        }
    }

    fun getGenderFirstCharacter(gender: String?): String {
        var genderToShow = "-"
        if (gender.isNullOrEmpty()) return genderToShow
        else {
            try {
                // A whitespace-only value trims to empty, so indexing throws, and the catch leaves
                // the "-" default.
                genderToShow = gender.trim()[0].toString().uppercase()
            } catch (ex: Exception) {
            }
        }
        return genderToShow
    }

    fun getPreselectedGenderIndex(gender: String?): Int {
        // 0 stands for empty or unrecognised input, and 1, 2 and 3 for values starting with M, F
        // or T in any case after trimming.
        return when {
            gender.isNullOrEmpty() -> 0
            gender.trim().startsWith("M", true) -> {
                1
            }
            gender.trim().startsWith("F", true) -> {
                2
            }
            gender.trim().startsWith("T", true) -> {
                3
            }
            else -> {
                0
            }
        }
    }

    private fun getDateFormatedDate(time: Date): String {
        val selectedLanguage = AppPreference.getPreference(AppPreference.PREFERENCE_SELECTED_LANGUAGE)
        // No stored language, or "en", uses the device's default locale for the LONG date style;
        // any other code is used as the locale's language.
        val format = if (selectedLanguage.isNullOrEmpty() || selectedLanguage == "en")
            SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG)
        else
            SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale(selectedLanguage))
        return format.format(time)
    }

    fun getGenderFromString(
        context: Context,
        gender: String?
    ): String {
        // contains is case-sensitive, so "female" has no "F" or "M" and returns its first
        // character "f", while an empty string returns "-".
        var mGender = ""
        if (gender != null) {
            // Female is checked first because "FEMALE" also contains "M"
            if (gender.contains("F") || gender.contains("Female")) mGender = context.getString(R.string.title_female)
            else if (gender.contains("M") || gender.contains("Male")) mGender = context.getString(R.string.title_male)
            else mGender = "${gender.firstOrNull() ?: '-'}"
        } else {
            mGender = "-"
        }
        return mGender
    }
    enum class Gender {
        MALE, FEMALE;

        /**
         * Gives the one-letter code for the value, matching the first letters tested in getGender.
         */
        fun getShortGenderName(): String {
            return when(this){
                MALE -> "M"
                FEMALE -> "F"
            }
        }
    }

    fun getGender(
        gender: String?
    ): Gender? {
        if (gender != null) {
            // Female is checked first because "FEMALE" also contains "M"
            when {
                // Anything without an upper-case F or M, such as "Transgender" or "female",
                // returns null.
                gender.contains("F") || gender.contains("Female") -> {
                    return Gender.FEMALE
                }
                gender.contains("M") || gender.contains("Male") -> {
                    return Gender.MALE
                }
            }
        }
        return null
    }


    fun getSeverityFromString(severity: String?): String {
        return when {
            severity.isNullOrEmpty() -> {
                ""
            }
            else -> {
                // Only these three spellings of each level are mapped, so "NorMal" is returned
                // unchanged. The empty branch below only catches "-" and "NULL", since an empty
                // input has already returned above.
                when (severity) {
                    "NORMAL", "Normal", "normal" -> {
                        Status.NORMAL.name
                    }
                    "ABNORMAL", "abnormal", "Abnormal" -> {
                        Status.ABNORMAL.name
                    }
                    "CRITICAL", "critical", "Critical" -> {
                        Status.CRITICAL.name
                    }
                    "", "-", "NULL" -> {
                        ""
                    }
                    else -> {
                        severity
                    }
                }
            }
        }
    }

    @Throws(ParseException::class)
    fun formatTime(
        time: String,
        is24HourFormat: Boolean? = null,
        utcTimeFormat: String = "HH:mm'Z'"
    ): String {
        // is24HourFormat must be true to read "HH:mm"; null or false both read "hh:mm aa".
        val localSdf: SimpleDateFormat =
            SimpleDateFormat(if (is24HourFormat == true) "HH:mm" else "hh:mm aa")
        // The input is a local time of day. A string that does not fit "HH:mm" or "hh:mm aa"
        // throws ParseException to the caller.
        localSdf.timeZone = TimeZone.getDefault()

        // A time with no date parses onto the epoch day, so the UTC result uses the device zone's
        // offset on that day. For example, in a zone at UTC+05:30 with no daylight saving, "10:00
        // AM" becomes "04:30Z".
        val itemDate: Date? = localSdf.parse(time)
        itemDate?.let {
            val utcSdf: SimpleDateFormat = SimpleDateFormat(utcTimeFormat)
            utcSdf.timeZone = TimeZone.getTimeZone("UTC")
            return utcSdf.format(itemDate)
        }
        return ""
    }

    /**
     * period holds a Calendar field constant and value an amount to add to it, in the form
     * Calendar.add takes.
     */
    data class Period(
        val period: Int,
        val value: Int
    )

    /**
     * For example, 7.days is Period(DAY_OF_MONTH, 7), which plus and minus pass straight to
     * Calendar.add.
     */
    val Int.days: Period
        get() = Period(Calendar.DAY_OF_MONTH, this)

    infix fun Date.minus(duration: Period): Date {
        calendar.time = this
        // The amount is negated rather than the field changed, so minus is plus with the sign
        // reversed and takes the same month and year rollover.
        calendar.add(duration.period, -duration.value)
        return calendar.time
    }

    infix fun Date.plus(duration: Period): Date {
        calendar.time = this
        calendar.add(duration.period, duration.value)
        return calendar.time
    }

    /**
     * Both formats use the default locale and the device time zone, so only the text layout
     * changes and no zone shift happens. Empty input gives null, and a ParseException reaches the
     * caller.
     */
    fun convertDateFormat(fromFormat: String, toFormat: String, dateString: String): String? {
        if (dateString.isNotEmpty()) {
            SimpleDateFormat(fromFormat, Locale.getDefault()).parse(dateString)?.let { date ->
                return SimpleDateFormat(toFormat, Locale.getDefault()).format(date)
            }
            return null
        }
        return null
    }

    fun formatDateTimeToCurrentLocale(
        time: String?,
        toFormat: String = "dd-MM-yy, hh:mm aa"
    ): String? {
        // Null or empty input gives null, while any failure in parsing or formatting gives an
        // empty string, so callers see two different "no value" results.
        if (time.isNullOrEmpty()) return null
        try {
            val localSdf: SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            localSdf.timeZone = TimeZone.getTimeZone("UTC")
            val itemDate: Date? = localSdf.parse(time)
            itemDate?.let {
                return SimpleDateFormat(toFormat, Locale.getDefault()).apply {
                    val dateFormatSymbols = DateFormatSymbols()
                    // The AM and PM markers are forced to these English strings whatever the
                    // default locale provides, while month names still follow the locale.
                    dateFormatSymbols.amPmStrings = arrayOf("AM", "PM")
                    dateFormatSymbols.let {
                        this.dateFormatSymbols = it
                    }
                    timeZone = TimeZone.getDefault()
                }.format(it)
            }
        } catch (ex: Exception) {
        }
        return ""
    }

    @Throws(ParseException::class)
    private fun millisecondsFromDateExact(dateText: String?, format: String): Long? {
        return dateText?.let {
            // Parses in the device time zone and default locale. A ParseException propagates, and
            // null input gives null.
            SimpleDateFormat(format, Locale.getDefault()).parse(it)?.time
        }
    }

    fun millisecondsFromDate(dateText: String?, format: String): Long? {
        return dateText?.let {
            (SimpleDateFormat(format, Locale.getDefault()).parse(it)?.time)?.let {
                // Adds 86,400,000 ms, which is one day, so a date-only text such as yyyy-MM-dd
                // yields the midnight after that day rather than the midnight that starts it.
                it + 86400000
            }
        }
    }

    fun getDates(
        dateString: String?,
        pattern: String? = "yyyy-MM-dd",
        dateRange: Int,
        direction: Direction
    ): String? {
        // Both directions move dateString by dateRange days and format the result back with the
        // same pattern; null input or a null pattern gives null.
        when (direction) {
            Direction.BACKWARD -> {
                dateString?.let { dateToParse ->
                    SimpleDateFormat(pattern).parse(dateToParse)?.let { parsedDate ->
                        return pattern?.let {
                            (parsedDate minus dateRange.days).formatTodayDate(
                                it
                            )
                        }
                    }
                }
                return null
            }
            Direction.FORWARD -> {

                dateString?.let { dateToParse ->
                    SimpleDateFormat(pattern).parse(dateToParse)?.let { parsedDate ->
                        if ((parsedDate plus dateRange.days).time < Date().time)
                            return pattern?.let {
                                (parsedDate plus dateRange.days).formatTodayDate(
                                    it
                                )
                            }
                        else
                            return pattern?.let {
                                Date().formatTodayDate(it)
                            }
                    }
                }
                return null
            }
        }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val networkManager: ConnectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // Below API 23 this always reports no connection. From API 23 it needs an active network
        // with cellular, Wi-Fi or Ethernet transport; whether that network actually reaches the
        // internet is not checked.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val capabilities: NetworkCapabilities? = networkManager.getNetworkCapabilities(networkManager.activeNetwork)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                    || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                    || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        } else {
            false
        }
    }

    fun dateFromMilliseconds(value: Long, format: String): String {
        // The value is treated as epoch milliseconds and formatted in the device time zone and
        // default locale.
        return SimpleDateFormat(format, Locale.getDefault()).format(value)
    }

    fun getTimeInMillisecs(dateTime: String?): Long {
        // Null or empty input gives 0, while an unparsable string falls through with the current
        // time in milliseconds.
        if (dateTime.isNullOrEmpty()) return 0
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        df.timeZone = TimeZone.getTimeZone("UTC")
        val c: Calendar = Calendar.getInstance()
        try {
            c.time = df.parse(dateTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return c.timeInMillis
    }

    fun formatCountDownTime(millisUntilFinished: Long): String {
        // Shows the minutes within the current hour and the seconds within the current minute. For
        // example, 125,000 ms gives "02:05", but 3,725,000 ms, which is 1 h 2 min 5 s, also gives
        // "02:05" because the hours are not shown.
        return String.format("%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        )
    }

    //region UTC to LocalTime
    @Throws(ParseException::class)
    fun convertUTCtoLocalDate(
        dateTime: String?, fromFormat: String = UTC_TO_LOCAL_FORMAT,
        toFormat: String = LOCAL_DATE_TIME_FORMAT
    ): String? {
        // Null input gives null. Otherwise the text is parsed in UTC and printed in the device
        // zone, and a ParseException reaches the caller.
        dateTime?.let {
            val formatUTC: SimpleDateFormat = SimpleDateFormat(fromFormat)
            formatUTC.timeZone = TimeZone.getTimeZone("UTC")
            val date = formatUTC.parse(it)
            // With the default toFormat, LOCAL_DATE_TIME_FORMAT, the result looks like "05 Mar
            // 2021, 04:30 PM" in the device's time zone, with month and marker text from the
            // default locale.
            val formatLocal: SimpleDateFormat = SimpleDateFormat(toFormat)
            formatLocal.timeZone = TimeZone.getDefault()
            return date?.let {
                formatLocal.format(date)
            }
        }
        return null
    }

}
