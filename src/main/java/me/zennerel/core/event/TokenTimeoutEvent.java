package me.zennerel.core.event;

/**
 * The login expired: the server refused the token and it could not be refreshed.
 */
public class TokenTimeoutEvent implements IEvent {
    public int code;
    public String msg;

    public TokenTimeoutEvent(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
