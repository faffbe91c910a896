/*
 * Stages of a test in declared order: IDLE, STARTED, RUNNING, FINISHED.
 */
package com.ixnebex.myspeed.common;

public enum TestState {
    IDLE, STARTED, RUNNING, FINISHED
}
