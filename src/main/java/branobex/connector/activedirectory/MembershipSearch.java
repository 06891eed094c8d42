/*
 * Pairs a base DN with a search filter as a value object. Equality and hash both use the two
 * fields, so duplicate searches collapse into one entry in hash-based collections.
 */
package branobex.connector.activedirectory;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This is placeholder class to hold search specific data:
 * a base dn and a filter.
 *
 */
public class MembershipSearch {
    private String _baseDN;
    private String _filter;
    
    /**
     * Constructor
     * @param baseDN
     * @param filter
     */
    public MembershipSearch (String baseDN, String filter) {
        this._baseDN = baseDN;
        this._filter = filter;
    }
    
    public String getBaseDN() {
        return this._baseDN;
    }

    public String getFilter() {
        return this._filter;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MembershipSearch)) {
            return false;
        }
        
        MembershipSearch gm = (MembershipSearch)obj;
        
        // EqualsBuilder compares each field null-safely, so two searches with the same base DN and
        // both filters null are equal.
        return new EqualsBuilder().
                append(_baseDN, gm._baseDN).
                append(_filter, gm._filter).
                isEquals();        
    }
    
    @Override
    public int hashCode() {
        return new HashCodeBuilder().          
                append(_baseDN).
                append(_filter).             
                toHashCode();
    }

    public String toString() {
        // Null fields print as "null", e.g. "ou=groups|null" for a search with no filter.
        return _baseDN + "|" + _filter;
    }
}
