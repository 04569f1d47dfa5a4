/*
 * Process-wide switches; logging gates the debug Log calls and the debug toast, and both flags
 * start as false.
 */
package app.wifi.debug;

public class DebugFlags {
   public static boolean logging;
   public static boolean tracing;
}
