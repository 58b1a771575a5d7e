/*
 * Static string helpers: date formatting through SimpleDateFormat, null-or-empty checks, yen
 * currency formatting, removal of a leading or trailing br tag, backslash escaping of Solr query
 * special characters, and joining a list with a divider. The only shared state is the compiled
 * patterns, which are never modified, so each call stands alone.
 */
package com.lanretix.au.android.brandgarden.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列に対する操作を提供するユーティリティ。<br>
 */
public final class StringUtil {

    /**
     * Date 型を YYYYMMDD HH:MI:SS文字列にフォーマット指定します。<br>
     *
     * @param date フォーマット対象日時
     * @return yyyyMMdd HH:mm:ss フォーマットの日時文字列
     */
    public static String getDateStr(Date date) {
        // Uses DATE_PATTERN: four-digit year, two-digit month and day, a space, then 24-hour time
        // with seconds.
        return getDateStr(date, DATE_PATTERN);
    }

    public static final String DATE_PATTERN = "yyyyMMdd HH:mm:ss";

    /**
     * Date 型の内容を指定された形式の日時文字列にフォーマットします
     * <br>
     *
     * @param date フォーマット対象日時
     * @param format フォーマット
     * @return format フォーマットの日時文字列
     */
    public static String getDateStr(Date date, final String format) {
        // Builds a new formatter on each call, so it uses the default locale and time zone in
        // effect at that moment.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
    
    /** 文字列が null または空かどうかを返します */
    public static boolean isEmpty(String str){
        return (str == null || str.length() == 0);
    }
    
    /** 文字列が有効かどうかを返します */
    public static boolean isPresent(String str){
        return (! isEmpty(str));
    }

    /**
     * 整数型の値を ￥123,456 形式の文字列に変換します。<br>
     *
     * @param number
     * @return formatted string like ￥1,234 as a currency
     */
    public static String formatToCurrency(long number) {
        DecimalFormat df = new DecimalFormat("\u00a5#,###");
        return df.format(number);
    }
    
    /**
     * 整数型の値を ￥123,456 形式の文字列に変換します。<br>
     *
     * @param number
     * @return formatted string like ￥1,234 as a currency
     */
    public static String formatToCurrency(Integer number) {
        // Unboxing means a null argument throws NullPointerException.
        return formatToCurrency(number.longValue());
    }

    public static String trimBRTag(String str) {
        // Removes one br tag (any case, optional spaces and slashes) at the very start and one at
        // the very end; tags in the middle stay, so "<br>a<br>b<br/>" becomes "a<br>b".
        return str == null ? null : TRIMBRTAG_PATTERN.matcher(str).replaceAll("");
    }

    private static final Pattern TRIMBRTAG_PATTERN  = Pattern.compile("(^<br\\s*[/]*>|<br\\s*[/]*>$)", Pattern.CASE_INSENSITIVE);
    
    public static String escapeToSolrString(String string) {
        // Null or empty input returns null rather than an empty string.
        if (string == null || string.length() == 0) return null;
        Matcher m = SOLR_ESCAPE_PATTERN.matcher(string);
        if (m.find()) {
          // $0 is the whole match, so each special character, and each && or || pair, gets one
          // backslash in front: "a:b" becomes "a\:b" and "x&&y" becomes "x\&&y".
          return m.replaceAll("\\\\$0");
        }
        return string;
    }
    
    /**
     * 指定した区切り文字で各要素を連結した文字列を生成します
     * @param elements 連結する要素のリスト
     * @param divider 区切り文字
     * @return 連結した文字列
     */
    public static String join(List<String> elements, String divider) {
        if (elements == null) {
            return null;
        }
        
        // 分割数の指標として要素の数を使う
        LinkedList<String> linked = new LinkedList<String>(elements);
        // Receives the first element, then a divider and element pair for each remaining item.
        // ["a","b","c"] with "," gives "a,b,c", and an empty list gives "".
        List<String> segments = new ArrayList<String>(linked.size() * 2);
        
        String first = linked.poll();
        if (first != null) {
            segments.add(first);
        }
        
        for (String ele : linked) {
            segments.add(divider);
            segments.add(ele);
        }
        
        StringBuilder buf = new StringBuilder();
        for (String s : segments) {
            buf.append(s);
        }

        return buf.toString();
    }
    
    
    private static final Pattern SOLR_ESCAPE_PATTERN  = Pattern.compile(
            "[+]|[-]|[!]|[(]|[)]|[{]|[}]|[\\[]|[\\]]|[\\^]|[~]|[*]|[?]|[:]|[\"]|&{2}|\\|{2}|[\\\\]"
            , Pattern.UNIX_LINES);
}
