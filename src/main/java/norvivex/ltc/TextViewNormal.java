/*
 * An AppCompat text view whose three constructors all end by setting fuente.otf from the assets
 * fuentes folder in normal style. The font is applied whether the view is inflated from layout XML
 * or built in code.
 */
package norvivex.ltc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewNormal extends androidx.appcompat.widget.AppCompatTextView {

    public TextViewNormal(Context context) {
        super(context);
        setFont();
    }

    public TextViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public TextViewNormal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
        // Typeface.createFromAsset throws if the asset path is absent, which makes constructing
        // the view fail.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fuentes/fuente.otf");
        setTypeface(font, Typeface.NORMAL);
    }

}
