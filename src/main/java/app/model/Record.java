package app.model;

/**
 * Common behavior for classes that are stored in the database
 */
public class Record {
    /** Database id for the record */
    public Integer id;

    /**
     * Checks whether the record is likely to be inserted in the database or not
     * @return true if the record is not (yet) inserted in the database
     */
    public boolean isIdInvalid() {
        // Both a null and a non-positive id count as not yet inserted, so 0 or -1 can mark a new
        // record.
        return (id == null) || (id <= 0);
    }
}
