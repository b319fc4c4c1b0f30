/*
 * Integer codes, one for each kind of socket message, of the same type as the method field of
 * InMessage and OutMessage. Code that reads or writes the "a" key compares against these
 * constants.
 */
package in.bririria.gold.data.models.webSocket;

public class MethodTypes {
    public static final int INITIALIZED = 1;
    public static final int AUTH = 2;
    public static final int TOURNAMENT_INFO = 3;
    public static final int TOURNAMENT_QUESTION = 4;
    public static final int TOURNAMENT_START = 5;
    public static final int TOURNAMENT_FINISHED = 6;
    public static final int TOURNAMENT_ANSWER = 7;
}
