/*
 * Rejects saving checkout plans that collide with other plans, both within the saved batch and
 * against plans already stored. A batch of more than one entity first runs uniqueValidate to catch
 * clashes among the unsaved entities themselves. Each entity is then checked against stored plans,
 * ignoring invalid plans and rows with the entity's own bill number. Month-end plans collide when
 * the month is equal. Day-end plans collide when their date range overlaps another day-end plan's
 * range. One entity can receive messages from both passes.
 */
package kd.fi.fcc.opplugin.validator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;

/**
 * Desc      : 结算计划保存校验器 （1）同一期间不能存在两个结算计划  （2）同一日期范围不能存在两个结算计划
 */
public class CheckoutPlanSaveValidator extends AbstractValidator {
    /**
     * Entity queried for stored plans in both the month and the date-range checks.
     */
    private final static String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //批量保存，同一期间不能存在两个结算计划
        if (dataEntities.length > 1) {
            uniqueValidate();
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String method = (String) dataEntity.getValue("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                Object month = dataEntity.getValue("month");
                QFilter filter = new QFilter("month", "=", month);
                filter.and("planstatus", "!=", CheckoutPlanStatusEnum.INVALID.getType());
                filter.and("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
                // Leaving out the entity's own number stops a re-saved plan from matching its own
                // stored row.
                filter.and("number", "!=", dataEntity.getBillNo());
                boolean exists = QueryServiceHelper.exists(FCC_CHECKOUT_PLAN, new QFilter[]{filter});
                if (exists) {
                    //校验不通过
                    DateFormat simpleDateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月", "CheckoutPlanSaveValidator_3", "fi-fcc-opplugin", new Object[0]));
                    String formatMonth = simpleDateFormat.format(month);
                    addMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”已存在结账计划。", "CheckoutPlanSaveValidator_1", "fi-fcc-opplugin", new Object[0]), formatMonth), ErrorLevel.Error);
                }
            } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                Object startdate = dataEntity.getValue("startdate");
                Object enddate = dataEntity.getValue("enddate");
                // An overlap is any of three cases: a stored range contains the new start,
                // contains the new end, or lies inside the new range. Take a new range of 5–10. A
                // stored 1–6 is caught by filter01, 8–15 by filter02 and 6–7 by filter03. All
                // bounds are inclusive, so a stored plan ending on day 5 also overlaps.
                QFilter filter01 = new QFilter("startdate", "<=", startdate);
                filter01.and("enddate", ">=", startdate);
                QFilter filter02 = new QFilter("startdate", "<=", enddate);
                filter02.and("enddate", ">=", enddate);
                QFilter filter03 = new QFilter("startdate", ">=", startdate);
                filter03.and("enddate", "<=", enddate);
                QFilter filter04 = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue());
                filter04.and("number", "!=", dataEntity.getBillNo());
                filter04.and("planstatus", "!=", CheckoutPlanStatusEnum.INVALID.getType());
                // The three overlap filters are ORed and then ANDed with the method, number and
                // status conditions. queryOne returns a single row, so the message names at most
                // one conflicting plan.
                DynamicObject existPlan = QueryServiceHelper.queryOne(FCC_CHECKOUT_PLAN, "number,name", new QFilter[]{filter04.and(filter01.or(filter02).or(filter03))});
                if (null != existPlan) {
                    String planText = existPlan.getString("number") + "-" + existPlan.getString("name");
                    addMessage(dataEntity, String.format(ResManager.loadKDString("日期范围与结账计划“%1$s”日期重叠，请调整日期范围。", "CheckoutPlanSaveValidator_4", "fi-fcc-opplugin", new Object[0]), planText), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 批量保存，唯一性校验
     */
    public void uniqueValidate() {
        // Detects clashes inside the batch only, before any database check. Month-end plans are
        // grouped by month, and the first entity with a given month is kept. Each later entity
        // with the same month gets an error.
        List<ExtendedDataEntity> dailyPlanList = new ArrayList<>();
        // Keyed by the month value itself, so duplicates are found through that object's equals.
        Map<Object, ExtendedDataEntity> monthMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String method = (String) dataEntity.getValue("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                Object month = dataEntity.getValue("month");
                //月结期间重复
                if (monthMap.containsKey(month)) {
                    //校验不通过
                    DateFormat simpleDateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月", "CheckoutPlanSaveValidator_3", "fi-fcc-opplugin", new Object[0]));
                    String formatMonth = simpleDateFormat.format(month);
                    addMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”已存在结账计划。", "CheckoutPlanSaveValidator_1", "fi-fcc-opplugin", new Object[0]), formatMonth), ErrorLevel.Error);
                } else {
                    monthMap.put(month, dataEntity);
                }
            } else {
                // Any method other than month-end lands here, including a null method, and is
                // treated as a date range.
                dailyPlanList.add(dataEntity);
            }
        }
        if (dailyPlanList.size() > 1) {
            //按开始日期从早到晚排序
            List<ExtendedDataEntity> collect = dailyPlanList.stream().sorted(new Comparator<ExtendedDataEntity>() {
                @Override
                public int compare(ExtendedDataEntity o1, ExtendedDataEntity o2) {
                    Date startdate1 = o1.getDataEntity().getDate("startdate");
                    Date startdate2 = o2.getDataEntity().getDate("startdate");
                    return startdate1.compareTo(startdate2);
                }
            }).collect(Collectors.toList());

            //前一个计划的结束日期：前一个计划的期间；当前计划的开始日期：当前计划期间
            // previousPlan is the earlier plan that ends last, so a plan is checked against every
            // earlier one.
            ExtendedDataEntity previousPlan = collect.get(0);
            for (int i = 1; i < collect.size(); i++) {
                ExtendedDataEntity latterPlan = collect.get(i);
                Date latterBeginDate = (Date) latterPlan.getValue("startdate");
                Date previousEndDate = (Date) previousPlan.getValue("enddate");
                // Inclusive, like the stored-plan check: a plan starting on the date the previous
                // one ends is flagged. The error goes on the later plan and names the earlier
                // plan's number and name.
                if (!latterBeginDate.after(previousEndDate)) {
                    DynamicObject dataEntity = previousPlan.getDataEntity();
                    String existPlan = dataEntity.getString("number") + "-" + dataEntity.getString("name");
                    addMessage(latterPlan, String.format(ResManager.loadKDString("日期范围与结账计划“%1$s”日期重叠，请调整日期范围。", "CheckoutPlanSaveValidator_2", "fi-fcc-opplugin", new Object[0]), existPlan), ErrorLevel.Error);
                }
                if (((Date) latterPlan.getValue("enddate")).after(previousEndDate)) {
                    previousPlan = latterPlan;
                }
            }
        }
    }
}
