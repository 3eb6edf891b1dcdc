/*
 * Holds four app-wide typefaces in static fields that start as platform defaults and are replaced
 * by sans-serif variants once init runs. The getters return whatever is current, so a caller
 * reading before init gets the defaults. setNumberPickerFont applies a typeface to a NumberPicker
 * in two places: its editable text child and the private paint that draws the scrolling wheel.
 */
package hk.com.cynerex.android.projects.andesfit.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * The typefaces of the app, taken from the system fonts.
 */
public class FontUtil {

    private static final String TAG = FontUtil.class.getSimpleName();

    /**
     * Defaults used until init replaces them.
     */
    private static Typeface regularTypeFace = Typeface.DEFAULT;
    private static Typeface buttonTypeFace = Typeface.DEFAULT_BOLD;
    private static Typeface numericTypeFace = Typeface.DEFAULT;
    private static Typeface actionBarTitleTypeFace = Typeface.DEFAULT_BOLD;

    /**
     * Called once from the application's onCreate.
     */
    public static void init(Context context) {
        regularTypeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        buttonTypeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        // The light weight comes from a font family name rather than a style constant.
        numericTypeFace = Typeface.create("sans-serif-light", Typeface.NORMAL);
        actionBarTitleTypeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface getRegularTypeFace() {
        return regularTypeFace;
    }

    public static Typeface getButtonTypeFace() {
        return buttonTypeFace;
    }

    public static Typeface getNumericTypeFace() {
        return numericTypeFace;
    }

    public static Typeface getActionBarTitleTypeFace() {
        return actionBarTitleTypeFace;
    }

    /**
     * Sets the typeface of the picker's input field and of the paint that draws its wheel.
     */
    public static void setNumberPickerFont(NumberPicker numberPicker, Typeface typeface) {
        // Children are scanned because the picker's text field is not reachable through a public
        // getter.
        for (int i = 0; i < numberPicker.getChildCount(); i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTypeface(typeface);
            }
        }
        try {
            // mSelectorWheelPaint is a private NumberPicker field read by reflection. If it is
            // absent or cannot be opened, the catch below leaves the wheel as it was.
            Field wheelPaintField = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
            wheelPaintField.setAccessible(true);
            ((Paint) wheelPaintField.get(numberPicker)).setTypeface(typeface);
        } catch (Exception e) {
            // The wheel keeps its own font where the field cannot be reached.
            Log.w(TAG, e.getMessage(), e);
        }
        // Forces a redraw so the wheel picks up the changed paint.
        numberPicker.invalidate();
    }
}
