/*
 * Rebuilds URLs so that each query-parameter value is percent-encoded at most once. URLEncoder
 * splits a URL at its first '?' into a base and a query string, and parses the query into ordered
 * key/value pairs. It then encodes only the values that hasUrlEncoded rejects, and joins
 * everything back together. hasUrlEncoded checks characters against a table that a static block
 * fills in. rebuildParameterToSorted gives the same kind of query string with its keys sorted.
 */
package util;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/* 一个对URL正规化和安全化的类
 */
public class URLUtil {
	/////////////////////////////////////////////////////////编码为安全的URL字符串//////////////////////////////////////////////////////////
	public static String URLEncoder(String url) {
		// With no '?', pureUrl and params are both the whole trimmed URL. Pairs come out only if
		// that text holds '=', so "a.html" comes back unchanged.
		String pureUrl = getBaseURL(url);
		String params = getParameterStringOfURL(url);
		// A repeated key keeps its first position in the map but takes the last value.
		LinkedHashMap<String, String>	paramMap = splitParameter(params);
		Iterator<String> it = paramMap.keySet().iterator();
		StringBuffer ret = new StringBuffer(1024);
		ret.append(pureUrl);
		boolean isFirst = true;
		while(it.hasNext()) {
			String pName = it.next();
			String pValue = paramMap.get(pName);
			try {
				pValue = FF.replaceAll(pValue, " ", "~-~");
				//已编码过的参数值不再重复编码
				if(!pValue.isEmpty() && !hasUrlEncoded(pValue)) {
					pValue = java.net.URLEncoder.encode(pValue,"UTF-8");
				}
			} catch(Exception e) {
				FF.log(" URLUtil.URLEncoder异常：url=" + url + "  错误：" + e.getMessage());
				// On any failure the raw value from the map is written back, not the partly
				// changed one.
				pValue = paramMap.get(pName);
			}
			// The first pair gets '?' and later ones '&'. A URL with no pairs comes back as its
			// base alone, without a trailing '?'.
			ret.append(isFirst ? "?" : "&");
			ret.append(pName).append("=").append(pValue);
			isFirst = false;
		}
		return ret.toString();
	}
		
	public static String getBaseURL(String url) {
		url = url.trim();
		// Only the first '?' splits the URL; any later '?' stays in the query part.
		int p = url.indexOf("?");
		if(p < 0) {
			return url;
		} else {
			return url.substring(0, p);
		}
			
	}

	public static String getParameterStringOfURL(String url) {
		url = url.trim();
		int p = url.indexOf("?");
		if(p < 0) {
			// Without a '?' this returns the whole trimmed URL, not an empty string.
			return url;
		} else {
			return url.substring(p + 1);
		}
			
	}
	public static LinkedHashMap<String, String>	splitParameter(String param) {
		// A prefix is stripped only when '?' sits past index 0. "?a=1" keeps the '?' in its first
		// key, giving "?a".
		if(param.indexOf("?") > 0)
			param = param.substring(param.indexOf("?") + 1);
		
		LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
		// Pieces without '=' are dropped. Only the first '=' splits, so "k=a=b" gives k -> "a=b".
		String[] s = param.split("[&]");
		for(String t : s) {
			int p = t.indexOf("=");
			if(p >= 0) {
				String k = t.substring(0, p);
				String v = t.substring(p + 1);
				ret.put(k, v);
			}
		}
		return ret;
	}

	public static String rebuildParameterToSorted(String param) {
		// TreeMap sorts keys by String order, which is case-sensitive (uppercase before
		// lowercase), and the last duplicate wins. "b=2&a=1&b=3" becomes "a=1&b=3".
		SortedMap<String, String> sm = new TreeMap<String, String>();
		String[] s = param.split("[&]");
		for(String t : s) {
			int p = t.indexOf("=");
			if(p >= 0) {
				String k = t.substring(0, p);
				String v = t.substring(p + 1);
				sm.put(k, v);
			}
		}
		
		StringBuffer sb = new StringBuffer(1024);
        Iterator<Map.Entry<String, String>> it = sm.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String k = entry.getKey();
            String v = entry.getValue();
            if(sb.length() > 0)
            	sb.append("&");
            sb.append(k +"=" + v);
        }
        return sb.toString();
	}
	
	/**
	 * The set holds the characters accepted unencoded: letters, digits and + - _ . * ! ( ). '%' is
	 * not in it and gets its own check.
	 */
	private static BitSet dontNeedEncoding = new BitSet(256);
	
	static {
		for(int i = 'a' ; i <= 'z' ; i++) {
			dontNeedEncoding.set(i);
		}
		for(int i = 'A' ; i <= 'Z' ; i++) {
			dontNeedEncoding.set(i);
		}
		for(int i = '0' ; i <= '9' ; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set('+');
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
		dontNeedEncoding.set('!');
		dontNeedEncoding.set('(');
		dontNeedEncoding.set(')');
	}

	//不完善，简单地判断字符的范围。
	public static boolean hasUrlEncoded(String text) {
		boolean needEncode = false;
		for(int i = 0 ; i < text.length() ; i ++) {
			char c = text.charAt(i);
			// Characters above 255, such as Chinese text, are never set in the table, so they
			// count as needing encoding.
			if(dontNeedEncoding.get(c)) {
				continue;
			}
			// '%' must be followed by two existing uppercase hex digits. "a%2Fb" passes, while
			// "a%2fb" and a trailing "100%" fail.
			if(c == '%' && i + 2 < text.length()) {
				i ++;
				char c1 = text.charAt(i);
				i ++;
				char c2 = text.charAt(i);
				if(isDigit16Char(c1) && isDigit16Char(c2)) {
					continue;
				}
			}
			needEncode = true;
			break;
		}
		// An empty string returns true.
		return !needEncode;
	}
	
	private static boolean isDigit16Char(char c) {
		// Only uppercase A-F counts as a hex letter, matching the uppercase hex that
		// java.net.URLEncoder writes.
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
	}
	
	
	public static void main(String[] arg) {
		// Prints the sample, then the result of three passes in a row, so any change between
		// passes shows up.
		String t = "fileServer?bucketName=default&objectName=凭证归档/202107/210700008[v5].pdf&fileName=210700008.pdf&serverIndex=1&action=view";
		System.out.println(t);
		t = URLEncoder(t);
		System.out.println(t);
		t = URLEncoder(t);
		System.out.println(t);
		t = URLEncoder(t);
		System.out.println(t);
		
	}

	
}
