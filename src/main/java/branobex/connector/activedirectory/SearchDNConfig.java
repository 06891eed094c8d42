/*
 * Holds the directory search settings, read from an options map by one constructor or filled in
 * through setters after the no-argument one. The map constructor copies each known key only when
 * its value is non-null, converting it with Util.otos, so absent keys leave their fields null. The
 * primary group search DN falls back to the search DN, and the semicolon-separated group
 * membership DN string is also split into a set. Forest name, domain DN and the cross-domain, FSP
 * and local membership DN sets are never read from the map and come only from their setters.
 */
package branobex.connector.activedirectory;

import connector.common.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SearchDNConfig
{
    public SearchDNConfig(Map options)
    {
        if(null != options.get("searchDN"))
        {
            this.setSearchDN(Util.otos(options.get("searchDN")));
        }
        // Must run after the searchDN step: when primaryGroupSearchDN is absent it copies
        // _searchDN, which is still null if searchDN was absent too.
        if(null != options.get("primaryGroupSearchDN"))
        {
            this.setPrimaryGroupSearchDN(Util.otos(options.get("primaryGroupSearchDN")));
        }
        else               
        {
            // Default it to searchDN
            this.setPrimaryGroupSearchDN(_searchDN);
        }
        if(null != options.get("iterateSearchFilter"))
        {
            this.setIterateSearchFilter(Util.otos(options.get("iterateSearchFilter")));
        }
        if(null != options.get("groupMembershipSearchDN"))
        {
            this.setGroupMembershipSearchDN(Util.otos(options.get("groupMembershipSearchDN")));
            // Splitting on ";" turns "ou=A;ou=B;ou=A" into the set {ou=A, ou=B}, dropping
            // duplicates and order; interior empty segments, as in "a;;b", stay as an empty
            // string. The set is built only here, so a later setGroupMembershipSearchDN call does
            // not update it.
            this.setGroupMembershipSearchDNs(new HashSet<String>(Arrays.asList(getGroupMembershipSearchDN().split(";"))));
        }
        if(null != options.get("groupMemberFilterString"))
        {
            this.setGroupMemberFilterString(Util.otos(options.get("groupMemberFilterString")));
        }
        if(null != options.get("searchScope"))
        {
            this.setSearchScope(Util.otos(options.get("searchScope")));
        }        
    }
    
    /**
     * Leaves every field null, including the primary group default, for callers that fill the
     * settings through setters.
     */
    public SearchDNConfig()
    {}
    
    public String getForestName()
    {
        return _forestName;
    }

    public void setForestName(String forestName)
    {
        this._forestName = forestName;
    }

    public String getDomainDN()
    {
        return _domainDN;
    }

    public void setDomainDN(String domainDN)
    {
        this._domainDN = domainDN;
    }

    public Set<String> getCrossGroupMembershipSearchDNs()
    {
        return _crossDomainGroupMembershipSearchDNs;
    }

    public void setCrossGroupMembershipSearchDNs(Set<String> crossGroupMembershipSearchDNs)
    {
        // Stores the caller's set reference itself, so later changes to that set show through the
        // getter.
        this._crossDomainGroupMembershipSearchDNs = crossGroupMembershipSearchDNs;
    }

    public Set<String> getFSPMembershipSearchDNs()
    {
        return _FSPMembershipSearchDNs;
    }

    public void setFSPMembershipSearchDNs(Set<String> fSPMembershipSearchDNs)
    {
        _FSPMembershipSearchDNs = fSPMembershipSearchDNs;
    }

    public Set<String> getLocalMembershipSearchDNs()
    {
        return _localMembershipSearchDNs;
    }

    public void setLocalMembershipSearchDNs(Set<String> localMembershipSearchDNs)
    {
        this._localMembershipSearchDNs = localMembershipSearchDNs;
    }

    /**
     * These fields are package-private, so code in this package can read or assign them without
     * going through the setters.
     */
    String _forestName;
    String _domainDN;
    String _searchDN;
    String _primaryGroupSearchDN;
    String _iterateSearchFilter;
    String _groupMembershipSearchDN;
    String _groupMemberFilterString;
    String _searchScope;
    Set<String> _groupMembershipSearchDNs;
    Set<String> _crossDomainGroupMembershipSearchDNs;
    Set<String> _localMembershipSearchDNs;
    Set<String> _FSPMembershipSearchDNs;

    public String getSearchDN()
    {
        return _searchDN;
    }

    public void setSearchDN(String searchDN)
    {
        this._searchDN = searchDN;
    }

    public String getPrimaryGroupSearchDN()
    {
        return _primaryGroupSearchDN;
    }

    public void setPrimaryGroupSearchDN(String primaryGroupSearchDN)
    {
        this._primaryGroupSearchDN = primaryGroupSearchDN;
    }

    public String getIterateSearchFilter()
    {
        return _iterateSearchFilter;
    }

    public void setIterateSearchFilter(String iterateSearchFilter)
    {
        this._iterateSearchFilter = iterateSearchFilter;
    }
    
    
    public String getGroupMembershipSearchDN()
    {
        return _groupMembershipSearchDN;
    }

    public void setGroupMembershipSearchDN(String groupMembershipSearchDN)
    {
        this._groupMembershipSearchDN = groupMembershipSearchDN;
    }

    public String getGroupMemberFilterString()
    {
        return _groupMemberFilterString;
    }

    public void setGroupMemberFilterString(String groupMemberFilterString)
    {
        this._groupMemberFilterString = groupMemberFilterString;
    }

    public String getSearchScope()
    {
        return _searchScope;
    }

    public void setSearchScope(String searchScope)
    {
        _searchScope = searchScope;
    }

    public Set<String> getGroupMembershipSearchDNs()
    {
        return _groupMembershipSearchDNs;
    }

    public void setGroupMembershipSearchDNs(Set<String> groupMembershipSearchDNs)
    {
        this._groupMembershipSearchDNs = groupMembershipSearchDNs;
    }
}
