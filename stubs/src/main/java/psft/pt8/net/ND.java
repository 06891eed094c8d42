// Stand-in for the ERP application-server client jar (psjoa.jar): the class holding the tools release.
package psft.pt8.net;

public class ND {
    public static final String TOOLS_REL = "8.58.07";
}
