/*
 * Converts journal entries and their resolutions between javax.json objects and the model classes,
 * in both directions, using static methods with no shared state. Reading goes from toEntryList to
 * toEntry, which calls toResolution, toTripletSet and toDate for the nested parts. Writing goes
 * from entryAsJSON to resolutionAsJSON, tripletSetAsJSON and dateAsJSONString, which mirror those
 * readers. Dates travel as strings of the form "date(<milliseconds>)", and value triplets travel
 * as arrays of objects with name, type and an optional ancestor.
 */
package com.ez.mainframe.override.resolutions;

import com.ez.mainframe.override.resolutions.model.CompilerResolution;
import com.ez.mainframe.override.resolutions.model.JournalEntry;
import com.ez.mainframe.override.resolutions.model.Resolution;
import com.ez.mainframe.override.resolutions.model.UserAssistedResolution;
import com.ez.mainframe.override.resolutions.model.ValuesTriplet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class Translate
{
  static public final String COPYRIGHT = //
  "\n\n" // 
  + "Licensed Materials - Property of Acme Software\n" // 
  + "5737-B16\n" // 
  + "© Copyright Acme Software 2003, 2019.\n" // 
  + "US Government Users Restricted Rights - Use, duplication or disclosure\n" // 
  + "restricted by GSA ADP Schedule Contract with Acme Software.\n\n";      //
  
  /**
   * A null array yields null. Entries keep the array's order, and any empty object in the array
   * becomes a null element because toEntry returns null for it.
   */
  public static List<JournalEntry> toEntryList(JsonArray array)
  {
    if (array == null) {
      return null;
    }
    List<JournalEntry> list = new ArrayList<JournalEntry>();
    for (int i = 0; i < array.size(); i++) {
      JsonObject jo = array.getJsonObject(i);
      JournalEntry je = toEntry(jo);
      list.add(je);
    }
    
    return list;
  }
  
  /**
   * Reads the text between "date(" and the first ")". For example, "date(1500)" gives start 5, end
   * 9 and substring "1500", which becomes a Date 1500 ms after the epoch. With no ")" present, end
   * is -1 and substring throws; non-digit text throws NumberFormatException.
   */
  private static Date toDate(String ds)
  {
    int start = "date(".length();
    int end = ds.indexOf(")");
    String timestamp = ds.substring(start, end);
    return new Date(Long.parseLong(timestamp));
  }
  
  /**
   * Collecting into a HashSet drops duplicate triplets (as judged by ValuesTriplet equality) and
   * does not keep the JSON order. "type" is required, while "name" and "ancestor" may be absent or
   * JSON null.
   */
  private static Set<ValuesTriplet<String, Integer, String>> toTripletSet(
      JsonArray a)
  {
    Set<ValuesTriplet<String, Integer, String>> s = new HashSet<ValuesTriplet<String, Integer, String>>();
    for (int i = 0; i < a.size(); i++) {
      JsonObject to = a.getJsonObject(i);
      String program = getString(to, "name");
      int type = to.getInt("type");
      String ancestor = getString(to, "ancestor");
      s.add(new ValuesTriplet<>(program, Integer.valueOf(type), ancestor));
    }
    return s;
  }
  
  /**
   * Returns null when the key is missing or holds JSON null. Any other non-string value makes
   * getString throw ClassCastException.
   */
  private static String getString(JsonObject o, String key)
  {
    return (o.get(key) != null) && (o.get(key).getValueType() != JsonValue.ValueType.NULL) ? o.getString(key) : null;
  }
  
  /**
   * A null or empty object gives null. Keys read directly with getString, getInt or getBoolean
   * (date, stmtType, resType, index, used, state, callLine, contextSeq, programType, rank,
   * contextSid) are required, and a missing one throws NullPointerException. Only the keys read
   * through getString(o, key), plus newValues and resolution, may be absent.
   */
  public static JournalEntry toEntry(JsonObject o)
  {
    if ((o == null) || (o.isEmpty())) {
      return null;
    }
    JournalEntry e = new JournalEntry();
    e.date = toDate(o.getString("date"));
    e.user = getString(o, "user");
    e.oldValue = getString(o, "oldValue");
    JsonValue jv = o.get("newValues");
    if ((jv != null) && (jv.getValueType() != JsonValue.ValueType.NULL)) {
      e.newValues = toTripletSet((JsonArray)jv);
    }
    e.stmtType = Integer.valueOf(o.getInt("stmtType"));
    e.resType = Integer.valueOf(o.getInt("resType"));
    e.index = o.getInt("index");
    e.used = o.getBoolean("used");
    e.state = o.getInt("state");
    e.userAtDelete = getString(o, "userAtDelete");
    e.callPath = getString(o, "callPath");
    e.callLine = Integer.valueOf(o.getInt("callLine"));
    e.contextName = getString(o, "contextName");
    e.contextPath = getString(o, "contextPath");
    e.contextSeq = Integer.valueOf(o.getInt("contextSeq"));
    e.programType = Integer.valueOf(o.getInt("programType"));
    e.programAncestor = getString(o, "programAncestor");
    jv = o.get("resolution");
    if ((jv != null) && (jv.getValueType() != JsonValue.ValueType.NULL)) {
      e.resolution = toResolution((JsonObject)jv);
    }
    e.rank = o.getInt("rank");
    e.contextSid = o.getString("contextSid");
    return e;
  }
  
  /**
   * "manual" defaults to false, so only non-manual objects need "solved". Unlike in toEntry,
   * contextName and contextPath are required here because they are read directly.
   */
  private static Resolution toResolution(JsonObject o)
  {
    Resolution r = null;
    boolean manual = o.getBoolean("manual", false);
    if (manual) {
      r = new UserAssistedResolution();
    } else {
      boolean solved = o.getBoolean("solved");
      r = new CompilerResolution(solved);
    }
    r.path = o.getString("path");
    r.line = Integer.valueOf(o.getInt("line"));
    r.stmtType = Integer.valueOf(o.getInt("stmtType"));
    r.resType = Integer.valueOf(o.getInt("resType"));
    r.index = o.getInt("index");
    r.priority = o.getInt("priority");
    JsonValue jv = o.get("values");
    if ((jv != null) && (jv.getValueType() != JsonValue.ValueType.NULL)) {
      r.values = toTripletSet((JsonArray)jv);
    }
    r.contextName = o.getString("contextName");
    r.contextPath = o.getString("contextPath");
    r.contextSeq = Integer.valueOf(o.getInt("contextSeq"));
    r.creationDate = toDate(o.getString("creationDate"));
    return r;
  }
  
  /**
   * Inverse of toResolution. "values" is left out when the set is null, so reading the result back
   * leaves values unset. The path, contextName and contextPath fields must be non-null, since
   * JsonObjectBuilder.add rejects null values. Both flags are always written, although the reader
   * uses "solved" only when "manual" is false.
   */
  public static JsonObject resolutionAsJSON(Resolution res)
  {
    if (res == null) {
      return null;
    }
    JsonObjectBuilder b = Json.createObjectBuilder().add("path", res.path).add("line", res.line.intValue()).add("stmtType", res.stmtType.intValue()).add("resType", res.resType.intValue()).add("index", res.index).add("priority", res.priority);
    
    JsonArray values = tripletSetAsJSON(res.values);
    if (values != null) {
      b.add("values", values);
    }
    b.add("contextName", res.contextName);
    b.add("contextPath", res.contextPath);
    b.add("contextSeq", res.contextSeq.intValue());
    
    b.add("creationDate", dateAsJSONString(res.creationDate));
    
    b.add("manual", res.isManual());
    b.add("solved", res.isSolved());
    
    return b.build();
  }
  
  /**
   * user, callPath, contextName, contextPath and contextSid must be non-null here; only oldValue,
   * programAncestor, newValues and resolution are optional. userAtDelete is never written, so it
   * does not survive a round trip. A null entry yields null.
   */
  public static JsonObject entryAsJSON(JournalEntry je)
  {
    if (je == null) {
      return null;
    }
    JsonObjectBuilder jb = Json.createObjectBuilder().add("date", dateAsJSONString(je.date)).add("user", je.user).add("stmtType", je.stmtType.intValue()).add("resType", je.resType.intValue()).add("index", je.index).add("used", je.used).add("state", je.state).add("callPath", je.callPath).add("callLine", je.callLine.intValue()).add("contextName", je.contextName).add("contextPath", je.contextPath).add("contextSeq", je.contextSeq.intValue()).add("programType", je.programType.intValue());
    
    if (je.oldValue != null) {
      jb.add("oldValue", je.oldValue);
    }
    if (je.programAncestor != null) {
      jb.add("programAncestor", je.programAncestor);
    }
    JsonArray newValues = tripletSetAsJSON(je.newValues);
    if (newValues != null) {
      jb.add("newValues", newValues);
    }
    // Adds the nested resolution only when it exists, which matches the null check in toEntry.
    JsonObject res = resolutionAsJSON(je.resolution);
    if (res != null) {
      jb.add("resolution", res);
    }
    jb.add("rank", je.rank);
    jb.add("contextSid", je.contextSid);
    
    return jb.build();
  }
  
  /**
   * A null set yields null so callers can omit the key. Each name and type must be non-null, and
   * "ancestor" is written only when present. The array order follows the set's iteration order.
   */
  private static JsonArray tripletSetAsJSON(Set<ValuesTriplet<String, Integer, String>> ts)
  {
    if (ts == null) {
      return null;
    }
    JsonArrayBuilder array = Json.createArrayBuilder();
    for (ValuesTriplet<String, Integer, String> t : ts)
    {
      JsonObjectBuilder tb = Json.createObjectBuilder().add("name", t.getFirst()).add("type", t.getSecond().intValue());
      if (t.getThird() != null) {
        tb.add("ancestor", t.getThird());
      }
      array.add(tb.build());
    }
    return array.build();
  }
  
  /**
   * Inverse of toDate: a Date at 1500 ms becomes "date(1500)". The date must be non-null.
   */
  private static String dateAsJSONString(Date date)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("date(").append(date.getTime()).append(")");
    return sb.toString();
  }
}
