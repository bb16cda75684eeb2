/*
 * Part of the feature service stand-in: a small SQL where-clause evaluator over feature
 * attributes. It knows comparisons (=, <>, !=, <, <=, >, >=), [NOT] IN (...), [NOT] LIKE,
 * IS [NOT] NULL, AND, OR, NOT and parentheses; operands are field names, numbers and 'strings'.
 */
package com.esri.client.featureserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class WhereClause {

  private static final Pattern TOKEN = Pattern.compile(
      "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<>|!=|<=|>=|=|<|>|\\(|\\)|,))");

  private final List<String> tokens = new ArrayList<>();
  private final Set<String> fields;
  private int pos;

  private WhereClause(String where, Set<String> fields) {
    this.fields = fields;
    Matcher m = TOKEN.matcher(where);
    int at = 0;
    while (at < where.length()) {
      if (!m.find(at) || m.start() != at) {
        if (where.substring(at).isBlank()) {
          break;
        }
        throw invalid(where);
      }
      tokens.add(m.group().trim());
      at = m.end();
    }
  }

  /** The condition of the clause; fields lists the lower-case field names (empty: any name). */
  static Predicate<JSONObject> parse(String where, Set<String> fields) {
    WhereClause parser = new WhereClause(where, fields);
    Predicate<JSONObject> condition = parser.or();
    if (parser.pos != parser.tokens.size()) {
      throw invalid(where);
    }
    return condition;
  }

  private Predicate<JSONObject> or() {
    Predicate<JSONObject> left = and();
    while (keyword("OR")) {
      left = left.or(and());
    }
    return left;
  }

  private Predicate<JSONObject> and() {
    Predicate<JSONObject> left = factor();
    while (keyword("AND")) {
      left = left.and(factor());
    }
    return left;
  }

  private Predicate<JSONObject> factor() {
    if (keyword("NOT")) {
      return factor().negate();
    }
    if (symbol("(")) {
      Predicate<JSONObject> inner = or();
      expect(")");
      return inner;
    }
    Function<JSONObject, Object> left = operand();
    if (keyword("IS")) {
      boolean not = keyword("NOT");
      if (!keyword("NULL")) {
        throw invalid(String.join(" ", tokens));
      }
      return a -> (left.apply(a) == null) != not;
    }
    boolean not = keyword("NOT");
    if (keyword("IN")) {
      expect("(");
      List<Function<JSONObject, Object>> values = new ArrayList<>();
      do {
        values.add(operand());
      } while (symbol(","));
      expect(")");
      Predicate<JSONObject> in = a -> values.stream().anyMatch(v -> compare(left.apply(a), v.apply(a)) == 0);
      return not ? in.negate() : in;
    }
    if (keyword("LIKE")) {
      Function<JSONObject, Object> pattern = operand();
      Predicate<JSONObject> like = a -> {
        Object value = left.apply(a);
        Object p = pattern.apply(a);
        return value != null && p != null && value.toString().matches(likeToRegex(p.toString()));
      };
      return not ? like.negate() : like;
    }
    if (not) {
      throw invalid(String.join(" ", tokens));
    }
    String op = next();
    Function<JSONObject, Object> right = operand();
    switch (op) {
      case "=": return a -> compare(left.apply(a), right.apply(a)) == 0;
      case "<>": case "!=": return a -> { Integer c = compare(left.apply(a), right.apply(a)); return c != null && c != 0; };
      case "<": return a -> { Integer c = compare(left.apply(a), right.apply(a)); return c != null && c < 0; };
      case "<=": return a -> { Integer c = compare(left.apply(a), right.apply(a)); return c != null && c <= 0; };
      case ">": return a -> { Integer c = compare(left.apply(a), right.apply(a)); return c != null && c > 0; };
      case ">=": return a -> { Integer c = compare(left.apply(a), right.apply(a)); return c != null && c >= 0; };
      default: throw invalid(String.join(" ", tokens));
    }
  }

  private Function<JSONObject, Object> operand() {
    String t = next();
    if (t.startsWith("'")) {
      String text = t.substring(1, t.length() - 1).replace("''", "'");
      return a -> text;
    }
    if (Character.isDigit(t.charAt(0)) || t.startsWith("-")) {
      double number = Double.parseDouble(t);
      return a -> number;
    }
    if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
      throw invalid(String.join(" ", tokens));
    }
    if (!fields.isEmpty() && !fields.contains(t.toLowerCase())) {
      throw new IllegalArgumentException("Invalid where clause: unknown field '" + t + "'");
    }
    return a -> {
      for (String key : a.keySet()) {
        if (key.equalsIgnoreCase(t)) {
          return a.isNull(key) ? null : a.get(key);
        }
      }
      return null;
    };
  }

  /** Compares numbers as numbers and anything else as text; null when a side is null. */
  private static Integer compare(Object a, Object b) {
    if (a == null || b == null) {
      return null;
    }
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return a.toString().compareTo(b.toString());
  }

  private static String likeToRegex(String like) {
    StringBuilder regex = new StringBuilder();
    for (char c : like.toCharArray()) {
      regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return regex.toString();
  }

  private boolean keyword(String word) {
    if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
      pos++;
      return true;
    }
    return false;
  }

  private boolean symbol(String s) {
    if (pos < tokens.size() && tokens.get(pos).equals(s)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String s) {
    if (!symbol(s)) {
      throw invalid(String.join(" ", tokens));
    }
  }

  private String next() {
    if (pos >= tokens.size()) {
      throw invalid(String.join(" ", tokens));
    }
    return tokens.get(pos++);
  }

  private static IllegalArgumentException invalid(String where) {
    return new IllegalArgumentException("Invalid where clause: " + where);
  }
}
