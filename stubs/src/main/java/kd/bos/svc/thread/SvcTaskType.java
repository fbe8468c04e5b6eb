/*
 * Stand-in for the platform's kinds of background task.
 */
package kd.bos.svc.thread;

public enum SvcTaskType {
    PORTAL_COMMON_TASK
}
