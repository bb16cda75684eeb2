/*
 * Stand-in for the site's type manager: the data providers the site's "providers" object
 * describes ({"<provider>": {"<property>": "<value>", ...}}).
 */
package com.esri.arcgis.discovery.servicelib.type;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;

public class TypeManager {

  private static final TypeManager INSTANCE = new TypeManager();

  public static TypeManager getTypeManager() {
    return INSTANCE;
  }

  /** The provider's properties (empty when the site describes none). */
  public ProviderInfo getProviderInfo(String provider) {
    Map<String, String> props = new LinkedHashMap<>();
    JSONObject providers = SiteManager.getInstance().site().optJSONObject("providers");
    JSONObject p = providers == null || provider == null ? null : providers.optJSONObject(provider);
    if (p != null) {
      for (String key : p.keySet()) {
        props.put(key, String.valueOf(p.get(key)));
      }
    }
    return new ProviderInfo(props);
  }
}
