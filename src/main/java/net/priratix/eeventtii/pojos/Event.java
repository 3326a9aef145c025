/*
 * Holds one event's fields as Strings and hands them back through getters; nothing is parsed or
 * checked here. Two constructors fill it: the full one, which the interests list uses, and a short
 * one that sets only eleven fields and leaves the other thirteen null. toString prints all
 * twenty-four, so an object from the short constructor shows "null" for the unset ones.
 */
package net.priratix.eeventtii.pojos;

/**
 * One event as the server lists it. Every value is kept as the String the server sent; by_id is
 * the JSON array text [owner id, owner name] and tags_ids the JSON array text of the tag ids.
 */
public class Event {

    /**
     * Kept as text, so a caller that needs a number converts it and handles a bad value itself.
     */
    private String id;
    private String website;
    private String by_id;
    private String contact_email;
    private String contact_facebook;
    private String contact_phone;
    /**
     * Latitude and longitude stay text as well; whoever places them on a map parses them.
     */
    private String location_lat;
    private String location_long;
    /**
     * Start and end times are stored exactly as received; no format is assumed or checked here.
     */
    private String start_time;
    private String end_time;
    private String image;
    private String tags_ids;
    private String name;
    private String description;
    private String link;
    /**
     * interests and interested are two separate server values, both passed straight through.
     */
    private String interests;
    private String interested;
    /**
     * The interests screen has no server values for this field or the six after it; it passes "0"
     * for the two comment counts and "false" for the other five.
     */
    private String comments;
    private String unread_comments;
    private String happeining_now;
    private String followed;
    private String eventor_image;
    private String verified_account;
    private String attend;

    /**
     * Arguments are assigned in field order, so callers must pass all 24 Strings in exactly this
     * order; two swapped Strings still compile.
     */
    public Event(String id, String website, String by_id, String contact_email, String contact_facebook,
                 String contact_phone, String location_lat, String location_long, String start_time,
                 String end_time, String image, String tags_ids, String name, String description,
                 String link, String interests, String interested, String comments,
                 String unread_comments, String happeining_now, String followed,
                 String eventor_image, String verified_account, String attend) {
        this.id = id;
        this.website = website;
        this.by_id = by_id;
        this.contact_email = contact_email;
        this.contact_facebook = contact_facebook;
        this.contact_phone = contact_phone;
        this.location_lat = location_lat;
        this.location_long = location_long;
        this.start_time = start_time;
        this.end_time = end_time;
        this.image = image;
        this.tags_ids = tags_ids;
        this.name = name;
        this.description = description;
        this.link = link;
        this.interests = interests;
        this.interested = interested;
        this.comments = comments;
        this.unread_comments = unread_comments;
        this.happeining_now = happeining_now;
        this.followed = followed;
        this.eventor_image = eventor_image;
        this.verified_account = verified_account;
        this.attend = attend;
    }

    // the map's short form: only what a marker and its card show
    public Event(String id, String by_id, String location_lat, String location_long, String start_time,
                 String end_time, String name, String interests, String interested, String comments,
                 String unread_comments) {
        // Every field not assigned here (website, contacts, image, tags_ids, description, link and
        // the last five) stays null, so the getters for them return null.
        this.id = id;
        this.by_id = by_id;
        this.location_lat = location_lat;
        this.location_long = location_long;
        this.start_time = start_time;
        this.end_time = end_time;
        this.name = name;
        this.interests = interests;
        this.interested = interested;
        this.comments = comments;
        this.unread_comments = unread_comments;
    }

    public String getId() {
        return id;
    }

    public String getWebsite() {
        return website;
    }

    public String getBy_id() {
        return by_id;
    }

    public String getContact_email() {
        return contact_email;
    }

    public String getContact_facebook() {
        return contact_facebook;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public String getLocation_lat() {
        return location_lat;
    }

    public String getLocation_long() {
        return location_long;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getImage() {
        return image;
    }

    /**
     * The getter is named getTag_ids but returns the tags_ids field.
     */
    public String getTag_ids() {
        return tags_ids;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getInterests() {
        return interests;
    }

    public String getInterested() {
        return interested;
    }

    public String getComments() {
        return comments;
    }

    public String getUnread_comments() {
        return unread_comments;
    }

    public String getHappeining_now() {
        return happeining_now;
    }

    public String getFollowed() {
        return followed;
    }

    public String getEventor_image() {
        return eventor_image;
    }

    public String getVerified_account() {
        return verified_account;
    }

    public String getAttend() {
        return attend;
    }

    /**
     * Lists every field in declaration order, nulls included, which is handy when logging an
     * event.
     */
    @Override
    public String toString() {
        return "Event{" +
                "id='" + id + '\'' +
                ", website='" + website + '\'' +
                ", by_id='" + by_id + '\'' +
                ", contact_email='" + contact_email + '\'' +
                ", contact_facebook='" + contact_facebook + '\'' +
                ", contact_phone='" + contact_phone + '\'' +
                ", location_lat='" + location_lat + '\'' +
                ", location_long='" + location_long + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", image='" + image + '\'' +
                ", tags_ids='" + tags_ids + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", link='" + link + '\'' +
                ", interests='" + interests + '\'' +
                ", interested='" + interested + '\'' +
                ", comments='" + comments + '\'' +
                ", unread_comments='" + unread_comments + '\'' +
                ", happeining_now='" + happeining_now + '\'' +
                ", followed='" + followed + '\'' +
                ", eventor_image='" + eventor_image + '\'' +
                ", verified_account='" + verified_account + '\'' +
                ", attend='" + attend + '\'' +
                '}';
    }
}
