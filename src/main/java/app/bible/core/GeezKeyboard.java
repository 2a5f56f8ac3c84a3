/*
 * Draws an on-screen keyboard as a vertical stack of button rows and writes key presses into one
 * attached EditText. attachTo binds the field and hides the system soft keyboard. Every key sends
 * its touches to onTouch, and handleKeyPress edits the field's text at the cursor. Tapping a main
 * key inserts its character and fills the top row with eight related characters; the next tap on
 * one of those replaces the inserted character, a two-step state kept in shiftState. codeMap links
 * each generated button id to the code point it started from.
 */
package app.bible.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.bible.Skin;

import com.fynsystem.amharic_bible.R;
import com.raltetra.bible.App;

public class GeezKeyboard extends LinearLayout implements View.OnTouchListener {

    private int keyHeight;
    Context context;
    LinearLayout.LayoutParams keyParams, rowParams;
    private LinearLayout.LayoutParams spaceParams;
    /**
     * Maps a generated button id to the code point on that button; handleKeyPress reads it to
     * derive top-row characters, and an unknown id yields 0.
     */
    SparseIntArray codeMap;
    /**
     * buttonRow is the top row of 11 keys whose text changes with each main or geeznum press;
     * bottomRow is added last and gets no keys in this class.
     */
    LinearLayout buttonRow, bottomRow;
    Typeface typeface;
    EditText inputField;

    /**
     * Code points for the main keys in row order, 11 per row: the 37 codes fill rows one to three
     * and the first four keys of row four. The second-to-last code is tagged geeznum, every other
     * one main.
     */
    Integer[] codes = {4608, 4616, 4624, 4632, 4640, 4648, 4656, 4664, 4672, 4704, 4712,
            4720, 4728, 4736, 4752, 4760, 4768, 4776, 4792, 4808, 4816, 4824, 4832, 4840,
            4848, 4864, 4872, 4896, 4904, 4912, 4920, 4928, 4936, 4944, 4960, 48, 35};
    /**
     * Each seed is a main key's code; when that key is pressed, the eighth top-row key shows the
     * paired char value instead of seed plus 7.
     */
    int vowelSeedA = 4776, vowelCharA = 4787, vowelSeedB = 4672, vowelCharB = 4683;
    /**
     * Source of view ids; getUID increments before returning, so the first id handed out is
     * 100238.
     */
    int uidCounter = 100237;
    int vowelSeedC = 4872, vowelCharC = 4883, vowelSeedD = 4736, vowelCharD = 4747;
    /**
     * Labels and tags of the four special keys, in order: switch to the system keyboard, space,
     * backspace and enter. handleKeyPress picks the action by matching a key's tag against these
     * same objects.
     */
    String[] specialLabels = {"\u2328\ufe0e", " _____ ", "←", "↩"};
    /**
     * 1 right after a main key inserted its character, so the next top-row tap replaces that
     * character; 0 otherwise.
     */
    private int shiftState = 0;

    public GeezKeyboard(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Recursively removes touch and click listeners from the whole tree and empties every group,
     * so after detach the keyboard holds no keys. A non-group view returns at once.
     */
    private void clearListeners(View view) {
        if (view == null || !(view instanceof ViewGroup)) return;

        view.setOnTouchListener(null);
        view.setOnClickListener(null);

        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i) instanceof ViewGroup) {
                clearListeners(((ViewGroup) view).getChildAt(i));
            } else {
                ((ViewGroup) view).getChildAt(i).setOnTouchListener(null);
                ((ViewGroup) view).getChildAt(i).setOnClickListener(null);
            }
        }
        ((ViewGroup) view).removeAllViews();
    }

    private void applyTextColor(View child, Skin skin) {
        if (child instanceof Button) {
            ((Button) child).setTextColor(skin.getTextColor());
        } else if (child instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {
                applyTextColor(((ViewGroup) child).getChildAt(i), skin);
            }
        }
    }

    private Drawable getKeyDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.keyboardbtn);
    }

    private void addFirstRowButtons() {
        // Runs only on an empty row, so a second call does not duplicate keys. Keys 0 to 9 start
        // blank and get their text from handleKeyPress; key 10 is the hide key.
        if (buttonRow.getChildCount() == 0) {
            for (int i = 0; i < 11; i++) {
                Button button = new Button(context);
                button.setTextSize(17);
                button.setTypeface(typeface);
                button.setTextColor(ContextCompat.getColor(this.getContext(), R.color.colorAccent));
                if (i == 10) {
                    button.setText("▼");
                    // handleKeyPress matches this tag, not the shown arrow, to hide the keyboard.
                    button.setTag("⇓");
                }
                button.setBackgroundDrawable(getKeyDrawable());
                button.setOnTouchListener(this);
                button.setTypeface(typeface, Typeface.BOLD);
                buttonRow.addView(button, keyParams);
            }
        }
    }

    private void showKeyboard() {
        setVisibility(VISIBLE);
    }

    /**
     * The field handles the touch first so its cursor moves; then the system keyboard is hidden
     * and this keyboard is shown 300 ms later.
     */
    private boolean onEditTouch(View view, MotionEvent event) {
        if (event != null) {
            view.onTouchEvent(event);
        }
        hideKeyboard((EditText) view, event);
        postDelayed(this::showKeyboard, 300L);
        return true;
    }

    /**
     * Gaining focus swaps the system keyboard for this one at once; losing focus hides this one.
     */
    private void onEditFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            hideKeyboard((EditText) view, null);
            setVisibility(VISIBLE);
        } else {
            hide();
        }
    }

    public void handleKeyPress(View child) {
        EditText focus = inputField;

        // Tags are compared with ==, which matches because each tag was set from the same string
        // literal or specialLabels element used in these comparisons.
        if (child.getTag() == "main") {
            if (focus != null) {
                CharSequence text = ((Button) child).getText();
                focus.getText().insert(focus.getSelectionStart(), text.toString());
            }
            // Marks the character just inserted as replaceable by the next top-row tap.
            shiftState = 1;
            for (int i = 0; i < 11; i++) {
                Button childAt = (Button) buttonRow.getChildAt(i);
                // Keys 8 and 9 are hidden and key 10, the hide key, is left as it is. Keys 0 to 7
                // show base code plus i, e.g. a key with code 4608 fills keys 0 to 7 with code
                // points 4608 to 4615.
                if (i > 7) {
                    if (i < 10) {
                        childAt.setVisibility(View.GONE);
                    }
                } else {
                    childAt.setText(String.valueOf(Character.toChars(codeMap.get(child.getId()) + i)));
                    // For the four seed codes, key 7 shows the paired char value instead of base
                    // plus 7.
                    if (i == 7 && codeMap.get(child.getId()) == vowelSeedA) {
                        childAt.setText(String.valueOf(Character.toChars(vowelCharA)));
                    }
                    if (i == 7 && codeMap.get(child.getId()) == vowelSeedB) {
                        childAt.setText(String.valueOf(Character.toChars(vowelCharB)));
                    }
                    if (i == 7 && codeMap.get(child.getId()) == vowelSeedC) {
                        childAt.setText(String.valueOf(Character.toChars(vowelCharC)));
                    }
                    if (i == 7 && codeMap.get(child.getId()) == vowelSeedD) {
                        childAt.setText(String.valueOf(Character.toChars(vowelCharD)));
                    }
                }
            }
        } else if (child.getTag() == "geeznum") {
            // Shows ten keys holding the base code plus 0 to 9 and makes keys 8 and 9 visible
            // again. With shiftState 0, a tap on them inserts without replacing.
            for (int i = 0; i < 10; i++) {
                Button childAt = (Button) buttonRow.getChildAt(i);
                childAt.setVisibility(VISIBLE);
                childAt.setText(String.valueOf(Character.toChars(codeMap.get(child.getId()) + i)));
            }
            shiftState = 0;
        } else if (child.getTag() == specialLabels[1]) {
            if (focus != null) {
                focus.getText().insert(focus.getSelectionStart(), " ");
            }
            shiftState = 0;
        } else if (child.getTag() == specialLabels[2]) {
            // Deletes the selection plus the one character before it; with no selection that is
            // one character. At the start of the text, or on empty text, nothing changes and
            // shiftState is kept.
            if (!TextUtils.isEmpty(focus != null ? focus.getText().toString() : null)) {
                int selectionStart = focus.getSelectionStart();
                int selectionEnd = focus.getSelectionEnd();
                if (selectionStart > 0) {
                    focus.getText().replace(selectionStart - 1, selectionEnd, "");
                    shiftState = 0;
                }
            }
        } else if (child.getTag() == specialLabels[3]) {
            if (focus != null) {
                focus.getText().insert(focus.getSelectionStart(), "\n");
            }
            shiftState = 0;
        } else if (child.getTag() == "⇓") {
            hide();
        } else if (child.getTag() == specialLabels[0]) {
            hide();
            if (getTarget() != null) {
                getTarget().requestFocus();
            }
            InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.showSoftInput(focus, 0);
            }
        } else {
            if (focus != null) {
                CharSequence text = focus.getText().toString();
                // After a main key, deletes the character before the cursor, the one just
                // inserted, so the tapped top-row character takes its place. Example: inserting
                // code 4608 and then tapping top key 3 leaves code 4611 in the text.
                if (shiftState == 1 && text.length() > 0 && focus.getSelectionStart() > 0) {
                    int selectionStart = focus.getSelectionStart();
                    int selectionEnd = focus.getSelectionEnd();
                    focus.getText().replace(selectionStart - 1, selectionEnd, "");
                }
                focus.getText().insert(focus.getSelectionStart(), ((Button) child).getText().toString());
            }
            shiftState = 0;
        }
    }

    /**
     * Passing the event first lets the field process the touch before the system keyboard is
     * hidden for its window.
     */
    public void hideKeyboard(EditText edit, MotionEvent event) {

        if (event != null) {
            edit.onTouchEvent(event);
        }
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }


    @SuppressLint("ClickableViewAccessibility")
    public void attachTo(View view, String hint, boolean listen) {


        // A null view unbinds the current field's listeners and leaves the keyboard without a
        // target.
        if (view == null) {
            EditText current = inputField;
            if (current != null) {
                current.setOnFocusChangeListener(null);
                inputField.setOnTouchListener(null);
            }
            inputField = null;
            return;
        }

        inputField = (EditText) view;
        if (hint != null) {
            inputField.setHint(hint);
        }
        hideKeyboard(inputField, null);

        // Without listen, the keyboard does not show or hide by itself when the field is touched
        // or changes focus.
        if (listen) {
            inputField.setOnTouchListener((v, motionEvent) -> onEditTouch(v, motionEvent));
            inputField.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(v, hasFocus));
        }

        // A field that is not yet focused starts with the keyboard hidden.
        if (!inputField.isFocused()) {
            hide();
        }
    }

    public void applyTheme(Skin skin) {
        setBackgroundResource(skin.getBackground());
        for (int i = 0; i < getChildCount(); i++) {
            applyTextColor(getChildAt(i), skin);
        }
    }

    /**
     * Height is 36% of the screen height in portrait and 48% otherwise, e.g. 720 px on a 2000 px
     * portrait screen; the result is also stored in keyHeight.
     */
    public int getKeyheight() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;

        if (getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {

            keyHeight = (int) (height * 0.36f);
        } else {
            keyHeight = (int) (height * 0.48f);
        }
        return keyHeight;
    }

    public View getTarget() {
        return inputField;
    }

    public int getUID() {
        uidCounter = uidCounter + 1;
        return uidCounter;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reapplies the computed height on every size change, so a new orientation gets the
        // matching share of the screen.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getKeyheight();
        requestLayout();
    }

    @Override
    public boolean onTouch(View targetView, MotionEvent event) {
        // Keys act on ACTION_DOWN, not on release, so a press is handled once when the finger
        // lands.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            targetView.setPressed(true);
            handleKeyPress(targetView);
        } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // bounds is in parent coordinates while event coordinates are relative to the key,
                // so the key's left and top are added before the test. Sliding off a key only
                // clears its pressed look; the key press already made stays.
                Rect bounds = new Rect(targetView.getLeft(), targetView.getTop(), targetView.getRight(), targetView.getBottom());
                if (!bounds.contains(targetView.getLeft() + (int) event.getX(), targetView.getTop() + (int) event.getY())) {
                    targetView.setPressed(false);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                targetView.setPressed(true);
                handleKeyPress(targetView);
            }
        } else {
            targetView.setPressed(false);
        }

        // Always consumes the event, so the buttons' own click handling never runs.
        return true;
    }

    /**
     * Removes every key and listener through clearListeners, then unbinds the field.
     */
    public void detach() {

        clearListeners(this);
        EditText current = inputField;
        if (current != null) {
            current.setOnFocusChangeListener(null);
            inputField.setOnTouchListener(null);
            inputField = null;
        }
    }

    protected void onDismiss() {

    }

    public void hide() {

        setVisibility(GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setPadding(0, 0, 0, 2);
        // Clicks on the keyboard background itself call onDismiss, which does nothing here.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismiss();
            }
        });

        // Apply background from skin
        setBackgroundResource(App.skin.getBackground());

        // Full width, with the height from getKeyheight; onSizeChanged refreshes the height later.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getKeyheight());
        setLayoutParams(params);

        // Keys share a row equally by weight 1, and rows share the keyboard height equally through
        // weight 1 with zero base height.
        keyParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, 1.0f);
        rowParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0);
        rowParams.weight = 1.0f;

        typeface = App.Companion.getInstance().getTypefaceByName(App.Companion.getCurrentFont());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The space key gets a fixed width of one fifth of the screen width instead of a weight
        // share.
        spaceParams = new LinearLayout.LayoutParams((int) (dm.widthPixels / 5.0f), FrameLayout.LayoutParams.MATCH_PARENT);

        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        codeMap = new SparseIntArray();
        buttonRow = new LinearLayout(context);

        setOrientation(LinearLayout.VERTICAL);

        addFirstRowButtons();

        // Add buttonRow first
        addView(buttonRow, rowParams);

        // Four rows of up to 11 keys: rows one to three take 11 codes each, and row four takes
        // codes 33 to 36 and then, on passing the end of codes, the four special keys.
        for (int i = 0; i < 4; i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setId(getUID());
            int column = 0;
            while (column < 11) {
                int codeIndex = (11 * i) + column;
                if (codeIndex < codes.length) {
                    Button button = new Button(context);
                    button.setTextSize(17);
                    // Each key gets a fresh id, which is also its key in codeMap.
                    int id = getUID();
                    button.setId(id);
                    button.setTypeface(typeface, Typeface.BOLD);
                    button.setText(String.valueOf(Character.toChars(codes[codeIndex])));
                    codeMap.put(id, codes[codeIndex]);
                    button.setBackgroundDrawable(getKeyDrawable());
                    // Only index 35, the second-to-last code, is tagged geeznum.
                    if (codeIndex == codes.length - 2) {
                        button.setTag("geeznum");
                    } else {
                        button.setTag("main");
                    }
                    button.setOnTouchListener(this);
                    linearLayout.addView(button, keyParams);
                    column++;
                } else {
                    for (int labelIndex = 0; labelIndex < specialLabels.length; labelIndex++) {
                        Button specialButton = new Button(context);
                        specialButton.setTextSize(17);
                        specialButton.setTypeface(typeface);
                        specialButton.setId(getUID());
                        specialButton.setText(specialLabels[labelIndex]);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            specialButton.setBackground(getKeyDrawable());
                        } else {
                            specialButton.setBackgroundDrawable(getKeyDrawable());
                        }
                        specialButton.setTag(specialLabels[labelIndex]);
                        specialButton.setTypeface(typeface);
                        specialButton.setOnTouchListener(this);
                        // The space key uses spaceParams; the other special keys share row width
                        // by weight with the main keys.
                        if (labelIndex == 1) {
                            linearLayout.addView(specialButton, spaceParams);
                        } else {
                            linearLayout.addView(specialButton, keyParams);
                        }
                    }

                    // Ends the row after the special keys so they are added only once.
                    break;
                }
            }
            addView(linearLayout, rowParams);
        }
        // bottomRow is added with no keys and default layout params.
        addView(bottomRow);
    }
}
