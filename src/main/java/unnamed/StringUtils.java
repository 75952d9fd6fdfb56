package unnamed;

public final class StringUtils {

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int i = s.indexOf(from); i >= 0; i = s.indexOf(from, start)) {
            out.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return out.append(s.substring(start)).toString();
    }
}
