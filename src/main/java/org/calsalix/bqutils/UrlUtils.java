package org.calsalix.bqutils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class UrlUtils {
    
    /**
     * Appended to the path with ";", the form servlet containers read for URL-based sessions.
     */
    private static final String session = "jsessionid=";
    
    public static String setSession(String url, String sessionId){
        url += ";" + session + sessionId;
        return url;
    }
    
    public static String addParameter(String url, String paramName, String parameter){
        // Spaces become "+", and "+", "&", "=", "?" and the like are %-encoded.
        parameter = URLEncoder.encode(parameter, StandardCharsets.UTF_8);
        if (url.indexOf('?') == -1){
            url += ("?" + paramName + "=" + parameter);
        } else {
            url +=  ("&" + paramName + "=" + parameter);
        }
        return url;
    }
    
    public static Hashtable getAllParameters(String queryString) throws StringIndexOutOfBoundsException{
        Hashtable table = new Hashtable();
        if (queryString.indexOf('?')>=0) queryString = queryString.substring(queryString.indexOf('?')+1);
        String nextParam;
        String name, value;
        //cycle through queryString using indexOf('&') to separate parameters
        while (queryString.indexOf('&') != -1){
            nextParam = queryString.substring(0, queryString.indexOf('&'));
            // A parameter without "=" has an empty value.
            if (nextParam.indexOf('=') < 0) nextParam += "=";
            name = nextParam.substring(0, nextParam.indexOf('='));
            value = "";
            try {
                value = nextParam.substring( nextParam.indexOf('=')+1);
            } catch (Exception e) {
                //value not existent
            }
            //replace all + with spaces and decode the rest
            value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            // A repeated name keeps only its last value.
            table.put(name,value);
            queryString = queryString.substring(queryString.indexOf('&')+1);
        }
        //when no more &'s, handle the last parameter
        if (queryString.indexOf('=') < 0) queryString += "=";
        name = queryString.substring(0, queryString.indexOf('='));
        value = "";
        try {
            value = queryString.substring( queryString.indexOf('=')+1);
        } catch (Exception e) {
            //value not existent
        }
        value = URLDecoder.decode(value, StandardCharsets.UTF_8);
        table.put(name,value);
        return table;
    }
    
    //removes all spaces from the passed name and replaces
    //with plus signs
    public static String removeSpaces(String originalString){
        
        char[] chars = originalString.toCharArray();
        for (int i=0; i<chars.length; i++){
            if (chars[i] == ' '){
                chars[i] = '+';
            }
        }
        return new String(chars);
    }
    
    //removes all pluses from passed string and replaces
    //with spaces
    public static String restoreSpaces(String urlString){
        char[] chars = urlString.toCharArray();
        for (int i=0; i<chars.length; i++){
            if (chars[i] == '+'){
                chars[i] = ' ';
            }
        }
        return new String(chars);
    }
    
}
