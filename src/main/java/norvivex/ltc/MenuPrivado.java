package norvivex.ltc;

// Entrada de los menus (publico y privado) del cajon: los mismos campos que un boton de reel,
// asi una fila del menu se lanza con Utilidades.RealizaAccionTipo como un boton.
public class MenuPrivado extends ElementoReel {
}
