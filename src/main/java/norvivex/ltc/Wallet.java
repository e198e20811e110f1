/*
 * Plain data holders with only public fields and no methods or constructors, so every object field
 * starts null and each long starts at 0 until a caller fills it. The holders nest into two trees:
 * RootWallet wraps a Payload of generic objects and classes, and Root_Loyalty wraps a
 * Payload_Loyalty of loyalty objects and classes. Leaf types such as Barcode, TextModulesDatum,
 * HeroImage and DefaultValue are shared by both trees.
 */
package norvivex.ltc;

import java.util.ArrayList;

public class Wallet {

    /**
     * Its origins list is typed to Object, while Root_Loyalty's origins list holds only String, so
     * element types are not constrained here.
     */
    static class RootWallet {
        public String aud;
        public ArrayList<Object> origins;
        /**
         * Being a primitive long, iat reads as 0 rather than null when never set.
         */
        public long iat;
        public Payload payload;
        public String iss;
        public String typ;
    }

    static class Payload {
        public ArrayList<GenericObject> genericObjects;
        public ArrayList<GenericClass> genericClasses;
    }

    /**
     * classId is a plain string, so any match to a GenericClass id is by value only and nothing
     * here checks it.
     */
    static class GenericObject {
        public CardTitle cardTitle;
        public Header header;
        public String id;
        public Barcode barcode;
        public String hexBackgroundColor;
        public String classId;
        public SubHeader subheader;
        public ArrayList<TextModulesDatum> textModulesData;
        public String genericType;
        public HeroImage heroImage;
        public Logo logo;
    }

    /**
     * Declared public, unlike the generic-object types, which are package-private and so unusable
     * outside norvivex.ltc.
     */
    public static class LoyaltyObject {
        public String state;
        public String id;
        public Barcode barcode;
        public String classId;
        public ArrayList<TextModulesDatum> textModulesData;
        public LoyaltyPoints loyaltyPoints;
        public LoyaltyPoints secondaryLoyaltyPoints;
    }

    static class GenericClass {
        public String id;
        public ClassTemplateInfo classTemplateInfo;
        public ArrayList<TextModulesDatum> textModulesData;
    }

    public static class LoyaltyClass {
        public String reviewStatus;
        public String id;
        public String hexBackgroundColor;
        public LocalizedIssuerName localizedIssuerName;
        public LocalizedProgramName localizedProgramName;
        public ProgramLogo programLogo;
        public HeroImage heroImage;
    }

    static class Barcode {
        public String alternateText;
        public String type;
        public String value;
    }

    static class TextModulesDatum {
        public String body;
        public String id;
        public String header;
    }

    static class CardTitle {
        public DefaultValue defaultValue;
    }

    static class SourceUri {
        public String uri;
    }

    static class Logo {
        public ContentDescription contentDescription;
        public SourceUri sourceUri;
    }

    /**
     * This is the shared leaf for each single-text wrapper: CardTitle, Header, SubHeader,
     * ContentDescription, LocalizedIssuerName, LocalizedProgramName and LocalizedLabel.
     */
    static class DefaultValue {
        public String language;
        public String value;
    }

    static class ClassTemplateInfo {
        public CardTemplateOverride cardTemplateOverride;
    }

    public static class LocalizedIssuerName {
        public DefaultValue defaultValue;
    }

    public static class LocalizedProgramName {
        public DefaultValue defaultValue;
    }

    public static class ProgramLogo {
        public ContentDescription contentDescription;
        public SourceUri sourceUri;
    }

    static class HeroImage {
        public ContentDescription contentDescription;
        public SourceUri sourceUri;
    }

    public static class Balance {
        /**
         * The balance is carried as text in a field named string, not as a number.
         */
        public String string;
    }

    public static class LocalizedLabel {
        public DefaultValue defaultValue;
    }

    public static class LoyaltyPoints {
        public Balance balance;
        public LocalizedLabel localizedLabel;
    }

    static class SubHeader {
        public DefaultValue defaultValue;
    }

    static class Header {
        public DefaultValue defaultValue;
    }

    static class ContentDescription {
        public DefaultValue defaultValue;
    }

    static class CardTemplateOverride {
        public ArrayList<CardRowTemplateInfo> cardRowTemplateInfos;
    }

    /**
     * oneItem and twoItems are independent fields, and nothing in the class limits a row to
     * setting only one of them.
     */
    static class CardRowTemplateInfo {
        public OneItem oneItem;
        public TwoItems twoItems;
    }

    static class OneItem {
        public Item item;
    }

    static class TwoItems {
        public StartItem startItem;
        public EndItem endItem;
    }

    /**
     * Item, StartItem and EndItem have the same shape, each wrapping one FirstValue.
     */
    static class Item {
        public FirstValue firstValue;
    }

    static class StartItem {
        public FirstValue firstValue;
    }

    static class EndItem {
        public FirstValue firstValue;
    }

    static class FirstValue {
        public ArrayList<Field> fields;
    }

    static class Field {
        public String fieldPath;
    }

    /**
     * Same envelope fields as RootWallet, but public and with a loyalty payload instead.
     */
    public static class Root_Loyalty {
        public String aud;
        public ArrayList<String> origins;
        public long iat;
        public Payload_Loyalty payload;
        public String iss;
        public String typ;
    }

    public static class Payload_Loyalty {
        public ArrayList<LoyaltyObject> loyaltyObjects;
        public ArrayList<LoyaltyClass> loyaltyClasses;
    }
}
