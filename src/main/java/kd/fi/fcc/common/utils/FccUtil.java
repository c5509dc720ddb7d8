/*
 * Date helpers of the checkout module.
 */
package kd.fi.fcc.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FccUtil {
    /** Whether the date falls on the current day; false for null. */
    public static boolean today(Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        return date != null && day.format(date).equals(day.format(new Date()));
    }

    /** The latest flow date among the plan's flow details, null when it has none. */
    public static Date getLatestFlowDate(long planId) {
        Date latest = null;
        for (DynamicObject flow : QueryServiceHelper.query("fcc_checkout_flow_detail", "flowdate", new QFilter("plan", "=", planId).toArray())) {
            Date flowDate = flow.getDate("flowdate");
            if (flowDate != null && (latest == null || flowDate.after(latest))) {
                latest = flowDate;
            }
        }
        return latest;
    }
}
