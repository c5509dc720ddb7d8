/*
 * Stand-in of the host platform's part that runs an operation: it reads a case file (JSON), fills
 * the in-memory store and the database, creates the plug-in and its validators, drives the
 * operation lifecycle on the case's data entities and prints the result, the store and the tables.
 *
 * Case file: plugin (class name), validators (class names the host registers), entity, operation,
 * user (current user id), variables (option variables; non-string values are passed as JSON),
 * store (entity name -> rows), tables (database table -> rows), entities (the data entities) and,
 * for an export-entry plug-in, rows (the exported rows). Nested objects become referenced objects,
 * arrays of objects become entries (multi-select basedata when the rows hold "fbasedataid", or
 * when empty), strings "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" become dates and "now" the current
 * time.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.plugin.BeforeExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class HostRunner {
    public static void main(String[] args) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(JSON.parseObject(json, Feature.OrderedField)), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Runs one case and answers what the host would show. */
    public static Map<String, Object> run(JSONObject c) throws Exception {
        Store.clear();
        UserServiceHelper.setCurrentUserId(c.getLongValue("user"));
        JSONObject store = c.getJSONObject("store");
        if (store != null) {
            for (String entityName : store.keySet()) {
                Store.rows(entityName).addAll(toObjects(entityName, store.getJSONArray(entityName)));
            }
        }
        JSONObject tables = c.containsKey("tables") ? c.getJSONObject("tables") : new JSONObject();
        fillTables(tables);

        Map<String, Object> out = new LinkedHashMap<>();
        Object plugin = c.containsKey("plugin") ? Class.forName(c.getString("plugin")).getDeclaredConstructor().newInstance() : null;
        if (plugin instanceof IExportEntryPlugin) {
            List<Object> rows = new ArrayList<>();
            for (Object row : c.getJSONArray("rows")) {
                List<Object> rowData = new ArrayList<>();
                ((JSONArray) row).forEach(value -> rowData.add(toValue("", value)));
                ((IExportEntryPlugin) plugin).beforeExportEntry(new BeforeExportEntryEvent(rowData));
                rows.add(rowData);
            }
            out.put("rows", toJson(rows));
            return out;
        }

        String entityName = c.getString("entity");
        String key = c.getString("operation");
        List<DynamicObject> entities = toObjects(entityName, c.getJSONArray("entities"));
        OperateOption option = new OperateOption();
        JSONObject variables = c.containsKey("variables") ? c.getJSONObject("variables") : new JSONObject();
        variables.forEach((name, value) -> option.setVariableValue(name, value instanceof String ? (String) value : JSON.toJSONString(value)));
        OperationResult result = new OperationResult();
        AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) plugin;

        List<AbstractValidator> validators = new ArrayList<>();
        for (Object name : c.containsKey("validators") ? c.getJSONArray("validators") : new JSONArray()) {
            validators.add((AbstractValidator) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
        }
        if (op != null) {
            Set<String> fields = new LinkedHashSet<>();
            entities.forEach(entity -> fields.addAll(entity.getProperties().keySet()));
            op.initialize(new MainEntityType(entityName, fields), option, result);
            op.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(entities.toArray(new DynamicObject[0]));
            op.onAddValidators(addValidators);
            validators.addAll(addValidators.getValidators());
        }
        validate(validators, entities, key, result);

        if (op != null && !entities.isEmpty()) {
            DynamicObject[] dataEntities = entities.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(key, dataEntities);
            op.beforeExecuteOperationTransaction(before);
            if (before.isCancelOperation()) {
                result.setSuccess(false);
            } else if (transact(op, key, entityName, dataEntities, result)) {
                op.afterExecuteOperationTransaction(new AfterOperationArgs(key, dataEntities));
            }
        }

        if (result.getAllErrorInfo().stream().anyMatch(info -> info.getLevel() == ErrorLevel.Error)) {
            result.setSuccess(false);
        }
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        List<Object> errors = new ArrayList<>();
        for (ValidationErrorInfo info : result.getAllErrorInfo()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("pk", info.getPkValue());
            error.put("level", info.getLevel().name());
            error.put("message", info.getMessage());
            errors.add(error);
        }
        out.put("errors", errors);
        out.put("entities", toJson(entities));
        out.put("store", toJson(Store.tables()));
        out.put("tables", readTables(tables.keySet()));
        return out;
    }

    /** Runs the validators; an entity given an Error-level message leaves the operation. */
    private static void validate(List<AbstractValidator> validators, List<DynamicObject> entities, String key, OperationResult result) {
        List<DynamicObject> failed = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entities.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new), key);
            validator.validate();
            for (ValidationErrorInfo info : validator.getErrors()) {
                result.addErrorInfo(info);
                if (info.getLevel() == ErrorLevel.Error) {
                    failed.add(entities.get(info.getDataEntityIndex()));
                }
            }
        }
        entities.removeAll(failed);
    }

    /** The operation transaction: the plug-in's steps around the host's own save or delete. */
    private static boolean transact(AbstractOperationServicePlugIn op, String key, String entityName, DynamicObject[] dataEntities,
                                    OperationResult result) {
        try (TXHandle tx = TX.requiresNew("operation")) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, dataEntities);
                op.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    tx.markRollback();
                    result.setSuccess(false);
                    return false;
                }
                if ("save".equals(key)) {
                    SaveServiceHelper.save(dataEntities);
                } else if ("delete".equals(key)) {
                    List<Object> ids = new ArrayList<>();
                    for (DynamicObject dataEntity : dataEntities) {
                        ids.add(dataEntity.getPkValue());
                    }
                    DeleteServiceHelper.delete(entityName, new QFilter("id", "in", ids).toArray());
                }
                op.endOperationTransaction(new EndOperationTransactionArgs(key, dataEntities));
                return true;
            } catch (RuntimeException ex) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(ex.getMessage());
                return false;
            }
        }
    }

    /** Creates the module's tables from its schema file and fills those the case names. */
    private static void fillTables(JSONObject tables) throws Exception {
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement();
             InputStream schema = HostRunner.class.getResourceAsStream("/fcc-schema.sql")) {
            for (String sql : new Scanner(schema, "UTF-8").useDelimiter("\\A").next().split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
            for (String table : tables.keySet()) {
                statement.execute("delete from " + table);
                for (Object row : tables.getJSONArray(table)) {
                    JSONObject values = (JSONObject) row;
                    String columns = String.join(",", values.keySet());
                    String marks = String.join(",", Collections.nCopies(values.size(), "?"));
                    try (PreparedStatement insert = connection.prepareStatement("insert into " + table + " (" + columns + ") values (" + marks + ")")) {
                        int i = 0;
                        for (Object value : values.values()) {
                            insert.setObject(++i, value);
                        }
                        insert.executeUpdate();
                    }
                }
            }
        }
    }

    private static Map<String, Object> readTables(Set<String> tables) throws SQLException {
        Map<String, Object> out = new LinkedHashMap<>();
        try (Connection connection = DB.connect(); Statement statement = connection.createStatement()) {
            for (String table : tables) {
                List<Object> rows = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery("select * from " + table)) {
                    while (resultSet.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                            row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                        }
                        rows.add(row);
                    }
                }
                out.put(table, rows);
            }
        }
        return out;
    }

    private static List<DynamicObject> toObjects(String entityName, JSONArray rows) {
        List<DynamicObject> objects = new ArrayList<>();
        if (rows != null) {
            rows.forEach(row -> objects.add(toObject(entityName, (JSONObject) row)));
        }
        return objects;
    }

    private static DynamicObject toObject(String entityName, JSONObject json) {
        DynamicObject object = new DynamicObject(entityName);
        json.forEach((name, value) -> object.set(name, toValue(name, value)));
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof JSONObject) {
            return toObject(name, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.stream().allMatch(row -> row instanceof JSONObject)) {
                // An empty array serves as an entry of either kind.
                boolean basedata = array.isEmpty() || array.stream().anyMatch(row -> ((JSONObject) row).containsKey("fbasedataid"));
                DynamicObjectCollection rows = basedata ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
                rows.addAll(toObjects(name, array));
                return rows;
            }
            List<Object> list = new ArrayList<>();
            array.forEach(item -> list.add(toValue(name, item)));
            return list;
        }
        if ("id".equals(name) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if ("now".equals(value)) {
            return new Date();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                String text = (String) value;
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return value;
    }

    /** Data entities, entries and dates as plain JSON values. */
    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((DynamicObject) value).getProperties().forEach((name, property) -> json.put(name, toJson(property)));
            return json;
        }
        if (value instanceof Map) {
            Map<String, Object> json = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((name, item) -> json.put(name.toString(), toJson(item)));
            return json;
        }
        if (value instanceof Collection) {
            List<Object> json = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> json.add(toJson(item)));
            return json;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        return value;
    }
}
