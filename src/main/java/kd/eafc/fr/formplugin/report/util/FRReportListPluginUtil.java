/*
 * Declares an empty utility class that holds no fields or methods.
 */
package kd.eafc.fr.formplugin.report.util;

public class FRReportListPluginUtil {
}
