/*
 * After the delete transaction, gathers the ids of the deleted entities, removes the org view
 * schemas with those ids, and removes every org structure row whose view points at them.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CheckOutViewDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<Long> deleteIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dyn : e.getDataEntities()) {
            deleteIds.add(dyn.getLong("id"));
        }

        // Both deletes are skipped when no entity came through, so no empty in-filter is sent.
        if (deleteIds.size() > 0) {
            //删除视图方案
            DeleteServiceHelper.delete("bos_org_viewschema", new QFilter("id", "in", deleteIds).toArray());
            //删除核算组织树
            DeleteServiceHelper.delete("bos_org_structure", new QFilter("view", "in", deleteIds).toArray());
        }
    }
}
