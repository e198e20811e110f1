/*
 * Plain data holder for a user profile, covering identity, organisation, contact numbers, social
 * links and two feature switches, with no behaviour of its own.
 */
package norvivex.ltc;

public class Usuario {
    public String location;
    public String status;
    public String status_text;
    public String description;
    public String plant;
    public String type_user;
    public String firstname;
    public String lastname;
    public String guid;
    /**
     * The only field without public access, so only code in this package can reach it.
     */
    String last_update_profile;
    public String avatarurl;
    public String color_category;
    public String username;
    public String company;
    public String department;
    public String role;
    public String email;
    public String password;
    public String country;
    public String language;
    public String facebook;
    public String linkedin;
    public String twitter;
    public String phone_prefix;
    public String phone;
    public String phone_extension;
    public String phone_alter_prefix;
    public String phone_alter;
    public String phone_alter_extension;
    public String name;
    /**
     * Both boolean switches stay false until assigned.
     */
    public boolean ticketing_button;
    public boolean authenticator_button;
}
