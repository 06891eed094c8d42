package branobex.connector;

/**
 * Fixed-column field definition.
 * 
 * @deprecated
 */
@Deprecated
public class TopSecretField extends LineRecordField {

    /* Field with an explicitly given length */
    public TopSecretField(String name, int startingCol, int endingCol, int length) {
        super(name, startingCol, endingCol);
        this._length = length;
    }

    public TopSecretField(String name, int startingCol, int endingCol) {
        super(name, startingCol, endingCol);
        // With no explicit length the width is the column span; columns 10 to 18 give length 8.
        this._length = endingCol - startingCol;
    }

}
