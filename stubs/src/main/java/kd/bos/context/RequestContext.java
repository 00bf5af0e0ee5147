/*
 * Stand-in of the platform that loads the plug-in: the current request's user and login org, one
 * context for the whole process, set by the host.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    private Long loginOrg;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Long getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(Long loginOrg) {
        this.loginOrg = loginOrg;
    }
}
