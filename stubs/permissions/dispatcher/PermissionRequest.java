// Stand-in for the PermissionsDispatcher library (no version of it is served here): a pending
// permission request that a rationale dialog goes on with or cancels.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
