/*
 * Stand-in for the REST framework's response wrapper, around every response the servlet serves:
 * done() marks the answer finished, after which writes are dropped; reset() keeps the cookies set
 * so far (a failed sign-in still deletes its cookie).
 */
package com.esri.rf.util;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ResponseWrapper extends HttpServletResponseWrapper {

  private final List<Cookie> cookies = new ArrayList<>();
  private boolean done;

  public ResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  /** Marks the answer finished and sends what is buffered. */
  public void done() throws IOException {
    if (!done) {
      if (!isCommitted()) {
        super.flushBuffer();
      }
      done = true;
    }
  }

  public boolean isDone() {
    return done;
  }

  @Override
  public void addCookie(Cookie cookie) {
    cookies.add(cookie);
    super.addCookie(cookie);
  }

  @Override
  public void reset() {
    super.reset();
    for (Cookie cookie : cookies) {
      super.addCookie(cookie);
    }
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    return done ? new DroppingStream() : super.getOutputStream();
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    return done ? new PrintWriter(OutputStream.nullOutputStream()) : super.getWriter();
  }

  @Override
  public void sendError(int sc, String msg) throws IOException {
    if (!done) {
      super.sendError(sc, msg);
    }
  }

  @Override
  public void sendError(int sc) throws IOException {
    if (!done) {
      super.sendError(sc);
    }
  }

  @Override
  public void sendRedirect(String location) throws IOException {
    if (!done) {
      super.sendRedirect(location);
    }
  }

  private static class DroppingStream extends ServletOutputStream {
    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setWriteListener(WriteListener listener) {
    }

    @Override
    public void write(int b) {
    }
  }
}
