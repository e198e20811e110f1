/*
 * Describes a social entry by name and url, plus either a resource id or an image URL, depending
 * on which constructor is used.
 */
package norvivex.ltc;

public class SocialGrupo
{
    int recursosocial;
    String nombre;
    String url;
    String url_imagen;

    SocialGrupo(int recurso, String nombre, String url)
    {
        this.recursosocial = recurso;
        this.nombre = nombre;
        this.url = url;
    }

    /**
     * Leaves recursosocial at its default 0, while the other constructor leaves url_imagen null.
     */
    SocialGrupo(String url_imagen, String nombre, String url)
    {
        this.url_imagen = url_imagen;
        this.nombre = nombre;
        this.url = url;
    }
}
