// Stand-in for the PermissionsDispatcher library (no version of it is served here): a marker
// annotation; the app's own *PermissionsDispatcher classes do the routing.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
