package net.priratix.eeventtii.pojos;

/**
 * A tag (interest) as get_all_tags.php lists it. The adapters compare tags by identity.
 */
public class Tag {

    private int id;
    private String name;
    private boolean selected;

    public Tag(int id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
