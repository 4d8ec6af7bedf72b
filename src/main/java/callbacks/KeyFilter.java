package callbacks;

public interface KeyFilter {

    /**
     * Decides for one entry, given its Integer key and its value.
     */
    boolean accept(Integer key, Object value);

}
