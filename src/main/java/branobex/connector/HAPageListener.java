package branobex.connector;

/**
 * Receives the screens a host command prints, page by page, from HACommandHandler.
 */
public interface HAPageListener {

    /** One page of the command's output, without the prompts. */
    void nextPage(String page);

    /** The command finished (the ready prompt showed). */
    void complete();
}
