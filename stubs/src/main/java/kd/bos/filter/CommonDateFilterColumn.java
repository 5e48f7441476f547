/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.filter;

/** A common filter column over a date field; its default values are a range (start, end). */
public class CommonDateFilterColumn extends CommonFilterColumn {
}
