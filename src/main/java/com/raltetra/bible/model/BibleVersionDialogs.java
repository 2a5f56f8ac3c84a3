package com.raltetra.bible.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.bible.core.BibleLoader;
import app.bible.core.VersionListAdapter;

import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;
import com.raltetra.bible.Bible;
import com.raltetra.bible.filechooser.FileChooserActivity;
import com.raltetra.bible.filechooser.FileChooserConfig;

import java.util.ArrayList;
import java.util.List;

import app.bible.VerseUtils;

import v1.f_2;

public class BibleVersionDialogs {

    // Request code for the file chooser result
    public static int FILE_CHOOSER_REQUEST_CODE = 678;

    static void showFileChooser(Activity activity) {
        String state = Environment.getExternalStorageState();
        // The chooser opens only when external storage is mounted, either read-write or read-only.
        if ( ! Environment.MEDIA_MOUNTED.equals(state) && ! Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            new f_2.d_2(activity).k("No SD Card found.").I("OK").K();
        } else {
            FileChooserConfig fileChooserConfig = new FileChooserConfig();
            fileChooserConfig.mode = FileChooserConfig.Mode.Open;
            fileChooserConfig.initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            fileChooserConfig.title = "Choose Bible File";
            // This is a case-insensitive extension match, so "john.zbl", "NT.YES" and "old.yes.gz"
            // all qualify.
            fileChooserConfig.fileNamePattern = ".*\\.(?i:zbl|yes|yes\\.gz)";

            Intent fileChooserIntent = FileChooserActivity.createIntent(App.instanceHolder.get(), fileChooserConfig);
            activity.startActivityForResult(fileChooserIntent, FILE_CHOOSER_REQUEST_CODE);
        }
    }

    public interface OnBibleSelectedListener {
        void onSelected(final Bible bible);
    }


    private static boolean pickBibleFromList(List list, OnBibleSelectedListener listener, f_2 alertBuilder, View view, int good, CharSequence charSequence) {
        // A position of -1 means nothing was picked, so the dialog stays open. The callback
        // returns true either way.
        if (good != -1) {
            listener.onSelected((Bible) list.get(good));
            alertBuilder.dismiss();
        }
        return true;
    }

    private static void openVersions(Activity activity, f_2 alertBuilder, v1.b_2 dialogAction) {
        activity.startActivity(VersionsActivity.createIntent());
    }

    public static void showVersionPicker(Activity activity, boolean all, String selectedBible, OnBibleSelectedListener listener) {
        List<Bible> bibles = new ArrayList<>(App.instanceHolder.get().getInstalledBibles());
        bibles.addAll(BibleLoader.getAvailableBibles());
        int selectDefault = -1;
        int i = 0;
        if (all) {
            // A null at index 0 stands for the "None" entry, which is labelled at the cs loop
            // below.
            bibles.add(0, null);
        }
        // The search starts at 1 when "None" is present, skipping the null. If no name matches,
        // selectDefault stays -1 and nothing is preselected.
        if (!all || selectedBible != null) {
            for (i = all ? 1 : 0; i < bibles.size(); i++) {
                Bible b = bibles.get(i);
                if (b != null && b.getName().equals(selectedBible)) {
                    selectDefault = i;
                    break;
                }
            }
        }
        else
            selectDefault = 0;
        CharSequence[] cs = new CharSequence[bibles.size()];
        for (int j = 0; j < bibles.size(); j++) {
            Bible b = bibles.get(j);
            cs[j] = b == null ? activity.getString(R.string.split_version_none) : b.getMetadata().getDisplayName();
        }
        // The skin's colour is used only if its resource type is "color". Otherwise amber is the
        // fallback.
        int color = activity.getResources().getResourceTypeName(App.skin.getColorResId()).equals("color") ? App.skin.getColorResId() : R.color.md_amber_50;
        new f_2.d_2(activity)
                .q(cs)
                .d(color)
                .s(App.skin.getPrimaryColor())
                .r(selectDefault, (alertBuilder, view, good, charSequence) -> pickBibleFromList(bibles, listener, alertBuilder, view, good, charSequence)
                              )
                .b()
                .H(R.string.download_more_bibles)
                .F(App.skin.getAccentColor())
                .E((alertBuilder, dialogAction) -> openVersions(activity, alertBuilder, dialogAction))
                .K();
    }

    /**
     * The adapter is detached when the dialog is dismissed.
     */
    private static void onDialogDismissed(VersionListAdapter adapter, DialogInterface iface) {
        adapter.detach();
    }

    private static void openVersionsList(Activity activity, f_2 a, v1.b_2 da) {
        activity.startActivity(VersionsActivity.createIntent());
    }

    private static void onAddFromFile(Activity activity, f_2 a, v1.b_2 da) {
        BibleVersionDialogs.showFileChooser(activity);
    }

    private static void selectBible(OnBibleSelectedListener listener, f_2 dialog, Bible bible) {
        listener.onSelected(bible);
        // Dismissal is skipped when no dialog was passed in.
        if (dialog != null)
            dialog.dismiss();
    }


    /**
     * @param all             : Whether or not to include "None"
     * @param selectedVersion : name of the version to preselect
     */
    public static void showDownloadDialog(final Activity activity, boolean all, String selectedVersion, OnBibleSelectedListener listener) {

        VersionConfig.useLatest();


        final int transparentColor = VerseUtils.brightenColor(App.skin, 15);
        final VersionListAdapter adapter = new VersionListAdapter(activity);
        int resTheme = App.skin.isLight() ? R.style.AppTheme : R.style.Fyn_AppThemeDark;

        f_2 dialog = new f_2.d_2(new ContextThemeWrapper(activity, resTheme))
                .a(adapter, new LinearLayoutManager(activity))
                .c(transparentColor)
                .n(dialog1 -> onDialogDismissed(adapter, dialog1))
                .H(R.string.download_more_bibles)
                .A(R.string.add_version_from_file)
                .F(App.skin.getPrimaryColor())
                .u(App.skin.getPrimaryColor())
                .y(App.skin.getAccentColor())
                .x("SEND")
                .E((a, da) -> openVersionsList((Activity) activity, a, da))
                .D((a, da) -> onAddFromFile((Activity) activity, a, da))
                .e();


        // The negative button toggles the adapter's edit mode instead of closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final View negativeButton = ((f_2) dialogInterface).g(v1.b_2.NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        adapter.setEditMode(!adapter.isEditMode());
                    }
                });
            }
        });

        // This lambda captures the dialog built above, so picking a Bible dismisses that same
        // dialog.
        adapter.setListener(bible -> selectBible(listener, dialog, bible));
        dialog.show();

        // The list is loaded off the UI thread after the dialog is shown, and the adapter is
        // filled later through setBibleList.
        BackgroundExecutor.runInBackground(() -> populateBibleList(all, selectedVersion, adapter));

    }

    private static void populateBibleList(boolean all, String selectedVersion, VersionListAdapter adapter) {
        // Unlike showVersionPicker, a missing match here leaves position 0 selected. That is
        // "None" when all is true, otherwise the first Bible.
        int selectDefault = 0;

        ArrayList<Bible> bibles = BibleLoader.getBibles(false);
        if (all)
            bibles.add(0, null);
        if (all && selectedVersion == null) {
            selectDefault = 0;
        } else {
            // With all true, index 0 is the null "None" entry and is skipped.
            for (int i = all ? 1 : 0; i < bibles.size(); i++) {
                Bible b = bibles.get(i);
                if (b != null && b.getName().equals(selectedVersion)) {
                    selectDefault = i;
                    break;
                }
            }
        }
        // selectDefault is reassigned above, so this effectively-final copy is what the lambda
        // captures.
        final int position = selectDefault;
        // The adapter is updated back on the UI thread.
        UiThreads.runOnUiThread(() -> setBibleList(adapter, bibles, position));
    }

    private static void setBibleList(VersionListAdapter adapter, ArrayList<Bible> bibles, int position) {
        // The list is set before the position so that the index refers to the new list.
        adapter.setBibles(bibles);
        adapter.setSelectedPosition(position);
    }
}
