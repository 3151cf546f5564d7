// Stand-in for the host program that loads this module: the host's activity annotation, in the
// package that the module's imports name.
package org.artifactory.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the activity group the host counts a request under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ActivityDetails {
    String group();
}
