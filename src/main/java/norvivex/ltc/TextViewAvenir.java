/*
 * A TextView that loads avenir.ttf from the assets fuentes folder and applies it in normal style
 * at the end of each of its three constructors. The view gets this font whether it is inflated
 * from layout XML or created in code, and any typeface from XML attributes is overwritten.
 */
package norvivex.ltc;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewAvenir extends TextView {

    public TextViewAvenir(Context context) {
        super(context);
        setFont();
    }

    public TextViewAvenir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public TextViewAvenir(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont();
    }

    private void setFont() {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fuentes/avenir.ttf");
        setTypeface(font, Typeface.NORMAL);
    }

}
