// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the current request: who (user), where (org, tenant, account) and the language.
 * <p>
 * The process-wide current context is an empty one (user id "0", org id 0, empty tenant and account,
 * zh_CN). A thread may carry its own context ({@link #setThreadContext(RequestContext)}), which then
 * wins over the process-wide one; the stand-in thread pools use this to hand the submitter's context
 * to the worker thread.
 */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext();
    private static final ThreadLocal<RequestContext> THREAD_CONTEXT = new ThreadLocal<>();

    private String userId = "0";
    private String userName = "";
    private long orgId;
    private String tenantId = "";
    private String accountId = "";
    private Lang lang = Lang.zh_CN;

    public RequestContext() {
    }

    /** The context of the calling thread, else the process-wide current context. */
    public static RequestContext get() {
        RequestContext ctx = THREAD_CONTEXT.get();
        return ctx != null ? ctx : current;
    }

    /** Binds a context to the calling thread only; null unbinds it. */
    public static void setThreadContext(RequestContext ctx) {
        if (ctx == null) {
            THREAD_CONTEXT.remove();
        } else {
            THREAD_CONTEXT.set(ctx);
        }
    }

    /** A copy of this context (so a worker thread does not share the setter's instance). */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.lang = lang;
        return c;
    }

    /** The user id as text. */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number. */
    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    @Override
    public String toString() {
        return "RequestContext{userId=" + userId + ", orgId=" + orgId + ", tenantId=" + tenantId
                + ", accountId=" + accountId + ", lang=" + lang + "}";
    }
}
