/*
 * Turns a JavaScript result string into a boolean ("true" in any case gives true; anything else,
 * or null, gives false) and, only on the first result while the shared flag is unset, posts
 * KeyboardShowTask on the UI thread.
 */
package app.bridge

import android.webkit.ValueCallback

import com.jaltanex.browser.MainActivity

import kotlin.jvm.internal.Ref

class BooleanResultCallback(
    val flag: Ref.BooleanRef,
    val activity: MainActivity
) : ValueCallback<String> {

    override fun onReceiveValue(text: String?) {
        val isPortrait = text?.trim()?.toBoolean() ?: false

        if (!flag.element) {
            flag.element = true
            activity.runOnUiThread(KeyboardShowTask(activity, isPortrait))
        }
    }
}
