/*
 * Saves a checkout view entity together with its organisation view schema and duty tree, then
 * starts flows for organisations that an enabled view newly reaches. Inside the operation
 * transaction, each entity is saved in its own new transaction. A nested new transaction then
 * writes the view schema, the root node and the saved or deleted duty nodes, taken from the option
 * variables rootnode, savenode and deletenode. Before saving, the current leaf orgs of an enabled
 * view are stored in an option variable keyed by its id; endOperationTransaction compares that
 * snapshot with the leaves after saving. The accounting system model cache is cleared after each
 * entity and again after the whole operation.
 */
package kd.fi.fcc.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.opplugin.validator.CheckOutViewSaveValidator;

public class CheckOutViewSaveOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(AbstractOperationServicePlugIn.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the save validator so its checks run before the transaction callbacks below.
        e.addValidator(new CheckOutViewSaveValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //获取需要删除的岗位层级
        String deletenode = getOption().getVariableValue("deletenode", null);
        String rootnode = getOption().getVariableValue("rootnode", null);
        String savenode = getOption().getVariableValue("savenode", null);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            long baseId = dataEntity.getLong("id");
            //启用时记录保存前的组织,供事务结束后比较
            String enable = dataEntity.getString("enable");
            if ("1".equals(enable)) {
                // The snapshot is taken before the update below changes the tree, and is
                // serialised as JSON because the variable value is stored as a string.
                List<Long> orgIdsByOldView = CheckOutViewUtil.getAllLeaveOrgs(baseId);
                String orgIdsByOldViewString = JSON.toJSONString(orgIdsByOldView);
                //保存原有组织信息到操作变量
                getOption().setVariableValue(String.valueOf(baseId), orgIdsByOldViewString);
            }
            String viewschemanumber = dataEntity.getString("number");
            try {
                // The outer transaction owns the entity save; any exception inside it marks it for
                // rollback and is rethrown, so a failed org update also undoes the entity save.
                try (TXHandle h = TX.requiresNew("CheckOutViewSaveOp")) {
                    try {
                        Long pkId = 0L;
                        // A non-zero id means an existing record, which is updated in place; a
                        // zero id means a new record, whose generated id is read from the saved
                        // result.
                        if (baseId != 0L) {
                            SaveServiceHelper.update(new DynamicObject[]{dataEntity});
                            pkId = (Long) dataEntity.getPkValue();
                        } else {
                            Object[] saveDb = SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                            pkId = ((DynamicObject[]) saveDb)[0].getLong("id");
                        }
                        // Org API calls run in a nested new transaction; an error there rolls it
                        // back, is logged and is rethrown as KDBizException, which the outer catch
                        // then also rolls back.
                        try (TXHandle t = TX.requiresNew("CheckOutViewSaveOp")) {
                            try {
                                // The schema is written first, then the root node, then the
                                // remaining duty nodes, all keyed by viewschemanumber.
                                addViewSchema(pkId, baseId, viewschemanumber, dataEntity.getString("name"));

                                addDutyRoot(rootnode, viewschemanumber);

                                saveDuty(pkId, viewschemanumber, savenode, deletenode);
                            } catch (Exception ex) {
                                t.markRollback();
                                logger.error(ex.getMessage(), ex);
                                throw new KDBizException(ex.getMessage());
                            }
                        }
                    } catch (Exception exc) {
                        logger.info(exc.toString());
                        h.markRollback();
                        throw exc;
                    }
                }
            } finally {
                // Runs even when the save throws, so the cache is cleared after a failure too.
                clearCahce();
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {

            //仅判断启用
            String enable = dataEntity.getString("enable");
            if (!"1".equals(enable)) {
                continue;
            }

            long viewId = dataEntity.getLong("id");

            // A snapshot exists only for views that were enabled when beginOperationTransaction
            // ran.
            if (!getOption().containsVariable(String.valueOf(viewId))) {
                continue;
            }

            List<Long> orgIdsByCurrView = CheckOutViewUtil.getAllLeaveOrgs(viewId);
            String json = getOption().getVariableValue(String.valueOf(viewId));
            List<Long> orgIdsByOldView = JSON.parseArray(json, Long.class);

            // Removing the old leaves keeps only the orgs added by this save; for example, old
            // [1,2] and current [1,2,3] give [3], so flows are created only for org 3, and removed
            // orgs get nothing.
            orgIdsByCurrView.removeAll(orgIdsByOldView);
            if (orgIdsByCurrView.size() > 0) {
                //为新增的组织创建流程
                CheckOutViewUtil.createFlows(orgIdsByCurrView);

            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        clearCahce();
    }

    private void clearCahce() {
        AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
        accSysModelCacheService.clear();
    }

    /**
     * Syncs the duty tree of view pkId with the savenode map and the deletenode list, then throws
     * one KDBizException that joins the message of every failed node, which triggers the rollback
     * in beginOperationTransaction.
     */
    private void saveDuty(Long pkId, String viewschemanumber, String savenode, String deletenode) {
        StringBuilder sb = new StringBuilder();
        List<OrgParam> orgParams = new ArrayList(10);
        if (StringUtils.isNotEmpty(savenode)) {
            Map<String, String> saveNodeMap = (Map<String, String>) SerializationUtils.fromJsonString(savenode, Map.class);
            orgParams = constructStruc(saveNodeMap, viewschemanumber);
        }
        //判断重复
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org,parent,enable,isfreeze", new QFilter("view", "=", pkId).toArray());
        List<OrgParam> updateParam = new ArrayList<>(10);
        List<OrgParam> addParam = new ArrayList<>(10);
        Map<Long, DynamicObject> existMap = new HashMap(16);
        for (DynamicObject org : orgs) {
            existMap.put(org.getLong("org"), org);
        }
        Set<Long> orgIds = new HashSet<>(10);
        if (orgParams.size() > 0) {
            for (OrgParam orgP : orgParams) {
                orgIds.add(orgP.getId());
                // A node already in the tree is updated only when its parent changed and is
                // otherwise skipped; for example, with A stored under R, savenode {A:R2, B:A}
                // updates A and adds B.
                if (existMap.containsKey(orgP.getId())) {
                    //判断是否修改了上级
                    DynamicObject existObj = existMap.get(orgP.getId());
                    if (orgP.getParentId() != existObj.getLong("parent")) {
                        updateParam.add(orgP);
                    }
                    continue;
                }
                addParam.add(orgP);
            }
            // Each OrgParam is checked for success only after these calls, through getReslutInfo.
            OrgUnitServiceHelper.addDuty(addParam);
            //保存
            OrgUnitServiceHelper.addOrUpdate(updateParam);

            getReslutInfo(sb, updateParam);
            getReslutInfo(sb, addParam);
        }

        // When savenode is empty, orgIds is empty too, so every listed delete id is sent for
        // deletion.
        if (deletenode != null) {
            List<String> deletes = (List<String>) SerializationUtils.fromJsonString(deletenode, List.class);
            List<OrgParam> delParams = new ArrayList<>(deletes.size());
            for (String delete : deletes) {
                //跳过仍保留的节点,以及已禁用或已冻结的节点
                if (orgIds.contains(Long.parseLong(delete))) continue;
                if (existMap.containsKey(Long.parseLong(delete))) {
                    DynamicObject existObj = existMap.get(Long.parseLong(delete));
                    // Ids that are not found in the tree are still sent for deletion; only
                    // existing rows that are disabled or frozen are skipped.
                    if (!existObj.getBoolean("enable") || existObj.getBoolean("isfreeze")) {
                        continue;
                    }
                }
                OrgParam o = new OrgParam();
                o.setDuty(viewschemanumber);
                o.setId(Long.parseLong(delete));
                delParams.add(o);
            }
            //删除岗位层级成员
            OrgUnitServiceHelper.deleteDuty(delParams);
            getReslutInfo(sb, delParams);
        }
        // Failure messages are concatenated with no separator.
        if (sb.length() > 0) throw new KDBizException(sb.toString());
    }

    /**
     * Appends the message of each OrgParam whose call failed; successful ones add nothing.
     */
    private void getReslutInfo(StringBuilder sb, List<OrgParam> orgPar) {
        for (OrgParam orgParam : orgPar) {
            if (orgParam.isSuccess()) continue;
            String msg = orgParam.getMsg();
            sb.append(msg);
        }
    }

    /**
     * 添加或修改视图方案
     *
     * @param pkId                 单据主键
     * @param baseId               保存前的单据主键,新增时为0
     * @param viewschemanumber     视图方案编码
     * @param viewschemaname       视图方案名称
     */
    private void addViewSchema(Long pkId, Long baseId, String viewschemanumber, String viewschemaname) throws Exception {
        ViewSchemaParam view = new ViewSchemaParam();


        view.setNumber(viewschemanumber);
        view.setName(viewschemaname);
        view.setViewType("10");

        // For an edit, the schema id comes from pkId and customId from baseId; for a new record no
        // schema id is set and customId takes the freshly saved id.
        boolean isEdit = !baseId.equals(0L);
        //通过pkId（主键）去更新视图方案组织树数据
        Long newId = isEdit ? baseId : pkId;
        if (isEdit) view.setId(pkId);
        //更新customId字段
        view.setCustomId(newId);
        logger.info(view.getViewType());
        OrgApiResult result = OrgUnitServiceHelper.saveOrgViewSchema(view);
        // A plain Exception is thrown here; the caller's catch turns it into KDBizException.
        if (!result.isSuccess()) throw new Exception(result.getErrorMsg());
    }

    private void addDutyRoot(String rootnode, String viewschemanumber) {
        if (StringUtils.isEmpty(rootnode)) {
            throw new KDBizException("rootnode is null");
        }
        // rootnode is a JSON array of strings holding the root org id and then its parent id,
        // where an empty parent becomes 0; for example, ["5",""] adds root 5 under parent 0.
        List<String> rootnodes = (List<String>) SerializationUtils.fromJsonString(rootnode, List.class);
        OrgParam param = new OrgParam();
        param.setId(Long.parseLong(rootnodes.get(0)));
        //视图方案编码
        param.setDuty(viewschemanumber);
        String parentId = rootnodes.get(1);
        param.setParentId(parentId.equals("") ? 0L : Long.parseLong(parentId));
        OrgUnitServiceHelper.addDutyRoot(param);
        // Failure is read from the param's success flag after the call.
        if (!param.isSuccess()) {
            throw new KDBizException(param.getMsg());
        }
    }

    /**
     * 重构数据
     */
    private List<OrgParam> constructStruc(Map<String, String> saveNodeMap, String viewschemanumber) {
        //组织参数
        List<OrgParam> orgParams = new ArrayList<>(10);
        // Each map entry maps an org id to a parent id, both as strings; blank or zero values on
        // either side are dropped, so {"7":"3","8":""} yields one param for 7 under 3.
        for (Map.Entry entry : saveNodeMap.entrySet()) {
            //排除 id或者parentId为空的数据
            String idStr = (String) entry.getKey();
            String parentIdStr = (String) entry.getValue();
            if (StringUtils.isEmpty(idStr) || StringUtils.isEmpty(parentIdStr)) continue;

            // A non-numeric string throws NumberFormatException here, which rolls back the save
            // through the caller's catch.
            long id = Long.parseLong(idStr);
            long parentId = Long.parseLong(parentIdStr);
            if (id == 0 || parentId == 0) continue;
            OrgParam param = new OrgParam();
            param.setId(id);
            //视图方案编码
            param.setDuty(viewschemanumber);
            param.setParentId(parentId);

            orgParams.add(param);

        }
        return orgParams;
    }
}
