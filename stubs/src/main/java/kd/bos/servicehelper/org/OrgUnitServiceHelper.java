/*
 * Stand-in of the host platform: the org service. View schemas are bos_org_viewschema rows and the
 * duty tree of a view is its bos_org_structure rows {view, org, parent, enable, isfreeze}, all in the
 * in-memory store; the duty of an OrgParam is the number of its view schema. Each call sets success
 * and msg on every OrgParam it is given.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class OrgUnitServiceHelper {
    private static final String VIEW_SCHEMA = "bos_org_viewschema";
    private static final String STRUCTURE = "bos_org_structure";

    /** Saves the schema under its id, or under its customId when it has none yet. */
    public static OrgApiResult saveOrgViewSchema(ViewSchemaParam param) {
        long id = param.getId() != null ? param.getId() : param.getCustomId();
        QFilter sameNumber = new QFilter("number", "=", param.getNumber()).and("id", "!=", id);
        if (!Store.find(VIEW_SCHEMA, sameNumber.toArray()).isEmpty()) {
            return new OrgApiResult(false, "view schema number " + param.getNumber() + " is already used");
        }
        List<DynamicObject> found = Store.find(VIEW_SCHEMA, new QFilter("id", "=", id).toArray());
        DynamicObject schema = found.isEmpty() ? new DynamicObject(VIEW_SCHEMA) : found.get(0);
        if (found.isEmpty()) {
            Store.rows(VIEW_SCHEMA).add(schema);
        }
        schema.set("id", id);
        schema.set("number", param.getNumber());
        schema.set("name", param.getName());
        schema.set("viewtype", param.getViewType());
        schema.set("customid", param.getCustomId());
        return new OrgApiResult(true, null);
    }

    /** Puts the root in the tree, or moves it under the given parent when it is there already. */
    public static void addDutyRoot(OrgParam param) {
        Long view = viewOf(param);
        if (view != null) {
            putNode(view, param);
        }
    }

    /** Adds each node under a parent in the tree; a node may hang under another of the same call. */
    public static void addDuty(List<OrgParam> params) {
        List<OrgParam> pending = new ArrayList<>(params);
        boolean added = true;
        while (added) {
            added = pending.removeIf(param -> {
                Long view = viewOf(param);
                if (view == null || node(view, param.getId()) != null) {
                    done(param, false, "org " + param.getId() + " is already in view " + param.getDuty());
                    return true;
                }
                if (node(view, param.getParentId()) == null) {
                    return false;
                }
                addNode(view, param);
                return done(param, true, null);
            });
        }
        pending.forEach(OrgUnitServiceHelper::parentMissing);
    }

    /** Moves each node under its new parent, adding it when it is not in the tree yet. */
    public static void addOrUpdate(List<OrgParam> params) {
        for (OrgParam param : params) {
            Long view = viewOf(param);
            if (view == null) {
                continue;
            }
            if (node(view, param.getParentId()) == null) {
                parentMissing(param);
                continue;
            }
            putNode(view, param);
        }
    }

    /** Adds the node, or moves it under the given parent when it is in the tree already. */
    private static void putNode(Long view, OrgParam param) {
        DynamicObject node = node(view, param.getId());
        if (node == null) {
            addNode(view, param);
        } else {
            node.set("parent", param.getParentId());
        }
        done(param, true, null);
    }

    /** Removes the nodes; one that keeps a child outside the call is refused. */
    public static void deleteDuty(List<OrgParam> params) {
        List<DynamicObject> removed = new ArrayList<>();
        for (OrgParam param : params) {
            Long view = viewOf(param);
            DynamicObject node = view == null ? null : node(view, param.getId());
            if (node != null) {
                removed.add(node);
            }
        }
        Store.rows(STRUCTURE).removeAll(removed);
        for (OrgParam param : params) {
            Long view = viewOf(param);
            if (view != null) {
                boolean hasChild = !Store.find(STRUCTURE, new QFilter("view", "=", view).and("parent", "=", param.getId()).toArray()).isEmpty();
                done(param, !hasChild, hasChild ? "org " + param.getId() + " still has child orgs" : null);
            }
        }
    }

    private static Long viewOf(OrgParam param) {
        List<DynamicObject> schemas = Store.find(VIEW_SCHEMA, new QFilter("number", "=", param.getDuty()).toArray());
        if (schemas.isEmpty()) {
            done(param, false, "view schema " + param.getDuty() + " does not exist");
            return null;
        }
        return schemas.get(0).getLong("id");
    }

    private static DynamicObject node(long view, long org) {
        List<DynamicObject> nodes = Store.find(STRUCTURE, new QFilter("view", "=", view).and("org", "=", org).toArray());
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    private static void addNode(long view, OrgParam param) {
        DynamicObject node = new DynamicObject(STRUCTURE);
        node.set("id", Store.nextId());
        node.set("view", view);
        node.set("org", param.getId());
        node.set("parent", param.getParentId());
        node.set("enable", true);
        node.set("isfreeze", false);
        Store.rows(STRUCTURE).add(node);
    }

    private static void parentMissing(OrgParam param) {
        done(param, false, "parent org " + param.getParentId() + " of org " + param.getId() + " is not in view " + param.getDuty());
    }

    private static boolean done(OrgParam param, boolean success, String msg) {
        param.setSuccess(success);
        param.setMsg(msg);
        return true;
    }
}
