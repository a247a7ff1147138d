package com.dortaza.weism.data.content;

public class ContentResolver {
    public static final String sSchema = "weism://";
    private static final String sPackage = "com.dortaza.weism";
    public static String getSchema() {
        return sSchema;
    }

    public static String getPackage() {
        return sPackage;
    }

    public static String getUserLink(String user) {
        return getContentLink(String.format("/user/%s", user));
    }

    public static String getBoardLink(String board) {
        return getContentLink(String.format("/board/%s", board));
    }

    private static String getContentLink(String content) {
        return String.format("%s%s%s", getSchema(), getPackage(), content);
    }
}
