package norvivex.ltc;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Carrusel horizontal: con "escala" el elemento centrado se ve entero y los demás se reducen según se alejan del centro
public class Carrusel2LayoutManager extends LinearLayoutManager {

    static final float REDUCCION = 0.15f; // reducción máxima
    static final float DISTANCIA = 0.9f;  // fracción de media pantalla a la que se alcanza
    boolean escala;

    public Carrusel2LayoutManager(Context context, int orientation, boolean reverseLayout, boolean escala) {
        super(context, orientation, reverseLayout);
        this.escala = escala;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        Escala();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int desplazado = super.scrollHorizontallyBy(dx, recycler, state);
        Escala();
        return desplazado;
    }

    void Escala() {
        if (!escala || getOrientation() != HORIZONTAL)
            return;

        float centro = getWidth() / 2.0f;
        float maxima = DISTANCIA * centro;
        for (int i = 0; i < getChildCount(); i++) {
            View hijo = getChildAt(i);
            float distancia = Math.min(maxima, Math.abs(centro - (getDecoratedLeft(hijo) + getDecoratedRight(hijo)) / 2.0f));
            float factor = maxima > 0 ? 1.0f - REDUCCION * distancia / maxima : 1.0f;
            hijo.setScaleX(factor);
            hijo.setScaleY(factor);
        }
    }
}
