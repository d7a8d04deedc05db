/**
 * Takes the code that a type-20 event hands on (Resources.handler); the program's own
 * implementation ends the game on -7, the right soft key's code.
 */
public interface EventHandler {
    /**
     * Codes other than -7 make GameMIDlet's implementation do nothing.
     */
    void handle(int code);
}
