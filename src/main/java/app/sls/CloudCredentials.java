/*
 * Plain holder with public mutable fields and no logic; the two checks are stored as Object and
 * must be cast by readers, and the string values pass through as they were set.
 */
package app.sls;

/**
 * The logging set-up: the SLS project the cloud sink writes to and its keys, the source and
 * product model written with the entries, and the application's debug-mode checks (an
 * {@link app.lanberex.AppCallback} each) that choose console or cloud and the lowest priority sent.
 */
public final class CloudCredentials {
    public Object debugCheck;
    public Object logLevelPolicy;
    public String instanceId;
    public String project;
    public String logstore;
    public String accessKeyId;
    public String accessKeySecret;
    public String source;
    public String productModel;
}
