/*
 * Stand-in for an engine view object that a PortHost attaches to; the UI engine is not part of this
 * project.
 */
package io.flutter.view;

public class b {
}
