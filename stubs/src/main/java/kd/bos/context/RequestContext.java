// Stand-in for the host platform's request context (kd.bos): the current user and org from the runner's input.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long userId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, long orgId) {
        current = new RequestContext();
        current.userId = userId;
        current.orgId = orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return "trace-" + userId;
    }
}
