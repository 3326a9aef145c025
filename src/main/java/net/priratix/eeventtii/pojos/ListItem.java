package net.priratix.eeventtii.pojos;

public class ListItem {

    public int index;
    public boolean isclicked = false;

    // assigns the clicked state and index of this item
    public ListItem(boolean isclicked,int index) {
        this.index = index;
        this.isclicked = isclicked;
    }

}
