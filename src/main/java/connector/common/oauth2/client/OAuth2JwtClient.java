/*
 * Produces a token client for the OAuth2 JWT-bearer grant, in which a signed JWT is sent as the
 * assertion parameter. The builder's validate requires JWT grant credentials with issuer, subject,
 * audience, expiry, private key, key password and an alg header. build then casts to that type and
 * calls constructJWTAssertion, which turns the credentials and their payload map into JwtClaims.
 * It signs them with the key from decryptPrivateKey under the credentials' header map and returns
 * the compact form. needsRefresh judges the resulting token by its stored expiry.
 */
package connector.common.oauth2.client;

import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;

import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.lang.JoseException;

public class OAuth2JwtClient extends BaseTokenClient
{
    private static Log JWT_LOGGER = LogFactory.getLog(OAuth2JwtClient.class);

    /**
     * Registers the Bouncy Castle provider in the JVM-wide security provider list when this class
     * is initialized; the JCA does not add a provider whose name is already installed.
     */
    static
    {
        Security.addProvider(new BouncyCastleProvider());
    }

    private OAuth2JwtClient()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see connector.common.oauth2.BaseTokenClient#needsRefresh()
     */
    @Override
    public boolean needsRefresh()
    {

        if (JWT_LOGGER.isDebugEnabled())
        {
            JWT_LOGGER.debug("Entering needsRefresh()");
        }

        // Same rule as the client-credentials client: returns false only while a stored expiry, in
        // epoch milliseconds, is still in the future, and true otherwise, including before any
        // token exists.
        if (tokenInfo != null && tokenInfo.getExpiresAt() != null
                && tokenInfo.getExpiresAt().longValue() > Calendar.getInstance().getTimeInMillis())
        {
            if (JWT_LOGGER.isDebugEnabled())
                JWT_LOGGER.debug("Token still valid. No need to refresh.");
            return false;
        }

        if (JWT_LOGGER.isDebugEnabled())
        {
            JWT_LOGGER.debug("Exiting needsRefresh()");
        }

        return true;
    }

    public static class OAuth2JwtBuilder extends OAuth2TokenClientBuilder
    {
        @Override
        protected void build() throws Exception
        {
            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Entering build()");
            }

            client = new OAuth2JwtClient();

            // The cast throws ClassCastException for other credential types; validate is the step
            // that rejects those with a readable message.
            JwtGrantCredentials creds = (JwtGrantCredentials) credentials;

            addRequestParameter("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
            // The assertion is signed here, so its exp, iat and generated jti are computed at the
            // moment build runs.
            addRequestParameter("assertion", constructJWTAssertion(creds));

            if (JWT_LOGGER.isDebugEnabled())
                JWT_LOGGER.debug("Added grant and assertion");

            // Basic client authentication is optional for this grant: it is added only when both
            // client ID and secret are non-empty and no Authorization header was supplied.
            if (Util.isNotNullOrEmpty(credentials.getClientId()) && Util.isNotNullOrEmpty(credentials.getClientSecret()))
            {
                if (Util.isEmpty(headers) || Util.isEmpty(headers.get("Authorization")))
                {
                    this.addBasicAuthorizationHeader(credentials.getClientId(), credentials.getClientSecret());

                    if (JWT_LOGGER.isDebugEnabled())
                        JWT_LOGGER.debug("Added Authorization header");
                }
            }

            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Exiting build()");
            }

        }

        /** {@inheritDoc} */
        @Override
        protected void validate() throws Exception
        {
            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Entering validate()");
            }

            // Null credentials fail this check too, and the message then reports "null" instead of
            // calling getClass on them.
            if (!(credentials instanceof JwtGrantCredentials))
                throw new Exception("Credentials of type " + JwtGrantCredentials.class.getSimpleName()
                        + " required. Found " + (credentials == null ? "null" : credentials.getClass().getSimpleName()));
            JwtGrantCredentials creds = (JwtGrantCredentials) credentials;

            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Token URL :" + tokenUrl);
                JWT_LOGGER.debug("Credentials : issuer=" + creds.getIssuer() + ", subject=" + creds.getSubject()
                        + ", audience=" + creds.getAudience());
            }

            if (Util.isEmpty(tokenUrl))
                throw new Exception("Token url is missing!");

            if (Util.isNullOrEmpty(creds.getIssuer()))
                throw new Exception("Missing credentials: issuer (iss)");

            if (Util.isNullOrEmpty(creds.getSubject()))
                throw new Exception("Missing credentials: subject (sub)");

            if (Util.isNullOrEmpty(creds.getAudience()))
                throw new Exception("Missing credentials: audience (aud)");

            if (Util.isNullOrEmpty(creds.getAssertionExpiry()))
                throw new Exception("Missing credentials: expiry (exp)");

            if (Util.isNullOrEmpty(creds.getPrivateKey()))
                throw new Exception("Missing credentials: private key");

            // The password is required even though decryptPrivateKey reads it only for encrypted
            // PEM or PKCS#8 keys.
            if (Util.isNullOrEmpty(creds.getPrivateKeyPassword()))
                throw new Exception("Missing credentials: private key password");

            // alg is read from the header map that constructJWTAssertion copies onto the
            // JsonWebSignature, where it selects the signing algorithm.
            if (Util.isNullOrEmpty(creds.getHeader().get("alg")))
                throw new Exception("Missing credentials: algorithm (alg)");

            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Exiting validate()");
            }
        }

        /**
         * Turns PEM text into a PrivateKey. Only the first PEM object is read; an
         * OpenSSL-encrypted key pair is decrypted with the password, and the result is reduced to
         * PrivateKeyInfo and converted to a JCA key. IOExceptions from parsing or PEM decryption
         * are rethrown as Exception with the parser's message appended.
         */
        private PrivateKey decryptPrivateKey(String privateKey, String privateKeyPassword) throws Exception
        {
            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Entering decryptPrivateKey()");
            }

            PrivateKey decryptedPrivateKey;
            try
            {
                PEMParser keyReader = new PEMParser(new StringReader(privateKey));
                // readObject returns null when the text holds no PEM block; that null reaches the
                // PEMKeyPair branch below, where getPrivateKeyInfo throws a NullPointerException
                // that is not wrapped.
                Object keyPair = keyReader.readObject();

                keyReader.close();

                if (JWT_LOGGER.isDebugEnabled())
                {
                    JWT_LOGGER.debug("Key read completed");
                }

                if (keyPair instanceof PEMEncryptedKeyPair)
                {
                    if (JWT_LOGGER.isDebugEnabled())
                    {
                        JWT_LOGGER.debug("Found PEMEncryptedKeyPair");
                    }
                    JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder();
                    PEMDecryptorProvider decryptionProvider = builder.build(privateKeyPassword.toCharArray());
                    keyPair = ((PEMEncryptedKeyPair) keyPair).decryptKeyPair(decryptionProvider);
                }

                if (JWT_LOGGER.isDebugEnabled())
                {
                    JWT_LOGGER.debug("Found Unencrypted private key");
                }

                // PKCS#8 keys, encrypted or not, and key-pair PEM objects are accepted. Any other
                // parsed type throws ClassCastException, which the IOException handler below does
                // not wrap.
                PrivateKeyInfo keyInfo;
                if (keyPair instanceof PKCS8EncryptedPrivateKeyInfo)
                    keyInfo = ((PKCS8EncryptedPrivateKeyInfo) keyPair).decryptPrivateKeyInfo(
                            new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPassword.toCharArray()));
                else if (keyPair instanceof PrivateKeyInfo)
                    keyInfo = (PrivateKeyInfo) keyPair;
                else
                    keyInfo = ((PEMKeyPair) keyPair).getPrivateKeyInfo();

                decryptedPrivateKey = new JcaPEMKeyConverter().getPrivateKey(keyInfo);
            }
            catch (IOException e)
            {
                throw new Exception("Error extracting private key, please check password and data." + e.getMessage(),
                        e);
            }

            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Exiting decryptPrivateKey()");
            }

            return decryptedPrivateKey;
        }

        /**
         * Assembles the assertion claims and signs them. iss, sub, aud and exp come from the
         * credential fields. The payload keys jti, iat and nbf get special handling and are
         * removed from the payload map, and every other payload entry is copied as a string claim.
         * A JoseException during serialization is rethrown as Exception.
         */
        private String constructJWTAssertion(JwtGrantCredentials creds) throws Exception
        {
            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Entering constructJWTAssertion()");
            }

            JwtClaims claims = new JwtClaims();
            claims.setIssuer(creds.getIssuer());
            // Audience is split on commas without trimming, so "a,b" gives a and b, "a, b" gives a
            // and " b", and a value without commas gives a one-element list.
            String[] audiences = creds.getAudience().split(",");
            claims.setAudience(new ArrayList<String>(Arrays.asList(audiences)));
            // Expiry is read as float minutes from now: "5" puts exp 5 minutes ahead and "0.5" 30
            // seconds ahead; a non-numeric value throws NumberFormatException.
            claims.setExpirationTimeMinutesInTheFuture(Float.parseFloat(creds.getAssertionExpiry()));
            claims.setSubject(creds.getSubject());

            // A present jti key always yields a random ID. A non-empty value is parsed as an
            // integer and passed to jose4j as the number of random bytes, so "32" gives an ID
            // built from 32 bytes. An empty value uses jose4j's default length.
            if (creds.getPayload().containsKey("jti"))
            {
                String jti = creds.getPayload().get("jti");
                if (Util.isNotNullOrEmpty(jti))
                    claims.setGeneratedJwtId(Integer.valueOf(jti));
                else
                    claims.setGeneratedJwtId();
                creds.getPayload().remove("jti");
            }

            // A non-empty iat is taken as epoch milliseconds and stored in seconds by NumericDate,
            // so "5000" gives iat 5; an empty value uses the current time.
            if (creds.getPayload().containsKey("iat"))
            {
                String iat = creds.getPayload().get("iat");
                if (Util.isNotNullOrEmpty(iat))
                    claims.setIssuedAt(NumericDate.fromMilliseconds(Long.valueOf(iat)));
                else
                    claims.setIssuedAtToNow();
                creds.getPayload().remove("iat");
            }

            // nbf is minutes before now, so "2" sets not-before two minutes in the past. An absent
            // or empty value sets no nbf, and the key is removed either way.
            String nbf = creds.getPayload().get("nbf");
            if (Util.isNotNullOrEmpty(nbf))
                claims.setNotBeforeMinutesInThePast(Float.parseFloat(nbf));
            creds.getPayload().remove("nbf");

            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Populating additional claims from payload");
            }

            // Remaining entries become string claims and replace iss, sub, aud or exp set above if
            // the map holds those keys.
            for (Map.Entry<String, String> entry : creds.getPayload().entrySet())
            {
                claims.setClaim(entry.getKey(), entry.getValue());
            }

            final JsonWebSignature jws = new JsonWebSignature();

            jws.setPayload(claims.toJson());
            jws.setKey(decryptPrivateKey(creds.getPrivateKey(), creds.getPrivateKeyPassword()));

            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Populating JsonWebSignature headers");
            }

            // Each header-map entry is copied verbatim onto the JWS, so alg and any other header
            // such as kid come from configuration.
            for (Map.Entry<String, String> entry : creds.getHeader().entrySet())
            {
                jws.setHeader(entry.getKey(), entry.getValue());
            }

            String assertion;
            try
            {
                assertion = jws.getCompactSerialization();
            }
            catch (JoseException e)
            {
                throw new Exception("Error in serializing tokens. " + e.getMessage(), e);
            }
            if (JWT_LOGGER.isDebugEnabled())
            {
                JWT_LOGGER.debug("Exiting constructJWTAssertion()");
            }

            return assertion;
        }
    }
}
