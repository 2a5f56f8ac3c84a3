/*
 * A vertical panel of text-style controls built in code: a font selector that opens a dialog list,
 * stroke and text color buttons, a stroke width slider, and a row of bold, italic and underline
 * switches plus alignment and emphasize buttons. Fonts are read from App's font map during
 * construction and listed through a FontListAdapter inside a MaterialDialog. setStyle loads a
 * DrawingItem into the controls and keeps it. Stroke color and width edits write into that item
 * and report it through actionListener.onItemSelected. Font, text color, switch and alignment
 * changes report the current values through onStyleApplied.
 */
package com.raltetra.bible.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import yuku.ambilwarna.AmbilWarnaDialog;

public class FontStyleView extends ActionLayout implements AdapterView.OnItemSelectedListener {

    /**
     * Set as view ids on the three alignment buttons and compared against the clicked view's id in
     * resolveAlignment, so these values must differ from each other and from the switch ids.
     */
    private final int alignCenterId = 803187179;
    private final int alignLeftId = 820390289;
    private final int alignRightId = 920399639;
    /**
     * Position of the chosen font in fonts; starts at 0, which buildLayout uses for the first
     * label, and becomes -1 when setStyle cannot find the style's font.
     */
    private int selectedIndex = 0;
    /**
     * Assigned with setId to the bold, italic and underline switches; none of them match a branch
     * in resolveAlignment.
     */
    private int boldId = 1034353;
    private int italicId = 103439912;
    private int underlineId = 10390289;
    private int emphasizeId = 10390129;
    /**
     * Current text color, white until the picker or setStyle replaces it.
     */
    private int selectedColor = Color.WHITE;

    private LinearLayout styleButtonRow;
    private SwitchCompat boldSwitch;
    private SwitchCompat italicSwitch;
    private SwitchCompat underlineSwitch;
    private ImageButton emphasizeButton;
    private ImageButton alignLeftButton, alignCenterButton, alignRightButton;

    /**
     * The item being edited; null until setStyle, and while null the stroke picker and slider
     * change nothing and report nothing.
     */
    private DrawingItem style;

    /**
     * The same list instance is handed to fontAdapter, so both see the same entries and cached
     * typefaces.
     */
    private ArrayList<FontEntry> fonts;

    private TextView fontSelectorView, strokeSizeLabel;
    private TitledImageButton strokeButton, colorButton;
    private AppCompatSeekBar strokeSeekBar;
    private ColorDrawable colorDrawable, strokeDrawable;
    /**
     * Stays null until the user picks a font or setStyle runs, and is reported as it is through
     * onStyleApplied.
     */
    private FontEntry selectedFont;

    /**
     * Holds the dialog currently on screen; onFontSelected dismisses it and sets this to null.
     */
    private MaterialDialog fontDialog;

    private FontListAdapter fontAdapter;

    /**
     * Lines up by index with fontDisplayNames: the display name at position i belongs to the file
     * at position i, and both lists hold 25 entries.
     */
    public static ArrayList<String> fontFileNames = new ArrayList<>(Arrays.asList(
            "Default Bold",
            "Default",
            "A0ADDISABEBAUNICODE_3.TTF",
            "A0TESFAUNICODE_3.TTF",
            "Addis.ttf",
            "Dire_Dawa.ttf",
            "fantuwua.ttf",
            "goffer.ttf",
            "hiwua.ttf",
            "jiret.ttf",
            "tint.ttf",
            "Transformers Movie.ttf",
            "washrab.ttf",
            "NYALA.TTF",
            "wookianos.ttf",
            "yebse.ttf",
            "yigezubisratgothic.ttf",
            "zelan.ttf",
            "Bleeding_Cowboys.ttf",
            "Brush Script.ttf",
            "garto16.ttf",
            "LOKICOLA.TTF",
            "Organo.ttf",
            "WildBasic_free.otf",
            "City of Light.ttf"
    ));

    /**
     * Keep in step with fontFileNames when adding or removing a font, since the two are matched by
     * position.
     */
    public static ArrayList<String> fontDisplayNames = new ArrayList<>(Arrays.asList(
            "Default Bold",
            "Default",
            "አዲስ አበባ",
            "ተስፋ",
            "አዲስ",
            "ድሬ ዳዋ",
            "ፋንትዋ",
            "ጎፈር",
            "ህዋ",
            "ጅረት",
            "ጥንት",
            "Transformers Movie.ttf",
            "ዋሽራ",
            "ኒያላ",
            "ውቅያኖ",
            "የብስ",
            "ይገዙ ብስራት",
            "ዘላን",
            "Bleeding_Cowboys.ttf",
            "Brush Script.ttf",
            "garto16.ttf",
            "LOKICOLA.TTF",
            "Organo.ttf",
            "WildBasic_free.otf",
            "City of Light.ttf"
    ));

    public FontStyleView(Context context) {
        this(context, null);
    }

    public FontStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public FontStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout(context);
    }

    /**
     * Null until an alignment button is pressed or setStyle copies the style's alignment.
     */
    private Layout.Alignment alignment;

    private void onStrokeClick(View view) {
        pickStrokeColor();
    }

    private void onFontClick(View view) {
        showFontDialog();
    }

    private void onStyleToggle(View view) {
        notifyStyleChanged(view);
    }

    private void notifyStrokeChanged(View view) {
        // Sends the whole style object, so the listener reads borderColor and strokeWidth from it. The
        // view argument is not used.
        if (actionListener != null) {
            actionListener.onItemSelected(style);
        }
    }

    /**
     * Passing the clicked view lets an alignment button update alignment before it is reported;
     * the color and font paths pass null and so report the current alignment. The fifth argument
     * is always false here.
     */
    private void notifyStyleChanged(View view) {
        if (actionListener != null) {
            actionListener.onStyleApplied(selectedFont, boldSwitch.isChecked(), italicSwitch.isChecked(), underlineSwitch.isChecked(), false, selectedColor, resolveAlignment(view));

        }
    }

    /**
     * A switch click carries an id that matches none of the branches, so toggling bold, for
     * example, returns the alignment as it stood.
     */
    private Layout.Alignment resolveAlignment(View view) {

        if (view == null) {
            return alignment;
        }

        if (view.getId() == alignCenterId) {
            alignment = Layout.Alignment.ALIGN_CENTER;
            updateAlignmentButtons();

        } else if (view.getId() == alignLeftId) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
            updateAlignmentButtons();
        } else if (view.getId() == alignRightId) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
            updateAlignmentButtons();
        }

        return alignment;


    }


    /**
     * The picker starts at selectedColor; OK stores the new color, repaints the swatch and reports
     * it, and cancel leaves everything unchanged.
     */
    private void pickTextColor() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), selectedColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                selectedColor = color;
                colorDrawable.setColor(color);
                colorButton.setImageDrawable(colorDrawable);

                // Null keeps the current alignment in the report.
                notifyStyleChanged(null);

            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }


    /**
     * Matches by typeface reference, not by file name. A font whose typeface is still null matches
     * the first entry whose typeface has not been loaded yet. Returns -1 for a null font or an
     * empty list.
     */
    private int indexOfFont(FontEntry font) {

        if (fonts == null || fonts.size() == 0 || font == null) {
            return -1;
        }
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).typeface == font.typeface) {
                return i;
            }
        }

        return -1;

    }

    /**
     * The picker starts at the style's border color, or black when there is no style; with no
     * style, OK changes nothing.
     */
    private void pickStrokeColor() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), style != null ? style.borderColor : Color.BLACK, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {

                if (style != null) {
                    style.borderColor = color;
                    strokeDrawable.setColor(style.borderColor);
                    strokeButton.setImageDrawable(strokeDrawable);
                    notifyStrokeChanged(null);
                }

            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        dialog.show();
    }

    private void showFontDialog() {
        fontDialog = createFontDialog();
        fontDialog.show();
    }

    /**
     * The rows come from fontAdapter, and a pick arrives through its click listener
     * (onFontSelected). The OK button only closes the dialog.
     */
    private MaterialDialog createFontDialog() {


        // Needs fonts to be non-null; an empty list gives an empty array. A null entry is listed
        // as "Error".
        CharSequence[] fontNames = new CharSequence[fonts.size()];
        for (int i = 0; i < fonts.size(); i++) {
            FontEntry font = fonts.get(i);
            fontNames[i] = font == null ? "Error" : font.fileName;
        }

        return new MaterialDialog.Builder(getContext())
                .items(fontNames)
                .adapter(fontAdapter, new LinearLayoutManager(getContext()))
                .alwaysCallSingleChoiceCallback()
                .positiveText("OK")
                .negativeText("CANCEL")

                .onPositive((dialog, which) -> {
                    dismissDialog(dialog, which);
                })
                .build();
    }

    /**
     * Closes the dialog for any action; the action argument is not used.
     */
    private static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Leaves exactly one of the three alignment buttons selected. alignment must not be null here,
     * because switching on a null enum throws NullPointerException.
     */
    private void updateAlignmentButtons() {

        switch (alignment) {

            case ALIGN_CENTER:
                alignCenterButton.setSelected(true);
                alignRightButton.setSelected(false);
                alignLeftButton.setSelected(false);
                break;
            case ALIGN_NORMAL:
                alignCenterButton.setSelected(false);
                alignRightButton.setSelected(false);
                alignLeftButton.setSelected(true);
                break;
            case ALIGN_OPPOSITE:

                alignCenterButton.setSelected(false);
                alignRightButton.setSelected(true);
                alignLeftButton.setSelected(false);
                break;



        }


    }

    /**
     * Fonts are loaded before the adapter is created because the adapter keeps this same list.
     * Controls are then added top to bottom: title, selector row, stroke label, slider, style row.
     */
    private void buildLayout(Context context) {


        this.fonts = new ArrayList<>();
        loadFonts();
        fontAdapter = new FontListAdapter(fonts, context);

        // A row click in the font dialog lands in onFontSelected.
        fontAdapter.setOnFontClickListener((position, entry) -> onFontSelected(position, entry));

        this.setOrientation(VERTICAL);

        TextView label = new TextView(context);
        label.setText("Font");
        label.getPaint().setFakeBoldText(true);

        dpToPx(3f, getResources());


        this.addView(label);

        // Weight 1 with wrap-content width lets the seven children of the style row share its
        // spare width equally.
        LinearLayout.LayoutParams styleButtonParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        styleButtonParams.gravity = Gravity.CENTER_VERTICAL;

        styleButtonParams.weight = 1;
        styleButtonParams.rightMargin = dpToPx(4, getResources());

        int paddingSmall = dpToPx(2, getResources());
        int marginSmall = dpToPx(4, getResources());

        // Zero width with weight 1 lets the selector take whatever width is left after the two 48
        // by 40 dp buttons.
        LayoutParams comboParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        comboParams.weight = 1;
        comboParams.topMargin = marginSmall;
        comboParams.bottomMargin = paddingSmall;

        LayoutParams labelLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelLayoutParams.bottomMargin = marginSmall;


        LayoutParams buttonParams = new LayoutParams(DrawingView.dpToPx(48, context.getResources()), DrawingView.dpToPx(40, context.getResources()));
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        buttonParams.leftMargin = marginSmall;



        colorButton = new TitledImageButton(getContext());
        colorButton.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
        colorButton.setBackgroundColor(Color.DKGRAY);
        colorButton.setTitle("COLOR");

        colorDrawable = new ColorDrawable(selectedColor);

        colorButton.setImageDrawable(colorDrawable);
        colorButton.setOnClickListener(this::onColorClick);

        strokeButton = new TitledImageButton(getContext());
        // The stroke swatch shows black until setStyle supplies the item's border color.
        strokeDrawable = new ColorDrawable(Color.BLACK);
        strokeButton.setTitle("STROKE");
        strokeButton.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
        strokeButton.setBackgroundColor(Color.DKGRAY);
        strokeButton.setImageDrawable(strokeDrawable);
        strokeButton.setOnClickListener(this::onStrokeClick);

        strokeSeekBar = new AppCompatSeekBar(getContext());
        // A maximum of 100 matches the progress / 100 mapping to a strokeWidth between 0 and 1.
        strokeSeekBar.setMax(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            strokeSeekBar.setSplitTrack(true);
        }
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Slider moves made before setStyle are ignored.
                if (style != null) {
                    // Maps seek bar progress 0..100 onto strokeWidth 0.0..1.0, so 35 gives 0.35.
                    // setStyle does the reverse conversion.
                    style.strokeWidth = progress / 100.0f;
                    notifyStrokeChanged(seekBar);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        LinearLayout topLevelLayout = new LinearLayout(context);
        topLevelLayout.setOrientation(HORIZONTAL);

        this.fontSelectorView = new TextView(context);
        fontSelectorView.setTextSize(17);
        fontSelectorView.setClickable(true);

        fontSelectorView.setPadding(dpToPx(5, getResources()), dpToPx(8, getResources()), dpToPx(5, getResources()), dpToPx(8, getResources()));
        fontSelectorView.setOnClickListener(this::onFontClick);

        strokeSizeLabel = new TextView(getContext());
        strokeSizeLabel.setText("Stroke size");

        topLevelLayout.addView(fontSelectorView, comboParams);
        topLevelLayout.addView(strokeButton, buttonParams);
        topLevelLayout.addView(colorButton, buttonParams);
        this.addView(topLevelLayout);
        this.addView(strokeSizeLabel);

        LayoutParams sliderParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(36, getResources()));
        sliderParams.gravity = Gravity.CENTER_VERTICAL;

        this.addView(strokeSeekBar, sliderParams);


        styleButtonRow = new LinearLayout(context);
        styleButtonRow.setOrientation(HORIZONTAL);

        boldSwitch = new SwitchCompat(context);
        boldSwitch.setTextOff("B");
        boldSwitch.setTextOn("B");
        boldSwitch.setText("B");

        boldSwitch.setId(boldId);
        boldSwitch.setOnClickListener(this::onStyleToggle);

        styleButtonRow.addView(boldSwitch, styleButtonParams);
        italicSwitch = new SwitchCompat(context);
        italicSwitch.setTextOff("I");
        italicSwitch.setTextOn("I");
        italicSwitch.setId(italicId);
        italicSwitch.setOnClickListener(this::onStyleToggle);
        italicSwitch.setText("I");

        styleButtonRow.addView(italicSwitch, styleButtonParams);
        underlineSwitch = new SwitchCompat(context);
        underlineSwitch.setTextOff("U");
        underlineSwitch.setTextOn("U");
        underlineSwitch.setId(underlineId);
        underlineSwitch.setOnClickListener(this::onStyleToggle);
        underlineSwitch.setText("U");

        styleButtonRow.addView(underlineSwitch, styleButtonParams);

        // The alignment and emphasize buttons are built with the application context, unlike the
        // switches.
        alignLeftButton = new ImageButton(getContext().getApplicationContext());
        alignLeftButton.setImageResource(R.drawable.ic_action_align_left);
        alignLeftButton.setOnClickListener(this::onStyleToggle);
        alignLeftButton.setBackgroundResource(R.drawable.selectable_button);
        alignLeftButton.setId(alignLeftId);
        styleButtonRow.addView(alignLeftButton, styleButtonParams);

        alignCenterButton = new ImageButton(getContext().getApplicationContext());
        alignCenterButton.setImageResource(R.drawable.ic_action_align_center);
        alignCenterButton.setOnClickListener(this::onStyleToggle);
        alignCenterButton.setBackgroundResource(R.drawable.selectable_button);
        alignCenterButton.setId(alignCenterId);
        styleButtonRow.addView(alignCenterButton, styleButtonParams);

        alignRightButton = new ImageButton(getContext().getApplicationContext());
        alignRightButton.setImageResource(R.drawable.ic_action_align_right);
        alignRightButton.setOnClickListener(this::onStyleToggle);
        alignRightButton.setBackgroundResource(R.drawable.selectable_button);
        alignRightButton.setId(alignRightId);
        styleButtonRow.addView(alignRightButton, styleButtonParams);


        // No click listener is attached here; callers get the button through getEmphasizeButton
        // and attach their own.
        emphasizeButton = new ImageButton(getContext().getApplicationContext());
        emphasizeButton.setImageResource(R.drawable.ic_action_emphasize);
        emphasizeButton.setContentDescription("Experimental feature to emphasize on word or phrase");

        emphasizeButton.setBackgroundResource(R.drawable.selectable_button);

        styleButtonRow.addView(emphasizeButton, styleButtonParams);

        LayoutParams styleButtonLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(styleButtonRow, styleButtonLayoutParams);

        int paddingMedium = dpToPx(6, getResources());
        this.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);



        // Needs at least one font; with an empty font map, fonts.get(0) throws
        // IndexOutOfBoundsException.
        fontSelectorView.setText(fonts.get(selectedIndex).fileName + " ▼");

        createFontDialog();

    }

    /**
     * Appends every value of App's font map in the map's iteration order, so that order decides
     * which font sits at index 0 and serves as the fallback.
     */
    private void loadFonts() {
        Map<String, FontEntry> fontMap = App.Companion.getFontMap();

        for (Map.Entry<String, FontEntry> entry : fontMap.entrySet()) {

            fonts.add(entry.getValue());


        }


    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        throw null;
    }

    /**
     * Updates the index, the chosen font and the selector's text and typeface, closes the open
     * dialog, then reports the change with the alignment left as it was.
     */
    private void onFontSelected(int position, FontEntry fontEntry) {

        // RecyclerView reports -1 for a row with no adapter position.
        if (position == -1) {
            // No selection.
            return;

        }

        selectedIndex = position;

        selectedFont = fonts.get(position);
        fontSelectorView.setText(selectedFont.fileName + " ▼");
        fontSelectorView.setTypeface(selectedFont.typeface);

        if (fontDialog != null) {
            fontDialog.dismiss();
            fontDialog = null;
        }

        notifyStyleChanged(null);


    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void onColorClick(View view) {

        pickTextColor();


    }

    /**
     * GONE removes the color and stroke controls from the layout entirely. The font selector and
     * the style row are not affected.
     */
    public void setControlsVisible(boolean visible) {

        int visibility = visible ? VISIBLE : GONE;
        colorButton.setVisibility(visibility);
        strokeButton.setVisibility(visibility);
        strokeSeekBar.setVisibility(visibility);
        strokeSizeLabel.setVisibility(visibility);

    }


    /**
     * Changes only the selector text; selectedFont, selectedIndex and the typeface stay as they
     * were. A null font is ignored.
     */
    @SuppressLint("SetTextI18n")
    public void setFontLabel(FontEntry font) {
        if (font == null) {
            return;
        }
        fontSelectorView.setText(font.fileName + " ▼");

    }

    /**
     * A null style clears the reference but leaves the controls showing the previous values.
     */
    public void setStyle(DrawingItem style) {

        this.style = style;
        if (style == null) {
            return;
        }

        selectedColor = style.textColor;
        selectedFont = style.font;
        colorDrawable.setColor(selectedColor);
        colorButton.setImageDrawable(colorDrawable);
        strokeDrawable.setColor(style.borderColor);
        strokeButton.setImageDrawable(strokeDrawable);
        // The cast truncates: a strokeWidth of 0.357 gives progress 35, which reads back as 0.35.
        int progress = (int) (style.strokeWidth * 100);
        // A changed progress calls onProgressChanged. Because style is already set, that writes
        // strokeWidth back and calls notifyStrokeChanged.
        strokeSeekBar.setProgress(progress);

        // A style with no font falls back to the first loaded font.
        if (selectedFont == null && fonts != null && fonts.size() > 0) {
            selectedFont = fonts.get(0);
        }

        // Becomes -1 when no entry shares the font's typeface object.
        selectedIndex = indexOfFont(selectedFont);

        // Needs selectedFont to be non-null, which holds if the style has a font or at least one
        // font was loaded.
        fontSelectorView.setText(selectedFont.fileName + "  ▼");
        fontSelectorView.setTypeface(selectedFont.typeface);

        boldSwitch.setChecked(style.bold);
        italicSwitch.setChecked(style.italic);
        underlineSwitch.setChecked(style.underline);

        // Copied as it stands; updateAlignmentButtons then needs it to be non-null.
        alignment = style.alignment;
        updateAlignmentButtons();

    }


    /**
     * Describes one selectable font: label is what the dialog rows show, onSdCard adds the "[SD]"
     * prefix there, and fileName is used both for the selector text and to look up the typeface.
     */
    public static class FontEntry implements Serializable {
        public File file;
        public String fileName;
        /** Not saved; it is loaded again from fileName. */
        public transient Typeface typeface;
        public boolean onSdCard = false;
        public String label = "sample";

        /**
         * Resolved once, when the class is initialised, from App's current font name.
         */
        public static FontEntry defaultFont;

        static {
            // Runs on first use of FontEntry, so App must be ready by then.
            defaultFont = App.Companion.getInstance().getFontInfo(App.Companion.getCurrentFont());
        }

    }

    public ImageButton getEmphasizeButton() {
        return emphasizeButton;
    }


    /**
     * Hides the whole bold, italic, underline, alignment and emphasize row, which collapses its
     * space in the layout.
     */
    public void hideButtonRow() {
        if (styleButtonRow != null) {
            styleButtonRow.setVisibility(GONE);
        }
    }

}
