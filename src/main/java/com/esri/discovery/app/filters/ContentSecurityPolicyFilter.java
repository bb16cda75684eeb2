package com.esri.discovery.app.filters;

import com.esri.arcgis.discovery.admin.util.SiteSecurityConfigCache;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements CSP filter
 */
public class ContentSecurityPolicyFilter implements Filter {
  /**
   * Init parameter name that switches the filter on or off.
   */
  private static final String securityPolicyForRest = "ContentSecurityPolicyRest";

  private static final String cspHeaderKey = "Content-Security-Policy";

  /**
   * Returns true if this filter is enabled. By default, filter is disabled.
   * @return True if this filter is enabled.
   */
  public boolean isFilterEnabled() {
    return filterEnabled;
  }

  /**
   * Allows user to enable or disable this filter. By default, filter is disabled.
   * @param filterEnabled True if this filter should be enabled.
   */
  public void setFilterEnabled(boolean filterEnabled) {
    this.filterEnabled = filterEnabled;
  }

  private boolean filterEnabled;

  /**
   * Matches f= only at the start or after ? or &, so "xf=json" is ignored. The input is lowercased
   * first, so "F=JSON" yields "json".
   */
  private static final Pattern FORMAT_PARAM_MATCHER = Pattern.compile("(^|[&?])f=([^&]*)");

  // Values of the f= query parameter for which CSP header should be returned:
  // all non-blank values except the ones listed here.
  private static  final Pattern CSP_QUERY_PARAM_INCLUDE_MATCHER = Pattern.compile("^(?!json$|jsapi$|pbf$|image$)(?!\\s*$).*");

  // Paths for which CSP header should not be returned
  private static final Pattern CSP_PATH_EXCLUDE_MATCHER = Pattern.compile("^(?!.*\\b(/login|/tile/|/streamserver/(subscribe|broadcast))\\b)(?!\\s*$).*");

  @Override
  public void init(FilterConfig filterConfig) {
    String enabled = filterConfig.getInitParameter(securityPolicyForRest);
    // A missing init parameter parses as false, so the filter stays off unless the parameter is
    // set to "true".
    filterEnabled =  Boolean.parseBoolean(enabled);
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

    if (filterEnabled) {
      HttpServletRequest request = (HttpServletRequest) servletRequest;
      HttpServletResponse response = (HttpServletResponse) servletResponse;

      String queryFormat = getFirstOccurrenceOfFormatQueryParam(request.getQueryString());

      // With no f parameter the header is wanted. An f= parameter with a blank value is not.
      boolean shouldNotIgnoreCspHeader = queryFormat == null || CSP_QUERY_PARAM_INCLUDE_MATCHER.matcher(queryFormat.trim()).matches();
      // The lowercased path must avoid the excluded segments and must not be blank. For example,
      // "/rest/services/x/tile/1" gets no header.
      shouldNotIgnoreCspHeader &= CSP_PATH_EXCLUDE_MATCHER.matcher(request.getRequestURI().toLowerCase().trim()).find();
      String header;
      // The cache is read only when both checks pass. A blank cached policy sets no header.
      if (shouldNotIgnoreCspHeader && (!StringUtils.isBlank(header = SiteSecurityConfigCache.getInstance().getCspForRest()))) {
        response.setHeader(cspHeaderKey , header);
      }
    }

    // The chain runs whether or not the filter is enabled.
    filterChain.doFilter(servletRequest, servletResponse);
  }

  @Override
  public void destroy() {
  }

  /**
   * Parses the f query parameter from the given queryString and returns its value lowercase. Returns null if there is no such parameter.
   * @param queryString A query string from which parameter needs to be parsed out.
   * @return Returns the value of this query parameter, or null if there is no such parameter.
   */
  private static String getFirstOccurrenceOfFormatQueryParam(String queryString) {
    if (queryString != null) {
      Matcher matcher = FORMAT_PARAM_MATCHER.matcher(queryString.toLowerCase());
      if (matcher.find()) {
        return matcher.group(2).toLowerCase();
      }
    }
    return null;
  }
}
