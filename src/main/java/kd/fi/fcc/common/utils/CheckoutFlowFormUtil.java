/*
 * Helpers on the flow details of a checkout plan.
 */
package kd.fi.fcc.common.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

public class CheckoutFlowFormUtil {
    private static final String FLOW_DETAIL = "fcc_checkout_flow_detail";

    /** Whether the plan has a flow detail in the status. */
    public static boolean existsFlow(DynamicObject plan, String flowStatus) {
        QFilter filter = new QFilter("plan", "=", plan.getPkValue()).and("flowstatus", "=", flowStatus);
        return QueryServiceHelper.exists(FLOW_DETAIL, filter.toArray());
    }

    /** The released flows among these ids go back to confirmed. */
    public static void setUnReleaseFlowStatus(List<Long> flowIds) {
        setUnReleaseFlowStatus(new QFilter("id", "in", flowIds));
    }

    /** The plan's released flows on its latest flow date go back to confirmed. */
    public static void setUnReleaseFlowStatus(DynamicObject plan) {
        Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
        if (latestFlowDate != null) {
            setUnReleaseFlowStatus(new QFilter("plan", "=", plan.getPkValue()).and("flowdate", "=", latestFlowDate));
        }
    }

    private static void setUnReleaseFlowStatus(QFilter filter) {
        filter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        DynamicObject[] flows = BusinessDataServiceHelper.load(FLOW_DETAIL, "id,flowstatus", filter.toArray());
        for (DynamicObject flow : flows) {
            flow.set("flowstatus", CheckoutFlowStatusEnum.confirm.getType());
        }
        SaveServiceHelper.save(flows);
    }
}
