/*
 * Helpers between checkout views and checkout plans: the leaf orgs of a view's org tree, the view
 * of a plan, and the flow details that plans hold for their orgs.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;

public class CheckOutViewUtil {
    private static final String FLOW_DETAIL = "fcc_checkout_flow_detail";

    /** The orgs of the view's org tree that are no other org's parent. */
    public static List<Long> getAllLeaveOrgs(long viewId) {
        DynamicObjectCollection nodes = QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter("view", "=", viewId).toArray());
        Set<Long> parents = new HashSet<>();
        for (DynamicObject node : nodes) {
            parents.add(node.getLong("parent"));
        }
        List<Long> leaves = new ArrayList<>();
        for (DynamicObject node : nodes) {
            if (!parents.contains(node.getLong("org"))) {
                leaves.add(node.getLong("org"));
            }
        }
        return leaves;
    }

    /** The checkout view of the plan, 0 when it has none. */
    public static long getView(long planId) {
        DynamicObject plan = QueryServiceHelper.queryOne("fcc_checkout_plan", "view", new QFilter("id", "=", planId).toArray());
        return plan == null ? 0L : plan.getLong("view");
    }

    /** Creates flows for these orgs in every plan that is not invalid and whose view has them as leaves. */
    public static void createFlows(List<Long> orgIds) {
        DynamicObject[] plans = BusinessDataServiceHelper.load("fcc_checkout_plan", "id,view,method,month,startdate",
                new QFilter("planstatus", "!=", CheckoutPlanStatusEnum.INVALID.getType()).toArray());
        for (DynamicObject plan : plans) {
            List<Long> planOrgIds = getAllLeaveOrgs(plan.getLong("view"));
            planOrgIds.retainAll(orgIds);
            if (!planOrgIds.isEmpty()) {
                createFlows(plan, planOrgIds);
            }
        }
    }

    /**
     * Creates an unconfirmed flow detail of the plan for each org without one on the flow date: the
     * plan's latest flow date, else its month (month-end) or its start date (day-end).
     */
    public static void createFlows(DynamicObject plan, List<Long> orgIds) {
        long planId = plan.getLong("id");
        Date flowDate = FccUtil.getLatestFlowDate(planId);
        if (flowDate == null) {
            boolean monthEnd = CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"));
            flowDate = plan.getDate(monthEnd ? "month" : "startdate");
        }
        List<DynamicObject> flows = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            QFilter filter = new QFilter("plan", "=", planId).and("org", "=", orgId).and("flowdate", "=", flowDate);
            if (QueryServiceHelper.exists(FLOW_DETAIL, filter.toArray())) {
                continue;
            }
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FLOW_DETAIL);
            flow.set("plan", planId);
            flow.set("org", orgId);
            flow.set("flowdate", flowDate);
            flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
            flows.add(flow);
        }
        if (!flows.isEmpty()) {
            SaveServiceHelper.save(flows.toArray(new DynamicObject[0]));
        }
    }

    /** Removes the plan's checkout org structure: its flow details. */
    public static OperationResult deleteFccOrgStrcuture(DynamicObject plan) {
        OperationResult result = new OperationResult();
        try {
            DeleteServiceHelper.delete(FLOW_DETAIL, new QFilter("plan", "=", plan.getPkValue()).toArray());
        } catch (RuntimeException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }
}
