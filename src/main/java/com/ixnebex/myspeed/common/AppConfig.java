/*
 * Holds one mutable static setting, whose starting value is 0.
 */
package com.ixnebex.myspeed.common;

/**
 * Build settings. A flavor of 1 marks a release build, whose version is reported with an "R".
 */
public class AppConfig {
    public static int flavor = 0;
}
