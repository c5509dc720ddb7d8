package kd.fi.fcc.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import host.HostRunner;

/** Runs the case files of examples/ through the host runner, as the README's run command does. */
final class Cases {
    private Cases() {
    }

    static JSONObject load(String name) throws Exception {
        byte[] json = Files.readAllBytes(Paths.get("examples", name + ".json"));
        return JSON.parseObject(new String(json, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    static JSONObject run(JSONObject c) throws Exception {
        return (JSONObject) JSON.toJSON(HostRunner.run(c));
    }

    static JSONObject run(String name) throws Exception {
        return run(load(name));
    }

    /** The case's data entity at index i. */
    static JSONObject entity(JSONObject c, int i) {
        return c.getJSONArray("entities").getJSONObject(i);
    }

    /** The store's rows of the entity after the run. */
    static JSONArray rows(JSONObject out, String entityName) {
        JSONArray rows = out.getJSONObject("store").getJSONArray(entityName);
        return rows == null ? new JSONArray() : rows;
    }

    /** The values of one number field over the rows. */
    static List<Long> longs(JSONArray rows, String field) {
        return rows.stream().map(row -> ((JSONObject) row).getLongValue(field)).collect(Collectors.toList());
    }

    /** The row whose id is given. */
    static JSONObject row(JSONArray rows, long id) {
        return (JSONObject) rows.stream().filter(row -> ((JSONObject) row).getLongValue("id") == id).findFirst().orElse(null);
    }

    static List<String> messages(JSONObject out) {
        return out.getJSONArray("errors").stream().map(error -> ((JSONObject) error).getString("message")).collect(Collectors.toList());
    }
}
