/*
 * Generates the next unused document number for a table column from a pattern whose brace groups
 * are placeholders. newBillNo fills {y..}, {m..} and {d..} groups from the bill date, then fills
 * counter groups in a fixed order: digit 2 resets each year, 3 each month, 4 each day, and 1 never
 * resets. Each counter pass queries the highest stored value with the pattern's shape, increments
 * its group and re-checks until the whole number is not yet stored. One connection from DBF is
 * shared by every pass and released at the end.
 */
package util;

import java.sql.Connection;

import org.apache.regexp.RE;

public class NoFactory {
  
  
  public static String newBillNo(String dsn, String tableName, String col,
                                 String pattern, String billDateCol,
                                 java.util.Date billDate, String where) {
    DBF dbf = DBF.getInstance();
    Connection con = null;
    try {
      // The connection is released in finally even on failure, and every exception is rethrown as
      // a RuntimeException carrying the same message.
      con = dbf.getConnection(dsn);
      if (con == null)
        throw new Exception(dsn + "不是合法的数据库连接名");
      if (billDate == null)
        billDate = new java.util.Date();
      if (billDateCol == null)
        billDateCol = "";
      DateTool dt = new DateTool();
      int y = dt.getYear(billDate);
      int m = dt.getMonth(billDate);
      int d = dt.getDayOfMonth(billDate);
      // Single quotes are stripped from the pattern. An empty pattern becomes an eight-digit
      // counter that never resets.
      pattern = FF.replaceAll(pattern, "'", "");
      if (pattern.isEmpty())
        pattern = "{11111111}";
      // Date groups are filled only when a bill date column is given; otherwise they stay in
      // braces.
      if(!billDateCol.isEmpty()){
        pattern = parseYear(pattern, billDateCol, y);
        pattern = parseMonth(pattern, billDateCol, m);
        pattern = parseDay(pattern, billDateCol, d);
      }
      // Order matters: each pass consumes only groups of its own digit, so later passes see
      // earlier groups already replaced by literal digits.
      pattern = parseYearNo(con, tableName, col, y, pattern, billDateCol, where);
      pattern = parseMonthNo(con, tableName, col, y, m, pattern, billDateCol, where);
      pattern = parseDayNo(con, tableName, col, y, m, d, pattern, billDateCol, where);
      return parseAllNo(con, tableName, col, pattern, billDateCol, where);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    } finally {
      dbf.releaseConnection(con);
    }
  }

  public static String parseYear(String pattern, String billDateCol, int y) {
    return parseDate(pattern, "y", billDateCol, y);
  }

  public static String parseMonth(String pattern, String billDateCol, int m) {
    return parseDate(pattern, "m", billDateCol, m);
  }

  public static String parseDay(String pattern, String billDateCol, int d) {
    return parseDate(pattern, "d", billDateCol, d);
  }

  public static String parseDate(String pattern, String mask, String billDateCol, int v) {
    // Group 1 is the run of mask letters, so start points just after the '{' and start-1 points at
    // the brace itself; cutting from start-1 to end+1 removes both braces. Example: "{mm}" with
    // v=3 pads to "00000000003", and FF.right to length 2 gives "03". The loop repeats for every
    // occurrence.
    RE r = new RE("[{](" + mask + "+)[}]");
    while (r.match(pattern)) {
      int start = r.getParenStart(1);
      int end = r.getParenEnd(1);
      int len = end - start;
      pattern = pattern.substring(0, start - 1) + FF.right("0000000000" + v, len) +
          pattern.substring(end + 1);
    }
    return pattern;
  }

  public static String parseYearNo(Connection con, String tableName, String col, int y,
                                   String pattern, String billDateCol, String where) {
    // Year bounds are built as yyyy.01.01 strings for this year and the next, giving a half-open
    // range.
    String rq1 = FF.right("0000" + y, 4) + ".01.01";
    String rq2 = FF.right("0000" + (y + 1), 4) + ".01.01";
    return parseDateNo(con, tableName, col, rq1, rq2, pattern, "2", billDateCol, where);
  }

  public static String parseMonthNo(Connection con, String tableName, String col, int y, int m,
                                    String pattern, String billDateCol, String where) {
    DateTool dt = new DateTool();
    // The month range runs from the first of the month to the first of the next month, both
    // formatted by FF.get_yyyyMMdd_Date.
    String rq1 = FF.get_yyyyMMdd_Date(dt.createDate(y, m, 1));
    String rq2 = FF.get_yyyyMMdd_Date(dt.nextDate(dt.createDate(y, m, 1), 1, "month"));
    return parseDateNo(con, tableName, col, rq1, rq2, pattern, "3", billDateCol, where);
  }

  public static String parseDayNo(Connection con, String tableName, String col, int y, int m, int d,
                                  String pattern, String billDateCol, String where) {
    DateTool dt = new DateTool();
    String rq1 = FF.get_yyyyMMdd_Date(dt.createDate(y, m, d));
    String rq2 = FF.get_yyyyMMdd_Date(dt.nextDate(dt.createDate(y, m, d), 1, "day"));
    return parseDateNo(con, tableName, col, rq1, rq2, pattern, "4", billDateCol, where);
  }

  public static String parseAllNo(Connection con, String tableName, String col,
                                  String pattern, String billDateCol, String where) {
    // No date bounds are passed, so parseDateNo adds no date filter and the counter runs over all
    // rows.
    return parseDateNo(con, tableName, col, null, null, pattern, "1", billDateCol, where);
  }

  public static String parseDateNo(Connection con, String tableName, String col, String rq1,
                                   String rq2,
                                   String pattern, String mask, String billDateCol, String where) {
    // t is the pattern without braces. Its length equals that of a finished number because each
    // group keeps its width. The query takes the max over rows whose length equals t's length and
    // that match the LIKE shape.
    String t = FF.replaceAll(pattern, "\\{", "");
    t = FF.replaceAll(t, "\\}", "");
    String p2like = pattern2Like(pattern);
    String sql = " select max(" + col + ")  from " + tableName + " where " +
        DBFunction.dbf_len(con) + "(" + col + ") =" + DBFunction.dbf_len(con) +
        "('" + t + "') and  " + col + " like  '" + p2like + "' ";
    // The date window is added only when both bounds and a date column are present.
    if (rq1 != null && rq2 != null && !billDateCol.isEmpty())
      sql += " and     " + billDateCol + ">='" + rq1 + "'  and  " + billDateCol +
          "<'" + rq2 + "'    ";
    if (!where.trim().isEmpty())
      sql += " and " + where;
    FF.log("生成新单据号：" + sql);
    RE r = new RE("[{](" + mask + "+)[}]");
    while (r.match(pattern)) {
      int start = r.getParenStart(1);
      int end = r.getParenEnd(1);
      int len = end - start;
      String no = FF.getStringFromSQL(con,sql);
      // With no matching row, the counter starts from zeros of the group's width before it is
      // incremented.
      if (no.isEmpty())
        no = FF.right("0000000000000000000000000000000000000", len);
      else
        no = no.substring(start - 1, end - 1);
      // The first iteration replaces the braced group, dropping both braces (hence end+1). Later
      // iterations replace the digits already written, which end at end-1. Each candidate is
      // checked for an existing row under the extra where clause, and the loop stops at the first
      // value not found.
      boolean first = true;
      while (true) {
        no = FF.stringInc(no);
        if (first)
          pattern = pattern.substring(0, start - 1) + no +
              pattern.substring(end + 1);
        else
          pattern = pattern.substring(0, start - 1) + no +
              pattern.substring(end - 1);
        String tsql = "select " + col + " from " + tableName + " where  " +
            FF.appendWhere(" " + col + "='" + pattern + "' ", where, "and");
        if (FF.getStringFromSQL(con,tsql).isEmpty())
          break;
        first = false;
      }
    }
    return pattern;
  }


  /**  将传入的字符串中，被{ }包围的部分替换为同样长度的下划线

   * @param input String
   * @return String
   */
  public static String pattern2Like(String input){
      // 首先处理输入字符串中的下划线
      String step1 = input.replace("_", "\\_");
      // 替换{}之间的字符为下划线
      StringBuilder result = new StringBuilder();
      // Example from main: "{yyy}YY-DD{MM}_SS-{111}" becomes "___YY-DD__\_SS-___". The literal
      // underscore is escaped first so it matches only itself, then each group becomes one
      // wildcard per character. A group may hold at most 32 characters, the length of the
      // underscore source.
      int i = 0, n = step1.length();
      while (i < n) {
          if (step1.charAt(i) == '{') {
              int start = i;
              int end = step1.indexOf('}', i);
              if (end != -1) {
                  int contentLength = end - start - 1;
                  String underscores = "________________________________".substring(0, contentLength);
                  result.append(underscores);
                  i = end + 1; // 移动到}之后
              } else {
                  // 如果没有找到对应的}，直接添加当前字符
                  result.append(step1.charAt(i));
                  i++;
              }
          } else {
              result.append(step1.charAt(i));
              i++;
          }
      }
      return result.toString();
  }


  /**
   * Prints a sample pattern and its LIKE form.
   */
  public static void main(String[] args){
    String input = "{yyy}YY-DD{MM}_SS-{111}";
    String output = pattern2Like(input);
    System.out.println("输入: " + input);
    System.out.println("输出: " + output);
  }

}
