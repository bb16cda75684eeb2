/*
 * Stand-in for the credentials a token is asked for with.
 */
package com.esri.arcgis.discovery.admin.security;

public class TokenParams {

  private String username;
  private String password;

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
