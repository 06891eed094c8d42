/*
 * Builds and checks a token client for the OAuth2 client-credentials grant. The nested builder's
 * validate requires a token URL and client-credentials credentials with a client ID and secret.
 * Its build creates the client and adds grant_type=client_credentials, plus a Basic header made
 * from that ID and secret unless an Authorization header is already present. The client decides
 * whether to fetch a new token by comparing the stored token's expiry with the current time.
 */
package connector.common.oauth2.client;

import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.CcGrantCredentials;

import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuth2ClientCredentialsClient extends BaseTokenClient
{

    private static Log CC_LOGGER = LogFactory.getLog(OAuth2ClientCredentialsClient.class);

    /**
     * Private, so instances are created only by code inside this class, here the nested builder.
     */
    private OAuth2ClientCredentialsClient()
    {
    }

    @Override
    public boolean needsRefresh()
    {
        if (CC_LOGGER.isDebugEnabled())
        {
            CC_LOGGER.debug("Entering needsRefresh()");
        }

        // Only a known expiry later than now, in epoch milliseconds, skips the refresh. A missing
        // token, a missing expiry or an expiresAt equal to now returns true; for example,
        // expiresAt = now + 1000 returns false.
        if (tokenInfo != null && tokenInfo.getExpiresAt() != null
                && tokenInfo.getExpiresAt().longValue() > Calendar.getInstance().getTimeInMillis())
        {
            if (CC_LOGGER.isDebugEnabled())
                CC_LOGGER.debug("Token still valid. No need to refresh.");
            return false;
        }

        if (CC_LOGGER.isDebugEnabled())
        {
            CC_LOGGER.debug("Exiting needsRefresh()");
        }

        return true;
    }

    public static class OAuth2ClientCredentialsBuilder extends OAuth2TokenClientBuilder
    {
        @Override
        protected void build() throws Exception
        {
            if (CC_LOGGER.isDebugEnabled())
            {
                CC_LOGGER.debug("Entering build()");
            }

            client = new OAuth2ClientCredentialsClient();
            /*
             * Default Request parameters
             */
            addRequestParameter("grant_type", "client_credentials");
            // A caller-supplied Authorization header takes precedence; the Basic header is added
            // only when the header map is empty or holds no value under that key.
            if (Util.isEmpty(headers) || Util.isEmpty(headers.get("Authorization")))
            {
                if (CC_LOGGER.isDebugEnabled())
                    CC_LOGGER.debug("Added Authorization header");
                this.addBasicAuthorizationHeader(credentials.getClientId(), credentials.getClientSecret());
            }

            if (CC_LOGGER.isDebugEnabled())
            {
                CC_LOGGER.debug("Exiting build()");
            }

        }

        @Override
        protected void validate() throws Exception
        {
            if (CC_LOGGER.isDebugEnabled())
            {
                CC_LOGGER.debug("Entering validate()");
            }

            // Null credentials pass this type check and are rejected further down with the
            // missing-credentials message. Because the token URL is checked first, a request
            // lacking both reports the URL.
            if (null != credentials && !(credentials instanceof CcGrantCredentials))
                throw new Exception("Credentials of type " + CcGrantCredentials.class.getSimpleName()
                        + " required. Found " + credentials.getClass().getSimpleName());

            if (Util.isEmpty(tokenUrl))
                throw new Exception("Token url is missing!");

            if (null == credentials || Util.isEmpty(credentials.getClientId())
                    || Util.isEmpty(credentials.getClientSecret()))
                throw new Exception("Missing crendentials: client Id / client secret");

            if (CC_LOGGER.isDebugEnabled())
            {
                CC_LOGGER.debug("Exiting validate()");
            }
        }
    }

}
