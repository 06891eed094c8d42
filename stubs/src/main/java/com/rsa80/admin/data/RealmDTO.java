package com.rsa80.admin.data;

/** Stand-in for the vendor admin API bean RealmDTO: plain properties (stored by standin.rsa.RsaStore). */
public class RealmDTO
{
    private SecurityDomainDTO topLevelSecurityDomain;
    private IdentitySourceDTO[] identitySources;
    public SecurityDomainDTO getTopLevelSecurityDomain() { return topLevelSecurityDomain; }
    public IdentitySourceDTO[] getIdentitySources() { return identitySources; }
}

