/*
 * Carries one push notification's data, with each public field bound by Gson's SerializedName to a
 * JSON key, so Gson can read or write the object directly. The string-map constructor builds the
 * same object from a flat key-value map and gives every field a non-null default when its key is
 * absent. Three further fields hold per-instance read state that no constructor sets from input.
 * getUserId turns the stored string id into an int for callers that need a number.
 */
package norvivex.ltc;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DataFirebase {

    @SerializedName("title")
    public String title;

    /**
     * The JSON key "body" lands in the field named message, so the Java name and the wire name
     * differ.
     */
    @SerializedName("body")
    public String message;

    @SerializedName("id_user")
    public String userId;

    @SerializedName("id_push")
    public String id_push;

    @SerializedName("subtitle")
    public String subtitle;

    @SerializedName("imagen")
    public String imagen;

    @SerializedName("url")
    public String url;

    @SerializedName("icon")
    public String icon;

    @SerializedName("color")
    public String color;

    @SerializedName("sound")
    public String sound;

    @SerializedName("video")
    public String video;

    @SerializedName("click_action")
    public String click_action;

    @SerializedName("identificador")
    public String identificador;

    @SerializedName("section")
    public String section;

    /**
     * -1 marks that no reception time has been stored yet; leido false and nueva true start every
     * instance as unread and new.
     */
    long tiempo_recepcion = -1;
    boolean leido = false;
    boolean nueva = true;

    /**
     * Gives Gson a no-argument constructor to create the object before it fills the annotated
     * fields.
     */
    public DataFirebase(){

    }

    public DataFirebase(String title, String message, String userId){
        this.title = title;
        this.message = message;
        this.userId = userId;
    }

    /**
     * Each missing key falls back to a default: a fixed title, "0" for both ids, and an empty
     * string for the rest. A present key is copied as-is, even when its value is null. The map
     * itself must not be null.
     */
    public DataFirebase(Map<String, String> mapavalores) {
        title = "Example Corp";
        if(mapavalores.containsKey("title")){
            title = mapavalores.get("title");
        }
        message = "";
        if(mapavalores.containsKey("body")){
            message = mapavalores.get("body");
        }
        userId = "0";
        if (mapavalores.containsKey("id_user")){
            userId =    mapavalores.get("id_user");
        }
        id_push = "0";
        if (mapavalores.containsKey("id_push")){
            id_push =    mapavalores.get("id_push");
        }

        subtitle = "";
        if(mapavalores.containsKey("subtitle")){
            subtitle = mapavalores.get("subtitle");
        }

        imagen = "";
        if(mapavalores.containsKey("imagen")){
            imagen = mapavalores.get("imagen");
        }

        url = "";
        if(mapavalores.containsKey("url")){
            url = mapavalores.get("url");
        }

        icon = "";
        if(mapavalores.containsKey("icon")){
            icon = mapavalores.get("icon");
        }

        color = "";
        if (mapavalores.containsKey("color")){
            color = mapavalores.get("color");
        }

        sound = "";
        if(mapavalores.containsKey("sound")){
            sound = mapavalores.get("sound");
        }

        video = "";
        if(mapavalores.containsKey("video")){
            video = mapavalores.get("video");
        }

        click_action = "";
        if(mapavalores.containsKey("click_action")){
            click_action = mapavalores.get("click_action");
        }

        identificador = "";
        if(mapavalores.containsKey("identificador")){
            identificador = mapavalores.get("identificador");
        }

        section = "";
        if(mapavalores.containsKey("section")){
            section = mapavalores.get("section");
        }
    }

    /**
     * Parses userId as an int, returning 0 whenever parsing fails: "42" gives 42, while null,
     * "abc" or an out-of-range "3000000000" all give 0.
     */
    public int getUserId() {
        int id = 0;
        try{
            id = Integer.valueOf(userId);
        }catch (Exception ex){
        }
        return id;
    }


}
