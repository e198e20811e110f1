/*
 * An EditText that applies a TrueType font loaded from the app's assets, in normal style,
 * whichever of the three constructors builds the view.
 */
package norvivex.ltc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextAvenir extends EditText {

    public EditTextAvenir(Context context) {
        super(context);
        setFont();
    }
    public EditTextAvenir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

     public EditTextAvenir(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
         Typeface font;

         // Each instance reads the font from assets again; nothing is cached.
         font = Typeface.createFromAsset(getContext().getAssets(), "fuentes/avenir.ttf");

        setTypeface(font, Typeface.NORMAL);
    }

}
