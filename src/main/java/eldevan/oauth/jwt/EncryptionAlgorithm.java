package eldevan.oauth.jwt;

/**
 * Algorithms that sign a JSON Web Token (RS256, RS384, RS512).
 */
public enum EncryptionAlgorithm {
	RSA_SHA_256, RSA_SHA_384, RSA_SHA_512
}
