/*
 * Shows the dialogs through which a user picks a Bible version, either from a plain single-choice
 * list or from an adapter-backed list that is filled on a background thread. showVersionPicker
 * merges the app's loaded Bibles with those BibleLoader reports as available. showDownloadDialog
 * shows its dialog first, loads BibleLoader's list through BackgroundExecutor, and then hands that
 * list back to the UI thread to fill the VersionListAdapter. Both dialogs report the choice
 * through OnBibleSelectedListener and offer a button that opens VersionsActivity. Adding a version
 * from a file starts a chooser activity whose result returns to the calling activity under
 * FILE_CHOOSER_REQUEST_CODE.
 */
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class BibleVersionDialogs {

    // Request code for the file chooser result
    public static int FILE_CHOOSER_REQUEST_CODE = 678;

    static void showFileChooser(Activity activity) {
        String state = Environment.getExternalStorageState();
        // Storage that is mounted either writable or read-only lets the chooser open; any other
        // state only shows the message.
        if ( ! Environment.MEDIA_MOUNTED.equals(state) && ! Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            new MaterialDialog.Builder(activity).content("No SD Card found.").positiveText("OK").show();
        } else {
            FileChooserConfig fileChooserConfig = new FileChooserConfig();
            fileChooserConfig.mode = FileChooserConfig.Mode.Open;
            fileChooserConfig.initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            fileChooserConfig.title = "Choose Bible File";
            // Accepts names ending in .zbl, .yes or .yes.gz with the extension in any letter case,
            // so "kjv.YES.gz" qualifies.
            fileChooserConfig.fileNamePattern = ".*\\.(?i:zbl|yes|yes\\.gz)";

            Intent fileChooserIntent = FileChooserActivity.createIntent(App.Companion.getInstance(), fileChooserConfig);
            // The result comes back to this activity's onActivityResult with
            // FILE_CHOOSER_REQUEST_CODE, so that activity must handle the code.
            activity.startActivityForResult(fileChooserIntent, FILE_CHOOSER_REQUEST_CODE);
        }
    }

    /**
     * In showVersionPicker the Bible passed here is null when the "None" entry added for all is
     * picked.
     */
    public interface OnBibleSelectedListener {
        void onSelected(final Bible bible);
    }


    private static boolean pickBibleFromList(List list, OnBibleSelectedListener listener, MaterialDialog dialog, View view, int which, CharSequence charSequence) {
        // A which of -1 means no item is selected, so nothing is reported and the dialog stays
        // open; returning true lets the single choice stand.
        if (which != -1) {
            listener.onSelected((Bible) list.get(which));
            dialog.dismiss();
        }
        return true;
    }

    private static void openVersions(Activity activity, MaterialDialog dialog, DialogAction dialogAction) {
        activity.startActivity(VersionsActivity.createIntent());
    }

    public static void showVersionPicker(Activity activity, boolean all, String selectedBible, OnBibleSelectedListener listener) {
        // Builds a new list before appending, so the app's own Bible list is not changed by addAll
        // or the inserted null.
        List<Bible> bibles = new ArrayList<>(App.Companion.getInstance().getBibles());
        bibles.addAll(BibleLoader.getAvailableBibles());
        int selectDefault = -1;
        int i = 0;
        if (all) {
            // A null at index 0 stands for the "None" entry, which is labelled at the names loop
            // below.
            bibles.add(0, null);
        }
        // Searches from index 1 when the None slot is present. With all set and no selected name,
        // None at index 0 is preselected. With all false and a name not in the list, selectDefault
        // stays -1.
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
        CharSequence[] names = new CharSequence[bibles.size()];
        for (int j = 0; j < bibles.size(); j++) {
            Bible b = bibles.get(j);
            names[j] = b == null ? activity.getString(R.string.split_version_none) : b.getMetadata().getName();
        }
        // The skin background is used only when its resource type is "color", since
        // backgroundColorRes takes a color resource; any other type falls back to amber.
        int color = activity.getResources().getResourceTypeName(App.Companion.getSkin().getBackground()).equals("color") ? App.Companion.getSkin().getBackground() : R.color.md_amber_50;
        new MaterialDialog.Builder(activity)
                .items(names)
                .backgroundColorRes(color)
                .itemsColor(App.Companion.getSkin().getPrimaryColor())
                .itemsCallbackSingleChoice(selectDefault, (dialog, view, which, charSequence) -> pickBibleFromList(bibles, listener, dialog, view, which, charSequence)
                              )
                .alwaysCallSingleChoiceCallback()
                .positiveText(R.string.download_more_bibles)
                .positiveColor(App.Companion.getSkin().getAccentColorInt())
                .onPositive((dialog, dialogAction) -> openVersions(activity, dialog, dialogAction))
                .show();
    }

    private static void onDialogDismissed(VersionListAdapter adapter, DialogInterface iface) {
        adapter.detach();
    }

    private static void openVersionsList(Activity activity, MaterialDialog dialog, DialogAction action) {
        activity.startActivity(VersionsActivity.createIntent());
    }

    private static void onAddFromFile(Activity activity, MaterialDialog dialog, DialogAction action) {
        BibleVersionDialogs.showFileChooser(activity);
    }

    private static void selectBible(OnBibleSelectedListener listener, MaterialDialog dialog, Bible bible) {
        // The listener runs before the dialog is dismissed.
        listener.onSelected(bible);
        if (dialog != null)
            dialog.dismiss();
    }


    /**
     * @param all             : Whether or not to include "None"
     * @param selectedVersion : name of the version to preselect
     */
    public static void showDownloadDialog(final Activity activity, boolean all, String selectedVersion, OnBibleSelectedListener listener) {

        VersionConfig.useLatest();


        final int transparentColor = VerseUtils.INSTANCE.brightenColor(App.Companion.getSkin(), 15);
        final VersionListAdapter adapter = new VersionListAdapter(activity);
        int resTheme = App.Companion.getSkin().isLightTheme() ? R.style.AppTheme : R.style.Fyn_AppThemeDark;

        MaterialDialog dialog = new MaterialDialog.Builder(new ContextThemeWrapper(activity, resTheme))
                .adapter(adapter, new LinearLayoutManager(activity))
                .backgroundColor(transparentColor)
                .dismissListener(dialogInterface -> onDialogDismissed(adapter, dialogInterface))
                .positiveText(R.string.download_more_bibles)
                .neutralText(R.string.add_version_from_file)
                .positiveColor(App.Companion.getSkin().getPrimaryColor())
                .neutralColor(App.Companion.getSkin().getPrimaryColor())
                .negativeColor(App.Companion.getSkin().getAccentColorInt())
                .negativeText("SEND")
                .onPositive((dlg, action) -> openVersionsList(activity, dlg, action))
                .onNeutral((dlg, action) -> onAddFromFile(activity, dlg, action))
                .build();


        // The negative button toggles the adapter's edit mode instead of closing the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                final View negativeButton = ((MaterialDialog) dialogInterface).getActionButton(DialogAction.NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        adapter.setEditMode(!adapter.isEditMode());
                    }
                });
            }
        });

        // Set after build because the lambda needs the built dialog in order to dismiss it once a
        // Bible is picked.
        adapter.setListener(bible -> selectBible(listener, dialog, bible));
        // Shown before any data is loaded; the adapter stays empty until populateBibleList posts
        // its result.
        dialog.show();

        BackgroundExecutor.runInBackground(() -> populateBibleList(all, selectedVersion, adapter));

    }

    private static void populateBibleList(boolean all, String selectedVersion, VersionListAdapter adapter) {
        // Unlike showVersionPicker, a name that is not found leaves 0 here. For example, all true
        // with an unknown name selects None, and all false with an unknown name selects the first
        // Bible.
        int selectDefault = 0;

        ArrayList<Bible> bibles = BibleLoader.getBibles(false);
        // Inserts directly into the list BibleLoader returned, placing the None slot at index 0.
        if (all)
            bibles.add(0, null);
        if (all && selectedVersion == null) {
            selectDefault = 0;
        } else {
            for (int i = all ? 1 : 0; i < bibles.size(); i++) {
                Bible b = bibles.get(i);
                if (b != null && b.getName().equals(selectedVersion)) {
                    selectDefault = i;
                    break;
                }
            }
        }
        // Copied to a final local so the lambda can capture it.
        final int position = selectDefault;
        // Adapter updates are posted to the UI thread because this method runs on a
        // BackgroundExecutor thread.
        UiThreads.runOnUi(() -> setBibleList(adapter, bibles, position));
    }

    private static void setBibleList(VersionListAdapter adapter, ArrayList<Bible> bibles, int position) {
        // The list is set before the position so that the selected index refers to the new
        // entries.
        adapter.setBibles(bibles);
        adapter.setSelectedPosition(position);
    }
}
