/*
 * Field-only holder for a reel item's content, image, type and size.
 */
package norvivex.ltc;

public class ElementoReel {
    String name;
    String category;
    String idStats;

    AppExterna content_APPext;
    String content_url;
    String image_url;
    String type;

    int  width,heigth;
}
