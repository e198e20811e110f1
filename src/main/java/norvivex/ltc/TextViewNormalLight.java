/*
 * An AppCompat text view whose three constructors all end by setting fuentelight.otf from the
 * assets fuentes folder in normal style. The view looks the same whether inflated from XML or made
 * in code.
 */
package norvivex.ltc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewNormalLight extends androidx.appcompat.widget.AppCompatTextView {

    public TextViewNormalLight(Context context) {
        super(context);
        setFont();
    }

    public TextViewNormalLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public TextViewNormalLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
        // Runs after the superclass constructor, so this font replaces any typeface applied from
        // XML attributes.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fuentes/fuentelight.otf");
        setTypeface(font, Typeface.NORMAL);
    }

}
