// Stand-in for Anko's alert-dialog DSL (anko-commons and anko-sdk, not served by any registry):
// only the members this app calls: alert { title; customView { editText { } }; positiveButton;
// negativeButton }.show(), built on android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.FrameLayout

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    var customView: View? = null
        set(value) {
            field = value
            builder.setView(value)
        }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun build(): AlertDialog = builder.create()

    fun show(): AlertDialog = builder.show()
}

/** Creates a dialog builder for this context and applies [init] to it; the caller shows it. */
fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

/** Builds the dialog's content view with [dsl], inside a FrameLayout that becomes the custom view. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    val container = FrameLayout(ctx)
    container.dsl()
    customView = container
}

/** Adds a full-width EditText, configured by [init], to this container and returns it. */
fun ViewManager.editText(init: EditText.() -> Unit): EditText {
    val editText = EditText((this as ViewGroup).context)
    editText.init()
    addView(editText, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return editText
}
