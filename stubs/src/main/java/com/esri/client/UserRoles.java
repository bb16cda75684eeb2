/*
 * Stand-in for the REST client's record of the signed-in user of a request: full name, name as
 * shown, and roles.
 */
package com.esri.client;

public class UserRoles {

  private String fullUsername;
  private String userName;
  private String[] roles = new String[0];

  public String getFullUsername() {
    return fullUsername;
  }

  public void setFullUsername(String fullUsername) {
    this.fullUsername = fullUsername;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String[] getRoles() {
    return roles;
  }

  public void setRoles(String[] roles) {
    this.roles = roles;
  }
}
