package com.esri.discovery.app.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.esri.discovery.app.filters.ContentSecurityPolicyFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The policy filter with its init parameter off or absent sends no header and passes the request on.
 */
class ContentSecurityPolicyFilterOffTest {

  @Test
  void noHeaderWithTheInitParameterOffOrAbsent() throws Exception {
    for (String initParameter : new String[] {"false", null}) {
      List<String> calls = new ArrayList<>();
      ContentSecurityPolicyFilter filter = new ContentSecurityPolicyFilter();
      filter.init(proxy(FilterConfig.class, calls, initParameter));
      HttpServletRequest request = proxy(HttpServletRequest.class, calls, null);
      HttpServletResponse response = proxy(HttpServletResponse.class, calls, null);
      filter.doFilter(request, response, proxy(FilterChain.class, calls, null));
      assertEquals(List.of("getInitParameter", "doFilter"), calls);
    }
  }

  /** An object of the interface that records the names of the methods called and answers value. */
  private static <T> T proxy(Class<T> type, List<String> calls, Object value) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
      calls.add(method.getName());
      return value;
    }));
  }
}
