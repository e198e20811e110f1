package norvivex.ltc;

// Boton de RespuestaBotones: los mismos campos que un boton de reel (ElementoReel).
public class Boton extends ElementoReel {
}
