package branobex.connector;

/**
 * Record made up of fixed-column fields.
 * 
 * @deprecated
 */
@Deprecated
public class TopSecretRecord extends LineRecord {

    public TopSecretRecord(String recordName) {
        super(recordName);
    }

    public TopSecretRecord(String recordName, TopSecretField tsf) {
        // The record name is set first, then the single given field is added.
        this(recordName);

        /* Adds the field to this record */
        addField(tsf);

    }

}
