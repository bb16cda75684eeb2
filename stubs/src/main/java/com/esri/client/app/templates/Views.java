/*
 * Part of the stand-in templates: shows a template's view with the attributes it asked for.
 */
package com.esri.client.app.templates;

import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Views {

  private Views() {
  }

  /** 400 when the request's format is not one of the formats. */
  static void checkFormat(RRequest rreq, RFormat[] formats) {
    if (!rreq.isFormatIn(formats)) {
      throw new HttpException(400, "Format not supported: " + RUtil.nonEmptyString(rreq.param("f"), "html"));
    }
  }

  /** Sets the attributes (their names in "rf.viewAttributes", for the page) and forwards. */
  static void forward(RRequest rreq, RView view, Map<String, Object> attributes)
      throws ServletException, IOException {
    List<String> names = new ArrayList<>();
    if (attributes != null) {
      for (Map.Entry<String, Object> entry : attributes.entrySet()) {
        rreq.set(entry.getKey(), entry.getValue());
        names.add(entry.getKey());
      }
    }
    rreq.set("rf.viewAttributes", names);
    rreq.forward(view);
  }
}
