package ch.garnefen.watson.model;

/**
 * One push topic; isActive tells whether the user subscribed to it.
 */
public class PushTag {
    public long pID;
    public String pName;
    public String pDescription;
    public boolean isActive;
}
