/*
 * Stand-in for the REST client library's knowledge graph service client. It reads and changes
 * the constraint rules of a KnowledgeGraphServer entry's "dataModel" (under the service lock)
 * and answers in a protocol-buffer wire encoding (content type application/x-protobuf):
 *
 *   message ConstraintRulesResult {
 *     bool success = 1;                  // tag 0x08
 *     repeated string constraintRule = 2; // tag 0x12, one UTF-8 JSON object per rule
 *   }
 *
 * The rules encoded are all the service's rules after the operation. The JSON form of the same
 * answer, {"success": true, "constraintRules": [...]}, goes with the bytes for the HTML views.
 */
package com.esri.client.knowledgeserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ags.AGSInput;
import com.esri.client.util.ClientUtil;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.service.lock.KGServiceLock;
import com.esri.kgs.util.Utils;
import com.esri.rf.HttpException;

public class KnowledgeServiceClient {

  public static final String PBF_CONTENT_TYPE = "application/x-protobuf";

  private final String serviceName;

  /** serviceName: "folder/name", or "name" at the root. */
  public KnowledgeServiceClient(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  /**
   * Resource "/constraintRules/" with operation "add" or "update" (parameter "constraintRules": a
   * JSON array of rules, or one rule, each with a "name"), "delete" (parameter
   * "constraintRuleNames": a JSON array or comma-separated names) or "read" (no change).
   * Adding an existing name, or updating or deleting a missing one, is a 400 error.
   */
  public AGSResponse handleRequest(String resource, String operation, JSONObject params, AGSInput input) {
    if (resource == null || !resource.contains("constraintRules")) {
      throw new HttpException(400, "Invalid resource '" + resource + "'");
    }
    String[] split = ClientUtil.splitServiceName(serviceName);
    try (KGServiceLock lock = new KGServiceLock("PORTAL_TID", split[0], split[1])) {
      synchronized (SiteManager.getInstance().site()) {
        org.json.JSONObject entry = Utils.knowledgeGraphService(null, serviceName);
        if (entry == null) {
          throw new HttpException(404, "Knowledge graph service '" + serviceName + "' not found");
        }
        org.json.JSONObject dataModel = Utils.dataModel(entry);
        if (dataModel.optJSONArray("constraintRules") == null) {
          dataModel.put("constraintRules", new JSONArray());
        }
        JSONArray rules = dataModel.getJSONArray("constraintRules");
        switch (String.valueOf(operation)) {
          case "add":
            add(rules, rulesParam(params));
            break;
          case "update":
            update(rules, rulesParam(params));
            break;
          case "delete":
            delete(rules, namesParam(params));
            break;
          case "read":
            break;
          default:
            throw new HttpException(400, "Invalid operation '" + operation + "' on constraint rules");
        }
        if (!"read".equals(operation)) {
          Utils.changed(entry);
        }
        return answer(rules);
      }
    } catch (KnowledgeServiceException e) {
      throw new HttpException(409, e.getMessage());
    }
  }

  private static void add(JSONArray rules, List<org.json.JSONObject> added) {
    for (org.json.JSONObject rule : added) {
      if (indexOf(rules, rule.getString("name")) >= 0) {
        throw new HttpException(400, "Constraint rule '" + rule.getString("name") + "' already exists");
      }
    }
    added.forEach(rules::put);
  }

  private static void update(JSONArray rules, List<org.json.JSONObject> changed) {
    for (org.json.JSONObject rule : changed) {
      if (indexOf(rules, rule.getString("name")) < 0) {
        throw new HttpException(400, "Constraint rule '" + rule.getString("name") + "' not found");
      }
    }
    for (org.json.JSONObject rule : changed) {
      org.json.JSONObject existing = rules.getJSONObject(indexOf(rules, rule.getString("name")));
      rule.keySet().forEach(k -> existing.put(k, rule.get(k)));
    }
  }

  private static void delete(JSONArray rules, Set<String> names) {
    for (String name : names) {
      if (indexOf(rules, name) < 0) {
        throw new HttpException(400, "Constraint rule '" + name + "' not found");
      }
    }
    for (String name : names) {
      rules.remove(indexOf(rules, name));
    }
  }

  private static List<org.json.JSONObject> rulesParam(JSONObject params) {
    Object value = params.opt("constraintRules");
    try {
      if (value instanceof String) {
        String text = ((String) value).trim();
        value = text.startsWith("[") ? new JSONArray(text) : new org.json.JSONObject(text);
      }
    } catch (JSONException e) {
      throw new HttpException(400, "'constraintRules' is not valid JSON");
    }
    JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    if (value instanceof org.json.JSONObject) {
      array.put(value);
    }
    List<org.json.JSONObject> rules = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      org.json.JSONObject rule = array.optJSONObject(i);
      if (rule == null || ClientUtil.isEmptyString(rule.optString("name"))) {
        throw new HttpException(400, "Every constraint rule needs a name");
      }
      rules.add(new org.json.JSONObject(rule.toString()));
    }
    if (rules.isEmpty()) {
      throw new HttpException(400, "'constraintRules' is required");
    }
    return rules;
  }

  private static Set<String> namesParam(JSONObject params) {
    Object value = params.opt("constraintRuleNames");
    Set<String> names = new LinkedHashSet<>();
    if (value instanceof JSONArray) {
      ((JSONArray) value).forEach(n -> names.add(n.toString()));
    } else if (value != null) {
      for (String n : value.toString().replaceAll("[\\[\\]\"]", "").split(",")) {
        if (!n.isBlank()) {
          names.add(n.trim());
        }
      }
    }
    if (names.isEmpty()) {
      throw new HttpException(400, "'constraintRuleNames' is required");
    }
    return names;
  }

  private static int indexOf(JSONArray rules, String name) {
    for (int i = 0; i < rules.length(); i++) {
      if (rules.getJSONObject(i).optString("name").equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /** The encoded result (see the class comment) with its JSON form. */
  private static AGSResponse answer(JSONArray rules) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x08);
    out.write(1);
    for (int i = 0; i < rules.length(); i++) {
      byte[] rule = rules.getJSONObject(i).toString().getBytes(StandardCharsets.UTF_8);
      out.write(0x12);
      for (int n = rule.length; ; n >>>= 7) {
        if ((n & ~0x7F) == 0) {
          out.write(n);
          break;
        }
        out.write((n & 0x7F) | 0x80);
      }
      out.write(rule, 0, rule.length);
    }
    JSONObject json = new JSONObject().put("success", true).put("constraintRules", new JSONArray(rules.toString()));
    return AGSResponse.newInstance(out.toByteArray(), PBF_CONTENT_TYPE, json);
  }
}
