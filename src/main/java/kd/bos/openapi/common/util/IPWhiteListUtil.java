package kd.bos.openapi.common.util;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Checks and compares the addresses of IP rules.
 */
public class IPWhiteListUtil {

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * Eight groups of one to four hex digits: leading zeros may be left out, "::" may not.
     */
    private static final Pattern IPV6 = Pattern.compile("([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}");

    private IPWhiteListUtil() {
    }

    public static boolean isValidIpAddress(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    public static boolean isValidIpV6Address(String ip) {
        return ip != null && IPV6.matcher(ip.trim()).matches();
    }

    /**
     * Whether the range is in order: the end is not before the start (a one-address range passes).
     */
    public static boolean compareIp(String startIp, String endIp) {
        return ipv4Value(startIp) <= ipv4Value(endIp);
    }

    public static boolean compareIpv6(String startIp, String endIp) {
        return new BigInteger(getFullIpv6(startIp).replace(":", ""), 16)
                .compareTo(new BigInteger(getFullIpv6(endIp).replace(":", ""), 16)) <= 0;
    }

    /**
     * Each of the eight groups padded with leading zeros to four digits, in upper case.
     */
    public static String getFullIpv6(String ip) {
        String[] groups = ip.trim().split(":");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < groups.length; i++) {
            String g = groups[i];
            out.append(i == 0 ? "" : ":").append("0000".substring(Math.min(4, g.length()))).append(g.toUpperCase());
        }
        return out.toString();
    }

    private static long ipv4Value(String ip) {
        long value = 0;
        for (String part : ip.trim().split("\\.")) {
            value = value * 256 + Long.parseLong(part);
        }
        return value;
    }
}
