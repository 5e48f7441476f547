/*
 * Static helpers that build a comma-separated field list from entity metadata, build a file-server
 * folder path, compute the first and last moments of a date's month, and render a stack trace as
 * text.
 */
package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class EafcUtil {

    /**
     * 实体的全部字段(逗号分隔), 分录字段写作 分录.字段; excludes 中的字段不取
     */
    public static String getAllFieldSql(String entity, String... excludes) {
        // An exclude matches either a top-level name or an entry.field path; excluding an entry's
        // own name drops the whole entry.
        List<String> excludeList = Arrays.asList(excludes);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (excludeList.contains(prop.getName())) {
                continue;
            }
            // An entry adds only its qualified child fields and never its own name, so entryentity
            // gives entryentity.fpy_filename, entryentity.seq and so on.
            if (prop instanceof EntryProp) {
                for (IDataEntityProperty entryProp : ((EntryProp) prop).getItemType().getProperties()) {
                    String field = prop.getName() + "." + entryProp.getName();
                    if (!excludeList.contains(field)) {
                        fields.add(field);
                    }
                }
            } else {
                fields.add(prop.getName());
            }
        }
        return String.join(",", fields);
    }

    /**
     * 文件服务器上的存放目录, 以 / 结尾
     */
    public static String getInvoiceDir(String name) {
        return "/eafc/" + name + "/";
    }

    /**
     * 当月第一天 00:00:00 和最后一天 23:59:59
     */
    public static Date[] getStartAndEndDateByMonth(Date date) {
        // Calendar.getInstance uses the default time zone and locale, so month edges follow the
        // server's zone.
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        // getActualMaximum follows month length and leap years, so a date in 2024-02 ends on the
        // 29th.
        end.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        // end keeps the zero milliseconds copied from start, so it is 23:59:59.000, not .999.
        return new Date[]{start.getTime(), end.getTime()};
    }

    public static String collectExceptionStackMsg(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
