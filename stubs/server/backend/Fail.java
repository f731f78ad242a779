// Stand-in for the app's backend (not served here): a service's refusal, sent as data.code/data.msg.
package backend;

public class Fail extends Exception {
    public final int code;

    public Fail(String msg) {
        this(1, msg);
    }

    public Fail(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
