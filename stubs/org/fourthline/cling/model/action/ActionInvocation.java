/*
 * Stand-in for the UPnP library's ActionInvocation (that library is not served): the action that
 * was invoked, by name.
 */
package org.fourthline.cling.model.action;

public class ActionInvocation {

    private final String actionName;

    public ActionInvocation(String actionName) {
        this.actionName = actionName;
    }
}
