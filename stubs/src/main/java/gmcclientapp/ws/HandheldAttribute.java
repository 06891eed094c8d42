/* Stand-in for the generated handheld attribute enum used to sort handheld lists. */
package gmcclientapp.ws;

public enum HandheldAttribute {
    EMAIL
}
