/*
 * Declares an empty abstract class that has no members, state or behavior.
 */
package app.quadetix.routing;

public abstract class NavigationControllerBackport
{
}
