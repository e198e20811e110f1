/*
 * Groups vcard text, logo and icon URLs, a background color and PassDetails entries.
 */
package norvivex.ltc;

import java.util.List;

public class ResultPassDetails {
    String vcard;
    String logo_url;
    String logo_url_android;
    String background_color;
    List<PassDetails> passDetails;
    String icon_url_android;
}
