package app.bible

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// The no-argument form is what the fragment manager uses when it recreates the sheet (after a
// rotation or process restore); that sheet has no listener and dismisses itself in onCreate.
class SettingsSheet(private val viewBindListener: ViewBindListener? = null) : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only when the fragment is recreated with saved state.
        savedInstanceState?.let { dismiss() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = activity
        // The inflated layout follows the app's light or dark setting rather than the host
        // activity's theme.
        val themedContext = ContextThemeWrapper(
            context,
            if (App.skin.isLightTheme) R.style.AppTheme else R.style.Fyn_AppThemeDark
        )
        val view = LayoutInflater.from(themedContext)
            .inflate(R.layout.settings_bs, container, false)

        // The listener is bound only when dialog returns non-null. Otherwise the view is returned
        // unbound.
        dialog?.let { dialog ->
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            viewBindListener?.onViewBind(view, this)
            dialog.setTitle(R.string.action_settings)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is set to 40% of the screen height, so 2000 px gives 800. The sheet container
        // background is cleared so the layout's own background shows.
        dialog?.window?.let { window ->
            val screenHeight = resources.displayMetrics.heightPixels
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                (screenHeight * 0.4).toInt()
            )
            window.findViewById<View>(R.id.design_bottom_sheet)
                ?.setBackgroundResource(android.R.color.transparent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This also fires when the view is destroyed for recreation, not only when the user
        // dismisses the sheet.
        viewBindListener?.onDismiss()
    }

    // ── Callback ──────────────────────────────────────────────────────────────
    interface ViewBindListener {
        fun onViewBind(view: View, sheet: SettingsSheet)
        fun onDismiss()
    }
}
