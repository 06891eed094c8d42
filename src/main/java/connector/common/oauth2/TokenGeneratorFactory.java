package connector.common.oauth2;

import connector.common.Util;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.OAuthToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Factory class for obtaining the OAuth 2.0 client implementation as per the source attributes supplied.
 * A valid access for the respective grant type can be generated with an instance of the respective client.
 */
public class TokenGeneratorFactory {
    /**
     * Disables instantiation
     */
    private TokenGeneratorFactory() {
    }

    /**
     * Factory method to return the token generator implementation as per the grant type specified as a source property
     * (attributes) to the connector.
     *
     * @param oauth2Attributes The source properties received by the connector to be used to initialize the respective
     *                         token generator implementation.
     * @return An instance of a token generator implementation, most likely of {@link BaseTokenClient} or derivative
     * @throws Exception Any exception, e.g. if grant type is not supported by the oauth2 module.
     */
    @Deprecated
    public static final TokenGenerator getTokenGenerator(Map<String, Object> oauth2Attributes) throws Exception {
        // Returns an initialized generator without requesting a token; that happens only on its
        // first getTokenInfo call.
        return getOAuthClient(oauth2Attributes);
    }

    /**
     * Generates a token with the client matching the supplied attributes and returns its details as a map.
     *
     * @param oauth2Attributes The source properties received by the connector to be used to initialize the respective
     * token generator implementation
     * @return map of token info
     * @throws Exception Any exception, e.g. if grant type is not supported by the oauth2 module.
     */
    public static final Map<String, Object> getTokenInfo(Map<String, Object> oauth2Attributes) throws Exception {
        // A new client is built on every call, so each call makes one token request and nothing is
        // cached between calls.
        TokenGenerator tokenGen = getOAuthClient(oauth2Attributes);
        OAuthToken token = tokenGen.getTokenInfo();
        Map<String,Object> tokenMap = new HashMap<>();
        tokenMap.put("access_token", token.getAccessToken());
        tokenMap.put("token_type", token.getTokenType());
        tokenMap.put("refresh_token", token.getRefreshToken());
        tokenMap.put("scope", token.getScope());
        tokenMap.put("expires_in", token.getExpiresIn());
        tokenMap.put("expires_at", token.getExpiresAt());
        return tokenMap;
    }

    /**
     * a helper method to get oauth client
     *
     * @param oauth2Attributes attributes
     * @return generator
     * @throws Exception Any exception, e.g. if grant type is not supported by the oauth2 module.
     */
    private static TokenGenerator getOAuthClient(Map<String, Object> oauth2Attributes) throws Exception {
        String oauth2GrantType = (String) oauth2Attributes.get("grant_type");
        // The value must be an exact GrantType constant name: "client_credentials" in lowercase
        // makes valueOf throw IllegalArgumentException. When Util.isEmpty reports it empty, the
        // refresh token grant is used.
        GrantType grantType = !Util.isEmpty(oauth2GrantType) ? GrantType.valueOf(oauth2GrantType) : GrantType.REFRESH_TOKEN;

        TokenGenerator tokenGenerator = null;
        BaseTokenClient.OAuth2TokenClientBuilder builder = OAuth2ClientBuilderFactory.getBuilder(grantType);
        // The builder and the credentials come from the same grant type, so the credential class
        // matches the client the builder creates.
        builder.setOAuthCredentials(CredentialsFactory.prepareCredentials(grantType, oauth2Attributes));
        builder.setTokenUrl((String) oauth2Attributes.get("token_url"));
        Map<String, String> oauthHeaders = (Map<String, String>)oauth2Attributes.get("oauth_headers");
        // Headers are added in map order, and a repeated name replaces the earlier value.
        if (!Util.isEmpty(oauthHeaders)) {
            for (Map.Entry<String, String> header : oauthHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        Map<String, String> oauthParameters = (Map<String, String>)oauth2Attributes.get("oauth_request_parameters");
        if (!Util.isEmpty(oauthParameters)) {
            for (Map.Entry<String,String> oauthParameter : oauthParameters.entrySet()) {
                builder.addRequestParameter(oauthParameter.getKey(), oauthParameter.getValue());
            }
        }
        String bodyAttrsToExclude = (String)oauth2Attributes.get("oauth_body_attrs_to_exclude");
        builder.setBodyAttrsToExclude(new HashSet<String>(Util.csvToList(bodyAttrsToExclude)));
        String headersToExclude = (String)oauth2Attributes.get("oauth_headers_to_exclude");
        builder.setHeadersToExclude(new HashSet<String>(Util.csvToList(headersToExclude)));
        // These three options are always put, even when the attribute is missing, so the client
        // sees the keys with null values.
        builder.addHttpOption("clientCertificate", oauth2Attributes.get("clientCertificate"));
        builder.addHttpOption("clientKeySpec", oauth2Attributes.get("clientKeySpec"));
        builder.addHttpOption("trustAllCerts", oauth2Attributes.get("trustAllCerts"));
        // Any validation or wiring failure in init() propagates to the caller, and no generator is
        // returned.
        tokenGenerator = builder.init();
        return tokenGenerator;
    }
}
