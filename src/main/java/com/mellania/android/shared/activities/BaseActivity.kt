/*
 * Base screen for activities with a custom title bar (back, next and title text) that ties a
 * main-thread Handler to the resumed state and gates user input with an enabled flag. onResume
 * creates the Handler and enables controls. onPause drops every pending callback and discards the
 * Handler, so work posted through postDelayedIfReady or RetryTask.schedule while paused is
 * skipped. RetryTask runs an asynchronous operation and routes its result through handleResult. On
 * failure it reschedules itself on the UI thread.
 */
package com.mellania.android.shared.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.common.resources.R
import com.library.android.common.data.AsyncResult
import com.library.android.common.data.ResultConsumer
import common.helpers.StackTraceLogger
import java.util.regex.Pattern

@Suppress("UNCHECKED_CAST")
abstract class BaseActivity : Activity() {
    companion object {
        /**
         * 1000 * 30 gives 30000 ms, the fallback retry delay used by RetryTask.
         */
        private val timeoutMillis = 1000L * 30

        @JvmStatic
        protected val defaultTimeout: Long
            get() {
                return timeoutMillis
            }

        init {
            Pattern.compile("\\A[(?:onSuccess)(?:onFailure)]+\\(+['\"]+(.*)['\"]+\\)+\\z", Pattern.CASE_INSENSITIVE)
        }

        /**
         * Logs nothing unless the "asyncException" tag is loggable at ERROR; a null msg is printed
         * as "null", and the calling stack is logged only when non-empty.
         */
        fun logAsyncException(e: Throwable?, callingStack: List<StackTraceElement>, msg: Any?) {
            if (Log.isLoggable("asyncException", Log.ERROR)) {
                Log.e("asyncException", msg.toString(), e)
                if (!callingStack.isEmpty()) {
                    Log.e("asyncException", "Calling stack:")
                    StackTraceLogger.logStack("asyncException", callingStack)
                }
            }
        }
    }

    protected val handler: Handler?
        get() {
            return this.mHandler
        }

    private var mControlsEnabled = false
    private var mHandler: Handler? = null

    /**
     * Returns null when the launching intent carries no extras bundle.
     */
    fun getExtraString(key: String?): String? {
        val bundle = intent.extras
        bundle ?: return null
        return bundle.getString(key)
    }

    fun dismissKeyboard(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * A missing extra and an exception thrown while reading it both yield defaultValue.
     */
    fun getExtraOrDefault(key: String?, defaultValue: String): String {
        try {
            val value = getExtraString(key)
            value?.let {
                return value
            }
        } catch (ignored: Exception) {
        }
        return defaultValue
    }

    protected val titleBackButton: Button
        get() {
            return findViewById<Button>(R.id.CustomTitleBack)
        }

    protected val titleNextButton: Button
        get() {
            return findViewById<Button>(R.id.CustomTitleNext)
        }

    /**
     * Calls the platform back handling directly, so unlike onBackPressed below it does not check
     * whether controls are enabled.
     */
    fun goBack(view: View?) {
        super.onBackPressed()
    }

    open fun goNext(view: View?) {
    }

    protected val titleTextView: TextView
        get() {
            return findViewById<TextView>(R.id.CustomTitleText)
        }

    fun isControlsEnabled(): Boolean {
        return mControlsEnabled
    }

    /**
     * Self-rescheduling job: run() calls execute, whose callback lands in handleResult, which
     * either hands the value to onResultReceived or logs and reschedules through rescheduleAction.
     */
    abstract inner class RetryTask<T> : Runnable {

        private val resultCallback: ResultConsumer<T, Long>
        private val rescheduleAction: Runnable
        private var scheduled: Boolean = false

        init {
            this.resultCallback = ResultConsumer { result -> handleResult(result) }
            this.rescheduleAction = Runnable { rescheduleWithDelay() }
        }

        protected abstract fun execute(callback: ResultConsumer<T, Long>)

        /**
         * Called with -1 from rescheduleWithDelay and with the caller's delay from
         * scheduleIfNotScheduled.
         */
        abstract fun computeDelay(delayMillis: Long): Long

        protected open fun handleError(error: Throwable?, hint: Long): Boolean {
            return false
        }

        protected abstract fun onResultReceived(value: T, id: Long, reschedule: Runnable)

        fun schedule(delayMillis: Long) {
            postDelayedIfReady(this, delayMillis)
            this.scheduled = true
        }

        /**
         * The requested delay passes through computeDelay before posting, so subclasses can adjust
         * it.
         */
        fun scheduleIfNotScheduled(delayMillis: Long) {
            if (!this.scheduled) {
                schedule(computeDelay(delayMillis))
            }
        }

        /**
         * Callbacks are removed only while scheduled and a Handler exists, but the flag is always
         * cleared.
         */
        fun cancel() {
            val handler = handler
            if (this.scheduled && handler != null) {
                handler.removeCallbacks(this)
            }
            this.scheduled = false
        }

        /**
         * The flag is cleared before execute so a result arriving synchronously can schedule the
         * task again.
         */
        override fun run() {
            this.scheduled = false
            execute(this.resultCallback)
        }

        /**
         * A null result counts as a failure with hint 0. If handleError returns true, the default
         * logging and rescheduling are skipped.
         */
        private fun handleResult(result: AsyncResult<T, Long>?) {
            if (result == null || result.isFailed) {
                val error = result?.error
                val hint = result?.context ?: 0L
                if (handleError(error, hint)) {
                    return
                }
                logAsyncException(result?.error, result?.callingStack ?: emptyList(), result?.context)
                runOnUiThread(this.rescheduleAction)
                return
            } else {
                // On success the subclass receives rescheduleAction and decides whether to repeat.
                // A successful result must carry a non-null context.
                onResultReceived(result.result as T, result.context!!, this.rescheduleAction)
            }
        }

        /**
         * computeDelay(-1) only picks the delay: a return of -1 requests 5000 ms, and any other
         * value requests 30000 ms. Either value then passes through computeDelay again in
         * scheduleIfNotScheduled.
         */
        private fun rescheduleWithDelay() {
            val delayMillis = computeDelay(-1)
            scheduleIfNotScheduled(if (delayMillis == -1L) 5000L else defaultTimeout)
        }
    }

    /**
     * Does nothing while paused, when no Handler exists.
     */
    protected fun postDelayedIfReady(action: Runnable?, delayMillis: Long) {
        val handler = handler
        if (handler != null) {
            handler.postDelayed(action!!, delayMillis)
        }
    }

    protected fun enableOnUiThread(view: View?) {
        runOnUiThread {
            if (view != null) {
                view.isEnabled = true
            }
        }
    }

    protected fun toastOnUiThread(msg: CharSequence?) {
        runOnUiThread {
            Toast.makeText(this@BaseActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Back presses are ignored while controls are disabled.
     */
    override fun onBackPressed() {
        if (isControlsEnabled()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        if (this.mHandler != null) {
            // Passing null removes every pending callback and message on this Handler.
            this.mHandler!!.removeCallbacksAndMessages(null)
            this.mHandler = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Created in onResume, so it is bound to the main thread's looper.
        this.mHandler = Handler()
        setControlsEnabled(true)
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it toggles window touchability and both
     * title buttons, so the layout must contain those button ids.
     */
    open fun setControlsEnabled(enabled: Boolean) {
        if (enabled != this.mControlsEnabled) {
            this.mControlsEnabled = enabled
            if (enabled) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
            titleBackButton.isEnabled = enabled
            titleNextButton.isEnabled = enabled
        }
    }

    /**
     * Keeps the custom title text in step with the activity title.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
        super.setTitle(title)
    }
}
