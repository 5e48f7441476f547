/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.report;

/** A column of a report list. */
public abstract class AbstractReportColumn {
}
